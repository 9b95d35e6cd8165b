/*
 * Carries one row of ac_skl, which has gat_int_num but no lok column, plus piers, six kl columns,
 * Integer columns h1 to h5 and a Float h, all through plain getters and setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Diameter classes of an estimate species. Maps the ac_skl table through ORMLite.
 */
@DatabaseTable(tableName = AcSkl.TABLE_NAME)
public class AcSkl {
    /**
     * The annotations take their column names from these constants, so each must match the
     * schema's spelling of that column.
     */
    public static final String TABLE_NAME = "ac_skl";
    public static final String GAT_INT_NUM = "gat_int_num";
    public static final String PIERS = "piers";
    public static final String KL1 = "kl1";
    public static final String KL2 = "kl2";
    public static final String KL3 = "kl3";
    public static final String KLA = "kla";
    public static final String KLB = "klb";
    public static final String KLC = "klc";
    public static final String H1 = "h1";
    public static final String H2 = "h2";
    public static final String H3 = "h3";
    public static final String H4 = "h4";
    public static final String H5 = "h5";
    public static final String H = "h";

    /** GAT_INT_NUM */
    @DatabaseField(columnName = GAT_INT_NUM)
    private Long gatIntNum;

    /** PIERS */
    @DatabaseField(columnName = PIERS)
    private Integer piers;

    /** KL1 */
    @DatabaseField(columnName = KL1)
    private Integer kl1;

    /** KL2 */
    @DatabaseField(columnName = KL2)
    private Integer kl2;

    /** KL3 */
    @DatabaseField(columnName = KL3)
    private Integer kl3;

    /** KLA */
    @DatabaseField(columnName = KLA)
    private Integer kla;

    /** KLB */
    @DatabaseField(columnName = KLB)
    private Integer klb;

    /** KLC */
    @DatabaseField(columnName = KLC)
    private Integer klc;

    /** H1 */
    @DatabaseField(columnName = H1)
    private Integer h1;

    /** H2 */
    @DatabaseField(columnName = H2)
    private Integer h2;

    /** H3 */
    @DatabaseField(columnName = H3)
    private Integer h3;

    /** H4 */
    @DatabaseField(columnName = H4)
    private Integer h4;

    /** H5 */
    @DatabaseField(columnName = H5)
    private Integer h5;

    /** H */
    @DatabaseField(columnName = H)
    private Float h;

    /**
     * gat_int_num has the same name and Long type as the column of that name in AcSwsp. There is
     * no id field, so ORMLite's id-based calls cannot target a single row of this class; rows are
     * found through column queries.
     */
    public Long getGatIntNum() {
        return gatIntNum;
    }

    public void setGatIntNum(Long gatIntNum) {
        this.gatIntNum = gatIntNum;
    }

    public Integer getPiers() {
        return piers;
    }

    public void setPiers(Integer piers) {
        this.piers = piers;
    }

    /**
     * Each kl column is an Integer that may be null. The class neither sums them nor checks them
     * against piers, and unboxing a null throws NullPointerException.
     */
    public Integer getKl1() {
        return kl1;
    }

    public void setKl1(Integer kl1) {
        this.kl1 = kl1;
    }

    public Integer getKl2() {
        return kl2;
    }

    public void setKl2(Integer kl2) {
        this.kl2 = kl2;
    }

    public Integer getKl3() {
        return kl3;
    }

    public void setKl3(Integer kl3) {
        this.kl3 = kl3;
    }

    public Integer getKla() {
        return kla;
    }

    public void setKla(Integer kla) {
        this.kla = kla;
    }

    public Integer getKlb() {
        return klb;
    }

    public void setKlb(Integer klb) {
        this.klb = klb;
    }

    public Integer getKlc() {
        return klc;
    }

    public void setKlc(Integer klc) {
        this.klc = klc;
    }

    /**
     * h1 to h5 are Integer while h is a Float, so code that compares or combines them must convert
     * between the two types and handle null in each.
     */
    public Integer getH1() {
        return h1;
    }

    public void setH1(Integer h1) {
        this.h1 = h1;
    }

    public Integer getH2() {
        return h2;
    }

    public void setH2(Integer h2) {
        this.h2 = h2;
    }

    public Integer getH3() {
        return h3;
    }

    public void setH3(Integer h3) {
        this.h3 = h3;
    }

    public Integer getH4() {
        return h4;
    }

    public void setH4(Integer h4) {
        this.h4 = h4;
    }

    public Integer getH5() {
        return h5;
    }

    public void setH5(Integer h5) {
        this.h5 = h5;
    }

    /**
     * h is the only Float column here, so it can hold fractional values that h1 to h5 cannot.
     */
    public Float getH() {
        return h;
    }

    public void setH(Float h) {
        this.h = h;
    }
}
