/*
 * Holds the string constants for goto events: five action names share the "goto:" prefix, so
 * CENTER becomes "goto:centerToPoint", and four parameter keys carry a point id and an object's
 * pkuid, table and type.
 */
package pl.com.norveno.android.mapview.commons;

public class GotoObjectEvents {
    public static final String GOTO_PREFIX = "goto:";
    public static final String ACTION_CENTER_TO_POINT = GOTO_PREFIX + "centerToPoint";
    public static final String SHOW_GOTO_LIST_DIALOG = GOTO_PREFIX + "showGotoListDialog";
    public static final String SHOW_EDIT_DIALOG = GOTO_PREFIX + "showEditDialog";
    public static final String SHOW_REMOVE_DIALOG = GOTO_PREFIX + "showRemoveDialog";
    public static final String REFRESH_GOTO_LIST = GOTO_PREFIX + "refreshGotoList";

    public static final String POINT_ID_PARAM = "pointId";
    public static final String OBECT_PKUID_PARAM = "objectPkuid";
    public static final String OBJECT_TABLE_PARAM = "objectTable";
    public static final String OBJECT_TYPE_PARAM = "objectType";


}
