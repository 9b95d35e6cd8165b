/*
 * Maps one row of mli_measures_goal, holding a species code and quantity together with both the
 * arod number and the mli_measures_id of a past measure. Fields are plain ORMLite columns in
 * wrapper types, none marked as id, and the accessors only copy values.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A product of a past measure. Maps the mli_measures_goal table through ORMLite.
 */
@DatabaseTable(tableName = MliMeasuresGoal.TABLE_NAME)
public class MliMeasuresGoal {
    public static final String TABLE_NAME = "mli_measures_goal";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    /**
     * Plain Integer column; ORMLite does not resolve it into an MliMeasures object, so callers
     * look the measure up themselves.
     */
    public static final String MLI_MEASURES_ID = "mli_measures_id";
    public static final String SPECIES_CD = "species_cd";
    /**
     * Float wrapper, null when the column is NULL.
     */
    public static final String QUANT = "quant";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** MLI_MEASURES_ID */
    @DatabaseField(columnName = MLI_MEASURES_ID)
    private Integer mliMeasuresId;

    /** SPECIES_CD */
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;

    /** QUANT */
    @DatabaseField(columnName = QUANT)
    private Float quant;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public Integer getMliMeasuresId() {
        return mliMeasuresId;
    }

    public void setMliMeasuresId(Integer mliMeasuresId) {
        this.mliMeasuresId = mliMeasuresId;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public Float getQuant() {
        return quant;
    }

    public void setQuant(Float quant) {
        this.quant = quant;
    }
}
