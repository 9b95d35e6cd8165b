/*
 * Maps one row of mli_measures, a past measure of an arod given by its plan year, measure code and
 * two area values. ORMLite fills every field from its column, keeping NULL as null in the wrapper
 * types; mli_measures_id is an ordinary column, not an ORMLite id, so id-based DAO calls do not
 * apply to this class.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A measure done in an arod in past years. Maps the mli_measures table through ORMLite.
 */
@DatabaseTable(tableName = MliMeasures.TABLE_NAME)
public class MliMeasures {
    public static final String TABLE_NAME = "mli_measures";
    /**
     * Column shared by name with mli_measures_goal, where goal rows carry the same value; nothing
     * in these classes declares it as a foreign key.
     */
    public static final String MLI_MEASURES_ID = "mli_measures_id";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String PLAN_YEAR = "plan_year";
    public static final String MEASURE_CD = "measure_cd";
    /**
     * area and area_odn are two independent Float columns; neither is computed from the other
     * here.
     */
    public static final String AREA = "area";
    public static final String AREA_ODN = "area_odn";

    /** MLI_MEASURES_ID */
    @DatabaseField(columnName = MLI_MEASURES_ID)
    private Integer mliMeasuresId;

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** PLAN_YEAR */
    @DatabaseField(columnName = PLAN_YEAR)
    private Integer planYear;

    /** MEASURE_CD */
    @DatabaseField(columnName = MEASURE_CD)
    private String measureCd;

    /** AREA */
    @DatabaseField(columnName = AREA)
    private Float area;

    /** AREA_ODN */
    @DatabaseField(columnName = AREA_ODN)
    private Float areaOdn;

    public Integer getMliMeasuresId() {
        return mliMeasuresId;
    }

    public void setMliMeasuresId(Integer mliMeasuresId) {
        this.mliMeasuresId = mliMeasuresId;
    }

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public Integer getPlanYear() {
        return planYear;
    }

    public void setPlanYear(Integer planYear) {
        this.planYear = planYear;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    public Float getArea() {
        return area;
    }

    public void setArea(Float area) {
        this.area = area;
    }

    public Float getAreaOdn() {
        return areaOdn;
    }

    public void setAreaOdn(Float areaOdn) {
        this.areaOdn = areaOdn;
    }
}
