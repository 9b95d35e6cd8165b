package pl.com.norveno.android.libs.forestinfo.data.models.search;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One record of a selection: the id (in the head's referenced column) of a selected map record.
 */
@DatabaseTable(tableName = MlasSelectionIntegerItem.TABLE_NAME)
public class MlasSelectionIntegerItem {
    public static final String TABLE_NAME = "mlas_selection_integer_item";
    public static final String SELECTION_ID = "selection_id";
    public static final String REFERENCED_ID = "referenced_id";

    /** SELECTION_ID */
    @DatabaseField(columnName = SELECTION_ID)
    private Long selectionId;

    /** REFERENCED_ID */
    @DatabaseField(columnName = REFERENCED_ID)
    private Long referencedId;

    public Long getSelectionId() {
        return selectionId;
    }

    public Long getReferencedId() {
        return referencedId;
    }
}
