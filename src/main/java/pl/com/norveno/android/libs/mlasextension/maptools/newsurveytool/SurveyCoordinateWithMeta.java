/*
 * Represents one survey point: a 2D JTS coordinate tagged with the SRID it is expressed in and the
 * project SRID, optional GNSS quality values held as nullable boxed numbers, and the survey
 * methods used. The projected and geographic getters convert on demand with SRSTransformation when
 * the recorded SRID differs from the wanted one, then round the result; they leave the stored
 * coordinate untouched, and setCoordinate is what replaces it. Parceling writes each nullable
 * value as a presence byte followed by the value, then the two SRIDs, x, y and the method names,
 * and the Parcel constructor reads them in the same order. Survey methods travel as enum constant
 * names and are turned back into constants with valueOf.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * Punkt pomiaru z dodatkowymi metadanymi
 *
 */
public class SurveyCoordinateWithMeta implements Parcelable {
    /**
     * The SRID the coordinate field is currently expressed in; setCoordinate changes it together
     * with the coordinate.
     */
    private int coordinateSrid;
    private Coordinate coordinate;
    /**
     * Null means no value; when parceling, null is written as a 0 presence byte with no float
     * after it.
     */
    private Float heightAboveSeaLevel;
    private Float heightOfGeoid;
    /**
     * The target SRID of getxProject and getyProject; it also decides whether they keep 2 or 8
     * decimal places.
     */
    private int projectSrid;
    private Float pdop;
    private Float hrms;
    private Float vrms;
    private Integer fixedSats;

    private ArrayList<SurveyMethod> surveyMethods;

    /**
     * Punkt pomiaru z dodatkowymi metadanymi
     *
     * @param coordinate
     * @param sridOfCoordinate
     * @param projectSrid
     * @param method
     */
    public SurveyCoordinateWithMeta(Coordinate coordinate, int sridOfCoordinate,final  int projectSrid, SurveyMethod... method) {
        this.coordinateSrid = sridOfCoordinate;
        this.projectSrid = projectSrid;
        this.coordinate = coordinate;
        // Copies the varargs into a new ArrayList so the list can grow later; calling with no
        // methods gives an empty list.
        this.surveyMethods = new ArrayList<SurveyMethod>(Arrays.asList(method));
    }

    /**
     * Leaves coordinate and surveyMethods null, so writeToParcel throws NullPointerException until
     * both are set.
     */
    public SurveyCoordinateWithMeta(){}

    /**
     * Konstruktor z serializacji
     *
     * @param in
     */
    protected SurveyCoordinateWithMeta(Parcel in) {
        // Each optional value is read after a presence byte, where 0 means null and anything else
        // means a value follows. The field order must match writeToParcel exactly, or every later
        // read is misaligned.
        if (in.readByte() == 0) {
            heightAboveSeaLevel = null;
        } else {
            heightAboveSeaLevel = in.readFloat();
        }
        if (in.readByte() == 0) {
            heightOfGeoid = null;
        } else {
            heightOfGeoid = in.readFloat();
        }
        if (in.readByte() == 0) {
            pdop = null;
        } else {
            pdop = in.readFloat();
        }
        if (in.readByte() == 0) {
            hrms = null;
        } else {
            hrms = in.readFloat();
        }
        if (in.readByte() == 0) {
            vrms = null;
        } else {
            vrms = in.readFloat();
        }
        if (in.readByte() == 0) {
            fixedSats = null;
        } else {
            fixedSats = in.readInt();
        }
        coordinateSrid = in.readInt();
        projectSrid = in.readInt();
        // Only x and y are parceled, so any z value is lost and the restored Coordinate has the
        // JTS default z. Java evaluates the arguments left to right, so x is read first.
        coordinate = new Coordinate(in.readDouble(), in.readDouble());
        String[] surveyMethodsStringLits = in.createStringArray();
        surveyMethods = new ArrayList<SurveyMethod>();
        // A null array gives an empty method list; an unknown name makes valueOf throw
        // IllegalArgumentException.
        if (surveyMethodsStringLits != null) {
            for (String surveyMethod : surveyMethodsStringLits) {
                surveyMethods.add(SurveyMethod.valueOf(surveyMethod));
            }
        }
    }

