/*
 * Carries one protocol row: an id that ORMLite treats as the primary key, a description, two prot
 * names, two check names and a date. The date is persisted only as text in prot_date. The Date
 * form is an in-memory cache that the getter fills by parsing that text on first use, and the
 * setter writes both forms at once.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import pl.com.norveno.android.libs.commons.util.ParseHelper;

/**
 * An inspection protocol. Maps the f_inout table through ORMLite.
 */
@DatabaseTable(tableName = FInout.TABLE_NAME)
public class FInout {
    public static final String TABLE_NAME = "f_inout";
    /**
     * This is the primary-key column. ORMLite's id-based DAO calls such as queryForId, update and
     * delete match rows on it, and a foreign field that points at this class, as in
     * FPlanInspection, stores this value.
     */
    public static final String PROT_INT_NUM = "prot_int_num";
    public static final String PROT_DESC = "prot_desc";
    public static final String PROT_NAME1 = "prot_name1";
    public static final String PROT_NAME2 = "prot_name2";
    public static final String CHECK_NAME1 = "check_name1";
    public static final String CHECK_NAME2 = "check_name2";
    public static final String PROT_DATE = "prot_date";

    /** PROT_INT_NUM */
    @DatabaseField(id = true, columnName = PROT_INT_NUM)
    private Long protIntNum;

    /** PROT_DESC */
    @DatabaseField(columnName = PROT_DESC)
    private String protDesc;

    /** PROT_NAME1 */
    @DatabaseField(columnName = PROT_NAME1)
    private String protName1;

    /** PROT_NAME2 */
    @DatabaseField(columnName = PROT_NAME2)
    private String protName2;

    /** CHECK_NAME1 */
    @DatabaseField(columnName = CHECK_NAME1)
    private String checkName1;

    /** CHECK_NAME2 */
    @DatabaseField(columnName = CHECK_NAME2)
    private String checkName2;

    /** PROT_DATE, kept as the text the database holds */
    @DatabaseField(columnName = PROT_DATE)
    private String protDateText;
    /**
     * Not annotated, so it is never persisted. It only caches the parsed form of protDateText and
     * starts null on every object ORMLite loads.
     */
    private Date protDate;

    public Long getProtIntNum() {
        return protIntNum;
    }

    public void setProtIntNum(Long protIntNum) {
        this.protIntNum = protIntNum;
    }

    public String getProtDesc() {
        return protDesc;
    }

    public void setProtDesc(String protDesc) {
        this.protDesc = protDesc;
    }

    public String getProtName1() {
        return protName1;
    }

    public void setProtName1(String protName1) {
        this.protName1 = protName1;
    }

    public String getProtName2() {
        return protName2;
    }

    public void setProtName2(String protName2) {
        this.protName2 = protName2;
    }

    public String getCheckName1() {
        return checkName1;
    }

    public void setCheckName1(String checkName1) {
        this.checkName1 = checkName1;
    }

    public String getCheckName2() {
        return checkName2;
    }

    public void setCheckName2(String checkName2) {
        this.checkName2 = checkName2;
    }

    public Date getProtDate() {
        // Parses only when the cache is empty. If parseDate yields null, the cache stays empty and
        // the next call parses again.
        if (protDate == null && protDateText != null) {
            protDate = ParseHelper.parseDate(protDateText);
        }
        return protDate;
    }

    public void setProtDate(Date protDate) {
        this.protDate = protDate;
        // Keeps the persisted text in step with the cached Date, so a later save writes the new
        // date and not the old text.
        this.protDateText = ParseHelper.formatDate(protDate);
    }
}
