/*
 * Maps rows of the f_arodes table to a plain bean through ORMLite annotations, keyed by an integer
 * id. It also builds a short, dash-separated form of the fixed-width forest address string.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FArodes.TABLE_NAME)
public class FArodes {
    public static final String GEOM_TABLE = "wydz_pol";
    public static final String GEOM_KEY_COLUMN = "id_adres";

    public static final String TABLE_NAME = "f_arodes";
    /**
     * The annotations below reuse these constants, so changing a constant's value changes the
     * column that field is mapped to.
     */
    public static final String ID = "arodes_int_num";
    public static final String ADRESS_FOREST = "adress_forest";
    public static final String ARODES_TYP_CD = "arodes_typ_cd";
    public static final String ORDER_KEY = "order_key";
    public static final String FEATURE_ID = "feature_id";
    public static final String FILTER_FL = "filter_fl";

    /** ARODES_INT_NUM */
    @DatabaseField(id = true, columnName = ID, canBeNull = false)
    private Integer arodesIntNum;

    /** ADRESS_FOREST */
    @DatabaseField(columnName = ADRESS_FOREST)
    private String addressForest;

    /** ARODES_TYP_CD */
    @DatabaseField(columnName = ARODES_TYP_CD)
    private String arodesTypeCd;

    /** ORDER_KEY */
    @DatabaseField(columnName = ORDER_KEY)
    private String orderKey;

    /** FEATURE_ID */
    @DatabaseField(columnName = FEATURE_ID)
    private Integer featureId;

    /** FILTER_FL */
    @DatabaseField(columnName = FILTER_FL)
    private String filterFl;

    public Integer getId() {
        return arodesIntNum;
    }

    public void setId(Integer arodesIntNum) {
        this.arodesIntNum = arodesIntNum;
    }

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    public String getArodesTypeCd() {
        return arodesTypeCd;
    }

    public void setArodesTypeCd(String arodesTypeCd) {
        this.arodesTypeCd = arodesTypeCd;
    }

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public Integer getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Integer featureId) {
        this.featureId = featureId;
    }

    public String getFilterFl() {
        return filterFl;
    }

    public void setFilterFl(String filterFl) {
        this.filterFl = filterFl;
    }

    /**
     * Cuts the characters at positions 8–9, 11–16, 18–21 and 23–24 out of addressForest, trims
     * each part and joins them with dashes. addressForest must be non-null and at least 25
     * characters long, or a NullPointerException or StringIndexOutOfBoundsException is thrown.
     * Example: parts "12", "  3456", "0012", "00" give "12-3456-0012".
     */
    public String getShortAddressForest() {
        String woj = addressForest.substring(8, 10).trim();
        String ins = addressForest.substring(11, 17).trim();
        String obre = addressForest.substring(18, 22).trim();
        String odzial = addressForest.substring(23, 25).trim();

        String shortAddr = woj + "-" + ins + "-" + obre;
        // The check is made on the trimmed slice, so only an exact "00" is dropped; " 0" trims to
        // "0" and is still appended.
        if (!(odzial.equals("00"))) {
            shortAddr += "-" + odzial;
        }
        return shortAddr;
    }
}
