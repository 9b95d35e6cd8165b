/*
 * Maps one order row to an ORMLite entity. The two date columns are stored as text and parsed into
 * Date objects only when first read, while the date setters write the Date and its text form
 * together. All other fields are plain column values with getters and setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import pl.com.norveno.android.libs.commons.util.ParseHelper;

/**
 * An order (zlecenie). Maps the rn_zlc_odb table through ORMLite.
 */
@DatabaseTable(tableName = RnZlcOdb.TABLE_NAME)
public class RnZlcOdb {
    public static final String TABLE_NAME = "rn_zlc_odb";
    /**
     * These column names are shared with the annotations below, so changing a constant changes the
     * mapped column.
     */
    public static final String NR_ZLC = "nr_zlc";
    public static final String INS_DAT = "ins_dat";
    public static final String UPD_DAT = "upd_dat";
    public static final String NAZWA_1 = "nazwa_1";
    public static final String NAZWA_2 = "nazwa_2";
    public static final String EXP_FL = "exp_fl";
    public static final String FOREST_RANGE_CD = "forest_range_cd";

    /** NR_ZLC */
    @DatabaseField(columnName = NR_ZLC)
    private Long nrZlc;

    /** INS_DAT, kept as the text the database holds */
    @DatabaseField(columnName = INS_DAT)
    private String insDatText;
    /**
     * This field has no DatabaseField, so ORMLite never reads or writes it. It only caches the
     * parsed form of insDatText and is filled by getInsDat.
     */
    private Date insDat;

    /** UPD_DAT, kept as the text the database holds */
    @DatabaseField(columnName = UPD_DAT)
    private String updDatText;
    private Date updDat;

    /** NAZWA_1 */
    @DatabaseField(columnName = NAZWA_1)
    private String nazwa1;

    /** NAZWA_2 */
    @DatabaseField(columnName = NAZWA_2)
    private String nazwa2;

    /** EXP_FL */
    @DatabaseField(columnName = EXP_FL)
    private String expFl;

    /** FOREST_RANGE_CD */
    @DatabaseField(columnName = FOREST_RANGE_CD)
    private String forestRangeCd;

    public Long getNrZlc() {
        return nrZlc;
    }

    public void setNrZlc(Long nrZlc) {
        this.nrZlc = nrZlc;
    }

    public Date getInsDat() {
        // The text is parsed only while the cache is empty and text is present, and later calls
        // reuse the cached Date. If parsing yields null, the cache stays null and the next call
        // parses again.
        if (insDat == null && insDatText != null) {
            insDat = ParseHelper.parseDate(insDatText);
        }
        return insDat;
    }

    /**
     * Both forms are written together so that the stored column and the cached Date agree. Only
     * insDatText reaches the database.
     */
    public void setInsDat(Date insDat) {
        this.insDat = insDat;
        this.insDatText = ParseHelper.formatDate(insDat);
    }

    public Date getUpdDat() {
        // This is the same lazy scheme as getInsDat: the cached updDat wins, and otherwise
        // updDatText is parsed once it is present.
        if (updDat == null && updDatText != null) {
            updDat = ParseHelper.parseDate(updDatText);
        }
        return updDat;
    }

    public void setUpdDat(Date updDat) {
        // As in setInsDat, only updDatText is persisted, so setting updDat alone would not reach
        // the database.
        this.updDat = updDat;
        this.updDatText = ParseHelper.formatDate(updDat);
    }

    public String getNazwa1() {
        return nazwa1;
    }

    public void setNazwa1(String nazwa1) {
        this.nazwa1 = nazwa1;
    }

    public String getNazwa2() {
        return nazwa2;
    }

    public void setNazwa2(String nazwa2) {
        this.nazwa2 = nazwa2;
    }

    public String getExpFl() {
        return expFl;
    }

    public void setExpFl(String expFl) {
        this.expFl = expFl;
    }

    public String getForestRangeCd() {
        return forestRangeCd;
    }

    public void setForestRangeCd(String forestRangeCd) {
        this.forestRangeCd = forestRangeCd;
    }
}
