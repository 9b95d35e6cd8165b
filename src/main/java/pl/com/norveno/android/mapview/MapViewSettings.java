package pl.com.norveno.android.mapview;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.com.norveno.android.geo.AMLMap;
import pl.com.norveno.android.geo.LKSMap;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.OSMMap;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.WGSMap;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.commons.MapPerspective;

/**
 * Viewport state: center, scale index and canvas size, with conversions between screen, map and
 * tile coordinates and change notifications.
 */
public class MapViewSettings extends MapPerspective {

	static final boolean DEBUG = false;

	public interface OnScaleChangeListener {
		void onScaleChange(int scaleIndex);
	}

	public interface OnRealCenterChangeListener {
		void onRealCenterChange(MapPoint realCenter);
	}

	/** Actual size of each tile in the map in pixels. */
	public final int tileSize;
	
	/** Actual size of each metatile in the map in pixels. */
	public final int metaTileSize;		
	
	/** Screen orientation independent metrics. */
	public final DisplayMetrics metrics;
	
	/** The center coordinates of the map. */
	private MapPoint realCenter;
	
	/** Stores the map tiles scale index. */
	private int scaleIndex;
	
	/**
	 * The map resolution in screen pixels per map unit
	 */
	private double mapResolution;

	/** Screen horizontal dpi. */
	public final float xdpi;

	private static final double HALF_OF_ONE_KILOMETER = 250.0; 
	
	/** The list of OnRealCenterChange listeners. */
	private final ArrayList<OnRealCenterChangeListener> onRealCenterChangeListeners = new ArrayList<OnRealCenterChangeListener>();		
		
	/** The number of tiles across the full map width at the current scale. */
	private int xTiles;
	
	/** The number of tiles across the full map height at the current scale. */	
	private int yTiles;
	
	/** The size of a single tile in map units at the current scale. */	
	private double tileActualSize;

	/** The center tile of the map. */
	private TileUrl centerTile;
	
	static final String TAG = MapViewSettings.class.getSimpleName();
	
	/** Contains supported map reference systems, keyed by SRID. */
	private static final SparseArray<MapReferenceSystem> MAP_REFERENCE_SYSTEMS;

