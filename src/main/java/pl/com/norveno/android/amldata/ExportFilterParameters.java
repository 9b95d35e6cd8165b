/*
 * Holds an optional date range and renders it as an SQL condition that matches rows whose MOD_DATE
 * or ADD_DATE falls in that range.
 */
package pl.com.norveno.android.amldata;

import java.util.Date;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class ExportFilterParameters {

    private String dateFrom;
    private String dateTo;

    public ExportFilterParameters() {
    }

    public ExportFilterParameters(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public ExportFilterParameters(String dateFrom, String dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escape(String value) {
        return value.replace("'", "''");
    }

    /**
     * The MOD_DATE branch also requires MOD_DATE to be non-empty, while the ADD_DATE branch has no
     * such check. With only dateFrom = X, the result is " 1=1  AND ((MOD_DATE IS NOT NULL AND
     * MOD_DATE != '' AND MOD_DATE >= 'X') OR (ADD_DATE >= 'X' ));", which ends in a semicolon.
     */
    public String getFilter() {
        StringBuilder sb = new StringBuilder();
        sb.append(" 1=1 ");
        sb.append(" AND ((MOD_DATE IS NOT NULL AND MOD_DATE != '' AND ");
        if (!StringUtils.isNullOrEmpty(dateFrom)) {
            sb.append("MOD_DATE >= '").append(escape(dateFrom)).append("'");
        }
        // The joining AND is added only when both bounds are present.
        if (!StringUtils.isNullOrEmpty(dateFrom) && !StringUtils.isNullOrEmpty(dateTo)) {
            sb.append(" AND ");
        }
        if (!StringUtils.isNullOrEmpty(dateTo)) {
            sb.append("MOD_DATE <= '").append(escape(dateTo)).append("'");
        }
        sb.append(") OR (");
        if (!StringUtils.isNullOrEmpty(dateFrom)) {
            sb.append("ADD_DATE >= '").append(escape(dateFrom)).append("'");
        }
        if (!StringUtils.isNullOrEmpty(dateFrom) && !StringUtils.isNullOrEmpty(dateTo)) {
            sb.append(" AND ");
        }
        if (!StringUtils.isNullOrEmpty(dateTo)) {
            sb.append("ADD_DATE <= '").append(escape(dateTo)).append("'");
        }
        sb.append(" ));");
        return sb.toString();
    }

    @Override
    public String toString() {
        // Returns the current time in milliseconds, not the dates held by the object.
        return String.valueOf(new Date().getTime());
    }
}
