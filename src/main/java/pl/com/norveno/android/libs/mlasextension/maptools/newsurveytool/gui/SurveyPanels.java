/*
 * Drives the on-screen info panels of a survey tool: a vertex counter, a dimensions panel, and
 * optional panels showing the last vertex in WGS84 and in project coordinates. updateGeometry
 * takes the current vertex array, measures a length, or an area and perimeter, depending on the
 * operation mode, then shows the last vertex through the coordinate panels. updateSrid sets the
 * SRID used for measuring and builds the transformations; until it is called, mapSrid is 0 and no
 * transformation exists. Which coordinate panels exist comes from the visible-panels preference,
 * and they are rebuilt when that preference or the SRID changes. recycle unregisters the listener
 * and removes the panels.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.content.Context;
import android.content.SharedPreferences;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.text.DecimalFormat;
import java.util.Locale;

import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MeasurementToolSettingsDialog.InfoPanels;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.drawings.MapViewInfoPanelsContainer;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;

public class SurveyPanels {
	private static final char DEGREE_CHAR = 0xb0;
	private static final String defaultDecimalFormat = "#.##";
	private static final String wgsDecimalFormat = "#.#####";
	private final Context context;
	private MapViewInfoPanelsContainer panelsContainer;
	private OnScreenInfoPanel pointsCounterPanel;
	private OnScreenInfoPanel geometryDimensionsPanel;
	private OnScreenInfoPanel pointsCoordsPanelWGS;
	private OnScreenInfoPanel pointsCoordsPanelMAP;
	private final String wgsLatString;
	private final String wgsLonString;
	private final String projectXString;
	private final String projectYString;
	/**
	 * Each transformation stays null when the map SRID already equals its target, so coordinates
	 * pass through unchanged.
	 */
	private SRSTransformation toWgsTransformaiton = null;
	private SRSTransformation toProjectTransformaiton = null;
	private int mapSrid;
	private OperationMode operationMode;
	private static final float LAST_COORD_WGS_PANEL_WIDTH = 135;
	private static final float LAST_COORD_MAP_PANEL_WIDTH = 110;
	private GeometryFactory geometryFactory = null;
	/**
	 * Switched to five decimals when the project EPSG is WGS84, so that degree values are not cut
	 * to two decimals.
	 */
	private String mapCoordsDecimalFormat = defaultDecimalFormat;
	
	/**
	 * Reacts only to the visible-panels key and rebuilds only the coordinate panels. The counter
	 * and dimensions panels are untouched, and the new panels get no text here; it arrives on the
	 * next updateGeometry or setSelectedPoint call.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if ("measurementToolVisibleInfoPanels".equals(key)) {
				updatePanelsState();
			}
		}
	};

	public SurveyPanels(Context context, MapViewInfoPanelsContainer container, OperationMode mode) {
		// Registered first; the caller must call recycle to unregister it.
		AppProperties.getInstance().registerOnSharedPreferenceChangeListener(changeListener);
		//context
		this.context = context;
		//panels container
		this.panelsContainer = container;
		//operation mode
		this.operationMode = mode;
		wgsLatString = context.getString(R.string.gps_measurment_point_wgs_panel_lat);
		wgsLonString = context.getString(R.string.gps_measurment_point_wgs_panel_lon);
		projectXString = context.getString(R.string.gps_measurment_point_pl_panel_x);
		projectYString = context.getString(R.string.gps_measurment_point_pl_panel_y);
		initPanels();
	}
	
	public void updateOperationMode(OperationMode operationMode) {
		this.operationMode = operationMode;
	}
	
	/**
	 * Stores the SRID for later length and area measurement. It builds a transformation to WGS84
	 * and one to the project EPSG, using the project's proj4 definition. The coordinate panels are
	 * then rebuilt, which also re-reads the project EPSG for the decimal format.
	 */
	public void updateSrid(int srid) {
		mapSrid = srid;
		if(srid != SpatialReferenceSystem.WGS84.srid)
			toWgsTransformaiton = new SRSTransformation(srid, SpatialReferenceSystem.WGS84.srid);
		else
			toWgsTransformaiton = null;
		if(srid != AppProperties.getInstance().getProjectEpsg())
			toProjectTransformaiton = new SRSTransformation(srid, AppProperties.getInstance().getProjectProj4Def(), AppProperties.getInstance().getProjectEpsg()) ;
		else
			toProjectTransformaiton = null;
		updatePanelsState();
	}
	
	private void initPanels() {
		pointsCounterPanel = panelsContainer.newPanel();
		pointsCounterPanel.setText("0");
		
		geometryDimensionsPanel = panelsContainer.newPanel();
		
		initCoordinatesPanles();
	}
	
	private void initCoordinatesPanles() {
		MeasurementToolSettingsDialog.InfoPanels[] pointPanels = getPointPanels();
		if(pointPanels != null && pointPanels.length > 0) {
			for (MeasurementToolSettingsDialog.InfoPanels panel : pointPanels) {
				if(InfoPanels.COORDINATES_IN_WGS.equals(panel)) {
					pointsCoordsPanelWGS = panelsContainer.newPanel();
					pointsCoordsPanelWGS.setMinWidth(LAST_COORD_WGS_PANEL_WIDTH);
				}
				if(InfoPanels.COORDINATES_IN_MAP.equals(panel)) {
					pointsCoordsPanelMAP = panelsContainer.newPanel();
					pointsCoordsPanelMAP.setMinWidth(LAST_COORD_MAP_PANEL_WIDTH);
				}
			}
			// Reached only when at least one panel entry exists; otherwise the previous format is
			// kept.
			if(SpatialReferenceSystem.WGS84.srid == AppProperties.getInstance().getProjectEpsg())
				mapCoordsDecimalFormat = wgsDecimalFormat;
			else
				mapCoordsDecimalFormat = defaultDecimalFormat;
		}
	}
	
	private void updatePanelsState() {
		removeCoordinatesPanels();
		initCoordinatesPanles();
	}
	
	public void recycle() {
		// Done first so that a preference change cannot recreate coordinate panels after they are
		// removed.
		AppProperties.getInstance().unregisterOnSharedPreferenceChangeListener(changeListener);
		//Counter panel
		if(pointsCounterPanel != null) {
			panelsContainer.removePanel(pointsCounterPanel);
		}
		//Dimentions panel
		if(geometryDimensionsPanel != null) {
			panelsContainer.removePanel(geometryDimensionsPanel);
		}
		removeCoordinatesPanels();
	}
	
	private void removeCoordinatesPanels() {
		//WGS coordinates panel
		if(pointsCoordsPanelWGS != null) {
			panelsContainer.removePanel(pointsCoordsPanelWGS);
			pointsCoordsPanelWGS = null;
		}
		//Map coordinates panel
		if(pointsCoordsPanelMAP != null) {
			panelsContainer.removePanel(pointsCoordsPanelMAP);
			pointsCoordsPanelMAP = null;
		}
	}
	
	/**
	 * Returns an array as long as the preference, with null slots for empty entries. For example,
	 * ["", "COORDINATES_IN_WGS"] gives [null, COORDINATES_IN_WGS]. It returns null when the
	 * preference is empty or every entry is empty. The null slots are harmless because the caller
	 * calls equals on the constants.
	 */
	private InfoPanels[] getPointPanels() {
		final String[] visiblePanels = AppProperties.getInstance().getMeasurementToolVisibleInfoPanels();
		InfoPanels[] infoPanels = null;
		if(visiblePanels != null && visiblePanels.length != 0) {
			for (int i = 0; i < visiblePanels.length; i++) {
				if(!StringUtils.isNullOrEmpty(visiblePanels[i])) {
					if(infoPanels == null) {
						infoPanels = new InfoPanels[visiblePanels.length];
					}
					infoPanels[i] = InfoPanels.findInfoPanelByName(visiblePanels[i]);
				}
			}
			return infoPanels;
		} else
			return null;
	}
	
	public void updateGeometry(Coordinate[] geometry) {
		// Any other mode leaves the counter and dimensions text unchanged.
		switch (operationMode) {
		case MEASURE_POINT:
			updateGeometryDimensions(geometry.length, null, null, null);
			break;
		case MEASURE_POLYGON:
			updateGeometryDimensions(geometry.length, null, calcArea(geometry), calcPerimeter(geometry));
			break;
		case MEASURE_LINE:
			updateGeometryDimensions(geometry.length, calcLength(geometry), null, null);
			break;

		default:
			break;
		}
		
		// An empty array clears the coordinate text instead of indexing element -1.
		if(geometry.length > 0)
			setSelectedPoint(geometry[geometry.length - 1]);
		else
			clearLastCoordsPanels();
	}
	
	private void updateGeometryDimensions(int pointsCount, Double length, Double area, Double perimeter) {
		pointsCounterPanel.setText(String.valueOf(pointsCount));
		geometryDimensionsPanel.setText(prepareGeometryDimensionsString(length, area, perimeter));		
	}
	
	public void setSelectedPoint(Coordinate coord) {
		updateEditedPointPanel(coord);
	}
	
	/**
	 * Length alone gives one line. Perimeter with area gives the perimeter over the area.
	 * Perimeter with length but no area gives the perimeter over the length. Perimeter alone, area
	 * alone or all null give null. In polygon mode, area and perimeter share the same minPoints
	 * check, so they are both null or both set.
	 */
	private String prepareGeometryDimensionsString(Double length, Double area, Double perimeter) {
		if(length == null && area == null && perimeter == null) {
			return null;
		}
		
		if(perimeter == null && length != null) {
			return "" + MeasureHelper.getLengthWithUnit(context, length, LengthUnits.METER);
		} else if(perimeter != null && (area != null || length != null)) {
			return MeasureHelper.getLengthWithUnit(context, perimeter, LengthUnits.METER) + "\n" +
					(area == null ? MeasureHelper.getLengthWithUnit(context, length, LengthUnits.METER) :
							MeasureHelper.getAreaWithUnit(context, area, AreaUnits.SQ_METER));
		} else {
			return null;
		}
	}
	
	private void clearLastCoordsPanels() {
		if(pointsCoordsPanelMAP != null) {
			//map
			pointsCoordsPanelMAP.setText(null);
		}
		
		if(pointsCoordsPanelWGS != null) {
			//wgs
			pointsCoordsPanelWGS.setText(null);
		}
	}
	
	private void updateEditedPointPanel(Coordinate coord) {
		if(pointsCoordsPanelMAP != null) {
			//map
			pointsCoordsPanelMAP.setText(prepareMapString(prepareProjectCoordinate(coord)));
		}
		
		if(pointsCoordsPanelWGS != null) {
			//wgs
			pointsCoordsPanelWGS.setText(prepareWgsString(prepareWgsCoordinate(coord)));
		}
	}
	
	private Coordinate prepareWgsCoordinate(Coordinate coord) {
		if(coord != null && toWgsTransformaiton != null)
			return toWgsTransformaiton.getTransformation().transform(coord);
		else
			return coord;
	}
	
	private Coordinate prepareProjectCoordinate(Coordinate coord) {
		if(coord != null && toProjectTransformaiton != null) {
			// A point that fails isCenterTransfer becomes a NaN coordinate instead of being
			// transformed. The panel then shows the formatted NaN rather than a wrong projected
			// value.
			if(ReferenceSystemCompatibility.isCenterTransfer(coord, toProjectTransformaiton.getSrcSRID(), toProjectTransformaiton.getDstSRID())) {
				return toProjectTransformaiton.getTransformation().transform(coord);
			} else {
				return new Coordinate(Double.NaN, Double.NaN);
			}
		} else
			return coord;
	}
	
	private String prepareMapString(Coordinate coord) {
		if(coord == null)
			return null;
		StringBuilder builder = new StringBuilder();
		// Locale.ENGLISH applies only to the surrounding pattern. DecimalFormat built from a
		// pattern uses the default locale, so the decimal separator follows the device. With
		// "#.##", 1234.5 prints as "1234.5", with no trailing zero.
		builder.append(String.format(Locale.ENGLISH, projectXString, new DecimalFormat(mapCoordsDecimalFormat).format(coord.x)))
			.append("\n")
			.append(String.format(Locale.ENGLISH, projectYString, new DecimalFormat(mapCoordsDecimalFormat).format(coord.y)));
		return builder.toString();
	}
	
	private String prepareWgsString(Coordinate coord) {
		if(coord == null)
			return null;
		
		StringBuilder builder = new StringBuilder();
		// y is taken as latitude and x as longitude. The hemisphere letter comes from the sign,
		// and the number is the absolute value.
		builder.append(String.format(Locale.ENGLISH, wgsLatString, convertDecimalToDegreeString(coord.y)))
		.append((coord.y >= 0) ? 'N' : 'S')
		.append("\n")
		.append(String.format(Locale.ENGLISH, wgsLonString, convertDecimalToDegreeString(coord.x)))
		.append((coord.x >= 0) ? 'E' : 'W');
		return builder.toString();
	}
	
	/**
	 * Example: 52.5 gives 52, then 52.5*60 % 60 = 30 minutes, then 52.5*3600 % 60 = 0 seconds, so
	 * the result is 52°30'0.00". The seconds format has no locale argument, so its separator
	 * follows the device locale.
	 */
	private String convertDecimalToDegreeString(double decimal) {
		decimal = Math.abs(decimal);
		StringBuilder s = new StringBuilder();
		// The int casts truncate rather than round, so minutes never reach 60.
		s.append((int) decimal).append(DEGREE_CHAR).append((int) ((decimal * 60) % 60))
		.append('\'').append(String.format("%.2f", (float) ((decimal * 3600) % 60))).append('\"');
		return s.toString();
	}
	
	private Double calcLength(Coordinate[] coords) {
		// Returns null below minPoints, so the dimensions panel gets no text for too short a line.
		if(coords.length < OperationMode.MEASURE_LINE.minPoints)
			return null;
		return MeasureHelper.measureLineLength(coords, mapSrid);
	}
	
	private Double calcPerimeter(Coordinate[] coords) {
		if(coords.length < OperationMode.MEASURE_POLYGON.minPoints)
			return null;
		// close the ring by repeating the first coordinate
		Coordinate[] arr = new Coordinate[coords.length + 1];
		// The vertices are copied and a copy of the first is appended, so the measured line
		// returns to its start. Vertices A, B, C become A, B, C, A, and the perimeter includes the
		// C to A edge.
		System.arraycopy(coords, 0, arr, 0, coords.length);
		arr[arr.length-1] = new Coordinate(coords[0]);
		return MeasureHelper.measureLineLength(arr, mapSrid);
	}
	
	private Double calcArea(Coordinate[] coords){
		if(coords.length < OperationMode.MEASURE_POLYGON.minPoints)
			return null;
		// The factory is created lazily once and reused on every later call.
		if(geometryFactory == null)
			geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
		// close the ring by repeating the first coordinate
		Coordinate[] arr = new Coordinate[coords.length + 1];
		System.arraycopy(coords, 0, arr, 0, coords.length);
		arr[arr.length-1] = new Coordinate(coords[0]);
		// JTS needs the polygon shell ring to be closed, which is why the first vertex is
		// repeated, as in calcPerimeter.
		Polygon geom = geometryFactory.createPolygon(arr);
		return MeasureHelper.measurePolygonArea(geom, mapSrid);
	}

}
