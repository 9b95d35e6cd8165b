/*
 * ORMLite entity for the head row of a search selection: the table, column and CRS its items refer
 * to, plus when and by which search it was made. The public constructor fills every field except
 * the id, which the database generates on insert. ORMLite uses the package-private no-argument
 * constructor when it loads rows. The timestamp is stored as text in TIMESTAMP_FORMAT, and only
 * the timestamp, description, search type and filters have setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models.search;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Head of a selection of map records (the result of a search): which table and column its items
 * refer to, when it was made and by which search. Its items live in mlas_selection_integer_item.
 */
@DatabaseTable(tableName = MlasSelection.TABLE_NAME)
public class MlasSelection {
    public static final String TABLE_NAME = "mlas_selection";
    /**
     * The item table uses a column with this same name, selection_id, to point at its head row.
     */
    public static final String SELECTION_ID = "selection_id";
    public static final String REFERENCED_TABLE = "referenced_table";
    public static final String REFERENCED_COLUMN = "referenced_column";
    /**
     * The CRS is an Integer; a null value is stored as an empty column.
     */
    public static final String REFERENCED_CRS = "referenced_crs";
    public static final String SELECTION_TIMESTAMP = "selection_timestamp";
    public static final String DESCRIPTION = "description";
    public static final String SEARCH_TYPE = "search_type";
    public static final String SEARCH_FILTERS = "search_filters";

    /** The map's selection service reads the timestamp back with this format. */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /** SELECTION_ID */
    @DatabaseField(generatedId = true, columnName = SELECTION_ID)
    private Long selectionId;

    /** REFERENCED_TABLE */
    @DatabaseField(columnName = REFERENCED_TABLE)
    private String referencedTable;

    /** REFERENCED_COLUMN */
    @DatabaseField(columnName = REFERENCED_COLUMN)
    private String referencedColumn;

    /** REFERENCED_CRS */
    @DatabaseField(columnName = REFERENCED_CRS)
    private Integer referencedCrs;

    /** SELECTION_TIMESTAMP */
    @DatabaseField(columnName = SELECTION_TIMESTAMP, dataType = DataType.DATE_STRING, format = TIMESTAMP_FORMAT)
    private Date selectionTimestamp;

    /** DESCRIPTION */
    @DatabaseField(columnName = DESCRIPTION)
    private String description;

    /** SEARCH_TYPE */
    @DatabaseField(columnName = SEARCH_TYPE)
    private String searchType;

    /** SEARCH_FILTERS */
    @DatabaseField(columnName = SEARCH_FILTERS)
    private String searchFilters;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows. Package-private access
     * leads code outside this package to the full constructor.
     */
    MlasSelection() {
        // for ORMLite
    }

    /**
     * The selectionId field stays null here. Because it is a generatedId, ORMLite fills it only
     * when the object is created through a Dao.
     */
    public MlasSelection(String referencedTable, String referencedColumn, Integer referencedCrs, Date selectionTimestamp,
            String description, String searchType, String searchFilters) {
        this.referencedTable = referencedTable;
        this.referencedColumn = referencedColumn;
        this.referencedCrs = referencedCrs;
        // The DATE_STRING type writes this as text with the pattern yyyy-MM-dd HH:mm:ss.SSS. The
        // pattern has no time zone, so the text is read back in the zone of whoever parses it.
        this.selectionTimestamp = selectionTimestamp;
        this.description = description;
        this.searchType = searchType;
        this.searchFilters = searchFilters;
    }

    /**
     * Null until the row has been inserted. After insertion it is the generated key that items
     * refer to.
     */
    public Long getSelectionId() {
        return selectionId;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public String getReferencedColumn() {
        return referencedColumn;
    }

    public Integer getReferencedCrs() {
        return referencedCrs;
    }

    public Date getSelectionTimestamp() {
        return selectionTimestamp;
    }

    /**
     * This changes only the object. The row keeps its old text until the object is updated through
     * ORMLite.
     */
    public void setSelectionTimestamp(Date selectionTimestamp) {
        this.selectionTimestamp = selectionTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getSearchFilters() {
        return searchFilters;
    }

    public void setSearchFilters(String searchFilters) {
        this.searchFilters = searchFilters;
    }
}
