/*
 * A map tool that lets the user touch the map to pick one point, marks it with a red circle and a
 * cross on temporary layers, and shows its coordinates in two on-screen panels: one in the project
 * reference system and one in WGS84 as degrees, minutes and seconds. Touches go through onTouch to
 * setTouchPoint or onOnePointerMove, which convert screen to map coordinates, update the point and
 * cross layers and call updatePanels. While a finger is down, drawOnMapView draws a full-screen
 * crosshair. executeTool must run before any touch or panel update, because it creates the layers,
 * panels, paint and transformations these methods use; finishTool removes them. A share button
 * converts the point on a background task and broadcasts a text message.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.text.DecimalFormat;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class CoordinatesMapTool extends CustomMapToolBase implements View.OnTouchListener {
	/**
	 * Minimum width passed to the WGS panel in executeTool.
	 */
	private static final float COORD_WGS_PANEL_WIDTH = 135;
	private ImageButton coordsButton = null;
	/**
	 * When true, onTouch returns false so touches no longer move the point; the coords button
	 * toggles it.
	 */
	private boolean mapNavigationMode = false;
	private static final String measurePointColorBg = "#FF0000";
	/**
	 * Marker diameter in dip; executeTool converts it to pixels and halves it into radius.
	 */
	private static final int measurePointSizeBg = 15;
	private static final String currentCrossLineColor = "#D0C000";
	/**
	 * Crosshair stroke width in dip, converted to pixels in updatePaintProperties.
	 */
	private static final float currentCrossLineWidth = 2;
	private static final char DEGREE_CHAR = '\u00B0';
	/**
	 * Five decimals for degree values, two for everything else; buildProjectCoordinateString
	 * chooses one by the point's SRID.
	 */
	private static final String wgsDecimalFormat = "#.#####";
	private static final String defaultDecimalFormat = "#.##";
	public static final String CENTER_POINT_PARAM = "centerPoint";
	/**
	 * Picked point in map coordinates, kept in step with the point layer by insertCoord and
	 * moveCoord, and saved with the instance state.
	 */
	private MapPoint currentMapPoint;
	/**
	 * Finger position on screen while it is down; set to null on lift, which stops drawOnMapView
	 * from drawing the crosshair.
	 */
	private PointF currentTouchPoint;
	/**
	 * Holds at most one point because insertCoord clears it before adding; updatePanels and the
	 * share button read row 0.
	 */
	private MemoryMapLayer<Point, Object> coordsPointLayerBg = null;
	private MemoryMapLayer<LineString, Object> coordsLineLayer = null;
	private Paint currentCrossPaint;
	/**
	 * Half the marker size in pixels, also used as the half-length of each cross arm in modCross,
	 * so the cross spans the circle.
	 */
	private float radius;
	/**
	 * Carries the map SRID, which is stamped onto the stored point before it is converted or
	 * shared.
	 */
	private GeometryFactory gf;

	/**
	 * Each transform is null when the map already uses the target SRID; the point is then used
	 * without conversion.
	 */
	private SRSTransformation mapToProjectTransform;
	private SRSTransformation mapToWgsTransform;
	
	private String outOfBoundsString;
	
	private OnScreenInfoPanel infoPanelProjectCrs;
	private OnScreenInfoPanel infoPanelWgs;
		
	public CoordinatesMapTool() {
		super();
	}
	
	public CoordinatesMapTool(Bundle savedInstanceState) {
		super(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelable(CENTER_POINT_PARAM, currentMapPoint);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved map point is turned back into screen coordinates using the current view
		// settings and replayed through setTouchPoint, which rebuilds marker, cross and panels.
		MapPoint savedCenterPoint = savedInstanceState.getParcelable(CENTER_POINT_PARAM);
		if(savedCenterPoint!=null) {
			PointF screenPoint=getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(savedCenterPoint.x,savedCenterPoint.y);
			setTouchPoint(screenPoint.x, screenPoint.y);
		}
	}
	
	@Override
	protected void executeTool() {
		// Panels are created first and layers second, and transformations are set before the tool
		// starts, because updatePanels needs all of them and gf.
		outOfBoundsString=getMapComponent().getAppContext().getString(R.string.coordinates_out_of_bounds);
		
		infoPanelWgs=getMapView().getPanelsContainer().newPanel();
		infoPanelWgs.setMinWidth(COORD_WGS_PANEL_WIDTH);
		infoPanelProjectCrs=getMapView().getPanelsContainer().newPanel();
		
		DisplayMetrics outMetrics = getMapComponent().getAppContext().getResources().getDisplayMetrics();


		TemporalMapLayerCollection tempLayers=getMapView().getTemporalLayers();
		// Example: 15 dip at density 2.0 gives 30 px, so radius is 15 px.
		radius = calculateDipValue(outMetrics, measurePointSizeBg)/2;
		PointSymbolizer psBg=new PointSymbolizer(null, 0, Float.MAX_VALUE);
		// Unfilled circle with diameter radius*2, so the marker matches the cross built in
		// modCross.
		psBg.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
		psBg.setPointSize(radius*2, null);
		psBg.setMarksBorderWidth(2, outMetrics);
		psBg.setPointColor(measurePointColorBg);
		// Style for the two cross arms, in the same color as the marker.
		LineSymbolizer ls1 = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke stroke=new Stroke();
		stroke.setStrokeColor(measurePointColorBg);
		ls1.setStroke(stroke);
		this.coordsPointLayerBg=tempLayers.addMemoryLayer(GeometryType.POINT, psBg);
		this.coordsLineLayer=tempLayers.addMemoryLayer(GeometryType.LINESTRING, ls1);
	
		updatePaintProperties(outMetrics);
		// Built from the map's current SRID; onMapChange rebuilds them when the map changes.
		setTransformations(getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());
		showMapMagnifier();		
		super.executeTool();
	}

	private void setTransformations(int mapSrid){
		gf=new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING),mapSrid);
		
		// Example: if the map SRID equals the project EPSG, no project transform exists and
		// preparePointInProjectSrid only restamps the SRID.
		if(mapSrid!=AppProperties.getInstance().getProjectEpsg()){
			mapToProjectTransform=new SRSTransformation(mapSrid, 
					AppProperties.getInstance().getProjectProj4Def(), 
					AppProperties.getInstance().getProjectEpsg());
							
		}else{
			mapToProjectTransform=null;
		}		
		if(mapSrid!=SpatialReferenceSystem.WGS84.srid){
			mapToWgsTransform=new SRSTransformation(mapSrid, 
					SpatialReferenceSystem.WGS84.srid);
		}else{
			mapToWgsTransform=null;
		}		
	}
	
	@Override
	protected void onMapChange(int newMapSrs) {
		// Transforms are rebuilt before updatePanels so the panels are computed with the new map
		// SRS.
		setTransformations(newMapSrs);
		updatePanels();
		super.onMapChange(newMapSrs);
	}
	
	@Override
	protected void finishTool() {
		// Removes the panels and temporary layers added in executeTool and drops both transforms.
		if(infoPanelProjectCrs!=null)getMapView().getPanelsContainer().removePanel(infoPanelProjectCrs);
		getMapView().getPanelsContainer().removePanel(infoPanelWgs);
		getMapView().getTemporalLayers().removeLayer(coordsPointLayerBg);
		getMapView().getTemporalLayers().removeLayer(coordsLineLayer);
		this.mapToProjectTransform=null;
		this.mapToWgsTransform=null;
		super.finishTool();
	}
	
	@Override
	public void onBackPressed() {
		// Back press ends the tool through stopCustomTool.
		stopCustomTool();
	}
	
	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		// Existing buttons are cleared first; only a MapView has the toolbar this method fills.
		clearToolbar();
		if(!(mapView instanceof MapView)) { throw new IllegalStateException("Cannot add map toolbar items to non MapView instances"); }
		
		MapView specificMapView=(MapView)mapView;
		
		addImageButtonToMapToolbar(
				specificMapView, 
				null, 
				R.drawable.ic_action_share, 
				true, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Does nothing until a point has been picked; the SRID is set from gf
						// before prepareMessage converts the point.
						if(coordsPointLayerBg.getRowsCount()!=0) {
							Point sourceGeo=coordsPointLayerBg.getGeometry(0);
							sourceGeo.setSRID(gf.getSRID());
							prepareMessage(sourceGeo);
						}
					}
				}, 
				null);
		
		coordsButton=addImageButtonToMapToolbar(
				specificMapView, 
				null, 
				R.drawable.coord, 
				false, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips between point picking and map navigation.
						setMapNavigationMode(!mapNavigationMode);
					}
				}, 
				null);
		
		// Starts selected because navigation mode starts off, i.e. picking is active.
		coordsButton.setSelected(true);
		return super.addMapToolbarItems(mapView);
	}
	
	private void setMapNavigationMode(boolean enableMapNavigationMode) {
		// No-op when the mode is unchanged; the magnifier previews the map center while navigating
		// and the touch point while picking.
		if(mapNavigationMode!=enableMapNavigationMode) {
			mapNavigationMode=enableMapNavigationMode;
			MapViewBase mapView=getMapView();
			if(mapView!=null) {
				if(!(mapView instanceof MapView)) { throw new IllegalStateException("Cannot perform measurements on non MapView instances"); }
				if(mapNavigationMode) {
					((MapView)mapView).getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.MAP_CENTER);
				} else {
					((MapView)mapView).getMagnifier().setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
				}
				updateOperationModeButtons();
			}
		}
	}
	
	private void updateOperationModeButtons() {
		// Selected means touches pick points.
		coordsButton.setSelected(!mapNavigationMode);
	}

	
	
	/**
	 * Shows a progress dialog through a local broadcast, converts the point on a worker thread,
	 * then hides the dialog and either broadcasts the text on "mapView:send" or shows a failure
	 * toast.
	 */
	protected void prepareMessage(final Point sourcePoint) {
	    	
	    	    
	    		new AsyncTask<Point, Void, Point[]>() {
		
					@Override
					protected void onPreExecute() {
						// to show progress dialog :
	        			Intent showProgress = new Intent("mapView:showProgressDialog");
						showProgress.putExtra("message", 
								getMapComponent().getAppContext().getString(R.string.preparing_data));
	        			getMapComponent().getLocalBroadcastManager().sendBroadcast(showProgress);
						super.onPreExecute();
					}

					@Override
					protected Point[] doInBackground(Point... params) {
						Point sourceGeo=params[0];
						
						// The project point is null when the map point lies outside the project's
						// bounding box.
						Point wgsPoint=preparePointInWgsSrid(sourceGeo);
						Point prjPoint=preparePointInProjectSrid(sourceGeo);
						Point[] results=new Point[2];
						results[0]=wgsPoint;
						// The second slot stays null when the project point is missing or has the
						// same SRID as the WGS point, so the same coordinates are not listed
						// twice.
						if(prjPoint!=null && wgsPoint.getSRID()!=prjPoint.getSRID()){
							results[1]=prjPoint;
						}
						return results;
					}
	
					@Override
					protected void onPostExecute(Point[] results) {
						// to hide progress dialog :
	        			getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:hideProgressDialog"));
	
						Context context=getMapComponent().getAppContext();
						
	        			if((results!=null)&&(results.length>=1)){
	        				StringBuilder messageSb=new StringBuilder();
	        				for(Point p:results){
	        					if(p!=null){
		        					// Each point is formatted by its SRID: PL1992 as x then y,
		        					// WGS84 as y then x (latitude first), any other with an
		        					// "EPSG:" label.
		        					if(p.getSRID()==SpatialReferenceSystem.PL1992.srid){
		        						messageSb.append(String.format(
												context.
												getString(R.string.coordinates_text_message_coords_pl),
												p.getX(), 
												p.getY()));
		        					}else if(p.getSRID()==SpatialReferenceSystem.WGS84.srid){
		        						messageSb.append(String.format(
												context.
												getString(R.string.coordinates_text_message_coords_wgs),
												p.getY(), 
												p.getX()));
		        					}else{
		        						messageSb.append(String.format(
												context.
												getString(R.string.coordinates_text_message_coords_map),
												p.getX(), 
												p.getY(),
												"EPSG:" + String.valueOf(p.getSRID())));
		        					}
	        					}
	        				}
	        				// If no point was formatted, the builder is empty and the failure
	        				// toast is shown instead of sending.
	        				if(messageSb.length()>1){
	        					Intent msgIntent = new Intent("mapView:send");
		    					msgIntent.putExtra(Intent.EXTRA_TEXT, messageSb.toString());
		    			    	getMapComponent().getLocalBroadcastManager().sendBroadcast(msgIntent);
	        				}else{
	        					Toast.makeText(context, R.string.coordinates_determining_forestry_failed, 
    			        				Toast.LENGTH_LONG).show();
	        				}
	        			}else{
	        				Toast.makeText(context, R.string.coordinates_determining_forestry_failed, 
	        				Toast.LENGTH_LONG).show();
	        			}
	        			super.onPostExecute(results);
					}
	    			
				}.execute(sourcePoint);
		}

	
	/**
	 * Without a project transform the same Point object is returned, and its SRID is changed on
	 * the caller's object; with one, points outside the project's bounding box give null. Any
	 * non-null result carries the project EPSG.
	 */
	protected Point preparePointInProjectSrid(Point sourcePoint){
		
		if(sourcePoint==null)return null;
		Point prjPoint=sourcePoint;
		SRSTransformation projectTransform=mapToProjectTransform;
		
		if(projectTransform!=null)
		{
			//if map coords are not inside project's bounding box, return null
			if(ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(sourcePoint))
			{
				prjPoint=projectTransform.getTransformation().transform(sourcePoint);
			}else{
				prjPoint=null;
			}
		}
		if(prjPoint!=null)prjPoint.setSRID(AppProperties.getInstance().getProjectEpsg());
		return prjPoint;
	}

	/**
	 * Unlike the project conversion, no bounds check is made; the result, or the caller's own
	 * object when no transform exists, is stamped with the WGS84 SRID.
	 */
	protected Point preparePointInWgsSrid(Point mapPoint){
		
		if(mapPoint==null)return null;
		Point wgsPoint=mapPoint;
		SRSTransformation wgsTransform=mapToWgsTransform;

		if(wgsTransform!=null)
		{
			wgsPoint=wgsTransform.getTransformation().transform(mapPoint);
		}else{
			wgsPoint=mapPoint;
		}

		if(wgsPoint!=null)wgsPoint.setSRID(SpatialReferenceSystem.WGS84.srid);
		return wgsPoint;	
	}
	
	private void updatePanels(){
		
		// With no picked point both panels are emptied.
		if(coordsPointLayerBg.getRowsCount()==0){
			infoPanelProjectCrs.setText(null);
			infoPanelWgs.setText(null);	
			return;
		}
		Point centerPointNativeCrs=coordsPointLayerBg.getGeometry(0);
		// The stored geometry does not carry the map SRID on its own, so it is set from gf before
		// conversion.
		centerPointNativeCrs.setSRID(gf.getSRID());
		
		Point projectPoint=preparePointInProjectSrid(centerPointNativeCrs);
		infoPanelProjectCrs.setText(buildProjectCoordinateString(projectPoint));
		
		Point wgsPoint=preparePointInWgsSrid(centerPointNativeCrs);
		infoPanelWgs.setText(buildWgsCoordinateString(wgsPoint));	
	}

	private String buildProjectCoordinateString(Point projectPoint){
		// A null point means outside the project's bounds, shown as the out-of-bounds text.
		if(projectPoint==null)return outOfBoundsString;
		
    	StringBuilder panelText=new StringBuilder();
		// Example: at five decimals, 21.0122287 shows as 21.01223; at two, 500123.456 shows as
		// 500123.46, and 5.10 as 5.1 since "#" drops trailing zeros.
		String xAxis=String.format(	getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_x),
				new DecimalFormat((projectPoint.getSRID()==SpatialReferenceSystem.WGS84.srid) ? wgsDecimalFormat : defaultDecimalFormat)
				.format(projectPoint.getX()));
		String yAxis=String.format(	getMapComponent().getAppContext().getString(R.string.coordinates_pl_panel_y),
				new DecimalFormat((projectPoint.getSRID()==SpatialReferenceSystem.WGS84.srid) ? wgsDecimalFormat : defaultDecimalFormat)
				.format(projectPoint.getY()));
		
		panelText.append(xAxis);
		panelText.append("\n");
		panelText.append(yAxis);
		
		return panelText.toString();
	}
	
	private String buildWgsCoordinateString(Point wgsPoint) {
		if(wgsPoint==null)return outOfBoundsString;

    	StringBuilder panelText=new StringBuilder();
    	
    	// The degree string carries no sign, so the hemisphere is added as a suffix; zero counts
    	// as north.
    	String latitude=String.format(
    			getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lat), convertDecimalToDegreeString(wgsPoint.getY()));
    	
    	if(wgsPoint.getY() >= 0){
    		latitude+=getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_n);
    	}else{
    		latitude+=getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_s);
    	}
    	
    	
    	String longitude=String.format(
    			getMapComponent().getAppContext().getString(R.string.coordinates_wgs_panel_lon), convertDecimalToDegreeString(wgsPoint.getX()));
    	
    	// Zero longitude counts as east.
    	if(wgsPoint.getX() >= 0){
    		longitude+=getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_e);
    	}else{
    		longitude+=getMapComponent().getAppContext().getString(R.string.goto_point_add_coords_wgs84_w);
    	}
    	
    	panelText.append(latitude).append("\n").append(longitude);

		return panelText.toString();
	}
	
	private String convertDecimalToDegreeString(double value){
		// The sign is dropped here; callers add N/S or E/W. Example: 52.5 gives 52, (3150 % 60)=30
		// minutes and (189000 % 60)=0 seconds, so 52°30'0.00"; -21.0125 gives 21°0'45.00". The
		// seconds use the default locale, so the decimal separator may vary.
		value = Math.abs(value);	
		int degrees = (int) value;
		int minutes = (int) ((value*60)%60);
		float seconds = (float) ((value*3600)%60);		
		return degrees+String.valueOf(DEGREE_CHAR)+minutes+"'"+String.format("%.2f", seconds)+"\"";
	}
	
	private void insertCoord(Point newGeometry) {
		// Clearing first keeps the layer to one row, so row 0 is always the current point.
		clearPointLayers();
		coordsPointLayerBg.addGeometry(newGeometry);
		currentMapPoint=new MapPoint(newGeometry.getX(), newGeometry.getY());
	}

	private void modCross(float centreCrossX, float centreCrossY) {
    	// The cross is rebuilt from screen endpoints turned into map coordinates, so its arms stay
    	// 2*radius pixels long at any zoom. Example: touch at (100,200) with radius 15 gives arms
    	// from (85,200) to (115,200) and from (100,185) to (100,215).
    	coordsLineLayer.clear();
		MapViewSettings mapViewSettings=getMapComponent().getMapViewSettings();
	
		Coordinate[] crossLine1=
				{
					JtsGeometryHelper.createCoordinate(
						mapViewSettings.mapCoordsFromScreenCoords(centreCrossX-radius, centreCrossY)), 
		        	JtsGeometryHelper.createCoordinate(
		        		mapViewSettings.mapCoordsFromScreenCoords(centreCrossX+radius, centreCrossY))
		        };
    	LineString ls1=gf.createLineString(crossLine1);
    	coordsLineLayer.addGeometry(ls1);

		Coordinate[] crossLine2=
				{
					JtsGeometryHelper.createCoordinate(
						mapViewSettings.mapCoordsFromScreenCoords(centreCrossX, centreCrossY-radius)), 
		        	JtsGeometryHelper.createCoordinate(
		        		mapViewSettings.mapCoordsFromScreenCoords(centreCrossX, centreCrossY+radius))
		        };
    	LineString ls2=gf.createLineString(crossLine2);
    	coordsLineLayer.addGeometry(ls2);
	}
	
	private void moveCoord(Point newCenter){
		// Replaces row 0 in place while dragging; if the layer is empty nothing is added, but
		// currentMapPoint still follows.
		if((coordsPointLayerBg != null)&&(coordsPointLayerBg.getRowsCount()>0)){
			coordsPointLayerBg.setGeometry(0, newCenter);
		}
		currentMapPoint=new MapPoint(newCenter.getX(), newCenter.getY());
	}
	

	private void clearPointLayers() {
		// The view is invalidated only when something was actually removed.
		if(coordsPointLayerBg.getRowsCount()>0){
			coordsPointLayerBg.clear();
			getMapView().invalidateView();
		}
	}
	
	private void updatePaintProperties(DisplayMetrics outMetrics) {
    	// Stroke-style paint used by drawOnMapView for the full-screen crosshair lines.
    	currentCrossPaint=new Paint();
		currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
    	//convert the dip to pixels
        float lineWidthPx = calculateDipValue(outMetrics, currentCrossLineWidth);
    	currentCrossPaint.setStrokeWidth(lineWidthPx);
    	currentCrossPaint.setStyle(Paint.Style.STROKE);
	}
	
	
	
	@Override
	public void drawOnMapView(Canvas canvas, Paint bitmapPaint) {
		// Lines span the whole canvas through the touch point, drawn only while a finger is down.
		if(isRecycled())return;
		if(currentTouchPoint==null) return;
		canvas.drawLine(0, currentTouchPoint.y, canvas.getWidth()-1, currentTouchPoint.y, currentCrossPaint);
		canvas.drawLine(currentTouchPoint.x, 0, currentTouchPoint.x, canvas.getHeight()-1, currentCrossPaint);
    }
	
	
	@Override
    public boolean onTouch(final View v, final MotionEvent ev) {
		if(isRecycled())return false;
		// In navigation mode the event is not consumed, so it can reach other touch handling.
		if(mapNavigationMode) return false;
    	// Only single-pointer events act; every event is still consumed while picking, including
    	// multi-touch ones that are ignored.
    	if(ev.getPointerCount() == 1)
		{
			switch(ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					onOnePointerDown(ev.getX(), ev.getY());
					break;
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					onOnePointerUp();
					break;
				case MotionEvent.ACTION_MOVE:
					onOnePointerMove(ev.getX(), ev.getY());
					break;
			}
		}
		return true;
    }
    
    private void onOnePointerMove(float x, float y) {
		// Dragging moves the existing point instead of re-inserting it, then refreshes cross,
		// panels and view.
		if(currentTouchPoint==null) {
			currentTouchPoint=new PointF();
		}
		currentTouchPoint.set(x, y);
		
		modCross(x, y);
		moveCoord(
				JtsGeometryHelper.createPoint(
					getMapComponent().getMapViewSettings().
						mapCoordsFromScreenCoords(x, y)));
		updatePanels();
		invalidateMapView();
	}
    
    private void onOnePointerUp() {
		// Lifting hides the crosshair but keeps the marker and panel values.
		currentTouchPoint=null;
		updatePanels();
		invalidateMapView();
	}
    
    private void onOnePointerDown(float x,	float y) {
		if(currentTouchPoint==null) {
			currentTouchPoint=new PointF();
		}
		currentTouchPoint.set(x, y);
		setTouchPoint(x,y);
	}
    
	/**
	 * Shared by touch-down and state restore: replaces the point, redraws the cross and refreshes
	 * the panels.
	 */
	public void setTouchPoint(float x, float y)	{
		insertCoord(
				JtsGeometryHelper.createPoint(
						getMapComponent().getMapViewSettings().
							mapCoordsFromScreenCoords(x, y)));
		modCross(x,	y);
		updatePanels();
	}
    

	/**
	 * Converts a dip value to pixels; returns the value unchanged when no metrics are given.
	 */
	private float calculateDipValue(DisplayMetrics outMetrics, float dipValue) {
		float pxFloat;
		if(outMetrics==null){
			pxFloat=dipValue;
		}else{
			// Example: 2 dip at density 1.5 gives 3 px.
			pxFloat = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, outMetrics);
		}
		return pxFloat;
	}
	
}
