/*
 * Writes raster tiles into a GeoPackage file through the database operations inherited from
 * GeoPackageCreatorDatabase. The constructor checks the open mode, makes the parent directory, and
 * opens the database. createEmptyGeoPackage fills a new file from raw-resource text. For each
 * tile, putTile creates only what is still missing for the layer: the contents row, the tile
 * matrix set, a tile matrix for the zoom and the pyramid table. It then inserts the tile with its
 * column and row recomputed relative to the layer extent. Stored zoom levels are relative to
 * minZoom, and errors from the database layer or from parsing are rethrown as GpkgCreatorException
 * with the same message.
 */
package pl.com.norveno.android.amldata.geopackage.creator;

import android.content.Context;

import java.io.File;
import java.text.ParseException;
import java.util.List;

import pl.com.norveno.android.amldata.GeoPackageCreatorDatabase;
import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrix;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorCantCreateFileException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorFileNotExistException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorInvalidModeException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorLayerNameAlreadyExistException;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.content.res.RawResourcesTextReader;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

public class GeoPackageCreator extends GeoPackageCreatorDatabase {

    /**
     * Passed to insertContents whenever a layer gets its first contents row.
     */
    private GeoPackageType type;
    private File geoPackageFile;
    private RawResourcesTextReader rawResTextReader;

    /**
     * The mode is checked before anything touches the disk, so an invalid mode neither creates
     * directories nor opens the file.
     */
    public GeoPackageCreator(Context context, File gpkg, GeoPackageType type, int mode) throws GpkgCreatorException {
        this.geoPackageFile = gpkg;
        this.type = type;
        validateMode(mode);
        this.rawResTextReader = new RawResourcesTextReader(context.getResources(), "UTF-8");
        openIt(mode);
    }

    // Only read-write (2) or read-write with create (6) open modes are accepted
    private void validateMode(int mode) throws GpkgCreatorInvalidModeException {
        if (!(mode == 2 || mode == 6))
            throw new GpkgCreatorInvalidModeException();
    }

    private void openIt(int mode) throws GpkgCreatorException {
        // mkdirs is attempted only when the parent is missing, and failure is reported with the
        // parent path.
        if (!geoPackageFile.getParentFile().exists() && !geoPackageFile.getParentFile().mkdirs()) {
            throw new GpkgCreatorCantCreateFileException(geoPackageFile.getParent());
        }

        try {
            open(geoPackageFile.getAbsolutePath(), mode);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            throw new GpkgCreatorException(e.getMessage());
        }
    }

    /**
     * Runs the structure script before the SRS inserts, and both read their SQL text through the
     * UTF-8 raw resource reader.
     */
    public void createEmptyGeoPackage() throws GpkgCreatorException {
        try {
            createEmptyStructure(rawResTextReader);
            insertSRS(rawResTextReader);
        } catch (dorvoza.Exception e) {
            e.printStackTrace();
            throw new GpkgCreatorException(e.getMessage());
        }
    }

