/*
 * Carries one row of ac_masy_prj. It has the same lok, gat_kod, kl_grub, kl_dlug and sortyment
 * columns as AcMasy2, but two mass columns, masa_prop and masa_obl, in place of masa.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Projected mass of an estimate. Maps the ac_masy_prj table through ORMLite.
 */
@DatabaseTable(tableName = AcMasyPrj.TABLE_NAME)
public class AcMasyPrj {
    /**
     * The annotations read these constants, so each string must spell its column exactly as the
     * schema does; a mismatch fails only when ORMLite runs a statement against the table.
     */
    public static final String TABLE_NAME = "ac_masy_prj";
    public static final String LOK = "lok";
    public static final String GAT_KOD = "gat_kod";
    public static final String KL_GRUB = "kl_grub";
    public static final String KL_DLUG = "kl_dlug";
    public static final String SORTYMENT = "sortyment";
    public static final String MASA_PROP = "masa_prop";
    public static final String MASA_OBL = "masa_obl";

    /** LOK */
    @DatabaseField(columnName = LOK)
    private Long lok;

    /** GAT_KOD */
    @DatabaseField(columnName = GAT_KOD)
    private String gatKod;

    /** KL_GRUB */
    @DatabaseField(columnName = KL_GRUB)
    private String klGrub;

    /** KL_DLUG */
    @DatabaseField(columnName = KL_DLUG)
    private String klDlug;

    /** SORTYMENT */
    @DatabaseField(columnName = SORTYMENT)
    private String sortyment;

    /** MASA_PROP */
    @DatabaseField(columnName = MASA_PROP)
    private Float masaProp;

    /** MASA_OBL */
    @DatabaseField(columnName = MASA_OBL)
    private Float masaObl;

    /**
     * There is no id field, so rows cannot be fetched or updated by id through ORMLite and must be
     * located by column values.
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

    public String getKlGrub() {
        return klGrub;
    }

    public void setKlGrub(String klGrub) {
        this.klGrub = klGrub;
    }

    public String getKlDlug() {
        return klDlug;
    }

    public void setKlDlug(String klDlug) {
        this.klDlug = klDlug;
    }

    public String getSortyment() {
        return sortyment;
    }

    public void setSortyment(String sortyment) {
        this.sortyment = sortyment;
    }

    /**
     * masaProp and masaObl are independent Float fields that may each be null; neither setter
     * touches the other, and nothing here computes one from the other.
     */
    public Float getMasaProp() {
        return masaProp;
    }

    public void setMasaProp(Float masaProp) {
        this.masaProp = masaProp;
    }

    public Float getMasaObl() {
        return masaObl;
    }

    public void setMasaObl(Float masaObl) {
        this.masaObl = masaObl;
    }
}
