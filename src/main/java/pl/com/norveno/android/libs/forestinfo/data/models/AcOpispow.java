/*
 * Carries one row of ac_opispow keyed by lok, the only class in these files that marks an id
 * field. Most columns pass straight through getters and setters. The two dates are stored as text
 * instead: ORMLite fills datWprowText and datKorText, and the getters turn that text into a Date
 * through ParseHelper on first request and keep it. The setters work the other way, storing the
 * Date and its formatted text together, so a later save writes the new value. Dates should
 * therefore change only through the setters, because the text field is what ORMLite persists.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import pl.com.norveno.android.libs.commons.util.ParseHelper;

/**
 * The description of an estimate. Maps the ac_opispow table through ORMLite.
 */
@DatabaseTable(tableName = AcOpispow.TABLE_NAME)
public class AcOpispow {
    /**
     * The annotations below take their column names from these constants, so each string must
     * match the column spelling in the schema.
     */
    public static final String TABLE_NAME = "ac_opispow";
    public static final String LOK = "lok";
    public static final String NR_RAPT = "nr_rapt";
    /**
     * dat_wprow and dat_kor are mapped to String fields, so the database value reaches Java as
     * text and becomes a Date only inside the getters below.
     */
    public static final String DAT_WPROW = "dat_wprow";
    public static final String DAT_KOR = "dat_kor";
    public static final String CZPOZYSKDREWNA = "czpozyskdrewna";
    public static final String ST_PIL = "st_pil";
    public static final String POW_MAN = "pow_man";
    public static final String POW_ZRED = "pow_zred";
    public static final String POW_PROB = "pow_prob";
    public static final String POW_ODN = "pow_odn";
    public static final String TER_PODM = "ter_podm";
    public static final String TER_JAR = "ter_jar";
    public static final String TER_FAL = "ter_fal";
    public static final String STOK = "stok";
    public static final String NEGATYW = "negatyw";
    public static final String ZANIED = "zanied";
    public static final String OCHRONA = "ochrona";
    public static final String PR_POD = "pr_pod";
    public static final String P_POD30 = "p_pod30";
    public static final String WYS_POD = "wys_pod";
    public static final String NAB_S3 = "nab_s3";
    public static final String NAB_S4 = "nab_s4";
    public static final String NAB_M = "nab_m";
    public static final String M1WM = "m1wm";
    public static final String ST_TRUD_POZ = "st_trud_poz";
    public static final String WSP_TRUD = "wsp_trud";
    public static final String WSP_TRUD_ST = "wsp_trud_st";
    public static final String ST_ZRYW = "st_zryw";
    public static final String UWAGA = "uwaga";
    public static final String ODL_ZR_W = "odl_zr_w";
    public static final String PR_ZR_W = "pr_zr_w";
    public static final String ODL_ZR_S = "odl_zr_s";
    public static final String PR_ZR_S = "pr_zr_s";
    public static final String ODL_POD_W = "odl_pod_w";
    public static final String PR_POD_W = "pr_pod_w";
    public static final String ODL_POD_S = "odl_pod_s";
    public static final String PR_POD_S = "pr_pod_s";
    public static final String ZR_KONNA = "zr_konna";
    public static final String ZR_ROL = "zr_rol";
    public static final String ZR_SPEC = "zr_spec";

    /** LOK */
    @DatabaseField(id = true, columnName = LOK)
    private Long lok;

    /** NR_RAPT */
    @DatabaseField(columnName = NR_RAPT)
    private Integer nrRapt;

    /** DAT_WPROW, kept as the text the database holds */
    @DatabaseField(columnName = DAT_WPROW)
    private String datWprowText;
    private Date datWprow;

    /** DAT_KOR, kept as the text the database holds */
    @DatabaseField(columnName = DAT_KOR)
    private String datKorText;
    /**
     * Cache for dat_kor, handled like datWprow: unmapped, null after loading, and filled only by
     * getDatKor or setDatKor.
     */
    private Date datKor;

