package pl.com.jalrovia;

/**
 * Which number identifies a wood stock: WOD (stock number) or ROD (original document number).
 */
public enum WoodStockMode {
    WOD, ROD
}
