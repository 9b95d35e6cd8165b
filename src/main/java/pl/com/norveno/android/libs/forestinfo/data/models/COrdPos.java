/*
 * Carries one row of c_ord_pos: ord_nr as a Long of the same type as in COrdHead, the stock_nr and
 * sub_stock_nr strings, and a Float order_qty.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A position of a sales order. Maps the c_ord_pos table through ORMLite.
 */
@DatabaseTable(tableName = COrdPos.TABLE_NAME)
public class COrdPos {
    /**
     * There is no id field, so ORMLite's id-based calls cannot target one row of this class; rows
     * are read and changed through column queries.
     */
    public static final String TABLE_NAME = "c_ord_pos";
    public static final String ORD_NR = "ord_nr";
    public static final String STOCK_NR = "stock_nr";
    public static final String SUB_STOCK_NR = "sub_stock_nr";
    public static final String ORDER_QTY = "order_qty";

    /** ORD_NR */
    @DatabaseField(columnName = ORD_NR)
    private Long ordNr;

    /** STOCK_NR */
    @DatabaseField(columnName = STOCK_NR)
    private String stockNr;

    /** SUB_STOCK_NR */
    @DatabaseField(columnName = SUB_STOCK_NR)
    private String subStockNr;

    /** ORDER_QTY */
    @DatabaseField(columnName = ORDER_QTY)
    private Float orderQty;

    public Long getOrdNr() {
        return ordNr;
    }

    public void setOrdNr(Long ordNr) {
        this.ordNr = ordNr;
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
     * orderQty is a Float that can be null, and it holds about seven significant digits.
     */
    public Float getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(Float orderQty) {
        this.orderQty = orderQty;
    }
}