    /** CZPOZYSKDREWNA */
    @DatabaseField(columnName = CZPOZYSKDREWNA)
    private String czpozyskdrewna;

    /** ST_PIL */
    @DatabaseField(columnName = ST_PIL)
    private String stPil;

    /** POW_MAN */
    @DatabaseField(columnName = POW_MAN)
    private Float powMan;

    /** POW_ZRED */
    @DatabaseField(columnName = POW_ZRED)
    private Float powZred;

    /** POW_PROB */
    @DatabaseField(columnName = POW_PROB)
    private Float powProb;

    /** POW_ODN */
    @DatabaseField(columnName = POW_ODN)
    private Float powOdn;

    /** TER_PODM */
    @DatabaseField(columnName = TER_PODM)
    private String terPodm;

    /** TER_JAR */
    @DatabaseField(columnName = TER_JAR)
    private String terJar;

    /** TER_FAL */
    @DatabaseField(columnName = TER_FAL)
    private String terFal;

    /** STOK */
    @DatabaseField(columnName = STOK)
    private String stok;

    /** NEGATYW */
    @DatabaseField(columnName = NEGATYW)
    private String negatyw;

    /** ZANIED */
    @DatabaseField(columnName = ZANIED)
    private String zanied;

    /** OCHRONA */
    @DatabaseField(columnName = OCHRONA)
    private String ochrona;

    /** PR_POD */
    @DatabaseField(columnName = PR_POD)
    private String prPod;

    /** P_POD30 */
    @DatabaseField(columnName = P_POD30)
    private String pPod30;

    /** WYS_POD */
    @DatabaseField(columnName = WYS_POD)
    private String wysPod;

    /** NAB_S3 */
    @DatabaseField(columnName = NAB_S3)
    private String nabS3;

    /** NAB_S4 */
    @DatabaseField(columnName = NAB_S4)
    private String nabS4;

    /** NAB_M */
    @DatabaseField(columnName = NAB_M)
    private String nabM;

    /** M1WM */
    @DatabaseField(columnName = M1WM)
    private String m1wm;

    /** ST_TRUD_POZ */
    @DatabaseField(columnName = ST_TRUD_POZ)
    private String stTrudPoz;

    /** WSP_TRUD */
    @DatabaseField(columnName = WSP_TRUD)
    private String wspTrud;

    /** WSP_TRUD_ST */
    @DatabaseField(columnName = WSP_TRUD_ST)
    private String wspTrudSt;

    /** ST_ZRYW */
    @DatabaseField(columnName = ST_ZRYW)
    private String stZryw;

    /** UWAGA */
    @DatabaseField(columnName = UWAGA)
    private String uwaga;

    /** ODL_ZR_W */
    @DatabaseField(columnName = ODL_ZR_W)
    private String odlZrW;

    /** PR_ZR_W */
    @DatabaseField(columnName = PR_ZR_W)
    private String prZrW;

    /** ODL_ZR_S */
    @DatabaseField(columnName = ODL_ZR_S)
    private String odlZrS;

    /** PR_ZR_S */
    @DatabaseField(columnName = PR_ZR_S)
    private String prZrS;

    /** ODL_POD_W */
    @DatabaseField(columnName = ODL_POD_W)
    private String odlPodW;

    /** PR_POD_W */
    @DatabaseField(columnName = PR_POD_W)
    private String prPodW;

    /** ODL_POD_S */
    @DatabaseField(columnName = ODL_POD_S)
    private String odlPodS;

    /** PR_POD_S */
    @DatabaseField(columnName = PR_POD_S)
    private String prPodS;

    /** ZR_KONNA */
    @DatabaseField(columnName = ZR_KONNA)
    private String zrKonna;

    /** ZR_ROL */
    @DatabaseField(columnName = ZR_ROL)
    private String zrRol;

    /** ZR_SPEC */
    @DatabaseField(columnName = ZR_SPEC)
    private String zrSpec;

    /**
     * lok is the id column, so ORMLite's queryForId, update and deleteById locate a row by this
     * value, and two objects with the same lok stand for the same row.
     */
    public Long getLok() {
        return lok;
    }

