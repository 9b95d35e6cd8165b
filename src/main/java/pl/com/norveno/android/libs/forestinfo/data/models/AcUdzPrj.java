/*
 * Carries one row of ac_udz_prj: lok, three gat_kod columns, and two pairs of Integer columns
 * whose names end in _obl and _prj.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Projected species shares of an estimate. Maps the ac_udz_prj table through ORMLite.
 */
@DatabaseTable(tableName = AcUdzPrj.TABLE_NAME)
public class AcUdzPrj {
    /**
     * These constants feed the column names of the annotations below, so each must spell its
     * column as the schema does.
     */
    public static final String TABLE_NAME = "ac_udz_prj";
    public static final String LOK = "lok";
    public static final String GAT_KOD = "gat_kod";
    public static final String GAT_KOD_O = "gat_kod_o";
    public static final String GAT_KOD_P = "gat_kod_p";
    public static final String S2A_KR_OBL = "s2a_kr_obl";
    public static final String S2A_KR_PRJ = "s2a_kr_prj";
    public static final String S2B_KR_OBL = "s2b_kr_obl";
    public static final String S2B_KR_PRJ = "s2b_kr_prj";

    /** LOK */
    @DatabaseField(columnName = LOK)
    private Long lok;

    /** GAT_KOD */
    @DatabaseField(columnName = GAT_KOD)
    private String gatKod;

    /** GAT_KOD_O */
    @DatabaseField(columnName = GAT_KOD_O)
    private String gatKodO;

    /** GAT_KOD_P */
    @DatabaseField(columnName = GAT_KOD_P)
    private String gatKodP;

    /** S2A_KR_OBL */
    @DatabaseField(columnName = S2A_KR_OBL)
    private Integer s2aKrObl;

    /** S2A_KR_PRJ */
    @DatabaseField(columnName = S2A_KR_PRJ)
    private Integer s2aKrPrj;

    /** S2B_KR_OBL */
    @DatabaseField(columnName = S2B_KR_OBL)
    private Integer s2bKrObl;

    /** S2B_KR_PRJ */
    @DatabaseField(columnName = S2B_KR_PRJ)
    private Integer s2bKrPrj;

    /**
     * There is no id field, so rows of this class cannot be addressed by id through ORMLite and
     * are found by their column values instead.
     */
    public Long getLok() {
        return lok;
    }

    public void setLok(Long lok) {
        this.lok = lok;
    }

    public String getGatKod() {
        return gatKod;
    }

    public void setGatKod(String gatKod) {
        this.gatKod = gatKod;
    }

    /**
     * gatKodO and gatKodP are separate Strings stored as given; nothing here ties either to
     * gatKod.
     */
    public String getGatKodO() {
        return gatKodO;
    }

    public void setGatKodO(String gatKodO) {
        this.gatKodO = gatKodO;
    }

    public String getGatKodP() {
        return gatKodP;
    }

    public void setGatKodP(String gatKodP) {
        this.gatKodP = gatKodP;
    }

    /**
     * Each _obl column has a _prj partner, but every setter stores only its own value, so keeping
     * a pair consistent falls to the caller; any of the four may be null.
     */
    public Integer getS2aKrObl() {
        return s2aKrObl;
    }

    public void setS2aKrObl(Integer s2aKrObl) {
        this.s2aKrObl = s2aKrObl;
    }

    public Integer getS2aKrPrj() {
        return s2aKrPrj;
    }

    public void setS2aKrPrj(Integer s2aKrPrj) {
        this.s2aKrPrj = s2aKrPrj;
    }

    public Integer getS2bKrObl() {
        return s2bKrObl;
    }

    public void setS2bKrObl(Integer s2bKrObl) {
        this.s2bKrObl = s2bKrObl;
    }

    public Integer getS2bKrPrj() {
        return s2bKrPrj;
    }

    /**
     * Only assigns the field; the row in ac_udz_prj changes only when ORMLite saves this object.
     */
    public void setS2bKrPrj(Integer s2bKrPrj) {
        this.s2bKrPrj = s2bKrPrj;
    }
}
