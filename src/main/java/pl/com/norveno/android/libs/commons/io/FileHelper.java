package pl.com.norveno.android.libs.commons.io;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Static helpers for @File operations
 *
 */
public final class FileHelper {
	/**
	 * Copy file to other location.
	 * 
	 * @param source
	 *            - source file
	 * @param destination
	 *            - found or not found destination file
	 */
	public static void copy(File source, File destination) throws IOException {
		copyWithProgress(source, destination, null);
	}

	/**
	 * A missing source or an unwritable existing destination gives IllegalArgumentException, not
	 * IOException.
	 */
	public static void copyWithProgress(File source, File destination, StreamHelper.CopyProgress copyProgressInterface) throws IOException {
		if (!source.exists()) {
			throw new IllegalArgumentException("Source file does not exist. (" + source.getAbsolutePath() + ")");
		}

		if (destination.exists() && !destination.canWrite()) {
			throw new IllegalArgumentException("Destination file cannot be written. (" + destination.getAbsolutePath() + ")");
		}

		FileInputStream fileInputStream;
		try {
			// create FileInputStream
			fileInputStream = new FileInputStream(source);
		} catch (FileNotFoundException e) {
			// Rethrown unchecked, so callers catching IOException will not see it.
			throw new IllegalStateException("copy() - FileNotFoundException: " + e.getMessage(), e);
		}
		try {
			// The destination path is expected to have a parent. A failed mkdirs only shows up
			// when the output stream is opened.
			if (!destination.getParentFile().exists()) {
				destination.getParentFile().mkdirs();
			}
			// append=false truncates an existing destination.
			FileOutputStream fileOutputStream = new FileOutputStream(destination, false);
			try {
				StreamHelper.copyStream(fileInputStream, fileOutputStream, copyProgressInterface, source.length());
			} finally {
				fileOutputStream.close();
			}
		} finally {
			// The nested finally blocks close the input even if opening or writing the output
			// fails.
			fileInputStream.close();
		}
	}

	public static void copyWithProgress(ContentResolver contentResolver, Uri contentUri, File destination, Integer sizeOfFullContent,
			StreamHelper.CopyProgress copyProgressInterface) throws IOException {
		if (destination.exists() && !destination.canWrite()) {
			throw new IllegalArgumentException("Destination file cannot be written. (" + destination.getAbsolutePath() + ")");
		}
		BufferedInputStream bufferedInputStream = new BufferedInputStream(contentResolver.openInputStream(contentUri));
		try {
			if (!destination.getParentFile().exists()) {
				destination.getParentFile().mkdirs();
			}
			FileOutputStream fileOutputStream = new FileOutputStream(destination, false);
			try {
				// A null size is passed through as a null total rather than 0.
				StreamHelper.copyStream(bufferedInputStream, fileOutputStream, copyProgressInterface, sizeOfFullContent == null ? null
						: sizeOfFullContent.longValue());
			} finally {
				fileOutputStream.close();
			}
		} finally {
			bufferedInputStream.close();
		}
	}

	/**
	 * Move file to other location by copying it and deleting the source.
	 * 
	 * @param source
	 *            - source file
	 * @param destination
	 *            - found or not found destination file
	 */
	public static void move(File source, File destination) throws IOException {
		// Opening an output stream on the source itself would truncate it before reading, so an
		// identical path is a no-op.
		if (source.getAbsolutePath().equals(destination.getAbsolutePath())) {
			return;
		}

		copy(source, destination);
		source.delete();
	}

