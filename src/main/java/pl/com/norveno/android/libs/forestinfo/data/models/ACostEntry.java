/*
 * Holds one a_cost_entry row as ORMLite reads and writes it, with the booking date kept twice: as
 * the stored text and as a Date parsed from it on demand. measureCd has no column, so it gets a
 * value only through its setter. getPlanPosToDisplay derives the short plan number from the stored
 * planPos.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import pl.com.norveno.android.libs.commons.util.ParseHelper;
import pl.com.norveno.android.libs.forestinfo.Constants;

/**
 * A booked cost entry (work done). Maps the a_cost_entry table through ORMLite.
 */
@DatabaseTable(tableName = ACostEntry.TABLE_NAME)
public class ACostEntry {
    /**
     * Column names, used in the annotations and available for building queries.
     */
    public static final String TABLE_NAME = "a_cost_entry";
    public static final String ARODES_INT_NUM = "arodes_int_num";
    public static final String PLAN_POS = "plan_pos";
    public static final String BOOKING_DAT = "booking_dat";
    public static final String ACTIVITY_CD = "activity_cd";
    public static final String QTY_1 = "qty_1";
    public static final String UNIT_CD = "unit_cd";

    /** ARODES_INT_NUM */
    @DatabaseField(columnName = ARODES_INT_NUM)
    private Integer arodesIntNum;

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    /** BOOKING_DAT, kept as the text the database holds */
    @DatabaseField(columnName = BOOKING_DAT)
    private String bookingDatText;
    /**
     * Not a database field: a cache of bookingDatText as a Date, filled by getBookingDat or
     * setBookingDat.
     */
    private Date bookingDat;

    /** ACTIVITY_CD */
    @DatabaseField(columnName = ACTIVITY_CD)
    private String activityCd;

    /** QTY_1 */
    @DatabaseField(columnName = QTY_1)
    private Float qty1;

    /** UNIT_CD */
    @DatabaseField(columnName = UNIT_CD)
    private String unitCd;

    /**
     * Not mapped to any column, so ORMLite neither loads nor stores it.
     */
    private String measureCd;

    public Integer getArodesIntNum() {
        return arodesIntNum;
    }

    public void setArodesIntNum(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public Date getBookingDat() {
        // Parses only while no Date is cached; if the parse gives null, the next call parses
        // again. With no text it returns null.
        if (bookingDat == null && bookingDatText != null) {
            bookingDat = ParseHelper.parseDate(bookingDatText);
        }
        return bookingDat;
    }

    public void setBookingDat(Date bookingDat) {
        // Both fields are set together so the stored text matches the cached Date that
        // getBookingDat returns.
        this.bookingDat = bookingDat;
        this.bookingDatText = ParseHelper.formatDate(bookingDat);
    }

    public String getActivityCd() {
        return activityCd;
    }

    public void setActivityCd(String activityCd) {
        this.activityCd = activityCd;
    }

    public Float getQty1() {
        return qty1;
    }

    public void setQty1(Float qty1) {
        this.qty1 = qty1;
    }

    public String getUnitCd() {
        return unitCd;
    }

    public void setUnitCd(String unitCd) {
        this.unitCd = unitCd;
    }

    public String getMeasureCd() {
        return measureCd;
    }

    public void setMeasureCd(String measureCd) {
        this.measureCd = measureCd;
    }

    /**
     * The plan position without its base part (10^10 times the RDLP and forest district code):
     * the local number shown to the user.
     */
    public String getPlanPosToDisplay() {
        if (planPos == null) {
            return null;
        }
        // Example: a planPos of 5 times the threshold plus 123 gives "123". Java's % keeps the
        // dividend's sign, so a negative planPos gives a negative number.
        return String.valueOf(planPos % Constants.intNumBaseThreshold);
    }
}