    public void setLok(Long lok) {
        this.lok = lok;
    }

    /**
     * nrRapt is an Integer, so a NULL column arrives as null, and unboxing it into an int throws
     * NullPointerException.
     */
    public Integer getNrRapt() {
        return nrRapt;
    }

    public void setNrRapt(Integer nrRapt) {
        this.nrRapt = nrRapt;
    }

    /**
     * Parses datWprowText on the first call and caches the result, so later calls skip parsing.
     * When the text is null, the result is null. When ParseHelper returns null for the text, the
     * cache stays null and the next call parses again. A cached non-null Date is returned as is,
     * so datWprowText must change only through setDatWprow for the two to agree.
     */
    public Date getDatWprow() {
        if (datWprow == null && datWprowText != null) {
            datWprow = ParseHelper.parseDate(datWprowText);
        }
        return datWprow;
    }

    /**
     * Updates both the cached Date and the text that ORMLite saves; setting only the Date would
     * leave the stored column unchanged on the next update. The text produced for a null argument
     * is whatever ParseHelper.formatDate returns.
     */
    public void setDatWprow(Date datWprow) {
        this.datWprow = datWprow;
        this.datWprowText = ParseHelper.formatDate(datWprow);
    }

    /**
     * Applies the same lazy parse as getDatWprow, here to datKorText and its cache.
     */
    public Date getDatKor() {
        if (datKor == null && datKorText != null) {
            datKor = ParseHelper.parseDate(datKorText);
        }
        return datKor;
    }

    /**
     * Keeps datKor and datKorText in step, as setDatWprow does for its pair.
     */
    public void setDatKor(Date datKor) {
        this.datKor = datKor;
        this.datKorText = ParseHelper.formatDate(datKor);
    }

    /**
     * czpozyskdrewna and most remaining columns are Strings returned exactly as stored; nothing
     * here trims, validates or converts them.
     */
    public String getCzpozyskdrewna() {
        return czpozyskdrewna;
    }

    public void setCzpozyskdrewna(String czpozyskdrewna) {
        this.czpozyskdrewna = czpozyskdrewna;
    }

    public String getStPil() {
        return stPil;
    }

    public void setStPil(String stPil) {
        this.stPil = stPil;
    }

    /**
     * The four pow_ columns are the only Float fields of this class; each can be null, and Float
     * holds about seven significant digits.
     */
    public Float getPowMan() {
        return powMan;
    }

    public void setPowMan(Float powMan) {
        this.powMan = powMan;
    }

    public Float getPowZred() {
        return powZred;
    }

    public void setPowZred(Float powZred) {
        this.powZred = powZred;
    }

    public Float getPowProb() {
        return powProb;
    }

    public void setPowProb(Float powProb) {
        this.powProb = powProb;
    }

    public Float getPowOdn() {
        return powOdn;
    }

    public void setPowOdn(Float powOdn) {
        this.powOdn = powOdn;
    }

    public String getTerPodm() {
        return terPodm;
    }

    public void setTerPodm(String terPodm) {
        this.terPodm = terPodm;
    }

    public String getTerJar() {
        return terJar;
    }

    public void setTerJar(String terJar) {
        this.terJar = terJar;
    }

    public String getTerFal() {
        return terFal;
    }

    public void setTerFal(String terFal) {
        this.terFal = terFal;
    }

    public String getStok() {
        return stok;
    }

    public void setStok(String stok) {
        this.stok = stok;
    }

    public String getNegatyw() {
        return negatyw;
    }

    public void setNegatyw(String negatyw) {
        this.negatyw = negatyw;
    }

    public String getZanied() {
        return zanied;
    }

    public void setZanied(String zanied) {
        this.zanied = zanied;
    }

    public String getOchrona() {
        return ochrona;
    }

    public void setOchrona(String ochrona) {
        this.ochrona = ochrona;
    }

    public String getPrPod() {
        return prPod;
    }

    public void setPrPod(String prPod) {
        this.prPod = prPod;
    }

