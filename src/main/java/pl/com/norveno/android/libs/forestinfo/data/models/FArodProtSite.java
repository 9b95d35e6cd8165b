/*
 * Bean for one f_arod_prot_site row, pairing an arod number with a site code and a state; ORMLite
 * fills the three annotated fields, and the class has only accessors.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A Natura 2000 site covering an arod. Maps the f_arod_prot_site table through ORMLite.
 */
@DatabaseTable(tableName = FArodProtSite.TABLE_NAME)
public class FArodProtSite {
    /**
     * Column names shared by the annotations and by queries; changing a value remaps the field.
     */
    public static final String TABLE_NAME = "f_arod_prot_site";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String PROT_SITE_CD = "prot_site_cd";
    public static final String PROT_SITE_STATE = "prot_site_state";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** PROT_SITE_CD */
    @DatabaseField(columnName = PROT_SITE_CD)
    private String protSiteCd;

    /** PROT_SITE_STATE */
    @DatabaseField(columnName = PROT_SITE_STATE)
    private String protSiteState;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public String getProtSiteCd() {
        return protSiteCd;
    }

    public void setProtSiteCd(String protSiteCd) {
        this.protSiteCd = protSiteCd;
    }

    /**
     * protSiteState is plain text; this class enforces no set of allowed values and returns null
     * for a NULL column.
     */
    public String getProtSiteState() {
        return protSiteState;
    }

    public void setProtSiteState(String protSiteState) {
        this.protSiteState = protSiteState;
    }
}
