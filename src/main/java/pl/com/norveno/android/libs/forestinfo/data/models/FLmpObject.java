/*
 * Holds one LMP object row: a number, a type and a species code as text, two text fields opis1 and
 * opis2, and two integer columns, nr_ibl and rok_skresl. ORMLite fills the annotated fields by
 * reflection, and the class adds no logic of its own. No field is marked as id, so rows can be
 * selected only through column-based queries.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An LMP object (nature monument and the like). Maps the f_lmp_object table through ORMLite.
 */
@DatabaseTable(tableName = FLmpObject.TABLE_NAME)
public class FLmpObject {
    public static final String TABLE_NAME = "f_lmp_object";
    /**
     * nr_rlmp_lp is held as text, not a number, so comparing or sorting on it follows string
     * order, with "10" before "9".
     */
    public static final String NR_RLMP_LP = "nr_rlmp_lp";
    public static final String TYP_LMP = "typ_lmp";
    public static final String SPECIES_CD = "species_cd";
    public static final String NR_IBL = "nr_ibl";
    public static final String NR_BNL = "nr_bnl";
    public static final String OPIS1 = "opis1";
    public static final String OPIS2 = "opis2";
    public static final String ROK_SKRESL = "rok_skresl";

    /** NR_RLMP_LP */
    @DatabaseField(columnName = NR_RLMP_LP)
    private String nrRlmpLp;

    /** TYP_LMP */
    @DatabaseField(columnName = TYP_LMP)
    private String typLmp;

    /** SPECIES_CD */
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;

    /** NR_IBL */
    @DatabaseField(columnName = NR_IBL)
    private Integer nrIbl;

    /** NR_BNL */
    @DatabaseField(columnName = NR_BNL)
    private String nrBnl;

    /** OPIS1 */
    @DatabaseField(columnName = OPIS1)
    private String opis1;

    /** OPIS2 */
    @DatabaseField(columnName = OPIS2)
    private String opis2;

    /** ROK_SKRESL */
    @DatabaseField(columnName = ROK_SKRESL)
    private Integer rokSkresl;

    public String getNrRlmpLp() {
        return nrRlmpLp;
    }

    public void setNrRlmpLp(String nrRlmpLp) {
        this.nrRlmpLp = nrRlmpLp;
    }

    public String getTypLmp() {
        return typLmp;
    }

    public void setTypLmp(String typLmp) {
        this.typLmp = typLmp;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    /**
     * Boxed, so a NULL column comes back as null. Unboxing the result into an int without a check
     * throws NullPointerException.
     */
    public Integer getNrIbl() {
        return nrIbl;
    }

    public void setNrIbl(Integer nrIbl) {
        this.nrIbl = nrIbl;
    }

    public String getNrBnl() {
        return nrBnl;
    }

    public void setNrBnl(String nrBnl) {
        this.nrBnl = nrBnl;
    }

    public String getOpis1() {
        return opis1;
    }

    public void setOpis1(String opis1) {
        this.opis1 = opis1;
    }

    public String getOpis2() {
        return opis2;
    }

    public void setOpis2(String opis2) {
        this.opis2 = opis2;
    }

    /**
     * The same null rule applies as for getNrIbl: a row with no value in rok_skresl returns null,
     * not zero.
     */
    public Integer getRokSkresl() {
        return rokSkresl;
    }

    public void setRokSkresl(Integer rokSkresl) {
        this.rokSkresl = rokSkresl;
    }
}
