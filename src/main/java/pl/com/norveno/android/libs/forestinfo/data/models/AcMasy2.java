/*
 * Carries one row of ac_masy2 as a mutable bean. ORMLite fills its annotated private fields
 * through the implicit no-argument constructor, and callers read and change them through plain
 * getters and setters that hold no checks or derived values.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Mass of an estimate by species, thickness and length class. Maps the ac_masy2 table through ORMLite.
 */
@DatabaseTable(tableName = AcMasy2.TABLE_NAME)
public class AcMasy2 {
    public static final String TABLE_NAME = "ac_masy2";
    public static final String LOK = "lok";
    public static final String GAT_KOD = "gat_kod";
    public static final String KL_GRUB = "kl_grub";
    public static final String KL_DLUG = "kl_dlug";
    public static final String SORTYMENT = "sortyment";
    public static final String MASA = "masa";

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

    /** MASA */
    @DatabaseField(columnName = MASA)
    private Float masa;

    /**
     * No field is marked as id, so ORMLite's id-based calls such as queryForId and update cannot
     * address a row of this class; rows are reached through queries on the columns.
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
     * Float keeps about seven significant digits, and a NULL masa arrives as null, so unboxing it
     * into a float throws NullPointerException.
     */
    public Float getMasa() {
        return masa;
    }

    public void setMasa(Float masa) {
        this.masa = masa;
    }
}
