/*
 * Lets the user pick a print area as a rectangle whose height-to-width ratio comes from a page
 * layout in A4.json. That file lives in the app's print_format folder and is unzipped from bundled
 * assets when missing. The first rectangle is 0.75 of the current map extent, moved to centerPoint
 * when one is set. Dragging a corner grows or shrinks all four corners symmetrically, so the
 * centre and the ratio stay fixed. The toolbar either fits the area to the screen or accepts it,
 * broadcasting it as WKT in the selected map CRS; both constructors load the layout.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.mapdata.db.utils.DecompressHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.maptools.model.PrintParams;

public class PrintExtentPickerTool extends ExtentPickerTool {
    /**
     * Null when the layout could not be read. movableCoordsFromExtent and moveSelectedPointTo use
     * it without a check, and executeTool stops the tool before they are reached in that case.
     */
    PrintParams printParams;
    private static final String PRINT_FORMAT = "print_format";
    /**
     * The asset opened is print_format/print_format.zip.
     */
    private static final String PRINT_FORMAT_FILE_NAME = PRINT_FORMAT + ".zip";


    public PrintExtentPickerTool() {
        loadPrintParams();
    }

    private void loadPrintParams() {
        ObjectMapper mapper = new ObjectMapper();
        // Lets the layout JSON use field names without quotes.
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        try {
            // The bundled assets are extracted while A4.json is missing, so a failed unzip is
            // retried on the next run.
            if(!new File(getPrintFormatPath(),"A4.json").exists()) {
                try {
                    getPrintFormatPath().mkdirs();
                    DecompressHelper.unzip(MapComponent.getInstance().getAppContext().getAssets().open(PRINT_FORMAT + "/" + PRINT_FORMAT_FILE_NAME), getPrintFormatPath().getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Read failures are only printed. printParams then stays null, and executeTool ends
            // the tool with a message.
            printParams = mapper.readValue(new File(getPrintFormatPath(),"A4.json"), PrintParams.class);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set whether or not reading succeeded.
        fixedRectangleShape = false;
    }

    private File getPrintFormatPath() {
        // Used both as the unzip target and as the folder A4.json is read from.
        return new File(AppProperties.getInstance().getAppPath(), PRINT_FORMAT);
    }

    /**
     * This constructor also loads the print parameters.
     */
    public PrintExtentPickerTool(Bundle savedInstanceState) {
        super(savedInstanceState);
        loadPrintParams();
    }

    @Override
    protected void executeTool() {
        // Without a readable layout there is no page proportion for the rectangle.
        if (printParams == null) {
            Toast.makeText(getMapView().getContext(), R.string.print_layout_unreadable_mapengine, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        super.executeTool();
    }

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // The toolbar is cleared first, so it ends up with just these two buttons.
        clearToolbar();
        addImageButtonToMapToolbar((MapViewBaseWithToolbar) getMapView(), null, R.drawable.ic_accept_light, true, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                printExtentSelected();
            }

        }, null);

        addImageButtonToMapToolbar((MapViewBaseWithToolbar) getMapView(), null, R.drawable.ic_fit_to_screen, true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fitToScreen();
                    }

                },
                null);
        return true;
    }

    protected void printExtentSelected() {
        // An invalid rectangle only shows a toast; nothing is broadcast.
        if (!viewDelegate.isExtentGeometryValid()) {
            Toast.makeText(getMapView().getContext(), R.string.tcloud_extent_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        String geometryWkt = viewDelegate.getExtentGeometryWKT(AppProperties.getInstance().getSelectedMapCrs());
        // Receivers match this action string and read the extras geometryWkt and geometrySrid; the
        // SRID is the same CRS the WKT was produced in.
        final Intent intent = new Intent("mapView:printMapextentPicked");
        intent.putExtra("geometryWkt", geometryWkt);
        intent.putExtra("geometrySrid", AppProperties.getInstance().getSelectedMapCrs());
        getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void initLayer() {
        // Corner coordinates that are already set are kept; a new rectangle is built only when
        // there are none.
        if (movablePointsCoords == null) {
            // A visible extent 1000 units wide gives a rectangle 750 wide.
            MapExtent extent = MapComponent.getInstance().getMapViewSettings().getMapExtent().multiplyBy(0.75);
            if (centerPoint != null) {
                extent = extent.moveTo(centerPoint);
            }
            movableCoordsFromExtent(extent);
        }
        updateExtentGeometry();
    }

    @Override
    protected void movableCoordsFromExtent(MapExtent extent) {
        // Corners 0 to 3 run min-x/low-y, max-x/low-y, max-x/high-y, min-x/high-y, centred
        // vertically on the extent. For x 0..100, y 0..200 and proportion 1.5, the height is 150
        // and y spans 25..175.
        movablePointsCoords = new Coordinate[5];
        double height = (extent.getMaxX() - extent.getMinX()) * printParams.getLayout().getPortraitOrientationProportions();

        movablePointsCoords[0] = new Coordinate(extent.getMinX(), (extent.getMaxY() + extent.getMinY() - height) / 2);
        movablePointsCoords[1] = new Coordinate(extent.getMaxX(), (extent.getMaxY() + extent.getMinY() - height) / 2);
        movablePointsCoords[2] = new Coordinate(extent.getMaxX(), (extent.getMaxY() + extent.getMinY() + height) / 2);
        movablePointsCoords[3] = new Coordinate(extent.getMinX(), (extent.getMaxY() + extent.getMinY() + height) / 2);

    }

    @Override
    protected void moveSelectedPointTo(MapPoint mapPoint) {
        // dX is how far the touched corner moved outward in x. Corners 0 and 3 are on the min-x
        // side and grow by moving left; corners 1 and 2 grow by moving right. Dragging corner 1
        // from x=100 to x=110 gives dX = 10, and dragging it to x=90 gives -10.
        double dX;
        if (currentlyTouchedPointIndex == 0) {
            dX = movablePointsCoords[currentlyTouchedPointIndex].x - mapPoint.x;
        } else if (currentlyTouchedPointIndex == 1) {
            dX = mapPoint.x - movablePointsCoords[currentlyTouchedPointIndex].x;
        } else if (currentlyTouchedPointIndex == 2) {
            dX = mapPoint.x - movablePointsCoords[currentlyTouchedPointIndex].x;
        } else {
            dX = movablePointsCoords[currentlyTouchedPointIndex].x - mapPoint.x;
        }
        // Deriving dY from dX keeps the page ratio. With proportion 1.5 and dX = 10, dY = 15, so
        // the width grows by 20 and the height by 30 around an unchanged centre.
        double dY = printParams.getLayout().getPortraitOrientationProportions() * dX;

        movablePointsCoords[0].x -= dX;
        movablePointsCoords[0].y -= dY;
        movablePointsCoords[1].x += dX;
        movablePointsCoords[1].y -= dY;
        movablePointsCoords[2].x += dX;
        movablePointsCoords[2].y += dY;
        movablePointsCoords[3].x -= dX;
        movablePointsCoords[3].y += dY;

        // The geometry is rebuilt from the moved corners before the view is redrawn.
        updateExtentGeometry();

        getMapView().invalidateView();
    }
}
