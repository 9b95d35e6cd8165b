/*
 * Holds one ac_lok row, keyed by lok, along with the AcOpispow and AcDost rows that share that
 * key. Three fields map the same lok column: the plain id and two foreign references. Because of
 * foreignAutoRefresh, ORMLite fills each reference by looking up the related row by lok whenever
 * an AcLok is read.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An estimate (szacunek) of an arod; its description and access rows share its lok. Maps the ac_lok table through ORMLite.
 */
@DatabaseTable(tableName = AcLok.TABLE_NAME)
public class AcLok {
    /**
     * Column names, used in the annotations and available for building queries.
     */
    public static final String TABLE_NAME = "ac_lok";
    public static final String LOK = "lok";
    public static final String OBJECT_REF = "object_ref";
    public static final String ROK = "rok";
    public static final String TYP_SZAC = "typ_szac";
    public static final String GR_CZYNN = "gr_czynn";
    public static final String ADRES = "adres";

    /** LOK */
    @DatabaseField(id = true, columnName = LOK)
    private Long lok;

    /** OBJECT_REF */
    @DatabaseField(columnName = OBJECT_REF)
    private Integer objectRef;

    /** ROK */
    @DatabaseField(columnName = ROK)
    private Integer rok;

    /** TYP_SZAC */
    @DatabaseField(columnName = TYP_SZAC)
    private String typSzac;

    /** GR_CZYNN */
    @DatabaseField(columnName = GR_CZYNN)
    private String grCzynn;

    /** ADRES */
    @DatabaseField(columnName = ADRES)
    private String adres;

    /** LOK */
    @DatabaseField(columnName = LOK, foreign = true, foreignAutoRefresh = true)
    private AcOpispow opispow;

    /** LOK */
    @DatabaseField(columnName = LOK, foreign = true, foreignAutoRefresh = true)
    private AcDost dost;

    public Long getLok() {
        return lok;
    }

    /**
     * Changing lok leaves opispow and dost as they were loaded, still holding the rows of the old
     * key.
     */
    public void setLok(Long lok) {
        this.lok = lok;
    }

    public Integer getObjectRef() {
        return objectRef;
    }

    public void setObjectRef(Integer objectRef) {
        this.objectRef = objectRef;
    }

    public Integer getRok() {
        return rok;
    }

    public void setRok(Integer rok) {
        this.rok = rok;
    }

    public String getTypSzac() {
        return typSzac;
    }

    public void setTypSzac(String typSzac) {
        this.typSzac = typSzac;
    }

    public String getGrCzynn() {
        return grCzynn;
    }

    public void setGrCzynn(String grCzynn) {
        this.grCzynn = grCzynn;
    }

    public String getAdres() {
        return adres;
    }

    public void setAdres(String adres) {
        this.adres = adres;
    }

    /**
     * Returns the AcOpispow row sharing this estimate's lok, as ORMLite loaded it with the AcLok.
     */
    public AcOpispow getOpispow() {
        return opispow;
    }

    public void setOpispow(AcOpispow opispow) {
        this.opispow = opispow;
    }

    /**
     * Returns the AcDost row sharing this estimate's lok, loaded the same way as opispow.
     */
    public AcDost getDost() {
        return dost;
    }

    public void setDost(AcDost dost) {
        this.dost = dost;
    }
}
