package pl.com.norveno.android.libs.mlas.dialogs.utils;

/**
 * Kinds of files fetched from Dropbox. A shapefile brings its .dbf, .shx and .prj along.
 */
public enum FileType {
	SHP, ZIP, TMAP, DXF, GPKG, TIF
}