    /**
     * @return współrzędne punktu
     */
    public Coordinate getCoordinate() {
        return coordinate;
    }

    /**
     * Metoda używana w procesie reporojekcji aktualnego punktu
     *
     * @param coordinate
     * @param tmpSRID
     */
    public void setCoordinate(Coordinate coordinate, int tmpSRID) {
        // The SRID argument must describe the new coordinate, because the getters compare it with
        // the project and WGS84 SRIDs to decide whether to transform.
        this.coordinateSrid = tmpSRID;
        this.coordinate = coordinate;
    }



    /**
     * @return wysokosc nad poziomem morza
     */
    public Float getHeightAboveSeaLevel() {
        // Rounds to 3 decimal places on every read, while the stored value keeps its full
        // precision.
        return NumberUtils.roundToDecimalPlaces(heightAboveSeaLevel, 3);
    }

    /**
     * @param heightAboveSeaLevel wysokosc nad poziomem morza
     */
    public void setHeightAboveSeaLevel(Float heightAboveSeaLevel) {
        this.heightAboveSeaLevel = heightAboveSeaLevel;
    }

    /**
     * @return Geoid undulation from WGS-84 Ellipsoid
     */
    public Float getHeightOfGeoid() {
        return  NumberUtils.roundToDecimalPlaces(heightOfGeoid, 3);
    }

    /**
     * @param heightOfGeoid Geoid undulation from WGS-84 Ellipsoid
     */
    public void setHeightOfGeoid(Float heightOfGeoid) {
        this.heightOfGeoid = heightOfGeoid;
    }

    public double getxProject() {
      // When the two SRIDs match, no transformation is done. The result keeps 8 decimal places
      // when the project SRID is WGS84, where values are degrees, and 2 places for any other
      // project SRID.
      if (coordinateSrid == projectSrid) {
          return NumberUtils.roundToDecimalPlaces(coordinate.x,(projectSrid != SpatialReferenceSystem.WGS84.srid) ? 2 : 8);
      }else {
          // Builds a new transformation on every call, and getyProject builds its own, so reading
          // both x and y costs two transformations.
          SRSTransformation transf =
                  new SRSTransformation(coordinateSrid, projectSrid);

          return NumberUtils.roundToDecimalPlaces(transf.transform(coordinate).x,(projectSrid != SpatialReferenceSystem.WGS84.srid) ? 2 : 8);
      }
    }

    public double getyProject() {
        // Mirrors getxProject for the y ordinate, with the same SRID check and the same 2-or-8
        // decimal rule.
        if (coordinateSrid == projectSrid) {
            return NumberUtils.roundToDecimalPlaces(coordinate.y,(projectSrid != SpatialReferenceSystem.WGS84.srid) ? 2 : 8);
        }else {
            SRSTransformation transf =
                    new SRSTransformation(coordinateSrid, projectSrid);

            return NumberUtils.roundToDecimalPlaces(transf.transform(coordinate).y,(projectSrid != SpatialReferenceSystem.WGS84.srid) ? 2 : 8);
        }
    }

    /**
     * @return Dlugosc geograficzna
     */
    public double getLongitude() {
        // Longitude is the x ordinate in WGS84 and always keeps 8 decimal places; a coordinate in
        // another SRID is transformed to WGS84 first.
        if (coordinateSrid == SpatialReferenceSystem.WGS84.srid) {
            return NumberUtils.roundToDecimalPlaces(coordinate.x,8);
        } else {
            SRSTransformation transf = new SRSTransformation(coordinateSrid,
                    SpatialReferenceSystem.WGS84.srid);

            return NumberUtils.roundToDecimalPlaces(transf.transform(coordinate).x,8);
        }
    }

    /**
     * @return Szerokosc geograficzna
     */
    public double getLatitude() {
        // Latitude is the y ordinate in WGS84, computed the same way as getLongitude.
        if (coordinateSrid == SpatialReferenceSystem.WGS84.srid) {
            return NumberUtils.roundToDecimalPlaces(coordinate.y,8);
        } else {
            SRSTransformation transf = new SRSTransformation(
                    coordinateSrid,
                    SpatialReferenceSystem.WGS84.srid);

            return NumberUtils.roundToDecimalPlaces(transf.transform(coordinate).y,8);
        }
    }

