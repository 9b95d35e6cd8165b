/*
 * Carries one row of ac_swsp, tying lok, gat_kod and warstwa to gat_int_num and to eight Integer
 * columns, with no logic beyond getters and setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Species shares of an estimate. Maps the ac_swsp table through ORMLite.
 */
@DatabaseTable(tableName = AcSwsp.TABLE_NAME)
public class AcSwsp {
    /**
     * The annotations read these constants for their column names, so a string changed here
     * rebinds its field to a different column.
     */
    public static final String TABLE_NAME = "ac_swsp";
    public static final String LOK = "lok";
    public static final String GAT_KOD = "gat_kod";
    public static final String WARSTWA = "warstwa";
    public static final String GAT_INT_NUM = "gat_int_num";
    public static final String S2A_KR = "s2a_kr";
    public static final String S2B_KR = "s2b_kr";
    public static final String WD = "wd";
    public static final String S2 = "s2";
    public static final String S2B = "s2b";
    public static final String S3A = "s3a";
    public static final String S4 = "s4";
    public static final String M = "m";

    /** LOK */
    @DatabaseField(columnName = LOK)
    private Long lok;

    /** GAT_KOD */
    @DatabaseField(columnName = GAT_KOD)
    private String gatKod;

    /** WARSTWA */
    @DatabaseField(columnName = WARSTWA)
    private String warstwa;

    /** GAT_INT_NUM */
    @DatabaseField(columnName = GAT_INT_NUM)
    private Long gatIntNum;

    /** S2A_KR */
    @DatabaseField(columnName = S2A_KR)
    private Integer s2aKr;

    /** S2B_KR */
    @DatabaseField(columnName = S2B_KR)
    private Integer s2bKr;

    /** WD */
    @DatabaseField(columnName = WD)
    private Integer wd;

    /** S2 */
    @DatabaseField(columnName = S2)
    private Integer s2;

    /** S2B */
    @DatabaseField(columnName = S2B)
    private Integer s2b;

    /** S3A */
    @DatabaseField(columnName = S3A)
    private Integer s3a;

    /** S4 */
    @DatabaseField(columnName = S4)
    private Integer s4;

    /** M */
    @DatabaseField(columnName = M)
    private Integer m;

    /**
     * There is no id field, so ORMLite cannot fetch, update or delete a single row of this class
     * by id; such changes go through column-based queries or statements.
     */
    public Long getLok() {
        return lok;
    }

    public void setLok(Long lok) {
        this.lok = lok;
    }

    public String getGatKod() {
        return gatKod;
    }

    public void setGatKod(String gatKod) {
        this.gatKod = gatKod;
    }

    public String getWarstwa() {
        return warstwa;
    }

    public void setWarstwa(String warstwa) {
        this.warstwa = warstwa;
    }

    /**
     * gatIntNum is a Long of the same name and type as the gat_int_num column in AcSkl; nothing in
     * this class loads or checks the matching row.
     */
    public Long getGatIntNum() {
        return gatIntNum;
    }

    public void setGatIntNum(Long gatIntNum) {
        this.gatIntNum = gatIntNum;
    }

    /**
     * All eight numeric columns are Integer, so each may be null, and unboxing a null throws
     * NullPointerException; no setter checks range or sign.
     */
    public Integer getS2aKr() {
        return s2aKr;
    }

    public void setS2aKr(Integer s2aKr) {
        this.s2aKr = s2aKr;
    }

    public Integer getS2bKr() {
        return s2bKr;
    }

    public void setS2bKr(Integer s2bKr) {
        this.s2bKr = s2bKr;
    }

    public Integer getWd() {
        return wd;
    }

    public void setWd(Integer wd) {
        this.wd = wd;
    }

    /**
     * s2 and s2b are columns separate from s2aKr and s2bKr, and nothing in the class derives one
     * from another.
     */
    public Integer getS2() {
        return s2;
    }

    public void setS2(Integer s2) {
        this.s2 = s2;
    }

    public Integer getS2b() {
        return s2b;
    }

    public void setS2b(Integer s2b) {
        this.s2b = s2b;
    }

    public Integer getS3a() {
        return s3a;
    }

    public void setS3a(Integer s3a) {
        this.s3a = s3a;
    }

    public Integer getS4() {
        return s4;
    }

    public void setS4(Integer s4) {
        this.s4 = s4;
    }

    public Integer getM() {
        return m;
    }

    /**
     * Stores m only in memory; like the other setters, it reaches the table only when ORMLite
     * saves the object.
     */
    public void setM(Integer m) {
        this.m = m;
    }
}
