/*
 * Bean for one f_arod_goal row, with four annotated fields that ORMLite maps to the columns named
 * by the constants; the class only stores values and has no other logic.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A goal species of an arod. Maps the f_arod_goal table through ORMLite.
 */
@DatabaseTable(tableName = FArodGoal.TABLE_NAME)
public class FArodGoal {
    /**
     * Column names shared by the annotations and by any query; a changed value remaps the field.
     */
    public static final String TABLE_NAME = "f_arod_goal";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String GOAL_TYPE_FL = "goal_type_fl";
    public static final String GOAL_RANK_ORDER = "goal_rank_order";
    public static final String SPECIES_CD = "species_cd";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** GOAL_TYPE_FL */
    @DatabaseField(columnName = GOAL_TYPE_FL)
    private String goalTypeFl;

    /** GOAL_RANK_ORDER */
    @DatabaseField(columnName = GOAL_RANK_ORDER)
    private Integer goalRankOrder;

    /** SPECIES_CD */
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public String getGoalTypeFl() {
        return goalTypeFl;
    }

    public void setGoalTypeFl(String goalTypeFl) {
        this.goalTypeFl = goalTypeFl;
    }

    /**
     * goalRankOrder and goalTypeFl are stored exactly as given; nothing here keeps ranks distinct
     * per arod or sorts rows, so callers see duplicates and database order unchanged.
     */
    public Integer getGoalRankOrder() {
        return goalRankOrder;
    }

    public void setGoalRankOrder(Integer goalRankOrder) {
        this.goalRankOrder = goalRankOrder;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }
}
