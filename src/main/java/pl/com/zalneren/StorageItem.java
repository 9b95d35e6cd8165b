package pl.com.zalneren;

/**
 * One pile (sub-stock) of wood on stock.
 */
public class StorageItem {
    String stock_nr;
    String sub_stock_nr;
    String species_cd;
    String assort_cd;
    String art_nr;
    float stock_qty;

    public StorageItem(String stockNr, String subStockNr, String speciesCd, String assortCd, String artNr, float stockQty) {
        this.stock_nr = stockNr;
        this.sub_stock_nr = subStockNr;
        this.species_cd = speciesCd;
        this.assort_cd = assortCd;
        this.art_nr = artNr;
        this.stock_qty = stockQty;
    }

    public String getStockNr() {
        return stock_nr;
    }

    public String getSubStockNr() {
        return sub_stock_nr;
    }

    public String getSpeciesCd() {
        return species_cd;
    }

    public String getAssortCd() {
        return assort_cd;
    }

    public String getArtNr() {
        return art_nr;
    }

    public float getStockQty() {
        return stock_qty;
    }

    @Override
    public String toString() {
        return stock_nr + "/" + sub_stock_nr + "  " + species_cd + " " + assort_cd + " " + art_nr + "  " + stock_qty + " m3";
    }
}
