/*
 * Answers storage questions for project data: free space on the volume behind the app's base file
 * path, whether the meta and vector DB files exist, where a projects folder holding project files
 * lives, directory sizes, whether a location is writable, and the external storage mount state.
 * Every free-space check goes through getFreeSpace(), which reads the base path from AppProperties
 * and queries StatFs. Byte counts are turned into text by bytesToHumanReadable. All methods are
 * static and the class keeps no state.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.properties.AppProperties;

public class StorageHelper {
	
	/** 
	 * Minimal amount of free space on the device necessary to perform 
	 * any saves
	 */
	public static final long MIN_SPACE = 102000400L;
	
	/** 
	 * Recommended storage space 
	 * under which possible error information will be shown to the user 
	 */
	public static final long RECOMMENDED_SPACE = 1000049600l;
	
	public static boolean isThereMinimalAmountOfFreeSpace() {
		
		long freeSpace = getFreeSpace();
		
		// Strict comparison, so free space exactly equal to MIN_SPACE counts as not enough.
		return freeSpace > MIN_SPACE;
	}
	
	public static boolean isThereSufficientFreeSpace(long freeSpace) {
		
		return (freeSpace > RECOMMENDED_SPACE);
	}
	
	public static boolean isThereSufficientFreeSpace() {
		
		long freeSpace = getFreeSpace();
		
		return isThereSufficientFreeSpace(freeSpace);
	}
	
	public static boolean isProjectInDefaultLocation(Context ctx) {
		String metaPath = AppProperties.getInstance().getMetaDbPath();
		if (StringUtils.isNullOrEmpty(metaPath)) {
			return false;
		}
		// A plain string prefix test: the project is default only when the meta DB path starts
		// with the root dir that ContextFileHelper returns for ctx.
		return metaPath.startsWith(ContextFileHelper.getRootDir(ctx, true).getAbsolutePath());
	}
	
	public static boolean areThereProjectFiles() { 
		String app_meta_db = AppProperties.getInstance().getMetaDbPath();
		String app_vector_db = AppProperties.getInstance().getVectorDbPath();
		// Both paths must be set and both files must exist; a meta DB without its vector DB, or
		// the reverse, gives false.
		if  ( 
				(!StringUtils.isNullOrEmpty(app_meta_db) && !StringUtils.isNullOrEmpty(app_vector_db)) 
				&& (new File(app_meta_db).exists() && new File(app_vector_db).exists())
			) {
			 return true;
		}
		return false;
	}

	public static String areThereProjectFiles(File root) { //returns path to projects folder containing project files
		
		if(root == null) 
			return null;

		File projects;
		// When "projects" appears in the path, the path is rebuilt segment by segment up to the
		// first segment exactly equal to "projects". For example, /a/projects/p1 resolves to
		// /a/projects. If "projects" only occurs inside a longer name, no segment matches and the
		// whole path is rebuilt.
		if(root.getAbsolutePath().contains("projects")) {
			StringBuilder sb = new StringBuilder();
			TextUtils.SimpleStringSplitter sss = new TextUtils.SimpleStringSplitter(File.separatorChar);
			sss.setString(root.getAbsolutePath());
			Iterator<String> it = sss.iterator();
			while(it.hasNext()) {
				sb.append(File.separator);
				String partOfPath = it.next();
				sb.append(partOfPath);
				if(partOfPath.equals("projects")) {
					break;
				}
			}
			projects = new File(sb.toString());
		}
		else { 
			projects = new File(root, "projects");
		}
		if(!projects.exists()) 
			return null;
		File[] projectFiles = projects.listFiles();
		if(projectFiles == null)
			return null;
		// Stops at the first subdirectory that holds both meta_db.sqlite and vectors.sqlite, and
		// returns the projects folder, not that subdirectory.
		for(File f : projectFiles) {
			if(f.isDirectory()) {
				if(new File(f, "meta_db.sqlite").exists() && new File(f, "vectors.sqlite").exists())
					return projects.getAbsolutePath();
			}
		}
		return null;
	}
	
	
	public static File[] getAvailableStorages(Context ctx) {
		return ContextCompat.getExternalFilesDirs(ctx, null);
	}
	
	/**
	 * Gives current project's available storage space in human readable format
	 */
	public static String getFreeSpaceHumanReadable() {
		
		long freeSpace = getFreeSpace();
		
		return bytesToHumanReadable(freeSpace);
	}
	
	/**
	 * Returns available bytes on the storage holding the given path
	 */
	public static long getFreeSpace(String stringPath) {
		
		StatFs statFs = new StatFs(stringPath);
		
		// Casting to long before multiplying keeps the product of two ints from overflowing on
		// volumes larger than about 2 GB.
		return (long)statFs.getAvailableBlocks() * statFs.getBlockSize();
	}
	
	/**
	 * Shorthand response to call of getDirSizeWithContent as readable value
	 */
	public static String getDirSizeWithContentHumanReadable(File dir) {
		
		long sizeBytes = getDirSizeWithContent(dir);
		return bytesToHumanReadable(sizeBytes);
	}
	
	/**
	 * 
	 * Recursively counts total bytes used by files/subdirectories in given directory.
	 * WARNING: must NOT be used within main (GUI) thread
	 * 
	 * treat getDirSizeWithContent more as utility function
	 */
	public static long getDirSizeWithContent(File dir) {
		
		long size = 0;
		
		// A missing path gives 0, and a plain file gives its own length. Only directories are
		// walked recursively.
		if (dir.exists()) {
			
			if (dir.isFile()) {
				
				return dir.length();
				
			}
			
			File[] dirContent = dir.listFiles();
			
			for (File file : dirContent) {
				
				if (file.isDirectory()) {
					
					size += getDirSizeWithContent(file);
				} else {
					
					size += file.length();
				}
			}
		}
		
		return size;
	}
	
	public static long getFreeSpace() {
		
		String directory = getCurrentDataPath();
		
		return getFreeSpace(directory);
	}

	private static String getCurrentDataPath() {
		
		return AppProperties.getInstance().getBaseFilePath();
	}
	
	/**
	 * Uses binary units. For example, 1536 bytes falls in the second branch and becomes 1.50 KB.
	 * Negative input takes the first branch.
	 */
	public static String bytesToHumanReadable(long bytes) {

		if (bytes < 1024) {
			return toFloat(bytes) + " byte";
		} else if (bytes >= 1024 && bytes < 1024 * 1024) {
			double kbytes = (double) bytes / 1024;
			return toFloat(kbytes) + " KB";
		} else if (bytes >= 1024 * 1024 && bytes < (1024 * 1024 * 1024)) {
			double mbytes = (double) bytes / (1024 * 1024);
			return toFloat(mbytes) + " MB";
		} else if (bytes >= (1024 * 1024 * 1024)) {
			double gbytes = (double) bytes / (1024 * 1024 * 1024);
			return toFloat(gbytes) + " GB";
		}

		return "-1";
	}

	private static String toFloat(double l) {

		// DecimalFormat uses the default locale, so the decimal separator can be a comma.
		DecimalFormat df2 = new DecimalFormat("0.00");
		return df2.format(l);
	}
	
	/**
	 * checks if current app can write under given location
	 */
	public static boolean canIWriteHere(File location) {
		
		boolean result = false;
		
		File parent;
		// Anything that is not an existing file, including a path that does not exist, is used as
		// the directory in which to try the write.
		if (location.isFile()) {

			parent = location.getParentFile();
		} else {
			
			parent = location;
		}
		
		// A random UUID name keeps the probe from overwriting an existing file.
		File file = new File(parent, UUID.randomUUID().toString());
		
		FileWriter fwriter = null;
		try {
			
			try {
				
				fwriter = new FileWriter(file);
				fwriter.write("test");
				
			} finally {
				
				if (fwriter != null) {
					
					fwriter.close();
				}
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		} finally {
			
			// writing succeeded only if the test file ended up with content
			if (file.exists() && file.isFile() && file.length() > 0) {
				
				// The result depends only on the probe file having content. Whether the delete
				// succeeds does not change it.
				file.delete();
				result = true;
			}
		}
		
		return result;
	}	
	
	public static boolean checkForStorageAvailability() {

		boolean ext_available = false;
		boolean ext_writeable = false;
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED leads to true. A read-only mount, or any other state, returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			ext_available = ext_writeable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			ext_available = true;
			ext_writeable = false;
		} else {
			ext_available = false;
			ext_writeable = false;
		}

		if (ext_available && ext_writeable)
			return true;
		else {
			return false;
		}

	}
}
