/*
 * Holds one ac_dost row: the lok key and twelve access columns named dost1 to dost12, each read
 * and written as text. lok is the ORMLite id, so lookups, updates and deletes by id go through it,
 * and AcLok reaches this row through its foreign dost field by the same lok. ORMLite builds
 * instances through the implicit no-argument constructor and fills the fields from the
 * annotations.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The access marks of an estimate. Maps the ac_dost table through ORMLite.
 */
@DatabaseTable(tableName = AcDost.TABLE_NAME)
public class AcDost {
    /**
     * Column names, used in the annotations and available for building queries; renaming a column
     * needs only its constant changed.
     */
    public static final String TABLE_NAME = "ac_dost";
    public static final String LOK = "lok";
    public static final String DOST1 = "dost1";
    public static final String DOST2 = "dost2";
    public static final String DOST3 = "dost3";
    public static final String DOST4 = "dost4";
    public static final String DOST5 = "dost5";
    public static final String DOST6 = "dost6";
    public static final String DOST7 = "dost7";
    public static final String DOST8 = "dost8";
    public static final String DOST9 = "dost9";
    public static final String DOST10 = "dost10";
    public static final String DOST11 = "dost11";
    public static final String DOST12 = "dost12";

    /** LOK */
    @DatabaseField(id = true, columnName = LOK)
    private Long lok;

    /** DOST1 */
    @DatabaseField(columnName = DOST1)
    private String dost1;

    /** DOST2 */
    @DatabaseField(columnName = DOST2)
    private String dost2;

    /** DOST3 */
    @DatabaseField(columnName = DOST3)
    private String dost3;

    /** DOST4 */
    @DatabaseField(columnName = DOST4)
    private String dost4;

    /** DOST5 */
    @DatabaseField(columnName = DOST5)
    private String dost5;

    /** DOST6 */
    @DatabaseField(columnName = DOST6)
    private String dost6;

    /** DOST7 */
    @DatabaseField(columnName = DOST7)
    private String dost7;

    /** DOST8 */
    @DatabaseField(columnName = DOST8)
    private String dost8;

    /** DOST9 */
    @DatabaseField(columnName = DOST9)
    private String dost9;

    /** DOST10 */
    @DatabaseField(columnName = DOST10)
    private String dost10;

    /** DOST11 */
    @DatabaseField(columnName = DOST11)
    private String dost11;

    /** DOST12 */
    @DatabaseField(columnName = DOST12)
    private String dost12;

    /**
     * The primary key shared with the AcLok row that refers to this one.
     */
    public Long getLok() {
        return lok;
    }

    /**
     * Changing the key changes which row an ORMLite update or delete by id acts on.
     */
    public void setLok(Long lok) {
        this.lok = lok;
    }

    /**
     * Each dost getter returns the stored text as is, null when the column is null.
     */
    public String getDost1() {
        return dost1;
    }

    /**
     * Each dost setter changes only this object; nothing reaches the table until the object is
     * written through a Dao.
     */
    public void setDost1(String dost1) {
        this.dost1 = dost1;
    }

    public String getDost2() {
        return dost2;
    }

    public void setDost2(String dost2) {
        this.dost2 = dost2;
    }

    public String getDost3() {
        return dost3;
    }

    public void setDost3(String dost3) {
        this.dost3 = dost3;
    }

    public String getDost4() {
        return dost4;
    }

    public void setDost4(String dost4) {
        this.dost4 = dost4;
    }

    public String getDost5() {
        return dost5;
    }

    public void setDost5(String dost5) {
        this.dost5 = dost5;
    }

    public String getDost6() {
        return dost6;
    }

    public void setDost6(String dost6) {
        this.dost6 = dost6;
    }

    public String getDost7() {
        return dost7;
    }

    public void setDost7(String dost7) {
        this.dost7 = dost7;
    }

    public String getDost8() {
        return dost8;
    }

    public void setDost8(String dost8) {
        this.dost8 = dost8;
    }

    public String getDost9() {
        return dost9;
    }

    public void setDost9(String dost9) {
        this.dost9 = dost9;
    }

    public String getDost10() {
        return dost10;
    }

    public void setDost10(String dost10) {
        this.dost10 = dost10;
    }

    public String getDost11() {
        return dost11;
    }

    public void setDost11(String dost11) {
        this.dost11 = dost11;
    }

    public String getDost12() {
        return dost12;
    }

    /**
     * The last of the twelve columns; adding a thirteenth needs a constant, an annotated field and
     * a getter and setter like these.
     */
    public void setDost12(String dost12) {
        this.dost12 = dost12;
    }
}
