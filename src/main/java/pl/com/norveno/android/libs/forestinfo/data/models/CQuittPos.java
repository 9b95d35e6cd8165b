/*
 * Plain bean whose four annotated fields ORMLite reads from and writes to the columns named by the
 * constants below; it holds no logic beyond getters and setters, and the implicit no-argument
 * constructor is what lets ORMLite create instances while loading rows.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A position of a quittance. Maps the c_quitt_pos table through ORMLite.
 */
@DatabaseTable(tableName = CQuittPos.TABLE_NAME)
public class CQuittPos {
    /**
     * Each constant is both the column name used in the annotations and a name queries can refer
     * to, so changing a value here maps the field to a different column.
     */
    public static final String TABLE_NAME = "c_quitt_pos";
    public static final String QUITT_NR = "quitt_nr";
    public static final String STOCK_NR = "stock_nr";
    public static final String SUB_STOCK_NR = "sub_stock_nr";
    public static final String QUITT_QTY = "quitt_qty";

    /** QUITT_NR */
    @DatabaseField(columnName = QUITT_NR)
    private String quittNr;

    /** STOCK_NR */
    @DatabaseField(columnName = STOCK_NR)
    private String stockNr;

    /** SUB_STOCK_NR */
    @DatabaseField(columnName = SUB_STOCK_NR)
    private String subStockNr;

    /** QUITT_QTY */
    @DatabaseField(columnName = QUITT_QTY)
    private Float quittQty;

    public String getQuittNr() {
        return quittNr;
    }

    public void setQuittNr(String quittNr) {
        this.quittNr = quittNr;
    }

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

    /**
     * Returns null rather than zero when the column is NULL, because the field is a Float wrapper;
     * unbox only after a null check.
     */
    public Float getQuittQty() {
        return quittQty;
    }

    public void setQuittQty(Float quittQty) {
        this.quittQty = quittQty;
    }
}
