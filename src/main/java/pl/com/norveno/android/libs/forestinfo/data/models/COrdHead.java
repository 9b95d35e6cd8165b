/*
 * Carries one row of c_ord_head, whose ord_dat column ORMLite stores as text; getOrdDat parses
 * that text once, and setOrdDat rewrites the text together with the cached Date.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import pl.com.norveno.android.libs.commons.util.ParseHelper;

/**
 * A sales order. Maps the c_ord_head table through ORMLite.
 */
@DatabaseTable(tableName = COrdHead.TABLE_NAME)
public class COrdHead {
    public static final String TABLE_NAME = "c_ord_head";
    public static final String ORD_NR = "ord_nr";
    public static final String ORD_DAT = "ord_dat";
    public static final String DEL_NR = "del_nr";

    /** ORD_NR */
    @DatabaseField(columnName = ORD_NR)
    private Long ordNr;

    /** ORD_DAT, kept as the text the database holds */
    @DatabaseField(columnName = ORD_DAT)
    private String ordDatText;
    /**
     * Unmapped cache of the parsed ord_dat, null after ORMLite loads a row.
     */
    private Date ordDat;

    /** DEL_NR */
    @DatabaseField(columnName = DEL_NR)
    private String delNr;

    public Long getOrdNr() {
        return ordNr;
    }

    public void setOrdNr(Long ordNr) {
        this.ordNr = ordNr;
    }

    /**
     * If ParseHelper yields null, the cache stays null and the next call parses again; otherwise
     * the first result is returned from then on.
     */
    public Date getOrdDat() {
        if (ordDat == null && ordDatText != null) {
            ordDat = ParseHelper.parseDate(ordDatText);
        }
        return ordDat;
    }

    /**
     * Sets both fields so the next save writes the new date.
     */
    public void setOrdDat(Date ordDat) {
        this.ordDat = ordDat;
        this.ordDatText = ParseHelper.formatDate(ordDat);
    }

    public String getDelNr() {
        return delNr;
    }

    public void setDelNr(String delNr) {
        this.delNr = delNr;
    }
}