	static {
		MAP_REFERENCE_SYSTEMS = new SparseArray<MapReferenceSystem>();
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.PL1992.getSRID(), new AMLMap(18));
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.OpenStreetMap.getSRID(), new OSMMap(SpatialReferenceSystem.OpenStreetMap, 24));
		// The Google SRID is mapped to a system built with the OpenStreetMap SRS.
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.Google.getSRID(), new OSMMap(SpatialReferenceSystem.OpenStreetMap, 24));
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.WGS84.getSRID(), new WGSMap(24));
		MAP_REFERENCE_SYSTEMS.put(SpatialReferenceSystem.LKS94.getSRID(), new LKSMap(18));
	}

	/** The list of OnScaleChange listeners. */
	private final ArrayList<OnScaleChangeListener> onScaleChangeListeners = new ArrayList<OnScaleChangeListener>();
	
	private final SRSTransformation meterToRealTransform;
	
	private final MapReferenceSystem mapSystem;

	/**
	 * Initializes canvas properties and metrics without a map reference system.
	 * @param xdpi Screen horizontal dpi.
	 * @param metrics Screen orientation independent metrics.
	 * @param canvaswidth Canvas width.
	 * @param canvasHeight Canvas height.
	 */
	public MapViewSettings(final float xdpi, final DisplayMetrics metrics, int canvaswidth, int canvasHeight) {
		// Java requires the super call first, so the canvas size reaches MapPerspective before it
		// is validated.
		super(new MapExtent(), canvaswidth, canvasHeight);
		if(canvaswidth <= 0) {
			throw new IllegalArgumentException("Canvas cannot have non-positive width.");
		}
		if(canvasHeight <= 0) {
			throw new IllegalArgumentException("Canvas cannot have non-positive height.");
		}
		this.xdpi = xdpi;
		this.metrics = metrics;
		this.tileSize = 256;
		this.metaTileSize = getMetaTileSize();
		// (-1,-1) is the "not initialized" marker tested by isInitialized.
		this.realCenter = new MapPoint(-1,-1);
		this.scaleIndex = 0;
		this.mapResolution = 0;
		// An instance built here has no map system; nearly every conversion dereferences
		// mapSystem. The constructor taking a MapReferenceSystem reuses its dpi, metrics and
		// canvas size.
		this.mapSystem = null;
		this.meterToRealTransform = null;
	}
	
	/**
	 * Updates the canvas properties and reset the map view settings. Map
	 * coordinates and map scale remains the same.
	 * 
	 * @param toClone
	 *            The map view's settings to clone.
	 * @param canvasWidth
	 *            The canvas width.
	 * @param canvasHeight
	 *            The canvas height.
	 */
	public MapViewSettings(final MapViewSettings toClone, final float xdpi, final DisplayMetrics metrics,
			final int canvasWidth, final int canvasHeight) {
		super(toClone.getMapExtent(), canvasWidth, canvasHeight);
		this.mapSystem = toClone.mapSystem;
		this.xdpi = xdpi;
		this.metrics = metrics;
		this.tileSize = 256;
		this.metaTileSize = getMetaTileSize();
		this.realCenter = new MapPoint(toClone.realCenter);
		this.scaleIndex = toClone.scaleIndex;
		this.mapResolution = toClone.mapResolution;
		// Dereferences toClone.mapSystem, which the canvas-only constructor leaves null. With a
		// PL1992 map, meterToRealTransform is null and meter offsets are used as map units
		// unchanged.
		this.meterToRealTransform = mapSystem.getSRS() != SpatialReferenceSystem.PL1992? new SRSTransformation(SpatialReferenceSystem.PL1992, mapSystem.getSRS()):null;
		// recounting tiles
		recountTiles();
		currentExtent = calculateMapExtent();
	}
	
	public MapViewSettings(final MapViewSettings toClone, final MapReferenceSystem mapSystem) {
		super(toClone.getMapExtent(), toClone.canvasWidth, toClone.canvasHeight);
		this.mapSystem = mapSystem;
		this.xdpi = toClone.xdpi;
		this.metrics = toClone.metrics;
		this.tileSize = 256;
		this.metaTileSize = getMetaTileSize();
		this.realCenter = new MapPoint(-1,-1);
		this.scaleIndex = 0;
		// Stays 0 until a scale setter runs, so screenCoordsFromMapCoords and
		// screenOffsetFromMapOffset return 0 until then.
		this.mapResolution = 0;
		this.meterToRealTransform = this.mapSystem.getSRS() != SpatialReferenceSystem.PL1992?new SRSTransformation(SpatialReferenceSystem.PL1992, this.mapSystem.getSRS()):null;
		// recounting tiles
		recountTiles();
		currentExtent = calculateMapExtent();
	}

	/**
	 * Factor 4 when the memory class exceeds 100, otherwise 2; read anew on every call.
	 */
	public static int getMetaTileSize() {
  		final int memoryClass = DeviceMemoryClass.getInstance().getMemoryClass();
		if(memoryClass > 100) {
			return 4;
		}
		return 2;
	}
	
	/** @return True when a map view settings contain real value. */
	public boolean isInitialized() {
		// Both coordinates must differ from -1, so a real center with either coordinate exactly -1
		// reads as uninitialized.
		return realCenter.x != -1 && realCenter.y != -1;
	}
	
	public MapReferenceSystem getMapReferenceSystem() {
		return mapSystem;
	}
	
	/** @return The current map scale index. */
	public int getScaleIndex() {
		return scaleIndex;
	}

	/** @return The center point of an screen (canvas). */
	public PointF getScreenCenter() {
		return new PointF(canvasWidth / 2f, canvasHeight / 2f);
	}
	
	/**
	 * Converts the specified screen coordinates to the map coordinates,
	 * regarding to the current map view settings.
	 * 
	 * @param screenX
	 *            The screen pixel x coordinate.
	 * @param screenY
	 *            The screen pixel y coordinate.
	 * @return A new instance of the {@link MapPoint} class updated with the map coordinates.
	 */
	public MapPoint mapCoordsFromScreenCoords(float screenX, float screenY) {
		final PointF screenCenter = getScreenCenter();
		final float localX = screenX - screenCenter.x;
		final float localY = screenY - screenCenter.y;
		// Screen y grows downward and map y upward, hence the subtraction.
		return new MapPoint(realCenter.x + mapOffsetFromScreenOffset(localX), realCenter.y
				- mapOffsetFromScreenOffset(localY));
	}
	
	/**
	 * @see {@link #mapCoordsFromScreenCoords(float, float)}
	 */
	public MapPoint mapCoordsFromScreenCoords(PointF screenCoords) {
		return mapCoordsFromScreenCoords(screenCoords.x, screenCoords.y);
	}
	
	/**
	 * Converts the specified map offset, in meters, to the offset in the map
	 * coordinates system.
	 * 
	 * @param offset
	 *            An offset in meters to be converted.
	 * @return An offset in the map coordinates system.
	 */
	public double mapOffsetFromMeterOffset(double offset) {
		if(this.meterToRealTransform == null)
			return offset;
		else
		{
			MapPoint offsetPt = new MapPoint(offset, 0);
			MapPoint offsetPtInMeters = this.meterToRealTransform.transformVector(offsetPt);
			return offsetPtInMeters.x;
		}
	}
	
	/**
	 * Converts the specified screen offset to the map offset in the map
	 * coordinates system.
	 * 
	 * @param offset
	 *            An offset in pixels to be converted.
	 * @return An offset in the map coordinates system.
	 */
	public double mapOffsetFromScreenOffset(float offset) {
		// Scale resolution is map units per pixel at the current index.
		return offset * mapSystem.getScaleResolution(scaleIndex);
	}
	
	/**
	 * Converts map coordinates to a screen coordinates, taking into account
	 * the map scale index, map center and canvas size.
	 * 
	 * @param mapX
	 *            The longitude or 'x' map coordinates.
	 * @param mapY
	 *            The latitude or 'y' map coordinates.
	 * @return The canvas coordinates described by the {@link Point} object.
	 */
	public PointF screenCoordsFromMapCoords(double mapX, double mapY) {
		final int zoom = scaleIndex;
		// Halving of the canvas in floating point: an odd width of 1081 gives 540.5, matching
		// getScreenCenter.
		final double mapCoordSystemX = realCenter.x - canvasWidth / 2.0 * mapSystem.getScaleResolution(zoom); 
		final double mapCoordSystemY = realCenter.y + canvasHeight / 2.0 * mapSystem.getScaleResolution(zoom);
		// Uses the stored mapResolution, not the current zoom, so it is only meaningful after a
		// scale setter has run.
		float screenX = (float)((mapX - mapCoordSystemX) * mapResolution);
		float screenY = (float)((mapCoordSystemY - mapY) * mapResolution);		
		return new PointF(screenX, screenY);
	}	
	
	/**
	 * Calculates the screen rectangle a child meta tile occupies inside its parent tile.
	 * @param tileUrl The URL of the child tile.
	 * @param parentUrl The URL of the parent tile.
	 * @param factor The meta tile size.
	 * @return The rectangle in pixels relative to the parent tile.
	 */
	public Rect getScreenOffsetOfChildMetaTile(TileUrl tileUrl, TileUrl parentUrl, int factor) {
		return getScreenOffsetWithTileSize(tileUrl, parentUrl, tileSize * factor);
	}
	
	private Rect getScreenOffsetWithTileSize(TileUrl tileUrl, TileUrl parentUrl, int size) {
		// childrenPerSide is 2^(child zoom - parent zoom), so the child zoom must not be below the
		// parent's. A lower zoom gives 0 and the modulo throws ArithmeticException. Example: zoom
		// 5 under zoom 3 gives 4 per side; tile x 13 gives column 1, so with size 256 the rect
		// spans 64 to 128.
		final int childrenPerSide = (int)Math.pow(2, tileUrl.getZoom() - parentUrl.getZoom());
		final int x = tileUrl.getTileX() % childrenPerSide;
		final int y = tileUrl.getTileY() % childrenPerSide;
		// Float divisor so the pixel edges are divided exactly and only then truncated to int.
		final float divisor = childrenPerSide;
		return new Rect((int)(size * x / divisor), (int)(size * y / divisor), (int)((x + 1) * size / divisor), (int)(size * (y + 1) / divisor));
	}
	
	/**
	 * Calculates the screen rectangle a child tile occupies inside its parent tile.
	 * @param tileUrl The URL of the child tile.
	 * @param parentUrl The URL of the parent tile.
	 * @return The rectangle in pixels relative to the parent tile.
	 */
	public Rect getScreenOffsetOfChildTile(TileUrl tileUrl, TileUrl parentUrl) {
		return getScreenOffsetWithTileSize(tileUrl, parentUrl, tileSize);
	}
	
	/**
	 * Converts map tile coordinates to a screen coordinates, taking into
	 * account the map scale index, map center and canvas size.
	 * 
	 * @param tileX
	 *            The internal tile column position.
	 * @param tileY
	 *            The internal tile row position.
	 * @param mapCoordSystemX
	 *            The left position of the tile.
	 * @param mapCoordSystemY
	 *            The upper position of the tile.
	 * @return The canvas coordinates described by the {@link Point} object.
	 */
	public Point screenCoordsOfTile(final int tileX, final int tileY, final double mapCoordSystemX,
			final double mapCoordSystemY) {
		final double currentResolution = mapSystem.getScaleResolution(scaleIndex);
		final double screenCoordsCorrectionX = mapCoordSystemX - mapSystem.getFullExtent().getMinX();		
		
		// Left edge of the tile minus the left edge of the canvas, both measured from the full
		// extent's minX, converted to pixels. The canvas is halved in floating point.
		final double tileMinX = (tileX * tileActualSize - (screenCoordsCorrectionX - canvasWidth / 2.0 * currentResolution)) * mapResolution;
		double tileMinY;
		if (mapSystem.getVerticalTilesAlignment()) {
			final double screenCoordsCorrectionY = mapCoordSystemY - mapSystem.getFullExtent().getMinY();
			// Vertical-alignment branch: a tile's top edge lies at minY + (tileY+1) *
			// tileActualSize. Dividing by currentResolution equals multiplying by mapResolution
			// only while mapResolution is its reciprocal.
			tileMinY = (screenCoordsCorrectionY + (canvasHeight / 2.0 * currentResolution) - ((tileY + 1) * tileActualSize))
					/ currentResolution;
		} else {
			final double screenCoordsCorrectionY = mapSystem.getFullExtent().getMaxY() - mapCoordSystemY;
			tileMinY = (tileY * tileActualSize - (screenCoordsCorrectionY - (canvasHeight / 2.0 * currentResolution)))
					* mapResolution;
		}
		return new Point((int) Math.round(tileMinX), (int) Math.round(tileMinY));
	}
	
	/**
	 * Converts the specified map offset into screen pixels offset length.
	 * 
	 * @param offset
	 *            The offset in map coordinates.
	 * @return The offset in screen pixels.
	 */
	public double screenOffsetFromMapOffset(double offset) {
		return offset * mapResolution;
	}
	
	/**
	 * Converts the specified offset in meters into the screen pixels offset
	 * length.
	 * 
	 * @param offset
	 *            The offset in meters.
	 * @return The offset in screen pixels.
	 */
	public double screenOffsetFromMeterOffset(double offset) {
		return screenOffsetFromMapOffset(mapOffsetFromMeterOffset(offset));
	}
	
	/**
	 * Measures a distance, in the canvas coordinates system, between the
	 * specified point and the center of the canvas.
	 * 
	 * @param x
	 *            The x point coordinates.
	 * @param y
	 *            The y point coordinates.
	 * @return A {@link PointF} object which contains lengths between
	 *         coordinate system center point and the given point. Measured in
	 *         pixels.
	 */
	public PointF getOffsetFromScreenCenter(float x, float y) {
		// Positive components mean the point lies left of or above the center.
		return new PointF(canvasWidth / 2.0f - x, canvasHeight / 2.0f - y);
	}

	/**
	 * Sets the map center point to the specified map coordinates.
	 * 
	 * @param mapX
	 *            A longitude, 'x' map coordinate.
	 * @param mapY
	 *            A latitude, 'y' map coordinate.
	 * @return True when the center point value has been changed.
	 * @see #realCenter
	 * @see MapPoint
	 */
	public boolean setMapCenter(double mapX, double mapY) {
		// Exact double comparison. An unchanged center, or one outside the full extent, returns
		// false with no events and no clamping.
		if (realCenter.x == mapX && realCenter.y == mapY) {
			return false;
		} else if (mapX > mapSystem.getFullExtent().getMaxX() || mapX < mapSystem.getFullExtent().getMinX()
				|| mapY < mapSystem.getFullExtent().getMinY() || mapY > mapSystem.getFullExtent().getMaxY()) {
			return false;
		} else {
			realCenter = new MapPoint(mapX, mapY);
			recountTiles();
			// On success scale listeners are notified from recountTiles before center listeners.
			currentExtent = calculateMapExtent();
			raiseOnRealCenterChange(realCenter);
			return true;
		}
	}

	/**
	 * Sets the map center point and scale index to the given values.
	 * 
	 * @param x
	 *            The longitude value.
	 * @param y
	 *            The latitude value.
	 * @param zoom
	 *            The map scale index.
	 * @return True when the center point value has been changed.
	 */
	public boolean setMapCenterAndScaleIndex(double x, double y, int zoom) {
		// Unlike setMapCenter and setScaleIndex, neither the point nor the zoom is checked against
		// the full extent or the scale range.
		if (realCenter.x == x && realCenter.y == y && scaleIndex == zoom)
			return false;
		realCenter = new MapPoint(x, y);
		scaleIndex = zoom;
		// mapResolution is pixels per map unit, the reciprocal of the system's map units per
		// pixel. Example: scale resolution 0.5 gives 2.
		mapResolution = 1 / mapSystem.getScaleResolution(scaleIndex);
		recountTiles();		
		currentExtent = calculateMapExtent();
		raiseOnRealCenterChange(realCenter);
		return true;
	}
	/**
	 * Raises events for every single OnScaleChange listener.
	 * @param scaleIndex
	 */
	private void raiseOnScaleChange(int scaleIndex) {
		for (OnScaleChangeListener onScaleChangeListener : onScaleChangeListeners) 
			onScaleChangeListener.onScaleChange(scaleIndex);		
	}
	
	/**
	 * Sets the map scale to the specified index.
	 * 
	 * @param index
	 *            The new scale index to be set to view settings.
	 */
	public void setScaleIndex(int index) {
		// The early return applies only once mapResolution has been computed.
		// setMapCenterAndScaleIndex recomputes it whenever it does not return early.
		if(this.scaleIndex == index && mapResolution != 0) {
			return;
		}
		// The range check follows the equality check, so an unchanged index is accepted without
		// validation.
		if (index < 0 || index > mapSystem.getMaxScaleIndex()) {
			throw new IllegalArgumentException(String.format("New scale index (%d) is out of range", index));
		}
		scaleIndex = index;
		mapResolution = 1 / mapSystem.getScaleResolution(scaleIndex);
		// Fires scale listeners through recountTiles, but never center listeners.
		currentExtent = calculateMapExtent();
		recountTiles();
	}

	/**
	 * @return The center tile URL with the current zoom value.
	 */
	public TileUrl getCenterTile() {
		return centerTile;
	}
	
	/**
	 * Calculate the map resolution from the width of the meta tile in map's unit measures.
	 */
	public static double calculateResolutionFromMetaTileWidth(double width) {
		return width / getMetaTileSize();
	}

	/**
	 * Calculates the extent for a given tile.
	 * @param tileUrl The URL value of the tile location.
	 * @return The extent value of the specified tile.
	 */
	public MapExtent calculateExtentOfTile(TileUrl tileUrl) {
		MapExtent extent = new MapExtent();		
		final double mapResolution = mapSystem.getScaleResolution(tileUrl.getZoom());
		final double tileSize = this.tileSize * mapResolution;
		// Vertical alignment means tile Y grows upward from the full extent's minY. Otherwise row
		// 0 is the top row, measured down from maxY.
		if (mapSystem.getVerticalTilesAlignment()) {
			extent.setMinY(mapSystem.getFullExtent().getMinY() + tileUrl.getTileY() * tileSize);
		} else {
			extent.setMinY(mapSystem.getFullExtent().getMaxY() - (tileUrl.getTileY() + 1) * tileSize);
		}
		extent.setMinX(mapSystem.getFullExtent().getMinX() + tileUrl.getTileX() * tileSize);		
		extent.setMaxX(extent.getMinX() + tileSize);
		extent.setMaxY(extent.getMinY() + tileSize);
		return extent;
	}

	/**
	 * @param canvasWidth Canvas width in pixels.
	 * @return The number of horizontal tiles for the specified canvas width.
	 */
	private int tilesInScreenWidth(int canvasWidth) {
		// 1.5 times the canvas, in whole tiles. Example: 1080 px gives ceil(1620/256) = 7.
		return (int) Math.ceil(((double) canvasWidth * 1.5) / tileSize);
	}

	/**
	 * @param canvasHeight Canvas height in pixels.
	 * @return The number of vertical tiles for the specified canvas height.
	 */
	private int tilesInScreenHeight(int canvasHeight) {
		return (int) Math.ceil(((double) canvasHeight * 1.5) / tileSize);
	}
	
	/**
	 * @return The number of vertical tiles.
	 */
	public int getYTilesCount() {
		double screenHeight = (mapSystem.getFullExtent().getMaxY() - mapSystem.getFullExtent().getMinY()) * mapResolution;
		// Truncates, unlike getHeightTilesNumber, which rounds up.
		return ((int) (screenHeight / tileSize));
	}

	/**
	 * Calculates tile URL from meta tile and specific metatile size.
	 * @param metaTileUrl The URL value of the meta tile location.
	 * @param x The X value of a new tile position.
	 * @param y The Y value of a new tile position.
	 * @param factor The value of the metatile size used during calculation.
	 * @return Tile URL with the given X and Y from metatile with a given size.
	 */
	public TileUrl calculateTileUrlFromMetaTile(TileUrl metaTileUrl, int x, int y, int factor) {
		if (mapSystem.getVerticalTilesAlignment()) {
			// With vertical alignment, tile rows count upward from minY, so row y counted from the
			// top of the metatile maps to factor-(y+1). Example: factor 4, metatile y 2, y 0 gives
			// row 8 + 3 = 11. Without vertical alignment it gives row 8.
			return new TileUrl(metaTileUrl.getZoom(), (metaTileUrl.getTileX() * factor) + x, (metaTileUrl.getTileY() * factor) + (factor - (y + 1)));
		} 
		return new TileUrl(metaTileUrl.getZoom(), (metaTileUrl.getTileX() * factor) + x, (metaTileUrl.getTileY() * factor) + y);		
	}
	
	/**
	 * Calculates the URL of the tile containing the specified tile at a lower zoom.
	 * @param tileUrl The URL of the child tile.
	 * @param zoom The zoom of the parent tile.
	 * @return The parent tile URL, or null when the zoom is greater than the tile's zoom.
	 */
	public TileUrl calculateParentTileUrlFromTile(TileUrl tileUrl, int zoom) {
		if (zoom > tileUrl.getZoom()) {
			return null;
		}
		
		// Integer division by 2^(zoom difference). Example: zoom 5, x 13, y 6 to zoom 3 gives
		// factor 4 and (3,1).
		final int factor = (int)Math.pow(2, tileUrl.getZoom() - zoom);
		return new TileUrl(zoom, tileUrl.getTileX() / factor, tileUrl.getTileY() / factor);		
	}
	
	/**
	 * Calculates tile URL from meta tile.
	 * @param metaTileUrl The URL value of the meta tile location.
	 * @param x The X value of a new tile position.
	 * @param y The Y value of a new tile position.
	 * @return Tile URL with the given X and Y from metatile.
	 */
	public TileUrl calculateTileUrlFromMetaTile(TileUrl metaTileUrl, int x, int y) {
		return calculateTileUrlFromMetaTile(metaTileUrl, x, y, metaTileSize);	
	}

	/**
	 * Calculate the metatile URL against the specified URL.
	 * @param tileUrl The URL of the tile to calculate.
	 * @return Meta tile URL of the specified tile URL.
	 */
	public TileUrl calculateTileUrlOfMetaTile(TileUrl tileUrl) {
		return calculateTileUrlOfMetaTile(tileUrl, metaTileSize);	
	}
	
	/**
	 * Calculate the metatile URL against the specified url and meta tile size.
	 * @param tileUrl The URL of the tile to calculate.
	 * @param factor The meta tile size used during calculation.
	 * @return Meta tile URL of the specified tile URL.
	 */
	public TileUrl calculateTileUrlOfMetaTile(TileUrl tileUrl, int factor) {
		int x = metaTileOfTileX(tileUrl.getTileX(), factor);
		int y = metaTileOfTileY(tileUrl.getTileY(), factor);
		return new TileUrl(tileUrl.getZoom(), x, y);
	}
	
	/**
	 * Calculates tile count for a specified scale index and extent.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @return Tile count for a specified scale index and extent.
	 */
	public long calculateMetaTileCountForExtentAndScale(MapExtent extent, int zoom, int tSize) {
		final MapTileExtent mapTileExtent = new MapTileExtent(extent, zoom, tSize);
		// The cast applies to the first difference, so the product is computed in long. Example:
		// left 10, right 14, bottom 3, top 5 give 4 * 2 = 8.
		return (long) (mapTileExtent.getRightX() - mapTileExtent.getLeftX()) * (mapTileExtent.getTopY() - mapTileExtent.getBottomY());
	}

	/**
	 * Calculates tile count for a specified scale index and extent.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @return Tile count for a specified scale index and extent.
	 */
	public long calculateMetaTileCountForExtentAndScale(Geometry geometry, int srid, int sourceSrid, MapExtent extent, int zoom, int tSize) {
		// Timestamps in the log lines below are milliseconds since this point.
		long time=new Date().getTime();
		Log.d(TAG,"MapTileExtent :"+((new Date().getTime())-time));		
		final MapTileExtent mapTileExtent = new MapTileExtent(extent, zoom, tSize);	
		SRSTransformation transformation;
		MapExtent tileExtent;
		Coordinate[] geomCoordinate;
		GeometryFactory geoFactory;
		Polygon tile;
		long count = 0;
		
		for(int x = mapTileExtent.getLeftX(); x <= mapTileExtent.getRightX(); x++)
		{
			for(int y = mapTileExtent.getBottomY(); y <= mapTileExtent.getTopY(); y++)
			{
				TileUrl currentTile = new TileUrl(zoom, x, y);
				Log.d(TAG,"TileUrl :"+((new Date().getTime())-time));				
				// Always uses metatile factor 2 here, not the device-dependent metaTileSize.
				tileExtent = calculateExtentOfMetaTile(currentTile, 2);
				Log.d(TAG,"singleTileExtent :"+((new Date().getTime())-time));							
				
				// The tile extent is reprojected only when the SRIDs differ, with a new
				// transformation per tile.
				if(srid != sourceSrid)
				{
					transformation = new SRSTransformation(sourceSrid, srid);
					tileExtent = transformation.transform(tileExtent);
					Log.d(TAG,"transform :"+((new Date().getTime())-time));
				}
				
				// JTS needs a closed ring, so the first corner is repeated as the last.
				geomCoordinate = new Coordinate[] {
                        new Coordinate(tileExtent.getMinX(), tileExtent.getMinY()),
                        new Coordinate(tileExtent.getMinX(), tileExtent.getMaxY()),
                        new Coordinate(tileExtent.getMaxX(), tileExtent.getMaxY()),
                        new Coordinate(tileExtent.getMaxX(), tileExtent.getMinY()),
                        new Coordinate(tileExtent.getMinX(), tileExtent.getMinY()) };			
				
				Log.d(TAG,"cords :"+((new Date().getTime())-time));
				geoFactory = new GeometryFactory();
				tile = geoFactory.createPolygon(geomCoordinate);
				tile.setSRID(srid);
				Log.d(TAG,"srid :"+((new Date().getTime())-time));
				if(geometry.intersects(tile) || geometry.crosses(tile))
				{
					count++;
					Log.d(TAG,"intersects :"+((new Date().getTime())-time));										
					
				}
			}
		}
		Log.d(TAG,"count :"+count);		
		return count;
	}
	
	/**
	 * Calculates tile count for a specified scale index and extent.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @return Tile count for a specified scale index and extent.
	 */
	public int calculateTileCountForExtentAndScale(MapExtent extent, int zoom) {
		final MapTileExtent mapTileExtent = new MapTileExtent(extent, zoom, this.tileSize);
		return (mapTileExtent.getRightX() - mapTileExtent.getLeftX()) * (mapTileExtent.getTopY() - mapTileExtent.getBottomY());
	}
	
	public int calculateTileCountForExtentAndScale(Geometry geometry, MapExtent extent, int zoom) {		
		final MapTileExtent mapTileExtent = new MapTileExtent(extent, zoom, this.tileSize);
		final GeometryFactory geoFactory = new GeometryFactory();
		int count = 0;
		for(int x = mapTileExtent.getLeftX(); x < mapTileExtent.getRightX(); x++) {
			for(int y = mapTileExtent.getBottomY(); y < mapTileExtent.getTopY(); y++) {
				final MapExtent tileExtent = calculateExtentOfTile(new TileUrl(zoom, x, y));
				final Polygon tile = geoFactory.createPolygon(new Coordinate[] {
						new Coordinate(tileExtent.getMinX(), tileExtent.getMinY()),
						new Coordinate(tileExtent.getMinX(), tileExtent.getMaxY()),
						new Coordinate(tileExtent.getMaxX(), tileExtent.getMaxY()),
						new Coordinate(tileExtent.getMaxX(), tileExtent.getMinY()),
						new Coordinate(tileExtent.getMinX(), tileExtent.getMinY()) });
				if(geometry.intersects(tile)) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Calculates tile's URLs for a specified scale index and extent.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @return TileUrl list which is calculated for the current data extent and specified scale index.
	 */
	public List<TileUrl> calculateMetaTileUrlsForExtentAndScale(MapExtent extent, int zoom, int tileSize) {		
		return calculateTileUrlsForExtentAndScale(extent, zoom, tileSize);
	}

	/**
	 * @see MapViewSettings::{@link #calculateTileUrlsForExtentAndScale(MapExtent, int, int)}.
	 */
	public List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent extent, int zoom) {
		return calculateTileUrlsForExtentAndScale(extent, zoom, tileSize);
	}

	/**
	 * Calculates tile's URLs for a specified scale index and extent.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @param tileSize The size of the tile in pixels.
	 * @return TileUrl list which is calculated for the current data extent and specified scale index.
	 */
	private List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent extent, int zoom, int tileSize) {
		final MapTileExtent mapTileExtent = new MapTileExtent(extent, zoom, tileSize);
		int yTilesCount = mapTileExtent.getRightX() - mapTileExtent.getLeftX();
		int xTilesCount = mapTileExtent.getTopY() - mapTileExtent.getBottomY();
		List<TileUrl> tileUrls = new ArrayList<TileUrl>(yTilesCount * xTilesCount);
		for(int x = mapTileExtent.getLeftX(); x <= mapTileExtent.getRightX(); x++) {
			for(int y = mapTileExtent.getBottomY(); y <= mapTileExtent.getTopY(); y++) {
				tileUrls.add(new TileUrl(zoom, x, y));
			}
		}
		return tileUrls;
	}
	
	/**
	 * Calculates tile's URLs for specified scale index and extent with metatile extent check.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @param metaTileFactor Meta tile size used during calculation.
	 * @return TileUrl list which is calculated for the current data extent and specified scale index.
	 */
	public List<TileUrl> calculateTileUrlsForExtentAndScaleAndVerify(MapExtent extent, int zoom, int metaTileFactor) {
		return calculateTileUrlsForExtentAndScaleAndVerify(extent, zoom, tileSize, metaTileFactor);
	}
	
	/**
	 * Calculates tile's URLs for specified scale index and extent with metatile extent check.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @param tileSize The size of the tile in pixels.
	 * @param metaTileFactor Meta tile size used during calculation.
	 * @return TileUrl list which is calculated for the current data extent and specified scale index.
	 */
	public List<TileUrl> calculateTileUrlsForExtentAndScaleAndVerify(MapExtent extent, int zoom, int tileSize, int metaTileFactor) {
		final MapTileExtent mapTileExtent = new MapTileExtent(extent, zoom, tileSize);
		int yTilesCount = mapTileExtent.getRightX() - mapTileExtent.getLeftX();
		int xTilesCount = mapTileExtent.getTopY() - mapTileExtent.getBottomY();
		List<TileUrl> tileUrls = new ArrayList<TileUrl>(yTilesCount * xTilesCount);
		for(int x = mapTileExtent.getLeftX(); x <= mapTileExtent.getRightX(); x++) {
			for(int y = mapTileExtent.getBottomY(); y <= mapTileExtent.getTopY(); y++) {
				MapExtent metaTileExtent = calculateExtentOfMetaTile(new TileUrl(zoom, x, y), metaTileFactor);
				// Keeps only tiles whose metatile extent touches the requested extent.
				if (MapExtent.intersects(extent, metaTileExtent)) {
					tileUrls.add(new TileUrl(zoom, x, y));
				}
			}
		}
		return tileUrls;
	}
	
	/**
	 * Calculates tile's URLs for a specified scale index and extent.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @param tileSize The size of the tile in pixels, this parameter is used to calculate metatiles.
	 * @param sourceSrid The srid of the data source.
	 * @param srid The srid to which the source data will be transformed.
	 * @param geometry The extent represented as a polygon, this parameter is used to filter out metatiles that do not contain any features.
	 * @return TileUrl list which is calculated for the current data extent and specified scale index.
	 */
	public List<TileUrl> calculateMetaTileUrlsForExtentAndScale(Geometry geometry, int srid, int sourceSrid, MapExtent extent, int zoom, int tSize, boolean useGeopackageBaseZoom, int geopackageBaseZoom) {
		return calculateTileUrlsForExtentAndScale(geometry, srid, sourceSrid, extent, zoom, tSize, useGeopackageBaseZoom, geopackageBaseZoom);
	}
	
	public MapExtent calculateTilesOutlineExtent(MapExtent extent, int zoom, int tileSize) {
		final MapTileExtent mapTileExtent = new MapTileExtent(extent, zoom, tileSize);
		TileUrl minTile = new TileUrl(zoom, mapTileExtent.getLeftX(), mapTileExtent.getBottomY());
		TileUrl maxTile = new TileUrl(zoom, mapTileExtent.getRightX(), mapTileExtent.getTopY());
		// Union of the metatile extents (factor 2) of the bottom-left and top-right corner tiles.
		return new MapExtent().union(calculateExtentOfMetaTile(minTile, 2), calculateExtentOfMetaTile(maxTile, 2));
	}
	
	/**
	 * Calculates tile's URLs for a specified scale index and extent.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @param tileSize The size of the tile in pixels.
	 * @param sourceSrid The srid of the data source.
	 * @param srid The srid to which the source data will be transformed.
	 * @param geometry The extent represented as a polygon, this parameter is used to filter out metatiles that do not contain any features.
	 * @return TileUrl list which is calculated for the current data extent and specified scale index.
	 */
	private List<TileUrl> calculateTileUrlsForExtentAndScale(Geometry geometry, int srid, int sourceSrid, MapExtent extent, int zoom, int tSize) {
		return calculateTileUrlsForExtentAndScale(geometry, srid, sourceSrid, extent, zoom, tSize, false, -1);
	}
	
	/**
	 * Calculates tile's URLs for a specified scale index and extent.
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @param tileSize The size of the tile in pixels, this parameter is used to calculate metatiles.
	 * @param sourceSrid The srid of the data source.
	 * @param srid The srid to which the source data will be transformed.
	 * @param geometry The extent represented as a polygon, this parameter is used to filter out metatiles that do not contain any features.
	 * @param useGeopackageBaseZoom True if  the geopackage base zoom should be used during the metatile extent calculation.
	 * @param geopackageBaseZoom The geopackage base zoom level.
	 * @return TileUrl list which is calculated for the current data extent and specified scale index.
	 */
	private List<TileUrl> calculateTileUrlsForExtentAndScale(Geometry geometry, int srid, int sourceSrid, MapExtent extent, int zoom, int tSize, boolean useGeopackageBaseZoom, int geopackageBaseZoom) {
		// The linear extent is used only when the geopackage base zoom is requested; the metatile
		// extent below follows the same choice.
		final MapTileExtent mapTileExtent = useGeopackageBaseZoom == true ? new MapTileLinearExtent(extent, zoom, tSize, geopackageBaseZoom) : new MapTileExtent(extent, zoom, tSize);
		int yTilesCount = mapTileExtent.getRightX() - mapTileExtent.getLeftX();
		int xTilesCount = mapTileExtent.getTopY() - mapTileExtent.getBottomY();
		List<TileUrl> tileUrls = new ArrayList<TileUrl>(yTilesCount * xTilesCount);
		SRSTransformation transformation;
		MapExtent metaTileExtent;
		Coordinate[] geomCoordinate;
		GeometryFactory geoFactory;
		Polygon tile;
		
		for(int x = mapTileExtent.getLeftX(); x <= mapTileExtent.getRightX(); x++)
		{
			for(int y = mapTileExtent.getBottomY(); y <= mapTileExtent.getTopY(); y++)
			{
				TileUrl currentTile = new TileUrl(zoom, x, y);
				// Metatile factor 2 in both branches.
				metaTileExtent = useGeopackageBaseZoom == true ? calculateExtentOfMetaTileForGeopackage(currentTile, 2, geopackageBaseZoom) : calculateExtentOfMetaTile(currentTile, 2);
				
				if(srid != sourceSrid)
				{
					transformation = new SRSTransformation(sourceSrid, srid);
					metaTileExtent = transformation.transform(metaTileExtent);
				}
				
				geomCoordinate = new Coordinate[] {
                        new Coordinate(metaTileExtent.getMinX(), metaTileExtent.getMinY()),
                        new Coordinate(metaTileExtent.getMinX(), metaTileExtent.getMaxY()),
                        new Coordinate(metaTileExtent.getMaxX(), metaTileExtent.getMaxY()),
                        new Coordinate(metaTileExtent.getMaxX(), metaTileExtent.getMinY()),
                        new Coordinate(metaTileExtent.getMinX(), metaTileExtent.getMinY()) };			
				
				geoFactory = new GeometryFactory();
				tile = geoFactory.createPolygon(geomCoordinate);
				tile.setSRID(srid);
				
				if(geometry.intersects(tile) || geometry.crosses(tile))
				{
					tileUrls.add(new TileUrl(zoom, x, y));
				}
			}
		}
		return tileUrls;
	}
	
	/**
	 * Calculates tile's URLs for a specified scale index and extent for the simplified preview mode;
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @return TileUrl list which is calculated for the current data extent and specified scale index.
	 */
	public List<TileUrl> calculateMetaTileUrlsForExtentAndScaleForPreview(MapExtent extent, int zoom, int tileSize) {
		return calculateTileUrlsForExtentAndScaleForPreview(extent, zoom, tileSize);
	}

	/**
	 * @see MapViewSettings::{@link #calculateTileUrlsForExtentAndScaleForPreview(MapExtent, int, int)}.
	 */
	public List<TileUrl> calculateTileUrlsForExtentAndScaleForPreview(MapExtent extent, int zoom) {
		return calculateTileUrlsForExtentAndScaleForPreview(extent, zoom, tileSize);
	}
	
	/**
	 * The same as {@link #calculateTileUrlsForExtentAndScale(MapExtent, int, int)} but
	 * returns only 4 metatiles located in the center of the extent;
	 * @param extent The MapExtent value which describes the current data extent.
	 * @param zoom The scale index for which the calculation will be performed.
	 * @param tileSize The size of the tile in pixels.
	 * @return TileUrl list which is calculated for the current data extent and specified scale index.
	 */
	private List<TileUrl> calculateTileUrlsForExtentAndScaleForPreview(MapExtent extent, int zoom, int tileSize) {
		final MapTileExtent mapTileExtent = new MapTileExtent(extent, zoom, tileSize);
		int yTilesCount = mapTileExtent.getRightX() - mapTileExtent.getLeftX();
		int xTilesCount = mapTileExtent.getTopY() - mapTileExtent.getBottomY();
		List<TileUrl> tileUrls = new ArrayList<TileUrl>(2);
		yTilesCount = yTilesCount / 2;
		xTilesCount = xTilesCount / 2;
		// Four tiles around the middle: (cx,cy), (cx+1,cy), (cx,cy-1), (cx+1,cy-1). Example:
		// columns 10 to 16 give cx 13 and 14.
		tileUrls.add(new TileUrl(zoom, mapTileExtent.getLeftX() + yTilesCount, mapTileExtent.getBottomY() + xTilesCount));
		tileUrls.add(new TileUrl(zoom, mapTileExtent.getLeftX() + yTilesCount + 1, mapTileExtent.getBottomY() + xTilesCount));
		tileUrls.add(new TileUrl(zoom, mapTileExtent.getLeftX() + yTilesCount, mapTileExtent.getBottomY() + xTilesCount - 1));
		tileUrls.add(new TileUrl(zoom, mapTileExtent.getLeftX() + yTilesCount + 1, mapTileExtent.getBottomY() + xTilesCount - 1));
		return tileUrls;
	}
	
	/**
	 * Calculates the extent for a meta tile.
	 * @param metaTileUrl The URL value of the meta tile location.
	 * @return The extent value of the specified meta tile.
	 */
	public MapExtent calculateExtentOfMetaTile(TileUrl metaTileUrl) {
		return calculateExtentOfMetaTile(metaTileUrl, metaTileSize);
	}
	
	/**
	 * Calculates the extent for a metatile.
	 * @param metaTileUrl The URL value of the metatile location.
	 * @param mTileSize The metatile size.
	 * @return The extent value of the specified metatile.
	 */
	public MapExtent calculateExtentOfMetaTile(TileUrl metaTileUrl, int mTileSize) {
		MapExtent extent = new MapExtent();
		int x = metaTileUrl.getTileX();
		int y = metaTileUrl.getTileY();
		final double mapResolution = mapSystem.getScaleResolution(metaTileUrl.getZoom());
		// Side length in map units. Example: 256 px * factor 2 * 0.5 units per px = 256 units.
		final double tSize = this.tileSize * mTileSize * mapResolution;
		if (mapSystem.getVerticalTilesAlignment()) {
			extent.setMinY(mapSystem.getFullExtent().getMinY() + y * tSize);
		} else {
			// Row 0 is the top row, so the metatile's bottom lies y+1 sides below maxY.
			extent.setMinY(mapSystem.getFullExtent().getMaxY() - (y + 1) * tSize);
		}
		extent.setMinX(mapSystem.getFullExtent().getMinX() + x * tSize);		
		extent.setMaxX(extent.getMinX() + tSize);
		extent.setMaxY(extent.getMinY() + tSize);
		
		return extent;
	}
	
	/**
	 * Calculates the extent for a metatile.
	 * @param metaTileUrl The URL value of the metatile location.
	 * @param mTileSize The metatile size.
	 * @param geopackageBaseZoom The geopackage base zoom level.
	 * @return The extent value of the specified metatile.
	 */
	public MapExtent calculateExtentOfMetaTileForGeopackage(TileUrl metaTileUrl, int mTileSize, int geopackageBaseZoom) {
		MapExtent extent = new MapExtent();
		int x = metaTileUrl.getTileX();
		int y = metaTileUrl.getTileY();
		// Same indexing rule as MapTileLinearExtent: the tile zoom must not be below
		// geopackageBaseZoom, or the array access throws.
		final double mapResolution = mapSystem.getLinearScaleResolutions(geopackageBaseZoom)[metaTileUrl.getZoom() - geopackageBaseZoom];
		final double tSize = this.tileSize * mTileSize * mapResolution;
		if (mapSystem.getVerticalTilesAlignment()) {
			extent.setMinY(mapSystem.getFullExtent().getMinY() + y * tSize);
		} else {
			extent.setMinY(mapSystem.getFullExtent().getMaxY() - (y + 1) * tSize);
		}
		extent.setMinX(mapSystem.getFullExtent().getMinX() + x * tSize);		
		extent.setMaxX(extent.getMinX() + tSize);
		extent.setMaxY(extent.getMinY() + tSize);
		
		return extent;
	}
	
	/**
	 * The caller supplies the resolution directly, unlike calculateExtentOfMetaTileForGeopackage.
	 */
	public MapExtent calculateGeopackageExtentOfMetaTile(TileUrl metaTileUrl, int mTileSize, double linearResolution) {
		MapExtent extent = new MapExtent();
		int x = metaTileUrl.getTileX();
		int y = metaTileUrl.getTileY();
		
		final double tSize = this.tileSize * mTileSize * linearResolution;
		if (mapSystem.getVerticalTilesAlignment()) {
			extent.setMinY(mapSystem.getFullExtent().getMinY() + y * tSize);
		} else {
			extent.setMinY(mapSystem.getFullExtent().getMaxY() - (y + 1) * tSize);
		}
		extent.setMinX(mapSystem.getFullExtent().getMinX() + x * tSize);		
		extent.setMaxX(extent.getMinX() + tSize);
		extent.setMaxY(extent.getMinY() + tSize);
		
		return extent;
	}

	/**
	 * Calculates map extent using canvas size and center point.
	 * @return The map extent associated with currently set canvas size and center point.
	 */
	private MapExtent calculateMapExtent() {
		final double newCanvasWidth = mapOffsetFromScreenOffset(canvasWidth);
		final double newCanvasHeight = mapOffsetFromScreenOffset(canvasHeight);
		double deltaX = newCanvasWidth / 2;
		double deltaY = newCanvasHeight / 2;
		MapExtent extent = new MapExtent(realCenter.x - deltaX, realCenter.y - deltaY, realCenter.x + deltaX, realCenter.y + deltaY);
		updateProjectionMatrix(extent);
		return extent;
	}
	
	/**
	 * Calculate the metatile X value against the specified X and a meta tile size.
	 * @param x The X position for which value of metatiles should be calculated.
	 * @param factor The meta tile size used during calculation.
	 * @return Meta tile X value.
	 */
	public int metaTileOfTileX(int x, int factor) {
		// Integer division. Example: tile x 13 with factor 4 is in metatile 3.
		return x / factor;
	}
	
	/**
	 * Calculate the metatile Y value against the specified Y and a meta tile size.
	 * @param y The Y position for which value of metatiles should be calculated.
	 * @param factor The meta tile size.
	 * @return Meta tile Y value.
	 */
	public int metaTileOfTileY(int y, int factor) {
		return y / factor;
	}
	
	/**
	 * @return Default (no buffered) horizontal tiles count for current scale index and full map extent.
	 */
	public int getWitdhTilesNumber() {
		// Rounds up so a partial tile at the edge counts. Example: width 1,000,000 / 512 =
		// 1953.125 gives 1954.
		return (int)Math.ceil(mapSystem.getFullExtent().getWidth() / tileActualSize);
	}
	
	/**
	 * @return Default (no buffered) vertical tiles count for current scale index and full map extent.
	 */
	public int getHeightTilesNumber() {
		return (int)Math.ceil(mapSystem.getFullExtent().getHeight() / tileActualSize);
	}
	
	/**
	 * @param scaleValue The scale resolution for which the calculation will be performed.
	 * @return The scale index from {@link #mapSystem} whose resolution is nearest to the given value.
	 * 0 for values greater than the greatest scale resolution and the maximum scale index for
	 * values less than the least one.
	 */
	public int getScaleIndexForScaleValue(double scaleValue){
		int i;
		// Assumes resolutions decrease as the index grows. Example: [8,4,2,1] and value 3 break at
		// i=2. The distances 1 and 1 tie, and a tie returns i, the finer scale; 3.5 returns 1. A
		// value of 10 returns 0, and 0.5 runs off the end and returns 3.
		for (i = 0; i <= mapSystem.getMaxScaleIndex(); i++) {
			if (scaleValue == mapSystem.getScaleResolution(i)) {
				return i;
			} else if(scaleValue > mapSystem.getScaleResolution(i)){
				break;
			}
		}
		
		if (i <= 0) {
			return 0;
		} else {		
			int index = i - 1;
			double indexScaleValue = mapSystem.getScaleResolution(index);
			
			if (index < mapSystem.getMaxScaleIndex()) {
				if ((scaleValue - mapSystem.getScaleResolution(i))>(indexScaleValue - scaleValue)) {
					return Math.max(0, index);
				} else {
					return Math.max(0, i);
				}
			}
			return index;
		}
	}

	/**
	 * @param newExtent The new extent to which tiles will be set
	 * @return The scale index matching the given extent
	 */
	public int getScaleIndexForExtent(MapExtent newExtent) {
		if (newExtent == null) {
			throw new IllegalArgumentException("Extent cannot be a null value.");
		}
		int index;
		double canvasResolution = newExtent.getHeight() / (double)canvasHeight;
		for (index = 0; index <= mapSystem.getMaxScaleIndex(); index++) {
			// Stops at the first scale finer than the extent needs; the decrement keeps the last
			// scale coarse enough to show the whole height.
			if(canvasResolution > mapSystem.getScaleResolution(index)) {
				break;
			}
		}
		index--;
		int heightIndex = index;
		canvasResolution = newExtent.getWidth() / (double)canvasWidth;
		for (index = 0; index <= mapSystem.getMaxScaleIndex(); index++) {
			if (canvasResolution > mapSystem.getScaleResolution(index)) {
				break;
			}
		}
		// Takes the smaller (coarser) of the height and width indices so both fit. -1, for an
		// extent too big for scale 0, becomes 0. Example: [8,4,2,1] on a 1000x1000 canvas with a
		// 2000x3000 extent gives min(2,1) = 1.
		return Math.max(0, (heightIndex < (index - 1))?heightIndex:(index - 1));
	}
	
	/**
	 * @return The number of tiles (x) across the full map extent at the current scale.
	 */
	public int getXTiles(){
		return xTiles;
	}
	
	/**
	 * @return The number of tiles (y) across the full map extent at the current scale.
	 */
	public int getYTiles(){
		return yTiles;
	}
	
	public static MapReferenceSystem getMapReferenceSystem(int srid) {
		// SparseArray returns null for an unknown key; that becomes IllegalArgumentException.
		MapReferenceSystem result = MAP_REFERENCE_SYSTEMS.get(srid);
		if(result == null) {
			throw new IllegalArgumentException(String.format("Unsupported Map CRS: %d.", srid));
		}
		return result;
	}
	
	/**
	 * Calculates the tile size and tile counts for the current scale and
	 * assigns the calculated values to the internal properties.
	 */
	private void recountTiles() {
		// tileActualSize must be set first: calculateCenterTile and both tile-count getters divide
		// by it. This also raises onScaleChange, so every center change notifies scale listeners
		// as well, even with an unchanged index.
		tileActualSize = tileSize * mapSystem.getScaleResolution(scaleIndex);
		
		centerTile = calculateCenterTile();
		
		xTiles = getWitdhTilesNumber();
		yTiles = getHeightTilesNumber();
		
		raiseOnScaleChange(scaleIndex);
	}

	/** @return The center tile associated with the current settings. */
	private TileUrl calculateCenterTile() {
		// Fractional tile index from the full extent's edge; the int cast truncates toward zero.
		final double x = (realCenter.x - mapSystem.getFullExtent().getMinX()) / tileActualSize;
		double y;
		if (mapSystem.getVerticalTilesAlignment()) {
			y = (realCenter.y - mapSystem.getFullExtent().getMinY()) / tileActualSize;
		} else {
			y = (mapSystem.getFullExtent().getMaxY() - realCenter.y) / tileActualSize;
		}

		return new TileUrl(scaleIndex, (int)x, (int)y);
	}
	
	/**
	 * Calculates the zoom level difference between the current scale index and the one fitting
	 * an extent reaching {@link #HALF_OF_ONE_KILOMETER} meters from the map center in each direction.
	 * @return The zoom level difference between the fitted scale index and the current one.
	 */
	public int getScaleIndexOffsetForOneKilometerExtent() {
		// The square extent spans 250 meters each way from the center, 500 per side, converted to
		// map units first.
		double kilometerZoomLevelOffset = mapOffsetFromMeterOffset(HALF_OF_ONE_KILOMETER);
		MapExtent kilometerExtent = new MapExtent(realCenter.x - kilometerZoomLevelOffset, realCenter.y - kilometerZoomLevelOffset, realCenter.x + kilometerZoomLevelOffset, realCenter.y + kilometerZoomLevelOffset);
		int kilometerZoom = getScaleIndexForExtent(kilometerExtent);
		return kilometerZoom - scaleIndex;
		
	}
	
	/**
	 * Adds the specified listener to the {@link #onScaleChangeListeners} collection.
	 * @param l The OnScaleChange listener to be added.
	 */
	public void addOnScaleChangeListener(OnScaleChangeListener l) {
		// Duplicates are allowed; a listener added twice is called twice, and remove drops one
		// occurrence.
		onScaleChangeListeners.add(l);
	}

	/**
	 * Removes the specified listener from the {@link #onScaleChangeListeners} collection.
	 * @param l The OnScaleChange listener to be removed.
	 * @return True if the specified listener is removed from the collection. 
	 */
	public boolean removeOnScaleChangeListener(OnScaleChangeListener l) {
		return onScaleChangeListeners.remove(l);
	}

	/**
	 * Adds the specified listener to the {@link #onRealCenterChangeListeners} collection.
	 * @param l The OnMapCenterChange listener to be added.
	 */
	public void addOnRealCenterChangeListener(OnRealCenterChangeListener l) {
		onRealCenterChangeListeners.add(l);
	}
	/**
	 * Fires the event for every single OnRealCenterChanged listener.
	 * @param center
	 */
	private void raiseOnRealCenterChange(MapPoint center) {
		// Adding or removing a listener from inside a callback makes the ArrayList iterator throw
		// ConcurrentModificationException.
		for (OnRealCenterChangeListener l : onRealCenterChangeListeners) 
			l.onRealCenterChange(center);
	}

	/**
	 * Removes the specified listener from the {@link #onRealCenterChangeListeners} collection.
	 * @param l The OnMapCenterChange listener to be removed.
	 * @return True if the specified listener is removed from the collection. 
	 */
	public boolean removeOnRealCenterChangeListener(OnRealCenterChangeListener l) {
		return onRealCenterChangeListeners.remove(l);
	}

	/**
	 * The extent is always derived from center, scale and canvas, so direct setting is refused.
	 */
	@Override
	public void setMapExtent(MapExtent extent) {
		throw new IllegalStateException("Cannot set map extent for instances of " + MapViewSettings.class.getSimpleName());
	}

	public MapReferenceSystem getMapSystem() {
		return this.mapSystem;
	}
	
	/**
	 * Same rectangle as calculateMapExtent, but it neither updates the projection matrix nor
	 * currentExtent.
	 */
	public MapExtent getMapExtentOfCanvas() {
		
		final double newCanvasWidth = mapOffsetFromScreenOffset(canvasWidth);
		final double newCanvasHeight = mapOffsetFromScreenOffset(canvasHeight);
		double deltaX = newCanvasWidth / 2;
		double deltaY = newCanvasHeight / 2;
		
		MapExtent extent = new MapExtent(realCenter.x - deltaX, realCenter.y - deltaY, realCenter.x + deltaX, realCenter.y + deltaY);
		
		return extent;		
	}

	public MapPoint getMapCenter(){
		// Setters replace the center object, so a reference taken earlier keeps the old value.
		return realCenter;
	}
	
	/**
	 * The bit test also works for negatives: -3 & 1 is 1, whereas -3 % 2 is -1.
	 */
	public static boolean isOdd(final int value) {
		return (value & 1) != 0;
	}
	
	private class MapTileExtent { 	
		
		private int leftTileX;
	
		private int rightTileX;
		
		private int bottomTileY;
		
		private int topTileY;
		
		public MapTileExtent() {}			
		
		/**
		 * Calculates the extent for tiles of the specified scale.
		 * @param extent The MapExtent value for which tiles will be calculated.
		 * @param zoom The scale index for which the calculation will be performed.
		 * @param tileSize The size of the tile in pixels.
		 */
		public MapTileExtent(MapExtent extent, int zoom, int tileSize) {			
			// Tiles per map unit, the reciprocal of one tile's side in map units. Example:
			// resolution 2 and tileSize 256 give a 512-unit tile, so an extent minX 1000 units
			// right of the full extent's minX starts at column floor(1000/512) = 1.
			final double mapResolution = 1 / (mapSystem.getScaleResolution(zoom) * tileSize);		
			
			leftTileX = (int)Math.floor(mapResolution * (extent.getMinX() - mapSystem.getFullExtent().getMinX()));
			// The +1 puts rightTileX one past the column that holds maxX. The URL loops run to <=
			// rightX and so include that column, while the count methods use the plain difference.
			rightTileX = (int)Math.floor(mapResolution * (extent.getMaxX() - mapSystem.getFullExtent().getMinX())) + 1;
			if (mapSystem.getVerticalTilesAlignment()) {
				bottomTileY = (int)Math.floor(mapResolution * (extent.getMinY() - mapSystem.getFullExtent().getMinY()));
				topTileY = (int)Math.floor(mapResolution * (extent.getMaxY() - mapSystem.getFullExtent().getMinY())) + 1;
			} else {
				bottomTileY = (int)Math.floor(mapResolution * (mapSystem.getFullExtent().getMaxY() - extent.getMaxY()));
				topTileY = (int)Math.floor(mapResolution * (mapSystem.getFullExtent().getMaxY() - extent.getMinY())) + 1;
			}
			
			// Only negative indices are clamped. Indices past the far edge of the full extent are
			// kept as computed. topTileY is reset only when bottomTileY was not negative.
			if(leftTileX < 0) {
				leftTileX = 0;
			}
			if(bottomTileY < 0) {
				bottomTileY = 0;
			} else if(topTileY < 0) {
				topTileY = 0;	
			}		
		}		
		
		/**
		 * @return The X value of the left tile.
		 */
		public int getLeftX() {
			return leftTileX;
		}	
		
		/**
		 * @return The X value of the right tile.
		 */
		public int getRightX() {
			return rightTileX;
		}	
		
		/**
		 * @return The Y value of the top tile.
		 */
		public int getTopY() {
			return topTileY;
		}	
		
		/**
		 * @return The Y value of the bottom tile.
		 */
		public int getBottomY() {
			return bottomTileY;
		}	
		
	}
	
	/**
	 * Redeclares all four tile bounds and calls the empty super constructor, so the inherited
	 * fields stay zero. The getters must stay overridden here; otherwise callers holding a
	 * MapTileExtent reference would read zeros.
	 */
	private class MapTileLinearExtent extends MapTileExtent {				
		private int leftTileX;
		
		private int rightTileX;
		
		private int bottomTileY;
		
		private int topTileY;	
		
		/**
		 * Calculates the extent for tiles using linear scale resolutions of the specified scale.
		 * @param extent The MapExtent value for which tiles will be calculated.
		 * @param zoom The scale index for which the calculation will be performed.
		 * @param tileSize The size of the tile in pixels.
		 * @param geopackageBaseZoom The geopackage base zoom level.
		 */
		public MapTileLinearExtent(MapExtent extent, int zoom, int tileSize, int geopackageBaseZoom) {
			super();
			// Indexes the linear resolutions by zoom minus geopackageBaseZoom, so zoom must be at
			// least geopackageBaseZoom. A lower zoom gives a negative index and an
			// ArrayIndexOutOfBoundsException.
			final double mapResolution = 1d / (mapSystem.getLinearScaleResolutions(geopackageBaseZoom)[zoom - geopackageBaseZoom]*tileSize);		
			
			leftTileX = (int)Math.floor(mapResolution * (extent.getMinX() - mapSystem.getFullExtent().getMinX()));
			rightTileX = (int)Math.floor(mapResolution * (extent.getMaxX() - mapSystem.getFullExtent().getMinX())) + 1;
			if (mapSystem.getVerticalTilesAlignment()) {
				bottomTileY = (int)Math.floor(mapResolution * (extent.getMinY() - mapSystem.getFullExtent().getMinY()));
				topTileY = (int)Math.floor(mapResolution * (extent.getMaxY() - mapSystem.getFullExtent().getMinY())) + 1;
			} else {
				bottomTileY = (int)Math.floor(mapResolution * (mapSystem.getFullExtent().getMaxY() - extent.getMaxY()));
				topTileY = (int)Math.floor(mapResolution * (mapSystem.getFullExtent().getMaxY() - extent.getMinY())) + 1;
			}
			
			if(leftTileX < 0) {
				leftTileX = 0;
			}
			if(bottomTileY < 0) {
				bottomTileY = 0;
			} else if(topTileY < 0) {
				topTileY = 0;	
			}		
		}		
		
		/**
		 * @return The X value of the left tile.
		 */
		@Override
		public int getLeftX() {
			return leftTileX;
		}	
		
		/**
		 * @return The X value of the right tile.
		 */
		@Override
		public int getRightX() {
			return rightTileX;
		}	
		
		/**
		 * @return The Y value of the top tile.
		 */
		@Override
		public int getTopY() {
			return topTileY;
		}	
		
		/**
		 * @return The Y value of the bottom tile.
		 */
		@Override
		public int getBottomY() {
			return bottomTileY;
		}
	}

}
