/*
 * Holds an ordered, parcelable list of survey points with their metadata, with list operations and
 * views that return only the JTS coordinates. Points are built one per input coordinate, then
 * added, removed or reprojected in place through SurveyGeometryHelper, which replaces each point's
 * coordinate and its recorded SRID together. Parceling writes the list as a typed list, and the
 * Parcel constructor reads it back with SurveyCoordinateWithMeta.CREATOR, so the two sides must
 * stay paired. getList returns the internal list itself, so changes made through it show up in
 * this object.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;

/**
 * Lista punktów pomiaru wraz z metadanymi
 *
 */
public class ListOfSurveyCoordinatesWithMeta implements Parcelable {

    /**
     * Lista punktów
     */
    private ArrayList<SurveyCoordinateWithMeta> listOfCoordinates;

    public ListOfSurveyCoordinatesWithMeta() {
        this.listOfCoordinates = new ArrayList<SurveyCoordinateWithMeta>();
    }

    /**
     * Konstruktor z serializacji
     *
     * @param in
     */
    protected ListOfSurveyCoordinatesWithMeta(Parcel in) {
        // createTypedArrayList with the element CREATOR mirrors writeTypedList in writeToParcel;
        // changing one side without the other breaks restoring from a Parcel.
        listOfCoordinates = in.createTypedArrayList(SurveyCoordinateWithMeta.CREATOR);
    }

    public ListOfSurveyCoordinatesWithMeta(
            ArrayList<SurveyCoordinateWithMeta> listOfCoordinates) {
        // Stores the caller's list reference without copying, so the caller and this object share
        // one list; a null argument makes most later calls throw NullPointerException.
        this.listOfCoordinates = listOfCoordinates;
    }

    public ListOfSurveyCoordinatesWithMeta(Coordinate[] coordinates,
                                           int coordinatesSrid, final int projectSrid, SurveyMethod surveyMethod) {
        listOfCoordinates = new ArrayList<SurveyCoordinateWithMeta>();
        // Every point gets the same coordinate SRID, project SRID and a single survey method, and
        // the points keep the array's order; for example, three coordinates give three points at
        // indexes 0, 1 and 2. The Coordinate objects are stored as given.
        for (Coordinate coordinate : coordinates) {
            listOfCoordinates.add(new SurveyCoordinateWithMeta(coordinate, coordinatesSrid, projectSrid, surveyMethod));
        }
    }

    /**
     * Dodaje koordynat na koniec listy
     *
     * @param coordinate
     */
    public void add(SurveyCoordinateWithMeta coordinate) {
        listOfCoordinates.add(coordinate);
    }


    /**
     * Dodaje koordynat na pozycji index listy
     *
     * @param index
     * @param coordinate
     */
    public void add(int index, SurveyCoordinateWithMeta coordinate) {
        // Follows ArrayList.add(index, element): an index from 0 to size is valid and later points
        // shift right by one; any other index throws IndexOutOfBoundsException.
        listOfCoordinates.add(index, coordinate);
    }

    /**
     * Zwraca koordynat z listy o indexie index
     *
     * @param index
     * @return
     */
    public SurveyCoordinateWithMeta get(int index) {
        return listOfCoordinates.get(index);
    }


    /**
     * Zwraca listę punktów pomiarowych z samymi współrzędnymi
     *
     * @return
     */
    public List<Coordinate> getCoordinates() {
        // Builds a new list on each call, but its elements are the points' own Coordinate objects,
        // so changing x or y through it changes the stored points.
        List<Coordinate> coordinates = new ArrayList<Coordinate>();

        for(SurveyCoordinateWithMeta coordMeta : this.listOfCoordinates)
        {
            coordinates.add(coordMeta.getCoordinate());
        }

        return coordinates;
    }

    /**
     * Zwraca współrzędne jako tablicę
     *
     * @return
     */
    public Coordinate[] getCoordinatesArray() {
        // The array length is fixed at the current size, so an empty list gives a zero-length
        // array.
        Coordinate[] coordsArray = new Coordinate[this.listOfCoordinates.size()];

        for(int i = 0; i < coordsArray.length; i++)
        {
            coordsArray[i] = this.listOfCoordinates.get(i).getCoordinate();
        }

        return coordsArray;
    }

    /**
     * Reprojekcja wszystkich punktów w pomiarze
     *
     * @param origin
     * @param target
     */
    public void transformCoordinates(int origin, int target) {
        // Every point is transformed from origin to target no matter which SRID it records, so
        // callers must pass the SRID the points are really in. setCoordinate then records target
        // as each point's SRID.
        for (SurveyCoordinateWithMeta coordMeta : this.listOfCoordinates) {
            Coordinate targetCoorinate = SurveyGeometryHelper.transformCoordinate(coordMeta.getCoordinate(), origin, target);

            coordMeta.setCoordinate(targetCoorinate, target);
        }
    }

    /**
     * Czyści listę ze współrzędnymi
     */
    public void clear() {
        listOfCoordinates.clear();
    }

    /**
     * Sprawdza czy w liście są punkty
     *
     * @return
     */
    public boolean isEmpty() {
        return listOfCoordinates.isEmpty();
    }

    /**
     * Liczba punktów w liście
     *
     * @return
     */
    public int size() {
        return listOfCoordinates.size();
    }

    /**
     * Usuwa wskazaną pozycję
     *
     * @param position
     */
    public void remove(int position) {
        // Removes by position, not by object, and shifts later points left by one.
        this.listOfCoordinates.remove(position);
    }


    /**
     * Zwraca listę
     *
     * @return
     */
    public ArrayList<SurveyCoordinateWithMeta> getList()
    {
        return this.listOfCoordinates;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the list; this must stay in step with the Parcel constructor.
        dest.writeTypedList(listOfCoordinates);
    }

    public final static Parcelable.Creator<ListOfSurveyCoordinatesWithMeta> CREATOR = new Creator<ListOfSurveyCoordinatesWithMeta>() {
        @Override
        public ListOfSurveyCoordinatesWithMeta createFromParcel(Parcel in) {
            return new ListOfSurveyCoordinatesWithMeta(in);
        }

        @Override
        public ListOfSurveyCoordinatesWithMeta[] newArray(int size) {
            return new ListOfSurveyCoordinatesWithMeta[size];
        }
    };
}