	/**
	 * Check if it is a valid ZIP file by opening it.
	 * 
	 * @param file
	 * @return
	 */
	public static boolean isValidZipFile(File file) {
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(file);
			try {
				zipFile.close();
				return true;
			} catch (ZipException e1) {
				e1.printStackTrace();
				// An archive with no entries is reported through this message and is treated as
				// valid.
				if (e1.getMessage().equalsIgnoreCase("No entries")) {
					return true;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (ZipException e) {
			// Zip file is broken
			e.printStackTrace();
			if (e.getMessage().equalsIgnoreCase("No entries")) {
				return true;
			}
		} catch (IOException e) {
			// Zip file could not be read
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Recursively delete file and all its subfiles.
	 * 
	 * @return whether the passed file itself has been deleted
	 */
	public static boolean deleteDirectoryWithContent(File file) {
		// listFiles returns null for a plain file. Failures on children are not reported; they
		// only make the final delete return false.
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectoryWithContent(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return file.delete();
	}

	/**
	 * Deletes the passed file, or the passed directory with all its content
	 * 
	 * @param fileToDelete
	 */
	public static void justDeleteItProperly(File fileToDelete) {
		// Null and nonexistent paths are silently ignored.
		if (fileToDelete == null) {
			return;
		}
		if (fileToDelete.exists()) {
			if (fileToDelete.isFile()) {
				fileToDelete.delete();
			} else if (fileToDelete.isDirectory()) {
				deleteDirectoryWithContent(fileToDelete);
			} else {
				// ??? something is wrong!
				throw new IllegalStateException("i dont know what is this: " + fileToDelete.getAbsolutePath());
			}
		}
	}

	public static void copyDirectoryWithContent(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				// mkdir creates only one level, so the target's parent must already exist.
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (String child : children) {
				copyDirectoryWithContent(new File(sourceLocation, child), new File(targetLocation, child));
			}
		} else {
			copy(sourceLocation, targetLocation);
		}
	}

	/**
	 * Take path of file and remove last extension from it, e.g. .something.ggg => .something
	 * 
	 * @param fileWithExt
	 */
	public static File getFileWithoutExtension(File fileWithExt) {
		if (fileWithExt == null) {
			throw new IllegalArgumentException("Can not process null pointer");
		}
		int indexOfLastDot = fileWithExt.getPath().lastIndexOf(".");
		// "a.b.txt" gives "a.b". A dot at index 0, as in ".hidden", is not treated as an
		// extension.
		if (indexOfLastDot > fileWithExt.getPath().lastIndexOf(File.separatorChar) + 1) {
			return new File(fileWithExt.getPath().substring(0, indexOfLastDot));
		} else {
			return fileWithExt;
		}
	}

	public static String getFileWithoutExtension(String fileWithExtPath) {
		if (fileWithExtPath == null) {
			throw new IllegalArgumentException("Can not process null pointer");
		}
		int indexOfLastDot = fileWithExtPath.lastIndexOf(".");
		if (indexOfLastDot > fileWithExtPath.lastIndexOf(File.separatorChar) + 1) {
			return fileWithExtPath.substring(0, indexOfLastDot);
		} else {
			return fileWithExtPath;
		}
	}

	public static String getExtensionOfFile(File fileToGetExt) {
		if (fileToGetExt == null) {
			throw new IllegalArgumentException("Can not process null pointer");
		}
		int indexOfLastDot = fileToGetExt.getPath().lastIndexOf(".");
		// A trailing dot gives "". "a.tar.gz" gives "gz".
		if (indexOfLastDot <= fileToGetExt.getPath().lastIndexOf(File.separatorChar)
				|| indexOfLastDot == fileToGetExt.getPath().length() - 1) {
			return "";
		} else {
			return fileToGetExt.getPath().substring(indexOfLastDot + 1);
		}
	}

	/**
	 * Try to compute uncompressed size of passed zip file
	 * 
	 * @param zipFile
	 * @return uncompressed zip file or null if some error appeared during processing or given file is not a zip file
	 */
	public static Long getUncompressedSize(File zipFile) {
		if (zipFile == null) {
			throw new IllegalArgumentException("Can not process null pointer");
		}
		ZipFile zipFileF = null;
		long sumOfUncompressedFilesLengths = 0L;
		try {
			zipFileF = new ZipFile(zipFile);
			for (Enumeration<? extends ZipEntry> entries = zipFileF.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				sumOfUncompressedFilesLengths += entry.getSize();
			}

		} catch (IOException e) {
			// Any read failure, including one on close, collapses to null.
			if (zipFileF != null) {
				try {
					zipFileF.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					return null;
				}
			}
			e.printStackTrace();
			return null;
		}
		try {
			zipFileF.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return Long.valueOf(sumOfUncompressedFilesLengths);
	}

	/**
	 * Removes from filename illegal characters
	 * 
	 * @param name
	 * @return file without illegal chars
	 */
	public static String removeIllegalCharsFromFileName(String name) {
		return replaceIllegalCharsFromFileName(name, "");
	}

	/**
	 * Replace illegal characters from given name not compatible with OS WINDOWS standard. For reserved file names
	 * it will return empty string, otherwise it will return string with replaceStr instead of illegal chars
	 * 
	 * @param name
	 * @param replaceStr
	 * @return filename that has got just legal characters
	 */
	public static String replaceIllegalCharsFromFileName(String name, String replaceStr) {
		// spaces are illegal on end, so remove them...
		String fileNameWithTrimmedSpacesFromRight = name.trim();
		// a dot on end also.
		if (fileNameWithTrimmedSpacesFromRight.endsWith(".")) {
			fileNameWithTrimmedSpacesFromRight =
					fileNameWithTrimmedSpacesFromRight.substring(0, fileNameWithTrimmedSpacesFromRight.length() - 1);
		}

		List<Character> illegalChars = Arrays.asList(new Character[] { '<', '>', ':', '"', '/', '\\', '|', '?', '*' });
		StringBuilder sb = new StringBuilder();
		for (char c : fileNameWithTrimmedSpacesFromRight.toCharArray()) {
			if (illegalChars.contains(c)) {
				sb.append(replaceStr);
			} else {
				sb.append(c);
			}
		}

		String[] reservedWords =
				"CON,PRN,AUX,NUL,COM1,COM2,COM3,COM4,COM5,COM6,COM7,COM8,COM9,LPT1,LPT2,LPT3,LPT4,LPT5,LPT6,LPT7,LPT8,LPT9".split(",");

		// spaces are illegal on end, so remove them...
		String legalName = sb.toString().trim();
		// dot on end...
		if (legalName.endsWith(".")) {
			legalName = legalName.substring(0, legalName.length() - 1);
		}
		for (String word : reservedWords) {
			// Only an exact whole-name match is rejected, case-insensitively. "con" gives "",
			// while "con.txt" is kept.
			if (word.equalsIgnoreCase(legalName)) {
				return "";
			}
		}
		return legalName;
	}

	public static boolean isThisFileInCache(Context context, File importedFile) {
		try {
			// The external cache is preferred when available, otherwise the internal one.
			// Canonical paths resolve ".." and symlinks before the prefix test.
			if (context.getExternalCacheDir() != null) {
				return importedFile.getCanonicalPath().startsWith(context.getExternalCacheDir().getCanonicalPath());
			} else if (context.getCacheDir() != null) {
				return importedFile.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