    public void putTile(String layerName, TileUrl tileUrl, int tilesize, byte[] tilePNGBuffor, MapExtent layerExtent,
            int zoomLevel, int minZoom, int srsId) throws GpkgCreatorException, GpkgContentInvalidException {
        // Re-checked on every call, so a file deleted after opening fails here before any insert.
        isDbPresent(geoPackageFile);
        layerName = StringUtils.normalizeStringForDb(layerName);
        MapExtent tileExtent = calculateExtentOfTile(tileUrl, tilesize, srsId, minZoom);
        try {
            // The contents are loaded once, and later has-checks read from what was loaded.
            if (!isAllContentLoaded()) {
                loadAllContent();
            }

            // If a layer of the same name exists with a different extent or SRS, this throws
            // instead of returning false, so a layer name cannot be reused for other geometry.
            if (!hasLayerInContent(layerName, layerExtent, srsId)) {
                insertContents(rawResTextReader, layerName, type, layerExtent, srsId);
            }

            if (!hasTileMatrixSet(layerName, layerExtent, srsId)) {
                insertTileMatrixSet(rawResTextReader, layerName, layerExtent, srsId);
            }

            // Recomputed on every tile and inserted only if no stored matrix matches in zoom, tile
            // size and pixel sizes.
            GpkgTileMatrix tileMatrix = calculateTileMatrix(layerName, layerExtent, zoomLevel, minZoom, tileExtent, tilesize,
                    srsId);

            if (!hasTileMatrix(layerName, tileMatrix)) {
                insertTileMatrix(rawResTextReader, tileMatrix);
            }

            if (!hasPyramidStructure(layerName)) {
                createPyramidStructure(rawResTextReader, layerName);
            }

            // The stored tile uses the relative zoom of the matrix, not the zoom from the source
            // URL.
            TileUrl convertedTileUrl = convertTileUrl(tileMatrix.zoomLevel, tileUrl, tileExtent, layerExtent, srsId, tilesize,
                    minZoom);
            insertTile(rawResTextReader, layerName, convertedTileUrl, tilePNGBuffor);

        } catch (dorvoza.Exception | ParseException e) {
            e.printStackTrace();
            throw new GpkgCreatorException(e.getMessage());
        }
    }

    /**
     * The column and row are counted from the top-left of the layer extent in tile spans of
     * tilesize times resolution. With tilesize 256 and resolution 2.0 a span is 512. A tile whose
     * minX lies 1536 units right of the layer minX is column 3, and one whose maxY lies 1024 below
     * the layer maxY is row 2.
     */
    private TileUrl convertTileUrl(int targetZoom, TileUrl sourceUrl, MapExtent tileExtent, MapExtent layerExtent, int srsId,
            int tilesize, int minZoom) {

        double[] resoluts = MapViewSettings.getMapReferenceSystem(srsId).getLinearScaleResolutions(minZoom);
        int x = (int) Math.round((tileExtent.getMinX() - layerExtent.getMinX())
                / (tilesize * resoluts[sourceUrl.getZoom() - minZoom]));
        int y = (int) Math.round((layerExtent.getMaxY() - tileExtent.getMaxY())
                / (tilesize * resoluts[sourceUrl.getZoom() - minZoom]));

        return new TileUrl(targetZoom, x, y);
    }

    /**
     * The tile side is tilesize times the resolution found at index zoom minus minZoom. With
     * vertical alignment, Y counts upward from the full-extent minY. Otherwise it counts downward
     * from maxY, and the +1 puts minY at the bottom edge. For a 2560-unit side, Y = 0 gives minY =
     * maxY - 2560.
     */
    private static MapExtent calculateExtentOfTile(TileUrl tileUrl, int tilesize, int srsId, int minZoom) {
        MapExtent tileExtent = new MapExtent();
        MapReferenceSystem srs = MapViewSettings.getMapReferenceSystem(srsId);
        double[] resoluts = srs.getLinearScaleResolutions(minZoom);
        double resolut = tilesize * resoluts[tileUrl.getZoom() - minZoom];
        if (srs.getVerticalTilesAlignment()) {
            tileExtent.setMinY(srs.getFullExtent().getMinY() + (tileUrl.getTileY() * resolut));
        } else {
            tileExtent.setMinY(srs.getFullExtent().getMaxY() - ((tileUrl.getTileY() + 1) * resolut));
        }
        tileExtent.setMinX(srs.getFullExtent().getMinX() + (tileUrl.getTileX() * resolut));
        tileExtent.setMaxX(tileExtent.getMinX() + resolut);
        tileExtent.setMaxY(tileExtent.getMinY() + resolut);

        return tileExtent;
    }

    /**
     * A linear scan that needs an exact match with the already normalized layer name.
     */
    private boolean hasPyramidStructure(String layerName) {
        for (String string : getPyramidTables()) {
            if (string.equals(layerName))
                return true;
        }
        return false;
    }

