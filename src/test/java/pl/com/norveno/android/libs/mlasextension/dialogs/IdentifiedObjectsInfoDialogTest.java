/*
 * Checks the info dialog shown for identified objects. Each test builds an EPSG 2180 polygon in
 * metres, wraps it in an IdentifiedGeometryObject and passes a one-item list to the dialog as a
 * parcelable argument. The expandable list then holds one expanded group whose children are the
 * object's attributes followed by its perimeter and area. Child values are read from their value
 * text views and turned into numbers by number. The project opened in setUp is closed after each
 * test.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SurveyLayerFixture;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.PhotoRowView;

/** Object identification info: an object's attributes, its perimeter and area, and its photos. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IdentifiedObjectsInfoDialogTest {

    @Before
    public void setUp() {
        // Opens the survey project on the application context; the dialog's code works against the
        // database it opens.
        SurveyLayerFixture.openProject(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Closes the project database so each test starts from a fresh open.
        AMLDatabase.getInstance().closeDb();
    }

    /**
     * Takes the text before the first space and turns a decimal comma into a point, e.g. "5 000,00
     * m2" fails but "5000,00 m2" gives 5000.0.
     */
    private static double number(String text) {
        return Double.parseDouble(text.split(" ")[0].replace(',', '.'));
    }

    @Test
    public void polygonShowsItsAttributesPerimeterAreaAndPhotos() {
        // SRID 2180 coordinates are in metres, so lengths and areas come out in metres and square
        // metres.
        GeometryFactory factory = new GeometryFactory(new PrecisionModel(), 2180);
        // A 100 m by 50 m rectangle: perimeter 100+50+100+50 = 300 m and area 100×50 = 5000 m².
        Polygon square = factory.createPolygon(factory.createLinearRing(new Coordinate[]{
                new Coordinate(500000, 300000), new Coordinate(500100, 300000), new Coordinate(500100, 300050),
                new Coordinate(500000, 300050), new Coordinate(500000, 300000)}), null);
        IdentifiedGeometryObject object = new IdentifiedGeometryObject(square, 7, "pomiary_pol", "Pomiary",
                2180, null, LayerVectorAttributeType.MULTIPOLYGON, true, false);
        // A text attribute, shown as the first child.
        object.getAttributes().add(new IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute(
                "nazwa", "Gniazdo", "Nazwa", LayerVectorAttributeType.STRING));
        // A photo attribute with two file names joined by a semicolon; it gets a photo row rather
        // than plain text.
        object.getAttributes().add(new IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute(
                "zdjecia", "p1.jpg;p2.jpg", "Zdjęcia", LayerVectorAttributeType.PHOTO));
        ArrayList<IdentifiedGeometryObject> found = new ArrayList<>();
        found.add(object);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IdentifiedObjectsInfoDialog dialog = new IdentifiedObjectsInfoDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(IdentifiedObjectsInfoDialog.SEARCH_RESULT_KEY, found);
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "identification");
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView list = dialog.getView().findViewById(R.id.identification_ExpandableList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // One group for the one object, already expanded.
        assertEquals(1, adapter.getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        // Two attribute rows plus perimeter and area give four children.
        assertEquals(4, adapter.getChildrenCount(0));

        assertEquals("Gniazdo", value(adapter, list, 0));
        // The photo attribute's row is child 1 and holds a PhotoRowView.
        View photos = adapter.getChildView(0, 1, false, null, list);
        assertTrue(photos.findViewById(R.id.identification_group_photo) instanceof PhotoRowView);
        // Perimeter within half a metre of 300.
        assertEquals(300.0, number(value(adapter, list, 2)), 0.5);
        // Area within 1 percent, i.e. within 50 m² of 5000.
        assertEquals(5000.0, number(value(adapter, list, 3)), 5000 * 0.01);
    }

    @Test
    public void polygonWithAHoleShowsThePerimeterOfItsRings() {
        GeometryFactory factory = new GeometryFactory(new PrecisionModel(), 2180);
        // The same rectangle with a 10 m by 10 m square hole, whose ring adds 4×10 = 40 m of
        // perimeter.
        Polygon square = factory.createPolygon(factory.createLinearRing(new Coordinate[]{
                new Coordinate(500000, 300000), new Coordinate(500100, 300000), new Coordinate(500100, 300050),
                new Coordinate(500000, 300050), new Coordinate(500000, 300000)}), new LinearRing[]{
                factory.createLinearRing(new Coordinate[]{
                new Coordinate(500020, 300020), new Coordinate(500030, 300020), new Coordinate(500030, 300030),
                new Coordinate(500020, 300030), new Coordinate(500020, 300020)})});
        IdentifiedGeometryObject object = new IdentifiedGeometryObject(square, 7, "pomiary_pol", "Pomiary",
                2180, null, LayerVectorAttributeType.MULTIPOLYGON, true, false);
        ArrayList<IdentifiedGeometryObject> found = new ArrayList<>();
        found.add(object);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IdentifiedObjectsInfoDialog dialog = new IdentifiedObjectsInfoDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(IdentifiedObjectsInfoDialog.SEARCH_RESULT_KEY, found);
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "identification");
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView list = dialog.getView().findViewById(R.id.identification_ExpandableList);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // With no attributes only the perimeter and area rows remain, the perimeter first.
        assertEquals(2, adapter.getChildrenCount(0));
        // the outer ring's 300 m and the hole's 40 m
        assertEquals(340.0, number(value(adapter, list, 0)), 0.5);
    }

    /**
     * Reads one child's value text from group 0; the last-child flag is true only for index 3, the
     * last row when there are four.
     */
    private static String value(ExpandableListAdapter adapter, ExpandableListView list, int child) {
        View row = adapter.getChildView(0, child, child == 3, null, list);
        return ((TextView) row.findViewById(R.id.identification_group_value)).getText().toString();
    }
}
