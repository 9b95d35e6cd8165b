/*
 * Bean for one c_wood_pos row: ORMLite fills the annotated fields, and quittDat follows the same
 * text-plus-cached-Date pattern, with the setter writing both and the getter parsing once. The
 * unannotated fields are count, type, the attached CWoodHead, COrdHead, COrdPos, CQuittHead and
 * CQuittPos objects, and two further date strings. They are never read from or written to the
 * table, so after a load they stay null until callers set them, and the accessors only store and
 * return what was given.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import pl.com.norveno.android.libs.commons.util.ParseHelper;

/**
 * A position of a wood receipt. Maps the c_wood_pos table through ORMLite.
 */
@DatabaseTable(tableName = CWoodPos.TABLE_NAME)
public class CWoodPos {
    /**
     * Column-name constants shared by the annotations and by any query; changing a value maps the
     * field to another column.
     */
    public static final String TABLE_NAME = "c_wood_pos";
    public static final String STOCK_NR = "stock_nr";
    public static final String SUB_STOCK_NR = "sub_stock_nr";
    public static final String ART_NR = "art_nr";
    public static final String DM = "dm";
    public static final String TREE_LENGTH = "tree_length";
    public static final String BEGIN_QTY = "begin_qty";
    public static final String STOCK_QTY = "stock_qty";
    public static final String QUITT_DAT = "quitt_dat";
    public static final String BEGIN_LOG_QTY = "begin_log_qty";
    public static final String STOCK_LOG_QTY = "stock_log_qty";
    public static final String SPECIES_CD = "species_cd";
    public static final String ASSORT_CD = "assort_cd";

    /** STOCK_NR */
    @DatabaseField(columnName = STOCK_NR)
    private String stockNr;

    /** SUB_STOCK_NR */
    @DatabaseField(columnName = SUB_STOCK_NR)
    private String subStockNr;

    /** ART_NR */
    @DatabaseField(columnName = ART_NR)
    private String artNr;

    /** DM */
    @DatabaseField(columnName = DM)
    private Integer dm;

    /** TREE_LENGTH */
    @DatabaseField(columnName = TREE_LENGTH)
    private Float treeLength;

    /** BEGIN_QTY */
    @DatabaseField(columnName = BEGIN_QTY)
    private Float beginQty;

    /** STOCK_QTY */
    @DatabaseField(columnName = STOCK_QTY)
    private Float stockQty;

    /** QUITT_DAT, kept as the text the database holds */
    @DatabaseField(columnName = QUITT_DAT)
    private String quittDatText;
    /**
     * Parsed cache of quittDatText; it is unmapped, so it is null after a load until getQuittDat
     * runs.
     */
    private Date quittDat;

    /** BEGIN_LOG_QTY */
    @DatabaseField(columnName = BEGIN_LOG_QTY)
    private Float beginLogQty;

    /** STOCK_LOG_QTY */
    @DatabaseField(columnName = STOCK_LOG_QTY)
    private Float stockLogQty;

    /** SPECIES_CD */
    @DatabaseField(columnName = SPECIES_CD)
    private String speciesCd;

    /** ASSORT_CD */
    @DatabaseField(columnName = ASSORT_CD)
    private String assortCd;

    /**
     * Unmapped, as is every field from here to the end of the list: ORMLite leaves them null on
     * loaded rows and does not store them.
     */
    private Integer count;

    private String type;

    /**
     * These are plain object references, not ORMLite foreign fields, so loading this row never
     * joins or fetches them; the related head, order and quittance rows must be loaded separately
     * and attached through the setters.
     */
    private CWoodHead woodHead;

    private COrdHead ordHead;

    private COrdPos ordPos;

    private CQuittHead quittHead;

    private CQuittPos quittPos;

    /**
     * Held as a String, unlike quittDat, so no parsing or formatting is applied; the getter
     * returns exactly the text that was set.
     */
    private String quittDatZrywka;

    private String quittDatPodwoz;

    public String getStockNr() {
        return stockNr;
    }

    public void setStockNr(String stockNr) {
        this.stockNr = stockNr;
    }

    public String getSubStockNr() {
        return subStockNr;
    }

    public void setSubStockNr(String subStockNr) {
        this.subStockNr = subStockNr;
    }

    public String getArtNr() {
        return artNr;
    }

    public void setArtNr(String artNr) {
        this.artNr = artNr;
    }

    public Integer getDm() {
        return dm;
    }

    public void setDm(Integer dm) {
        this.dm = dm;
    }

    public Float getTreeLength() {
        return treeLength;
    }

    public void setTreeLength(Float treeLength) {
        this.treeLength = treeLength;
    }

    /**
     * Quantities are Float wrappers: a NULL column gives null, and a float keeps only about seven
     * significant digits, so totals over many positions can differ in the last places.
     */
    public Float getBeginQty() {
        return beginQty;
    }

    public void setBeginQty(Float beginQty) {
        this.beginQty = beginQty;
    }

    public Float getStockQty() {
        return stockQty;
    }

    public void setStockQty(Float stockQty) {
        this.stockQty = stockQty;
    }

    /**
     * The first non-null text is parsed and cached; after that, only setQuittDat replaces the
     * cached Date.
     */
    public Date getQuittDat() {
        if (quittDat == null && quittDatText != null) {
            quittDat = ParseHelper.parseDate(quittDatText);
        }
        return quittDat;
    }

    /**
     * Keeps quittDatText, the value ORMLite persists, in step with the Date; neither assignment
     * reads the other, so their order does not matter.
     */
    public void setQuittDat(Date quittDat) {
        this.quittDat = quittDat;
        this.quittDatText = ParseHelper.formatDate(quittDat);
    }

    public Float getBeginLogQty() {
        return beginLogQty;
    }

    public void setBeginLogQty(Float beginLogQty) {
        this.beginLogQty = beginLogQty;
    }

    public Float getStockLogQty() {
        return stockLogQty;
    }

    public void setStockLogQty(Float stockLogQty) {
        this.stockLogQty = stockLogQty;
    }

    public String getSpeciesCd() {
        return speciesCd;
    }

    public void setSpeciesCd(String speciesCd) {
        this.speciesCd = speciesCd;
    }

    public String getAssortCd() {
        return assortCd;
    }

    public void setAssortCd(String assortCd) {
        this.assortCd = assortCd;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns whatever head was attached with setWoodHead, or null; loading this row never fills
     * it.
     */
    public CWoodHead getWoodHead() {
        return woodHead;
    }

    public void setWoodHead(CWoodHead woodHead) {
        this.woodHead = woodHead;
    }

    public COrdHead getOrdHead() {
        return ordHead;
    }

    public void setOrdHead(COrdHead ordHead) {
        this.ordHead = ordHead;
    }

    public COrdPos getOrdPos() {
        return ordPos;
    }

    public void setOrdPos(COrdPos ordPos) {
        this.ordPos = ordPos;
    }

    public CQuittHead getQuittHead() {
        return quittHead;
    }

    public void setQuittHead(CQuittHead quittHead) {
        this.quittHead = quittHead;
    }

    public CQuittPos getQuittPos() {
        return quittPos;
    }

    public void setQuittPos(CQuittPos quittPos) {
        this.quittPos = quittPos;
    }

    public String getQuittDatZrywka() {
        return quittDatZrywka;
    }

    public void setQuittDatZrywka(String quittDatZrywka) {
        this.quittDatZrywka = quittDatZrywka;
    }

    public String getQuittDatPodwoz() {
        return quittDatPodwoz;
    }

    public void setQuittDatPodwoz(String quittDatPodwoz) {
        this.quittDatPodwoz = quittDatPodwoz;
    }
}
