/*
 * Holds one land-use row of a parcel: the parcel_int_num that links it to its parcel, a shape
 * number, use and soil codes, and the area it covers. Five fields are ORMLite columns.
 * arodLandUseArea is a sixth, in-memory value that the database never fills.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A land use of a parcel. Maps the f_parcel_land_use table through ORMLite.
 */
@DatabaseTable(tableName = FParcelLandUse.TABLE_NAME)
public class FParcelLandUse {
    public static final String TABLE_NAME = "f_parcel_land_use";
    public static final String PARCEL_INT_NUM = "parcel_int_num";
    public static final String SHAPE_NR = "shape_nr";
    public static final String AREA_USE_CD = "area_use_cd";
    public static final String SOIL_QUALITY_CD = "soil_quality_cd";
    public static final String LAND_USE_AREA = "land_use_area";

    /** PARCEL_INT_NUM */
    @DatabaseField(columnName = PARCEL_INT_NUM)
    private Long parcelIntNum;

    /** SHAPE_NR */
    @DatabaseField(columnName = SHAPE_NR)
    private String shapeNr;

    /** AREA_USE_CD */
    @DatabaseField(columnName = AREA_USE_CD)
    private String areaUseCd;

    /** SOIL_QUALITY_CD */
    @DatabaseField(columnName = SOIL_QUALITY_CD)
    private String soilQualityCd;

    /** LAND_USE_AREA */
    @DatabaseField(columnName = LAND_USE_AREA)
    private Float landUseArea;

    /**
     * Not annotated, so ORMLite neither loads nor saves it. It is null on every loaded row until a
     * caller sets it, and it is lost when the object is discarded.
     */
    private Float arodLandUseArea;

    public Long getParcelIntNum() {
        return parcelIntNum;
    }

    public void setParcelIntNum(Long parcelIntNum) {
        this.parcelIntNum = parcelIntNum;
    }

    public String getShapeNr() {
        return shapeNr;
    }

    public void setShapeNr(String shapeNr) {
        this.shapeNr = shapeNr;
    }

    public String getAreaUseCd() {
        return areaUseCd;
    }

    public void setAreaUseCd(String areaUseCd) {
        this.areaUseCd = areaUseCd;
    }

    public String getSoilQualityCd() {
        return soilQualityCd;
    }

    public void setSoilQualityCd(String soilQualityCd) {
        this.soilQualityCd = soilQualityCd;
    }

    /**
     * Returns the area from the land_use_area column. It is kept apart from arodLandUseArea, so
     * setting one never changes the other.
     */
    public Float getLandUseArea() {
        return landUseArea;
    }

    public void setLandUseArea(Float landUseArea) {
        this.landUseArea = landUseArea;
    }

    public Float getArodLandUseArea() {
        return arodLandUseArea;
    }

    public void setArodLandUseArea(Float arodLandUseArea) {
        this.arodLandUseArea = arodLandUseArea;
    }
}
