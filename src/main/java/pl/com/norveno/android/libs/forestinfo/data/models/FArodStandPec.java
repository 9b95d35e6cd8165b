/*
 * Bean for one f_arod_stand_pec row linking an arod number to a peculiarity code and a rank order;
 * ORMLite fills the three annotated fields, and the class has no logic.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A forest peculiarity of an arod. Maps the f_arod_stand_pec table through ORMLite.
 */
@DatabaseTable(tableName = FArodStandPec.TABLE_NAME)
public class FArodStandPec {
    /**
     * Column names used by the annotations and by queries; a changed value remaps the field.
     */
    public static final String TABLE_NAME = "f_arod_stand_pec";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String FOREST_PEC_CD = "forest_pec_cd";
    public static final String PEC_RANK_ORDER = "pec_rank_order";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** FOREST_PEC_CD */
    @DatabaseField(columnName = FOREST_PEC_CD)
    private String forestPecCd;

    /** PEC_RANK_ORDER */
    @DatabaseField(columnName = PEC_RANK_ORDER)
    private Integer pecRankOrder;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public String getForestPecCd() {
        return forestPecCd;
    }

    public void setForestPecCd(String forestPecCd) {
        this.forestPecCd = forestPecCd;
    }

    /**
     * Null on a NULL column; this class applies no ordering, so callers wanting rank order must
     * sort by this value.
     */
    public Integer getPecRankOrder() {
        return pecRankOrder;
    }

    public void setPecRankOrder(Integer pecRankOrder) {
        this.pecRankOrder = pecRankOrder;
    }
}
