package pl.com.jalrovia;

/**
 * Which sub-stocks are offered: all of them, or only those still on stock.
 */
public enum WoodStockOption {
    ALL, STOCK
}
