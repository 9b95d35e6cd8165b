/*
 * Holds, as string constants, the element and attribute names used by the SILP table import XML.
 * The class is final and has only these fields, with no logic.
 */
package pl.com.norveno.android.amldata.dataimport;

public final class SilpImportXmlElement {

    /**
     * Each value equals its constant's name without the _tag or _attribute suffix; keep to that
     * rule when adding names.
     */
    public static final String silp_table_import_tag = "silp_table_import";
    public static final String copy_if_not_exists_tag = "copy_if_not_exists";
    public static final String copy_with_int_num_columns_if_not_exists_tag = "copy_with_int_num_columns_if_not_exists";
    public static final String partial_copy_with_int_num_columns_tag = "partial_copy_with_int_num_columns";
    public static final String int_num_column_tag = "int_num_column";
    public static final String full_copy_tag = "full_copy";
    public static final String full_copy_with_int_num_columns_tag = "full_copy_with_int_num_columns";
    /**
     * Attribute names start here. Nothing in this class ties an attribute to a particular element,
     * so any of them may be read from several of the elements above.
     */
    public static final String table_name_attribute = "table_name";
    public static final String group_by_columns_attribute = "group_by_columns";
    public static final String based_on_attribute = "based_on";
    public static final String common_field_attribute = "common_field";
    public static final String first_column_name_attribute = "first_column_name";
    public static final String name_attribute = "name";
    public static final String arodes_field_attribute = "arodes_field";
    public static final String children_count_attribute = "children_count";
    public static final String int_num_columns_attribute = "int_num_columns";
    public static final String second_column_name_attribute = "second_column_name";
    public static final String another_columns_attribute = "another_columns";

}
