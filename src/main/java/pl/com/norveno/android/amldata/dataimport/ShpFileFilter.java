/*
 * Accepts only shapefile main files: names ending in .shp in any letter case, whose .shx and .dbf
 * companions with the same base name exist in the same directory.
 */
package pl.com.norveno.android.amldata.dataimport;

import java.io.File;
import java.io.FilenameFilter;

import pl.com.norveno.android.libs.commons.io.FileHelper;

public class ShpFileFilter implements FilenameFilter {

	private final String SHP = ".shp";
	private final String SHX = ".shx";
	private final String DBF = ".dbf";

	public ShpFileFilter() {
	}

	@Override
	public boolean accept(File dir, String filename) {
		//shapefile requires *.shp, *.shx and *.dbf file
		if (filename.toLowerCase().endsWith(SHP)) {
			return containsShx(dir, filename) && containsDbf(dir, filename);
		} else {
			return false;
		}
	}

	/**
	 * Companion names always use the lowercase extension, whatever the case of the .shp name.
	 */
	private boolean containsShx(File directory, String shapefileName) {
		File shx = new File(directory, FileHelper.getFileWithoutExtension(shapefileName) + SHX);
		return shx.exists();
	}

	private boolean containsDbf(File directory, String shapefileName) {
		File dbf = new File(directory, FileHelper.getFileWithoutExtension(shapefileName) + DBF);
		return dbf.exists();
	}

}
