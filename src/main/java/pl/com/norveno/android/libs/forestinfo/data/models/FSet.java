/*
 * Holds one set row: the forest address it covers, the set's name, and its type as both a flag and
 * a description. All four are read and written by ORMLite with no further logic, and no field is
 * an id, so rows are selected by column queries.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A protected set or form covering an address. Maps the f_set table through ORMLite.
 */
@DatabaseTable(tableName = FSet.TABLE_NAME)
public class FSet {
    public static final String TABLE_NAME = "f_set";
    public static final String ADRESS_FOREST = "adress_forest";
    public static final String SET_NAME = "set_name";
    public static final String SET_TYPE_FL = "set_type_fl";
    public static final String SET_TYPE_DESC = "set_type_desc";

    /** ADRESS_FOREST */
    @DatabaseField(columnName = ADRESS_FOREST)
    private String adressForest;

    /** SET_NAME */
    @DatabaseField(columnName = SET_NAME)
    private String setName;

    /** SET_TYPE_FL */
    @DatabaseField(columnName = SET_TYPE_FL)
    private String setTypeFl;

    /** SET_TYPE_DESC */
    @DatabaseField(columnName = SET_TYPE_DESC)
    private String setTypeDesc;

    /**
     * Returns the address text exactly as stored. It is not parsed into parts here.
     */
    public String getAdressForest() {
        return adressForest;
    }

    public void setAdressForest(String adressForest) {
        this.adressForest = adressForest;
    }

    public String getSetName() {
        return setName;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    /**
     * The flag and the description come from separate columns, and this class does not keep them
     * in step. Setting one leaves the other as it was.
     */
    public String getSetTypeFl() {
        return setTypeFl;
    }

    public void setSetTypeFl(String setTypeFl) {
        this.setTypeFl = setTypeFl;
    }

    public String getSetTypeDesc() {
        return setTypeDesc;
    }

    public void setSetTypeDesc(String setTypeDesc) {
        this.setTypeDesc = setTypeDesc;
    }
}
