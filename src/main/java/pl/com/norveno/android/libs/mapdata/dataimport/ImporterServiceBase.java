/*
 * Base for an IntentService that imports map data. It lazily obtains the shared MetaDatabaseHelper
 * through OpenHelperManager and releases it in onDestroy. It extracts zip archives into a fresh
 * directory under the app cache, and it reports outcomes to in-process receivers through
 * LocalBroadcastManager. The extraction steps fit together: isZipFile decides whether to extract,
 * prepareExtractPlace supplies the destination that unzipFile writes into, and unzipFile calls
 * unzipProgressCallback after each entry. clearZipExtractedData and clearDownloadedFile remove the
 * extracted tree and the source file. Success and failure broadcasts under IMPORT_FINISHED differ
 * only in the IMPORT_SUCCESSFUL_KEY extra.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public abstract class ImporterServiceBase extends IntentService {
	
	private static final String TEMP_DIR = "temp";
	public static final String ZIP_FILE_EXTENSION = "zip";
	public static final String IMPORT_STATUS_ACTION = "importProgressAction";
	public static final String IMPORT_FINISHED = "importFinished";
	public static final String IMPORTING_LAYER_KEY = "importingLayer";
	public static final String IMPORT_INFO = "importInfo";
	public static final String IMPORT_SUCCESSFUL_KEY = "importSuccessful";
	public static final String ERROR_CODE_KEY = "errorCode";
	public static final String IMPORT_MESSAGE = "importMessage";
	
	public static final String IMPORT_FINISH_IS_FILE_EXTRACTED = "importFinishIsFileExtracted";
	public static final String IMPORT_FINISH_RESULT_PARAM = "importFinishResultParam";

	/**
	 * Values sent under ERROR_CODE_KEY by failWithErrorCode.
	 */
	public static class ErrorCode {
		public static final String INVALID_SHAPE_ERROR = "invalidShapeError";
		public static final String GENERAL_ERROR = "generalError";
		public static final String ENCODING_ERROR = "encodingError";
	}
	
	/**
	 * Returns true if the service is currently running
	 */
	public static boolean isCurrentlyRunning(){
		return DOING_WORK.get();
	}

	public ImporterServiceBase(String name) {
		super(name);
	}
	
	/**
	 * Shared by every instance in the process; nothing in this class sets it, so
	 * isCurrentlyRunning reports only what other code stores here.
	 */
	protected static AtomicBoolean DOING_WORK = new AtomicBoolean();
	
	private MetaDatabaseHelper metaDatabaseHelper;
	
	/**
	 * Acquires the helper on first use and caches it; each acquisition is paired with one
	 * OpenHelperManager.releaseHelper call in cleanup.
	 */
	protected MetaDatabaseHelper getHelper(){
		if (metaDatabaseHelper == null){
			metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		}
		return metaDatabaseHelper;
	}
	
	protected void cleanup(){
		if (metaDatabaseHelper != null){
			OpenHelperManager.releaseHelper();
			// Reset so that a later getHelper acquires again rather than reusing a released
			// helper, and so that a second cleanup does not release twice.
			metaDatabaseHelper = null;
		}
	}

	/**
	 * Deletes temporary directory with extracted data
	 * @param extractedPlace
	 */
	protected void clearZipExtractedData(File extractedPlace) {
		if (extractedPlace != null && extractedPlace.exists()){
			FileHelper.deleteDirectoryWithContent(extractedPlace);
		}
	}
	
	protected void clearDownloadedFile(File destination) {
		if (destination != null && destination.exists()) {
			destination.delete();
		}
	}

	/**
	 * Compares the extension without regard to case, so both "ZIP" and "zip" count.
	 */
	protected boolean isZipFile(File destinationFile) {
		return FileHelper.getExtensionOfFile(destinationFile).equalsIgnoreCase(ZIP_FILE_EXTENSION);
	}

	protected File unzipFile(File destinationFile, File destination) throws IOException{
		// The archive is opened as a ZipFile only to count its entries, so the progress callback
		// can report a total; the data itself is read through the stream below.
		ZipFile countZip = new ZipFile(destinationFile);
		int fileNum;
		try{
			fileNum = countZip.size();
		}finally{
			countZip.close();
		}

		FileInputStream fis = new FileInputStream(destinationFile);
		ZipInputStream zipIS = new ZipInputStream(new BufferedInputStream(fis));
		File lastExtractedFile = null;

		try{
			ZipEntry entry;
			File extractedFile;
			int progress = 0;
			int size;
			byte[] buffer = new byte[1024];

			while ((entry = zipIS.getNextEntry()) != null) {

				// Create a file on HDD in the destination directory
				extractedFile = new File(destination, entry.getName());
				lastExtractedFile = extractedFile;

				// Reject entries that resolve outside the destination directory
				String canonicalPath = extractedFile.getCanonicalPath();
				// Appending the separator makes the prefix test demand a real child path. An entry
				// such as "../x" resolves above the destination and throws. The SecurityException
				// is unchecked, so it ends the whole extraction, while the finally below still
				// closes the stream.
				if (!canonicalPath.startsWith(destination.getAbsolutePath() + File.separator)) {
					throw new SecurityException("Traversal Zip Path    canonical: "+canonicalPath+"   absolute: "+destination.getAbsolutePath());
				}

				if (entry.isDirectory()) {
					// If we've encountered a directory, create it on disk
					extractedFile.mkdirs();
				} else {
					// Otherwise create the file's parent directories
					// (just in case)
					if (!extractedFile.getParentFile().exists())
						extractedFile.getParentFile().mkdirs();

					// Open an output stream
					FileOutputStream fout = new FileOutputStream(extractedFile);

					try{
						// Reads only to the end of the current entry, because ZipInputStream
						// returns -1 at each entry boundary.
						while ((size = zipIS.read(buffer)) != -1) {
							fout.write(buffer, 0, size);
						}
					}finally{
						//if something will throw Exception - this should be executed
						fout.close();
					}
					//make it after file is closed
					zipIS.closeEntry();
				}

				// Directory entries are counted too, matching the ZipFile size that includes them.
				unzipProgressCallback(++progress, fileNum);
			}
		}finally{
			//If something will throw exception - this should be executed
			zipIS.close();
		}

		// Returns the parent of the last entry read. A final entry "roads/a.shp" yields
		// destination/roads, and a final directory entry "roads/" yields destination itself. An
		// archive with no entries yields the zip file's own folder.
		if (lastExtractedFile != null){
			return lastExtractedFile.getParentFile();
		}else{
			return destinationFile.getParentFile();
		}
	}

	protected File prepareExtractPlace(File destinationFile) {
		File tempDir;
		// getExternalCacheDir gives null when external storage is unavailable, so the internal
		// cache serves as the fallback.
		File filesExternalCacheDir = getApplicationContext().getExternalCacheDir();
		if (filesExternalCacheDir == null) {
			filesExternalCacheDir = getApplicationContext().getCacheDir();
		}

		// The result is cache/temp/<name from FileHelper.getFileWithoutExtension>. An existing
		// directory there is removed first, so files from an earlier extraction under the same
		// name do not mix with new ones.
		tempDir = new File(filesExternalCacheDir, TEMP_DIR);
		File extractedPlace = new File(tempDir, FileHelper.getFileWithoutExtension(destinationFile).getName());
		if (extractedPlace.exists()) {
			FileHelper.deleteDirectoryWithContent(extractedPlace);
		}

		extractedPlace.mkdirs();
		return extractedPlace;
	}

	@Override
	public void onDestroy(){
		// Releases the database helper before the service is torn down.
		cleanup();
		super.onDestroy();
	}

	abstract protected void unzipProgressCallback(int progress, int fileNum);

	/**
	 * Receivers tell this failure from a success by the false IMPORT_SUCCESSFUL_KEY under the
	 * shared IMPORT_FINISHED action.
	 */
	protected void failWithErrorCode(String errorCode){
		Intent progressIntent = new Intent(IMPORT_FINISHED);
        progressIntent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        progressIntent.putExtra(ERROR_CODE_KEY, errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
	}
	
	protected void onImportingLayer(String layerId){
		// Sent under IMPORT_INFO, an action separate from the finish events, with the id of the
		// layer being imported.
		Intent progressIntent = new Intent(IMPORT_INFO);
        progressIntent.putExtra(IMPORTING_LAYER_KEY, layerId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
	}
	
	protected void onImportSuccessful(){
		Intent progressIntent = new Intent(IMPORT_FINISHED);
		progressIntent.putExtra(IMPORT_SUCCESSFUL_KEY, true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
	}

	protected void onImportWithPackageSuccessful(){
		// Uses IMPORT_STATUS_ACTION rather than IMPORT_FINISHED, so only receivers registered for
		// that action see this success.
		Intent progressIntent = new Intent(IMPORT_STATUS_ACTION);
		progressIntent.putExtra(IMPORT_FINISH_IS_FILE_EXTRACTED, true);
		progressIntent.putExtra(IMPORT_FINISH_RESULT_PARAM, true);
		progressIntent.putExtra(IMPORT_SUCCESSFUL_KEY, true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
	}
	
	protected void broadcastEvent(String event){
		Intent progressIntent = new Intent(event);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
	}
	
	/**
	 * The message travels under IMPORT_MESSAGE whatever the action is.
	 */
	protected void broadcastEventWithMessage(String event, String message){
		Intent progressIntent = new Intent(event);
		progressIntent.putExtra(IMPORT_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
	}
}
