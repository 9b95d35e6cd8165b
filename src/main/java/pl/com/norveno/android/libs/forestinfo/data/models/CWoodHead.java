/*
 * Bean for one c_wood_head row that ORMLite fills through its annotated fields, plus two values
 * that have no column. Both date columns are stored as text: each setter writes the Date and its
 * formatted text together, and each getter parses the text on first use and caches the resulting
 * Date. planYear and measureCd carry no annotation, so they are never read from or written to the
 * table and stay null until a caller sets them. getPlanPosToDisplay derives a shorter number from
 * planPos.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.Constants;

/**
 * A wood receipt. Maps the c_wood_head table through ORMLite.
 */
@DatabaseTable(tableName = CWoodHead.TABLE_NAME)
public class CWoodHead {
    public static final String TABLE_NAME = "c_wood_head";
    public static final String STOCK_NR = "stock_nr";
    public static final String ORIG_DOCUMENT_NR = "orig_document_nr";
    public static final String ORIG_DOCUMENT_DAT = "orig_document_dat";
    public static final String PLAN_POS = "plan_pos";
    public static final String WOD_CATEGORY_FL = "wod_category_fl";
    public static final String WOOD_DAT = "wood_dat";
    public static final String ARODES_INT_NUM = "arodes_int_num";

    /** STOCK_NR */
    @DatabaseField(columnName = STOCK_NR)
    private String stockNr;

    /** ORIG_DOCUMENT_NR */
    @DatabaseField(columnName = ORIG_DOCUMENT_NR)
    private String origDocumentNr;

    /** ORIG_DOCUMENT_DAT, kept as the text the database holds */
    @DatabaseField(columnName = ORIG_DOCUMENT_DAT)
    private String origDocumentDatText;
    /**
     * Cache for the parsed origDocumentDatText; it has no annotation, so it is null on a freshly
     * loaded row until getOrigDocumentDat fills it.
     */
    private Date origDocumentDat;

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    /** WOD_CATEGORY_FL */
    @DatabaseField(columnName = WOD_CATEGORY_FL)
    private String wodCategoryFl;

    /** WOOD_DAT, kept as the text the database holds */
    @DatabaseField(columnName = WOOD_DAT)
    private String woodDatText;
    private Date woodDat;

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /**
     * Not mapped to a column, like measureCd below: rows loaded by ORMLite leave it null, and a
     * value set here is not stored.
     */
    private Integer planYear;

    private String measureCd;

    public String getStockNr() {
        return stockNr;
    }

    public void setStockNr(String stockNr) {
        this.stockNr = stockNr;
    }

    public String getOrigDocumentNr() {
        return origDocumentNr;
    }

    public void setOrigDocumentNr(String origDocumentNr) {
        this.origDocumentNr = origDocumentNr;
    }

    /**
     * The text is parsed only while the cache is null, so later calls reuse the first result; if
     * both fields are null, null is returned.
     */
    public Date getOrigDocumentDat() {
        if (origDocumentDat == null && origDocumentDatText != null) {
            origDocumentDat = ParseHelper.parseDate(origDocumentDatText);
        }
        return origDocumentDat;
    }

    /**
     * Writes both fields so the stored text and the cached Date agree; setting only the Date would
     * leave the text, which is what ORMLite persists, unchanged on the next update.
     */
    public void setOrigDocumentDat(Date origDocumentDat) {
        this.origDocumentDat = origDocumentDat;
        this.origDocumentDatText = ParseHelper.formatDate(origDocumentDat);
    }

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public String getWodCategoryFl() {
        return wodCategoryFl;
    }

    public void setWodCategoryFl(String wodCategoryFl) {
        this.wodCategoryFl = wodCategoryFl;
    }

    public Date getWoodDat() {
        if (woodDat == null && woodDatText != null) {
            woodDat = ParseHelper.parseDate(woodDatText);
        }
        return woodDat;
    }

    /**
     * Same pairing as setOrigDocumentDat: woodDatText is the value that reaches the wood_dat
     * column.
     */
    public void setWoodDat(Date woodDat) {
        this.woodDat = woodDat;
        this.woodDatText = ParseHelper.formatDate(woodDat);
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

    /**
     * The plan position without its base part (10^10 times the RDLP and forest district code):
     * the local number shown to the user.
     */
    public String getPlanPosToDisplay() {
        // This guard is needed because the modulo below unboxes planPos and would throw a
        // NullPointerException on null.
        if (planPos == null) {
            return null;
        }
        // Keeps the remainder of planPos divided by Constants.intNumBaseThreshold; with a
        // threshold of 10000, for example, 123004567 gives "4567". A negative planPos gives a
        // negative remainder under Java's % rule.
        return String.valueOf(planPos % Constants.intNumBaseThreshold);
    }
}