    /**
     * @return Dilution Of Precision
     */
    public Float getPdop() {
        // Rounds PDOP to 2 places on each read, unlike hrms and vrms, which are returned as
        // stored.
        return NumberUtils.roundToDecimalPlaces(pdop,2);
    }

    /**
     * @param pdop the pdop
     */
    public void setPdop(Float pdop) {
        this.pdop = pdop;
    }

    public Float getHrms() {
        return hrms;
    }

    public void setHrms(Float hrms) {
        this.hrms = hrms;
    }

    public Float getVrms() {
        return vrms;
    }

    public void setVrms(Float vrms) {
        this.vrms = vrms;
    }

    public Integer getFixedSats() {
        return fixedSats;
    }

    public void setFixedSats(Integer fixedSats) {
        this.fixedSats = fixedSats;
    }

    /**
     * Returns the live list, which is empty after setSurveyMethods(String) was given null or an
     * empty string.
     */
    public List<SurveyMethod> getSurveyMethods() {
        return surveyMethods;
    }

    public void setSurveyMethods(List<SurveyMethod> surveyMethods) {
        // Copies the given list, so later changes to the caller's list do not reach this point; a
        // null argument throws NullPointerException.
        this.surveyMethods = new ArrayList<SurveyMethod>(surveyMethods);
    }

    public void setSurveyMethods(String surveyMethodsFromDatabase) {

        // Expects constant names separated by commas, with no spaces. " B" would fail valueOf.
        // Null or empty input sets an empty list, not null.
        if (surveyMethodsFromDatabase != null && surveyMethodsFromDatabase.length() != 0) {
            surveyMethods = new ArrayList<SurveyMethod>();
            // Names must match the enum constants exactly, case included. Two names joined by one
            // comma give a two-element list, and a trailing comma adds nothing because split drops
            // trailing empty strings. A leading or doubled comma yields an empty name, and valueOf
            // throws IllegalArgumentException for it.
            for (String surveyMethod : surveyMethodsFromDatabase.split(",")) {
                surveyMethods.add(SurveyMethod.valueOf(surveyMethod));
            }
        }else
        {
            this.surveyMethods = new ArrayList<SurveyMethod>();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable field is written as a presence byte, then its value if present, in the
        // same order the Parcel constructor reads them.
        if (heightAboveSeaLevel == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(heightAboveSeaLevel);
        }
        if (heightOfGeoid == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(heightOfGeoid);
        }
        if (pdop == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(pdop);
        }if (hrms == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(hrms);
        }
        if (vrms == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeFloat(vrms);
        }
        if (fixedSats == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(fixedSats);
        }
        // After the optional values come the two SRIDs, then x and y; z is not written.
        dest.writeInt(coordinateSrid);
        dest.writeInt(projectSrid);
        dest.writeDouble(coordinate.x);
        dest.writeDouble(coordinate.y);

        // Methods are written as their toString text, and the Parcel constructor reads them back
        // with valueOf, which works only while toString returns the constant name.
        String[] surveyMethodsStringLits = new String[surveyMethods.size()];
        for (int i = 0; i < surveyMethods.size(); i++) {
            surveyMethodsStringLits[i] = surveyMethods.get(i).toString();
        }
        dest.writeStringArray(surveyMethodsStringLits);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ListOfSurveyCoordinatesWithMeta also uses this CREATOR to read its typed list.
     */
    public final static Parcelable.Creator<SurveyCoordinateWithMeta> CREATOR = new Creator<SurveyCoordinateWithMeta>() {
        @Override
        public SurveyCoordinateWithMeta createFromParcel(Parcel in) {
            return new SurveyCoordinateWithMeta(in);
        }

        @Override
        public SurveyCoordinateWithMeta[] newArray(int size) {
            return new SurveyCoordinateWithMeta[size];
        }
    };
}