    /**
     * A null or empty list means the layer has no matrices yet.
     */
    private boolean hasTileMatrix(String layerName, GpkgTileMatrix tileMatrix) {

        List<GpkgTileMatrix> dbTileMatrices = getTileMatrices(layerName);
        if (dbTileMatrices == null || dbTileMatrices.size() == 0) {
            return false;
        }

        for (GpkgTileMatrix m : dbTileMatrices) {
            // Pixel sizes are doubles computed from resolutions, so they are compared with
            // equalScales rather than exact equality.
            if (m.zoomLevel.equals(tileMatrix.zoomLevel) && m.tileWidth.equals(tileMatrix.tileWidth)
                    && m.tileHeight.equals(tileMatrix.tileHeight) && equalScales(m.pixelXSize, tileMatrix.pixelXSize)
                    && equalScales(m.pixelYSize, tileMatrix.pixelYSize)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false if there is no set, and true if the set matches the layer extent and the SRS
     * organization id. It throws if a set exists with another extent or SRS.
     */
    private boolean hasTileMatrixSet(String layerName, MapExtent layerExtent, int crsId) throws GpkgCreatorLayerNameAlreadyExistException {
        GpkgTileMatrixSet tileMatrixSet = getTileMatrixSets(layerName);
        if (tileMatrixSet == null) {
            return false;
        }

        if (!tileMatrixSet.getMatrixSetExtent().equals(layerExtent)
                || getSpatialRefSys(tileMatrixSet.srsId).organizationCoordsysId != crsId) {
            throw new GpkgCreatorLayerNameAlreadyExistException(layerName);
        }

        return true;
    }

    private boolean hasLayerInContent(String layerName, MapExtent layerExtent, int crsId) throws GpkgCreatorLayerNameAlreadyExistException {
        GpkgContents gpkgContents = getContents(layerName);
        if (gpkgContents == null) {
            return false;
        }

        if (!gpkgContents.getLayerExtent().equals(layerExtent)
                || getSpatialRefSys(gpkgContents.srsId).organizationCoordsysId != crsId) {

            throw new GpkgCreatorLayerNameAlreadyExistException(layerName);

        }

        return true;
    }

    private void isDbPresent(File gpkg) throws GpkgCreatorFileNotExistException {
        // Also rejects a path that exists but is a directory.
        if (!gpkg.exists() || !gpkg.isFile()) {
            throw new GpkgCreatorFileNotExistException();
        }
    }

    /**
     * The matrix dimensions are ceil(extent / (scale * tilesize)) + 1. A width of 10000 at scale
     * 10 with 256-pixel tiles gives ceil(3.906) = 4, so 5 tiles. The same scale is used as both
     * pixel sizes.
     */
    private GpkgTileMatrix calculateTileMatrix(String layerName, MapExtent extent, int zoomLevel, int minZoom,
            MapExtent tileExtent, int tilesize, int srid) throws GpkgContentInvalidException {

        double[] resoluts = MapViewSettings.getMapReferenceSystem(srid).getLinearScaleResolutions(minZoom);
        // From here the zoom is relative to minZoom; it indexes the resolution array and is the
        // level stored in the matrix.
        zoomLevel = zoomLevel - minZoom;
        Double scale = resoluts[zoomLevel];

        return new GpkgTileMatrix(layerName, zoomLevel, 1 + calcMatrixHeight(extent, scale, tilesize),
                1 + calcMatrixWidth(extent, scale, tilesize), scale, scale, tilesize, tilesize);
    }

    private int calcMatrixWidth(MapExtent extent, Double scale, int tilesize) {
        return (int) Math.ceil(extent.getWidth() / (scale * tilesize));
    }

    private int calcMatrixHeight(MapExtent extent, Double scale, int tilesize) {
        return (int) Math.ceil(extent.getHeight() / (scale * tilesize));
    }

    private boolean equalScales(double valA, double valB) {
        // An absolute tolerance, so it only suits pixel sizes well above 1e-8.
        double epsi = 0.00000001;
        return Math.abs(valA - valB) <= epsi;
    }
}
