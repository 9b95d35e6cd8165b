/*
 * Holds one inspection row of a plan position with its date and description, and links it to an
 * FInout protocol through the prot_int_num column. The date uses the same scheme as FInout: the
 * text is persisted, the Date is parsed lazily, and the setter updates both.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import pl.com.norveno.android.libs.commons.util.ParseHelper;

/**
 * An inspection of a plan position, with its protocol (f_inout). Maps the f_plan_inspection table through ORMLite.
 */
@DatabaseTable(tableName = FPlanInspection.TABLE_NAME)
public class FPlanInspection {
    public static final String TABLE_NAME = "f_plan_inspection";
    public static final String PLAN_POS = "plan_pos";
    public static final String INSP_DATE = "insp_date";
    public static final String INSP_DESC = "insp_desc";
    public static final String PROT_INT_NUM = "prot_int_num";

    /** PLAN_POS */
    @DatabaseField(columnName = PLAN_POS)
    private Long planPos;

    /** INSP_DATE, kept as the text the database holds */
    @DatabaseField(columnName = INSP_DATE)
    private String inspDateText;
    /**
     * In-memory cache of the parsed date. It is null on each loaded row until getInspDate runs.
     */
    private Date inspDate;

    /** INSP_DESC */
    @DatabaseField(columnName = INSP_DESC)
    private String inspDesc;

    /** PROT_INT_NUM */
    @DatabaseField(columnName = PROT_INT_NUM, foreign = true, foreignAutoRefresh = true)
    private FInout inout;

    public Long getPlanPos() {
        return planPos;
    }

    public void setPlanPos(Long planPos) {
        this.planPos = planPos;
    }

    public Date getInspDate() {
        if (inspDate == null && inspDateText != null) {
            inspDate = ParseHelper.parseDate(inspDateText);
        }
        return inspDate;
    }

    public void setInspDate(Date inspDate) {
        this.inspDate = inspDate;
        this.inspDateText = ParseHelper.formatDate(inspDate);
    }

    public String getInspDesc() {
        return inspDesc;
    }

    public void setInspDesc(String inspDesc) {
        this.inspDesc = inspDesc;
    }

    /**
     * With foreignAutoRefresh set, ORMLite loads the full FInout row with an extra query whenever
     * this row is read. On save, only FInout's id is written to prot_int_num.
     */
    public FInout getInout() {
        return inout;
    }

    public void setInout(FInout inout) {
        this.inout = inout;
    }
}
