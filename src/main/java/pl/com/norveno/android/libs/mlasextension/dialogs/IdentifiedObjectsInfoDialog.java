/*
 * Shows the objects found by a map identification as an expandable list, with one group per object
 * whose children are its attribute values plus derived rows: perimeter and area for polygons,
 * length for lines, and coordinates for points. onCreateView takes the result list from the saved
 * state when present, otherwise from the arguments. setItems turns each object into a GroupItem of
 * ChildItems, and these are handed to the adapter built by prepareObjectsAdapter. An expand
 * listener collapses every group except the one just opened. onSaveInstanceState stores the same
 * list so a recreated dialog rebuilds identical groups.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;

public class IdentifiedObjectsInfoDialog extends DialogFragment
        implements IdentifiedObjectsAdapter.IdentifiedObjectsAdapterFeedback {

    /**
     * Key used both for the fragment arguments and for the saved instance state, so the same list
     * is read from either source.
     */
    public static final String SEARCH_RESULT_KEY = "searchResultKey";
    private ExpandableListView exList;
    private List<GroupItem> objects;
    /**
     * Degree sign placed after the whole degrees in the degree-minute-second strings built by
     * convertDecimalToDegreeString.
     */
    private static final char DEGREE_CHAR = (char) 0x00B0; // #176
    private ArrayList<IdentifiedGeometryObject> searchResult;

    public IdentifiedObjectsInfoDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_object_identification, container);

        if (objects == null) {
            objects = new ArrayList<GroupItem>();
        }

        getDialog().setTitle(getString(R.string.object_identification_title));

        // Saved state wins over the arguments, so a recreated dialog shows the list it last saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(SEARCH_RESULT_KEY)) {
            searchResult = savedInstanceState.getParcelableArrayList(SEARCH_RESULT_KEY);
        } else {
            // Precondition: the arguments must carry the result list under SEARCH_RESULT_KEY,
            // because setItems iterates it without a null check.
            searchResult = getArguments().getParcelableArrayList(SEARCH_RESULT_KEY);
        }

        // Must run before the adapter receives objects, since setItems is what fills the groups.
        setItems(searchResult);
        exList = (ExpandableListView) view.findViewById(R.id.identification_ExpandableList);
        final IdentifiedObjectsAdapter adapter = prepareObjectsAdapter();
        exList.setOnGroupExpandListener(onGroupExpand);
        adapter.addItems(objects);

        exList.setAdapter(adapter);
        // The expand listener is already attached here, so opening group 0 also collapses any
        // other group.
        exList.expandGroup(0);

        return view;
    }

    /**
     * Overridable hook for supplying another adapter; the dialog passes itself as the feedback
     * target so the adapter can call dismissDialog.
     */
    protected IdentifiedObjectsAdapter prepareObjectsAdapter() {
        return new IdentifiedObjectsAdapter(getActivity(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(SEARCH_RESULT_KEY, searchResult);
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends one GroupItem to objects per entry in searchResult, in list order, so group
     * positions match result positions.
     */
    private void setItems(List<IdentifiedGeometryObject> searchResult) {
        List<ChildItem> itemsList = new ArrayList<ChildItem>();
        if (objects == null) {
            objects = new ArrayList<GroupItem>();
        }
        for (int i = 0; i < searchResult.size(); i++) {

            IdentifiedGeometryObject resultObject = searchResult.get(i);
            List<ChildItem> attributes = new ArrayList<ChildItem>();

            String layerName = resultObject.getLayerName();
            String layerDescription = resultObject.getLayerDescription();

            for (IdentifiedGeometryObject.IdentifiedGeometryObjectAttribute attribute : resultObject.getAttributes()) {
                ChildItem item = new ChildItem(attribute.attributeDescription, null, attribute.attributeValue,
                                attribute.attributeName, attribute.attributeType);
                attributes.add(item);
            }

            // Starts from the object's item id, but the first attribute named exactly "PK_UID"
            // replaces it; its value is parsed with Integer.valueOf, so non-integer text throws
            // NumberFormatException.
            long PK_UID = resultObject.getItemId();
            for (ChildItem item : attributes) {
                if (item.getAttrName().equals("PK_UID")) {
                    PK_UID = Integer.valueOf(item.getValue());
                    break;
                }
            }


            Geometry geometry = resultObject.getGeometry();

            // Geometry types are compared case-insensitively against the GeometryType names; any
            // type other than polygon, line or point gets no derived rows.
            if (geometry.getGeometryType().equalsIgnoreCase(GeometryType.POLYGON.toString())
                            || geometry.getGeometryType().equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())) {
                // perim holds the result of measurePolygonArea and is shown below as the area row.
                double perim = MeasureHelper.measurePolygonArea(geometry, geometry.getSRID());
                // Each ring of the boundary is measured on its own and the results are summed, so
                // a polygon with holes or a multipolygon counts every ring without joining
                // separate rings.
                Geometry boundary = geometry.getBoundary();
                double polyLength = 0;
                for (int k = 0; k < boundary.getNumGeometries(); k++) {
                    polyLength += MeasureHelper.measureLineLength(boundary.getGeometryN(k).getCoordinates(),
                                    geometry.getSRID());
                }
                // Derived rows carry a string resource title and no attribute name; the measured
                // values are in meters and square meters before unit formatting.
                ChildItem item = new ChildItem(null, R.string.object_identification_polygon_lenght,
                                MeasureHelper.getLengthWithUnit(getActivity(), polyLength, LengthUnits.METER), null,
                                LayerVectorAttributeType.DOUBLE);
                ChildItem item2 = new ChildItem(null, R.string.object_identification_polygon_area,
                                MeasureHelper.getAreaWithUnit(getActivity(), perim, AreaUnits.SQ_METER), null,
                                LayerVectorAttributeType.DOUBLE);
                attributes.add(item);
                attributes.add(item2);
            } else if (geometry.getGeometryType().equalsIgnoreCase(GeometryType.LINESTRING.toString())
                            || geometry.getGeometryType().equalsIgnoreCase(GeometryType.MULTILINESTRING.toString())) {
                double lineLength = MeasureHelper.measureLineLength(geometry.getCoordinates(), geometry.getSRID());
                ChildItem item = new ChildItem(null, R.string.object_identification_line_lenght,
                                MeasureHelper.getLengthWithUnit(getActivity(), lineLength, LengthUnits.METER), null,
                                LayerVectorAttributeType.DOUBLE);
                attributes.add(item);

            } else if (geometry.getGeometryType().equalsIgnoreCase(GeometryType.POINT.toString())) {
                DecimalFormat df = new DecimalFormat("#.##");
                
                // Uses the first coordinate of the point geometry.
                Coordinate coords = geometry.getCoordinates()[0];
                // When the geometry's SRID differs from the layer's, the point is transformed into
                // the layer's system so the shown coordinates match that layer.
                if(resultObject.getLayerSrid()!= resultObject.getGeometry().getSRID())
                {
                    SRSTransformation srsTrans = new SRSTransformation(resultObject.getGeometry().getSRID(), 
                                    resultObject.getLayerProjText(), resultObject.getLayerSrid());
                    coords = srsTrans.getTransformation().transform(coords);
                }

                // WGS84 layers show latitude and longitude in degree-minute-second form with a
                // hemisphere letter; other systems show raw x and y rounded to at most two
                // decimals by df.
                boolean isWGS84 = resultObject.getLayerSrid() == SpatialReferenceSystem.WGS84.srid;

                if (isWGS84) {

                    // Example: y = -33.5 gives "33°30'0.00\"S"; the sign is dropped by
                    // convertDecimalToDegreeString and expressed by the letter, with zero counted
                    // as N or E.
                    ChildItem chLatItem = new ChildItem(null, R.string.object_identification_point_lat,
                                    String.valueOf(convertDecimalToDegreeString(coords.y) + (coords.y >= 0 ? "N" : "S")),
                                    null, LayerVectorAttributeType.STRING);
                    ChildItem chLonItem = new ChildItem(null, R.string.object_identification_point_lon,
                                    String.valueOf(convertDecimalToDegreeString(coords.x) + (coords.x >= 0 ? "E" : "W")),
                                    null, LayerVectorAttributeType.STRING);
                    attributes.add(chLatItem);
                    attributes.add(chLonItem);
                } else {
                    // Despite the variable names, these rows hold x and y under the point_x and
                    // point_y labels.
                    ChildItem chLatItem = new ChildItem(null, R.string.object_identification_point_x,
                                    String.valueOf(df.format(coords.x)), null,
                                    LayerVectorAttributeType.STRING);
                    ChildItem chLonItem = new ChildItem(null, R.string.object_identification_point_y,
                                    String.valueOf(df.format(coords.y)), null,
                                    LayerVectorAttributeType.STRING);
                    attributes.add(chLatItem);
                    attributes.add(chLonItem);
                }
            }

            // The attributes list is passed in directly, so the GroupItem and this method share
            // the same list.
            GroupItem item = new GroupItem(layerDescription, layerName, resultObject.isMeasurementLayer(),
                            resultObject.isMonitoringLayer(), attributes, PK_UID);
            objects.add(item);
        }

    }

    /**
     * Works on the absolute value, so callers must add the hemisphere. Example: 52.2297 gives 52
     * degrees, (3133.782 % 60) = 13 minutes and (188026.92 % 60) = 46.92 seconds, so
     * "52°13'46.92\"". The seconds use the default locale's decimal separator.
     */
    private String convertDecimalToDegreeString(double decimalValue) {
        double v = Math.abs(decimalValue);
        int degree = (int)v;
        int minutes = (int)((v * 60.0) % 60.0);
        float seconds = (float) ((v * 3600) % 60);

        return degree + String.valueOf(DEGREE_CHAR) + minutes + "'" + String.format("%.2f",seconds) + "\"";
    }

    /**
     * Opening a group collapses all the others, so no more than one group stays expanded.
     */
    private ExpandableListView.OnGroupExpandListener onGroupExpand = new ExpandableListView.OnGroupExpandListener() {

        @Override
        public void onGroupExpand(int groupPosition) {
            for (int i = 0; i < objects.size(); i++) {
                if (i != groupPosition) {
                    exList.collapseGroup(i);
                }
            }
        }
    };

    /**
     * Called by the adapter through the feedback interface to close this dialog.
     */
    @Override
    public void dismissDialog() {
        dismiss();

    }

    /**
     * One identified object: its layer, layer flags, primary key and the child rows shown under
     * it.
     */
    public class GroupItem {
        private List<ChildItem> itemList = new ArrayList<ChildItem>();
        private String title;
        private String layerName;
        private boolean isMeasurementLayer;
        private boolean isMonitoringLayer;
        private long PK_UID;

        /**
         * The list argument is stored as given rather than copied.
         */
        public GroupItem(String title, String layerName, boolean isMeasurementLayer, boolean isMonitoringLayer,
                        List<ChildItem> items, long PK_UID) {
            this.title = title;
            this.layerName = layerName;
            this.isMeasurementLayer = isMeasurementLayer;
            this.isMonitoringLayer = isMonitoringLayer;
            itemList = items;
            this.PK_UID = PK_UID;
        }

        public List<ChildItem> getItemList() {
            return itemList;
        }

        public boolean isMeasurementLayer() {
            return isMeasurementLayer;
        }

        public String getTitle() {
            return title;
        }

        public String getLayerName() {
            return layerName;
        }

        public long getPkUid() {
            return PK_UID;
        }

        public boolean isMonitoringLayer() {
            return isMonitoringLayer;
        }

        public void setMonitoringLayer(boolean isMonitoringLayer) {
            this.isMonitoringLayer = isMonitoringLayer;
        }

    }

    /**
     * One row under a group: attribute rows have a text title and an attribute name, while derived
     * rows have a null title, a string resource in titleRes and a null attribute name.
     */
    class ChildItem {
        private String title;
        private Integer titleRes;
        private String value;
        private String attrName;
        private LayerVectorAttributeType attrType;

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }

        public String getAttrName() {
            return attrName;
        }

        public Integer getTitleRes() {
            return titleRes;
        }

        public LayerVectorAttributeType getAttrType() {
            return attrType;
        }

        public ChildItem(String title, Integer titleRes, String value, String attrName,
                        LayerVectorAttributeType attrType) {
            this.title = title;
            this.titleRes = titleRes;
            this.value = value;
            this.attrName = attrName;
            this.attrType = attrType;
        }
    }

}
