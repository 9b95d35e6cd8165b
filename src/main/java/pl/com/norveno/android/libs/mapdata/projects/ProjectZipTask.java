package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectZipTask extends AsyncTask<File, Integer, ProjectTaskResult> implements ProjectCommonTask {

	private static final ProjectTaskTag TAG = ProjectTaskTag.ZIP_TASK;
	
	private ProjectTaskFeedback feedback;
	private Activity activity;
	
	private static final int BUFFER = 2048;
	private int lastPercent = 0;

	public ProjectZipTask(Activity activity) {
		super();
		updateContext(activity);
	}

	@Override
	public void updateContext(Activity context) {
		this.activity = context;
		// The context must implement ProjectTaskFeedback or this cast throws. Progress and the
		// final result always go to whichever activity was passed last.
		this.feedback = (ProjectTaskFeedback) context;
	}
	
	@Override
	protected void onPreExecute() {
		if (feedback != null) {
			// Reports 0 percent before the background work starts, so the first real update of 1
			// or more is a change.
			feedback.updateProgress(String.format(
					Locale.ENGLISH
					, activity.getString(R.string.project_zip_in_progress)
					, 0));
		}
		super.onPreExecute();
	}
	
	@Override
	protected ProjectTaskResult doInBackground(File... params) {
		// This is set to a failed result if preparing the meta DB copy fails.
		ProjectTaskResult projectZipTaskResult = null;

		/** Get current project's root dir */
		File projectDir = params[0];
		
		/** Map of {file,entryName} we want to remove the path */
		LinkedHashMap<File,String> files = ProjectHelper.prepareListOfProjectFilesToZip(activity.getResources() ,projectDir);
		try {
			/** Remove external GPKG layers from meta DB */
			removeExternalGpkgLayers(files);

			projectZipTaskResult = zipFiles(projectDir.getName(), files);
		} catch (SQLException | IOException e) {
			e.printStackTrace();
			projectZipTaskResult = new ProjectTaskResult(false, 
					activity.getString(R.string.project_zip_failed));
		} finally {
			/** Delete copy of meta DB */
			File metaToZip = pickMetaDbFile(files);
			// Only a copy under the cache path is deleted, together with its whole parent
			// directory. If the copy was never made, the map still points at the original meta DB,
			// which is then kept.
			if (metaToZip.exists() 
					&& metaToZip.getAbsolutePath().startsWith(
							AppProperties.getInstance().getCachePath())) {
				FileHelper
					.deleteDirectoryWithContent(
							metaToZip.getParentFile());
			}
		}
		return projectZipTaskResult;
	}

	/**
	 * Prepare a copy of metadata DB without external GPKG layers.<br/>
	 * <code>files</code> collection is modified to point at this copy instead of
	 * original meta file.
	 */
	private void removeExternalGpkgLayers(LinkedHashMap<File,String> files) throws IOException, SQLException {
		/** Prepare 'clean' meta DB before packing it */
		File originalMetaFile = pickMetaDbFile(files);
		File cleanMetaFile = MetaProjectEditor.prepareMetaWithoutExternalGpkg(activity, originalMetaFile);

		/** Replace meta file on the list, keeping the meta DB entry name */
		files.remove(originalMetaFile);
		// The copy is stored under the original meta DB entry name. Because it is removed and
		// re-added, the copy becomes the last entry in the LinkedHashMap, so it is zipped last.
		files.put(cleanMetaFile, new File(AppProperties.getInstance().getMetaDbPath()).getName());
	}

	private File pickMetaDbFile(LinkedHashMap<File,String> files) {
		for (File file : files.keySet()) {
			// Matches on entry name, ignoring case, and returns the first match. Returns null when
			// no entry has the meta DB name.
			if (files.get(file).equalsIgnoreCase(new File(AppProperties.getInstance().getMetaDbPath()).getName())) {
				return file;
			}
		}
		return null;
	}

	/**
	 * @param projectName suggested zip file name
	 * @param files Map of {file,entryName} we want to remove the path
	 * @return successful result with the path of the created zip,
	 * otherwise failed result with an error message
	 */
	private ProjectTaskResult zipFiles(String projectName, LinkedHashMap<File,String> files) {
		BufferedInputStream origin = null;
		File destination = new File(activity.getExternalCacheDir(), projectName + ".zip");
		try {
			// A missing zip means its cache directory may be missing too, so the parent is created
			// only in that branch.
			if (destination.exists()) {
				destination.delete();
			} else {
				File dir = destination.getParentFile();
				dir.mkdirs();
			}
			
			File zipTo = new File(destination.getPath());
			
			String zip = destination.getAbsolutePath();
			FileOutputStream dest = new FileOutputStream(zipTo);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			long currDataPoints = 0;
			try {
				/** chunking buffer (set of bytes) */
				byte[] data = new byte[BUFFER];
			
				/** count total size of files being zipped */
				long dataPointsTotal = 0;
				// The total is summed before any writing so each chunk can be shown as a share of
				// it. For example, with 3000 bytes in total, 1500 bytes written gives 50.
				for (File file: files.keySet()) {
					dataPointsTotal += file.length();
				}
			
				/** add file by file to ZIP package */
				for (File entry : files.keySet()) {
					FileInputStream fi = new FileInputStream(entry);
					origin = new BufferedInputStream(fi, BUFFER);
					String entryName = files.get(entry);
					ZipEntry zipTo2 = new ZipEntry(entryName);
					out.putNextEntry(zipTo2);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
						currDataPoints += count;
						// A percent is published for every 2048-byte chunk. onProgressUpdate drops
						// repeats and any value over 100, which happens if a file grew after it
						// was counted.
						publishProgress((int) (currDataPoints * 100
								/ dataPointsTotal));
					}
					out.closeEntry();
					origin.close();
				}
			} finally {
				out.close();
				dest.close();
				if (origin != null) {
					origin.close();
				}
			}
			return new ProjectTaskResult(true, zip);
		
		} catch(FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			return new ProjectTaskResult(false, 
					activity.getString(R.string.project_zip_failed_no_req_files));
		} catch (IOException e) {
			e.printStackTrace();
			return new ProjectTaskResult(false, 
					activity.getString(R.string.project_zip_failed));
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Only changed values of 100 or less reach the feedback, so the UI is not updated for
		// every chunk.
		if (feedback != null 
				&& (progress[0] != lastPercent) 
				&& progress[0] <= 100) {
			lastPercent = progress[0];
			feedback.updateProgress(String.format(
					activity.getString(R.string.project_zip_in_progress), progress[0]));
		}
	}

	@Override
	protected void onPostExecute(ProjectTaskResult taskResult) {
		if (feedback != null) {
			feedback.taskFinished(TAG, taskResult);
		}
	}
}
