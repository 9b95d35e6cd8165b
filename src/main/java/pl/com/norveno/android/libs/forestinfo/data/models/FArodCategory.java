/*
 * Bean for one f_arod_category row, read and written by ORMLite through three annotated fields
 * whose column names come from the constants; it has no logic beyond getters and setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A protection category of an arod. Maps the f_arod_category table through ORMLite.
 */
@DatabaseTable(tableName = FArodCategory.TABLE_NAME)
public class FArodCategory {
    /**
     * Column names shared by the annotations and by any query; changing a value maps the field to
     * another column.
     */
    public static final String TABLE_NAME = "f_arod_category";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String PROT_CATEGORY_CD = "prot_category_cd";
    public static final String PROT_RANK_ORDER = "prot_rank_order";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** PROT_CATEGORY_CD */
    @DatabaseField(columnName = PROT_CATEGORY_CD)
    private String protCategoryCd;

    /** PROT_RANK_ORDER */
    @DatabaseField(columnName = PROT_RANK_ORDER)
    private Integer protRankOrder;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public String getProtCategoryCd() {
        return protCategoryCd;
    }

    public void setProtCategoryCd(String protCategoryCd) {
        this.protCategoryCd = protCategoryCd;
    }

    /**
     * Integer wrapper: it is null when the column is NULL, so compare or sort only after a null
     * check.
     */
    public Integer getProtRankOrder() {
        return protRankOrder;
    }

    public void setProtRankOrder(Integer protRankOrder) {
        this.protRankOrder = protRankOrder;
    }
}
