/*
 * Holds one forest range row as a code and a name, both read and written by ORMLite through the
 * annotated fields. The column names are public constants because annotation attributes must be
 * compile-time constants, and this lets queries use the same spelling. No field is marked as id,
 * so rows can be selected only through column-based queries.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A forest range (leśnictwo). Maps the f_forest_range table through ORMLite.
 */
@DatabaseTable(tableName = FForestRange.TABLE_NAME)
public class FForestRange {
    public static final String TABLE_NAME = "f_forest_range";
    public static final String FOREST_RANGE_CD = "forest_range_cd";
    public static final String FOREST_RANGE_NAME = "forest_range_name";

    /** FOREST_RANGE_CD */
    @DatabaseField(columnName = FOREST_RANGE_CD)
    private String forestRangeCd;

    /** FOREST_RANGE_NAME */
    @DatabaseField(columnName = FOREST_RANGE_NAME)
    private String forestRangeName;

    public String getForestRangeCd() {
        return forestRangeCd;
    }

    public void setForestRangeCd(String forestRangeCd) {
        this.forestRangeCd = forestRangeCd;
    }

    public String getForestRangeName() {
        return forestRangeName;
    }

    public void setForestRangeName(String forestRangeName) {
        this.forestRangeName = forestRangeName;
    }
}