    /**
     * Under JavaBeans naming, the lower-case p after get yields the property name pPod30, matching
     * the field, whereas getPPod30 would yield PPod30; renaming it changes what bean-based tools
     * see.
     */
    public String getpPod30() {
        return pPod30;
    }

    /**
     * Follows the same lower-case-p naming as getpPod30, so the getter and setter form one
     * property.
     */
    public void setpPod30(String pPod30) {
        this.pPod30 = pPod30;
    }

    public String getWysPod() {
        return wysPod;
    }

    public void setWysPod(String wysPod) {
        this.wysPod = wysPod;
    }

    public String getNabS3() {
        return nabS3;
    }

    public void setNabS3(String nabS3) {
        this.nabS3 = nabS3;
    }

    public String getNabS4() {
        return nabS4;
    }

    public void setNabS4(String nabS4) {
        this.nabS4 = nabS4;
    }

    public String getNabM() {
        return nabM;
    }

    public void setNabM(String nabM) {
        this.nabM = nabM;
    }

    public String getM1wm() {
        return m1wm;
    }

    public void setM1wm(String m1wm) {
        this.m1wm = m1wm;
    }

    public String getStTrudPoz() {
        return stTrudPoz;
    }

    public void setStTrudPoz(String stTrudPoz) {
        this.stTrudPoz = stTrudPoz;
    }

    public String getWspTrud() {
        return wspTrud;
    }

    public void setWspTrud(String wspTrud) {
        this.wspTrud = wspTrud;
    }

    public String getWspTrudSt() {
        return wspTrudSt;
    }

    public void setWspTrudSt(String wspTrudSt) {
        this.wspTrudSt = wspTrudSt;
    }

    public String getStZryw() {
        return stZryw;
    }

    public void setStZryw(String stZryw) {
        this.stZryw = stZryw;
    }

    public String getUwaga() {
        return uwaga;
    }

    public void setUwaga(String uwaga) {
        this.uwaga = uwaga;
    }

    /**
     * The odl_ and pr_ columns come in W and S pairs, all plain Strings; no setter checks one
     * member of a pair against the other.
     */
    public String getOdlZrW() {
        return odlZrW;
    }

    public void setOdlZrW(String odlZrW) {
        this.odlZrW = odlZrW;
    }

    public String getPrZrW() {
        return prZrW;
    }

    public void setPrZrW(String prZrW) {
        this.prZrW = prZrW;
    }

    public String getOdlZrS() {
        return odlZrS;
    }

    public void setOdlZrS(String odlZrS) {
        this.odlZrS = odlZrS;
    }

    public String getPrZrS() {
        return prZrS;
    }

    public void setPrZrS(String prZrS) {
        this.prZrS = prZrS;
    }

    public String getOdlPodW() {
        return odlPodW;
    }

    public void setOdlPodW(String odlPodW) {
        this.odlPodW = odlPodW;
    }

    public String getPrPodW() {
        return prPodW;
    }

    public void setPrPodW(String prPodW) {
        this.prPodW = prPodW;
    }

    public String getOdlPodS() {
        return odlPodS;
    }

    public void setOdlPodS(String odlPodS) {
        this.odlPodS = odlPodS;
    }

    public String getPrPodS() {
        return prPodS;
    }

    public void setPrPodS(String prPodS) {
        this.prPodS = prPodS;
    }

    /**
     * zr_konna, zr_rol and zr_spec are independent String columns, and setting one leaves the
     * others untouched.
     */
    public String getZrKonna() {
        return zrKonna;
    }

    public void setZrKonna(String zrKonna) {
        this.zrKonna = zrKonna;
    }

    public String getZrRol() {
        return zrRol;
    }

    public void setZrRol(String zrRol) {
        this.zrRol = zrRol;
    }

    public String getZrSpec() {
        return zrSpec;
    }

    /**
     * Like every pass-through setter here, it only stores the value in memory; the database row
     * changes only when ORMLite saves this object.
     */
    public void setZrSpec(String zrSpec) {
        this.zrSpec = zrSpec;
    }
}
