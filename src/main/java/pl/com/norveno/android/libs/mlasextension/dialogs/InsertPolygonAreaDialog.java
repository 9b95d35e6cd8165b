/*
 * Asks for a polygon area in the area unit set in AppProperties and broadcasts a request to insert
 * a polygon of the chosen shape. The OK button accepts only values that fall between 1 and
 * 300,000,000 square meters once converted. It sends the area in square meters under
 * "predefinedPolygonArea" with the action "mapView:insertPolygonWithArea"; rejected input only
 * shows a toast naming the limits in the user's unit. The neutral button sends the same action
 * with the shape but no area.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class InsertPolygonAreaDialog extends DialogFragment {

    public static final String TAG = InsertPolygonAreaDialog.class.getSimpleName();
    /**
     * Both limits are in square meters; input in other units is converted before comparison.
     */
    private static final int MAX_POLYGON_AREA = 300000000; // m2
    private static final float MIN_POLYGON_AREA = 1F; // m2
    /**
     * Key for the GeometryShape in both the fragment arguments and the broadcast intent.
     */
    public static final String POLYGON_TYPE_KEY = "polygonTypeKey";

    /**
     * Receives a polygon area entered for a geometry shape.
     */
    public interface PolygonAreaFeedback {

        /**
         * Called when new polygon area is inserted
         * 
         * @param geometryShape shape of the polygon
         * @param area polygon area
         */
        public void onNewPolygonArea(GeometryShape geometryShape, Double area);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        // Precondition: the arguments must hold a serializable GeometryShape under
        // POLYGON_TYPE_KEY.
        final GeometryShape polygonGeometryShape = (GeometryShape)bundle.getSerializable(POLYGON_TYPE_KEY);
        final String tmpArea = AppProperties.getInstance().getMeasurementAreaUnit();
        // The stored property must be the exact name of an AreaUnits constant, or valueOf throws
        // IllegalArgumentException.
        final AreaUnits units = AreaUnits.valueOf(tmpArea);
        
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View insertAreaDialogView = inflater.inflate(R.layout.insert_geometry_area, null);
        
        TextView areaUnit = (TextView)insertAreaDialogView.findViewById(R.id.insert_geometry_area_unit);
        areaUnit.setText(getActivity().getString(units.unitResId.intValue()));
        
        final EditText enteredAreaValue = (EditText)insertAreaDialogView.findViewById(R.id.insert_geometry_area_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(insertAreaDialogView);

        builder.setTitle(R.string.object_identification_polygon_area);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String enteredValueAsString = enteredAreaValue.getText().toString();

                // isValueCorrect maps unparseable text to 0, which fails the minimum, so the parse
                // on the next line is reached only for text that parses.
                if (isValueCorrect(enteredValueAsString, units)) {
                    double enteredValueAsDouble = Double.valueOf(enteredValueAsString);
                    if (enteredValueAsDouble > 0) {
                        Intent newPolygonIntent = new Intent("mapView:insertPolygonWithArea");
                        newPolygonIntent.putExtra(POLYGON_TYPE_KEY, polygonGeometryShape);
                        // The value is converted from the user's unit to square meters, so
                        // receivers always get square meters; with SQ_METER selected it passes
                        // unchanged.
                        double sqMetersArea = UnitsConverter.convertArea(enteredValueAsDouble, units, 
                                        AreaUnits.SQ_METER);
                        newPolygonIntent.putExtra("predefinedPolygonArea", sqMetersArea);
                        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(newPolygonIntent);
                    } else {
                        Toast.makeText(InsertPolygonAreaDialog.this.getActivity(),
                                        prepareIncorrectAreaMessage(units), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(InsertPolygonAreaDialog.this.getActivity(), prepareIncorrectAreaMessage(units),
                                    Toast.LENGTH_LONG).show();
                }

            }
        });
        // Sends the insert request without the "predefinedPolygonArea" extra, so no area is
        // applied to the shape.
        builder.setNeutralButton(R.string.layermeasurementtool_geometry_without_area,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent newPolygonIntent = new Intent("mapView:insertPolygonWithArea");
                                newPolygonIntent.putExtra(POLYGON_TYPE_KEY, polygonGeometryShape);

                                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(newPolygonIntent);

                            }
                        });
        return builder.create();
    }

    /**
     * Formats the rejection message with the maximum converted directly into the given unit, while
     * the minimum comes from prepareAdjustedAreaValue, which returns its own unit in the pair.
     */
    private String prepareIncorrectAreaMessage(AreaUnits area) {
        
        double MAX_POLYGON_AREA_CONVERTED = UnitsConverter.convertArea(MAX_POLYGON_AREA, 
                        AreaUnits.SQ_METER, area);
        String MAX_POLYGON_AREA_UNIT = getString(area.unitResId.intValue());
        
        Pair<Double, AreaUnits> adjustedAreaValue = 
                        UnitsConverter.prepareAdjustedAreaValue(MIN_POLYGON_AREA, 
                                        AreaUnits.SQ_METER, area);
        Double MIN_POLYGON_AREA_CONVERTED = adjustedAreaValue.first;
        String MIN_POLYGON_AREA_UNIT = getString(adjustedAreaValue.second.unitResId.intValue());
        // Arguments fill the message placeholders in this order: maximum value, maximum unit,
        // minimum value, minimum unit.
        return String.format(getString(R.string.gps_measurment_insert_geometry_area_wrong_area), 
                        MAX_POLYGON_AREA_CONVERTED, MAX_POLYGON_AREA_UNIT, MIN_POLYGON_AREA_CONVERTED, 
                        MIN_POLYGON_AREA_UNIT);
    }

    /**
     * Validate entered area
     * @param enteredArea area text entered by the user
     * @param unit unit of the entered area
     * @return true if entered value is correct
     */
    public boolean isValueCorrect(String enteredArea, AreaUnits unit) {
        // Null or empty text is rejected before parsing.
        if (StringUtils.isNullOrEmpty(enteredArea)) {
            return false;
        }

        double areaValue;
        try {
            areaValue = Double.valueOf(enteredArea);
        } catch (NumberFormatException ex) {
            // Unparseable text becomes 0, which is below the 1 m² minimum, so it is rejected by
            // the range check instead of throwing.
            areaValue = 0;
        }

        areaValue = UnitsConverter.convertArea(areaValue, unit, AreaUnits.SQ_METER);

        // The range is inclusive at both ends; "NaN" fails both comparisons and is rejected, and
        // infinity exceeds the maximum.
        if (!(areaValue <= MAX_POLYGON_AREA && areaValue >= MIN_POLYGON_AREA)) {
            return false;
        }

        return true;
    }
}
