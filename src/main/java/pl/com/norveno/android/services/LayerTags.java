/*
 * Element and attribute names of the layer structure XML read by LayerVectorParser. Some values
 * repeat and are told apart by the element that carries them: on layer, name is the visible name
 * while layer_name holds the table name. order_key orders attributes on an attribute element and
 * dictionary entries on a dictionary_item element.
 */
package pl.com.norveno.android.services;

public class LayerTags {
    public static final String LAYERS_LIST = "layer_list";
    public static final String LAYERS_LIST_VALIDATION = "validation";
    public static final String LAYER = "layer";
    public static final String LAYER_NAME = "name";
    public static final String LAYER_CRS = "crs";
    public static final String LAYER_TABLE_NAME = "layer_name";
    public static final String LAYER_CHAR_ENCODING = "character_encoding";
    public static final String LAYER_STYLE = "style";
    public static final String LAYER_SURVEY_WRITE_MODE = "survey_write_mode";

    public static final String ATTRIBUTE = "attribute";
    public static final String ATTRIBUTE_ORDER_KEY = "order_key";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_COLUMN_NAME = "column_name";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_SEARCHABLE = "searchable";
    public static final String ATTRIBUTE_IS_REQUIRED = "requirement";
    public static final String ATTRIBUTE_DICTIONARY = "dictionary";
    public static final String ATTRIBUTE_DICTIONARY_VALUE = "dictionary_item";
    public static final String DICTIONARY_ID = "order_key";
    public static final String DICTIONARY_VALUE = "value";
    public static final String ATTRIBUTE_LENGHT = "lenght";

    public static final String CHECK_SUM = "check_sum";
}
