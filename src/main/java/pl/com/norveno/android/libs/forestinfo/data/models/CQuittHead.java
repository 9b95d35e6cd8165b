/*
 * Carries one row of c_quitt_head, where quitt_nr is a String and quitt_dat travels as text that
 * getQuittDat parses on first use and setQuittDat writes back alongside the Date.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import pl.com.norveno.android.libs.commons.util.ParseHelper;

/**
 * A quittance. Maps the c_quitt_head table through ORMLite.
 */
@DatabaseTable(tableName = CQuittHead.TABLE_NAME)
public class CQuittHead {
    /**
     * There is no id field, so ORMLite cannot fetch or update a single row of this class by id.
     */
    public static final String TABLE_NAME = "c_quitt_head";
    public static final String QUITT_NR = "quitt_nr";
    public static final String QUITT_DAT = "quitt_dat";
    public static final String QUITT_KIND_FL = "quitt_kind_fl";
    public static final String QUITT_STATE_FL = "quitt_state_fl";

    /** QUITT_NR */
    @DatabaseField(columnName = QUITT_NR)
    private String quittNr;

    /** QUITT_DAT, kept as the text the database holds */
    @DatabaseField(columnName = QUITT_DAT)
    private String quittDatText;
    /**
     * Unmapped cache of the parsed quitt_dat, so it is null on every object ORMLite loads.
     */
    private Date quittDat;

    /** QUITT_KIND_FL */
    @DatabaseField(columnName = QUITT_KIND_FL)
    private String quittKindFl;

    /** QUITT_STATE_FL */
    @DatabaseField(columnName = QUITT_STATE_FL)
    private String quittStateFl;

    public String getQuittNr() {
        return quittNr;
    }

    public void setQuittNr(String quittNr) {
        this.quittNr = quittNr;
    }

    /**
     * Parses once while the cache is null and the text is not; if parsing yields null, the next
     * call parses again.
     */
    public Date getQuittDat() {
        if (quittDat == null && quittDatText != null) {
            quittDat = ParseHelper.parseDate(quittDatText);
        }
        return quittDat;
    }

    public void setQuittDat(Date quittDat) {
        this.quittDat = quittDat;
        this.quittDatText = ParseHelper.formatDate(quittDat);
    }

    public String getQuittKindFl() {
        return quittKindFl;
    }

    public void setQuittKindFl(String quittKindFl) {
        this.quittKindFl = quittKindFl;
    }

    public String getQuittStateFl() {
        return quittStateFl;
    }

    /**
     * Both flag columns are stored exactly as given, without any check of their values.
     */
    public void setQuittStateFl(String quittStateFl) {
        this.quittStateFl = quittStateFl;
    }
}
