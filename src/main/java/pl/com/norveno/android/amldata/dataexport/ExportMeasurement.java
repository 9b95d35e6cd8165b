/*
 * Exports the chosen vector layers as shape files, optionally with the multimedia files they
 * reference, packs them into a zip and offers it through a share picker. export() shows the
 * progress dialog and starts exportTask. In the background the task clears a temporary "shapes"
 * cache folder, writes shape files for each layer and copies media into a subfolder named after
 * mediaDir. On the UI thread it then gathers those files for ZipPackerTask, whose callbacks update
 * the dialog and open the picker on success. exportTask is a single AsyncTask field, and an
 * AsyncTask can run only once, so each instance supports one export.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dorvoza.AttributeMaxLength;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.zip.ZipPackerFeedback;
import pl.com.norveno.android.libs.commons.zip.ZipPackerResult;
import pl.com.norveno.android.libs.commons.zip.ZipPackerTask;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ExportMeasurement implements ZipPackerFeedback {
	private static final String TAG = ExportMeasurement.class.getSimpleName();
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";
	private static final String ZIP_EXTENSION = ".zip";
	/**
	 * Files with this prefix are earlier zip packages, and the temp cleanup in doInBackground
	 * keeps them.
	 */
	private static final String ZIP_NAME = "pomiary-";

	private File tempDir;
	private File mediaDir;
	private boolean attachMultimedia = true;
	private List<String> layerNames;
	private ExportProgressDialog progressDialog;
	protected final Context context;
	/**
	 * The charset is read once, when the instance is created, and is passed to the shape writer
	 * for every layer.
	 */
	private final String encoding = AppProperties.getInstance().getMeasurementCharset();

	public ExportMeasurement(Context context, File mediaDir) {
		this.context = context;
		this.mediaDir = mediaDir;
		progressDialog = new ExportProgressDialog();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void export(List<String> layerNames, boolean attachMultimedia) {
		this.attachMultimedia = attachMultimedia;
		this.layerNames = layerNames;
		FragmentManager manager = ((Activity) context).getFragmentManager();
		progressDialog.show(manager, "progress DIALOG");
		// On Honeycomb and later the thread pool executor lets the export run alongside other
		// AsyncTasks rather than queuing on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			exportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, layerNames.toArray(new String[layerNames.size()]));
		} else {
			exportTask.execute(layerNames.toArray(new String[layerNames.size()]));
		}
	}

	@Override
	public void onZipPackerProgressChange(int progress) {
		progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_zipping), progress));
	}

	@Override
	public void onZipPackerFinish(ZipPackerResult result, String path) {
		if (ZipPackerResult.SUCCESS.equals(result)) {
            showIntentPickerDialog(path);
		} else if (ZipPackerResult.FAILED.equals(result)) {
			Toast.makeText(context, R.string.measurement_export_progress_zipping_failed, Toast.LENGTH_LONG).show();
		}
		dismissProgressDialog();
	}

    private void showIntentPickerDialog(String path) {
        ShareIntentPicker dialog = new ShareIntentPicker();

        Bundle dialogArguments = new Bundle();
        dialogArguments.putString("fileUriKey", path);
        dialog.setArguments(dialogArguments);

        FragmentManager fm = ((Activity) context).getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Removing an earlier picker with the same tag keeps at most one share dialog attached.
        Fragment prev = fm.findFragmentByTag("filePickerDialogFragment");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.add(dialog, "filePickerDialogFragment");
        // The packing may end after the activity has saved its state, e.g. once the user has left it.
        transaction.commitAllowingStateLoss();
    }

	/**
	 * Dismisses only a visible dialog and then clears the field, so later calls do nothing.
	 */
	protected void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isVisible()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private AsyncTask<String, Integer, Boolean> exportTask = new AsyncTask<String, Integer, Boolean>() {
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_layer), 0));
			super.onPreExecute();
		}

		// Builds column width specs for the shape export, covering strings with a positive length,
		// multimedia columns and date columns. A STRING column of length 0 is left out. Multimedia
		// columns get a fixed width of 254 and the others use their declared length.
		private AttributeMaxLength[] getAttributeMaxLengths(MetaDatabaseHelper dbHelper, String layerName) throws SQLException {
			List<LayerVectorAttribute> layerAttributes = QueryHelper.getAttributesForVectorLayer(dbHelper, layerName);
			List<LayerVectorAttribute> filteredLayerAttributes = new ArrayList<LayerVectorAttribute>();
			for (LayerVectorAttribute attr : layerAttributes) {
				LayerVectorAttributeType type = attr.getTypeEnum();
				if ((type.equals(LayerVectorAttributeType.STRING) && attr.getLength() > 0) 
					|| type.isMultimedia 
					|| type.equals(LayerVectorAttributeType.DATE))
				{
					filteredLayerAttributes.add(attr);
				}
			}

			AttributeMaxLength[] attributeMaxLength = new AttributeMaxLength[filteredLayerAttributes.size()];
			for (int i = 0; i < attributeMaxLength.length; i++) {
				LayerVectorAttribute attr = filteredLayerAttributes.get(i);
				char dbfType = LayerVectorAttributeType.getDbfType(attr.getTypeEnum());
				if (attr.getTypeEnum().isMultimedia) {
					attributeMaxLength[i] = new AttributeMaxLength(attr.getColumnName(), 254, dbfType);
				} else {
					attributeMaxLength[i] = new AttributeMaxLength(attr.getColumnName(), attr.getLength(), dbfType);
				}
			}
			return attributeMaxLength;
		}

		@Override
		protected Boolean doInBackground(String... layerNames) {
			// Prefers the external cache and falls back to internal storage when none is
			// available. The working folder becomes cache/temp/shapes.
			tempDir = context.getExternalCacheDir();
			if (tempDir == null) {
				tempDir = context.getCacheDir();
			}

			tempDir = new File(tempDir, "temp");
			tempDir = new File(tempDir, "shapes");

			// CLEAR FILES
			if (tempDir.exists()) {
				File[] filesToDelete = tempDir.listFiles();
				for (File file : filesToDelete) {
					// Everything from a previous export is deleted except earlier zips. The media
					// subfolder is removed separately below, because File.delete does not remove a
					// non-empty directory.
					if (!file.getName().startsWith(ZIP_NAME)) {
						file.delete();
					}
				}
			} else {
				tempDir.mkdirs();
			}

			// CLEAR MEDIA DIR
			File exportMediaDir = new File(tempDir, mediaDir.getName());
			if (exportMediaDir.exists()) {
				FileHelper.deleteDirectoryWithContent(exportMediaDir);
			}
			
			// CHECK IF ANYTHING TO EXPORT
			final int layersSize = layerNames.length;
			// The check runs after cleanup. Returning false makes onPostExecute show the
			// export-failed toast.
			if (layersSize == 0) {
				return false;
			}

			// The finally block releases the helper on every path, including the early returns
			// inside the loop.
			MetaDatabaseHelper dbHelper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
			try {
				int layerNumber = 1;
				for (String layerName : layerNames) {
					AttributeMaxLength[] attributeMaxLength = getAttributeMaxLengths(dbHelper, layerName);

					//CREATE SHAPE
					boolean exportSuccess = AMLDatabase.getInstance().createShapeFiles(layerName, encoding, tempDir, attributeMaxLength);
					if (!exportSuccess) {
						return false;
					}

					//copy multimedia files into zip package
					if (attachMultimedia) {
						List<AttributeTableItem> attributeValues;
						try {
							attributeValues = AMLDatabase.getInstance().getAttributeTableItems(dbHelper, layerName, null, 0);
						} catch (dorvoza.Exception e) {
							e.printStackTrace();
							return false;
						}

						if (attributeValues == null || attributeValues.size() <= 0) {
							// Sending a second value makes onProgressUpdate also show this warning
							// as a toast. For layer 2 of 3 the percentage is 200 / 3 = 66.
							publishProgress((layerNumber * 100) / layersSize, R.string.measurement_export_no_multimedia_warning);
						} else {
							// Media columns are located from the first row's types, and those
							// indexes are then applied to every row.
							List<LayerVectorAttributeType> layerVectorAttributeTypes = attributeValues.get(0).getTypes();

							ArrayList<Integer> mediaTypeIndexes = new ArrayList<Integer>();
							for (int i = 0; i < layerVectorAttributeTypes.size(); i++) {
								LayerVectorAttributeType type = layerVectorAttributeTypes.get(i);

								if (type.equals(LayerVectorAttributeType.PHOTO) 
									|| type.equals(LayerVectorAttributeType.MOVIE)
									|| type.equals(LayerVectorAttributeType.RECORD)) 
								{
									mediaTypeIndexes.add(i);
								}
							}
							
							for (AttributeTableItem attributeTableItem : attributeValues) {
								for (Integer index : mediaTypeIndexes) {
									
									String mediaNamesString = attributeTableItem.getValues().get(index);
									// A cell may list several file names separated by ';'. Each
									// one is resolved inside mediaDir and copied under the same
									// name into the export media folder.
									ArrayList<String> mediaNamesList = StringUtils.splitStringByChar(mediaNamesString, ';');
									if (mediaNamesList.size() > 0 && !exportMediaDir.exists()) {
										exportMediaDir.mkdirs();
									}
									for (String mediaName : mediaNamesList) {
										try {
											File inputFile = new File(mediaDir, mediaName);
											if (inputFile.exists()) {
												FileHelper.copy(inputFile, new File(exportMediaDir, mediaName));
											} else {
												Log.w(TAG, "File " + inputFile.getName() + " doesnt exist!");
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
					// Integer percentage per finished layer, for example 33, 66 and 100 for three
					// layers.
					publishProgress((layerNumber * 100) / layersSize);
					layerNumber++;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				OpenHelperManager.releaseHelper();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				ZipPackerTask zip = new ZipPackerTask(ExportMeasurement.this);
				// Locale.ENGLISH keeps the timestamp in the file name free of locale-specific
				// digits or symbols.
				SimpleDateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
				String zipFileName = ZIP_NAME + df.format(new Date()) + ZIP_EXTENSION;

				// PACK ALL FILES TO ZIP
				final List<File> files = new ArrayList<File>();
				final List<File> entryNames = new ArrayList<File>();

				for (String selectedLayerName : layerNames) {
					File[] filesFromTempDir = tempDir.listFiles();
					for (File fileFromTempDir : filesFromTempDir) {
						// Only files whose base name equals a selected layer are taken, for
						// example every "roads.*" file for layer "roads". Their entry names are
						// bare file names, so they sit at the zip root.
						if (selectedLayerName.equals(FilenameUtils.getBaseName(fileFromTempDir.getName()))) {
							files.add(new File(tempDir, fileFromTempDir.getName()));
							entryNames.add(new File(fileFromTempDir.getName()));
						}
					}
				}

				File exportMediaDir = new File(tempDir, mediaDir.getName());
				if (exportMediaDir.exists()) {
					File[] mediaFiles = exportMediaDir.listFiles();
					for (File mediaFile : mediaFiles) {
						files.add(mediaFile);
						// Media entries go under a folder inside the zip named after mediaDir.
						entryNames.add(new File(mediaDir.getName(), mediaFile.getName()));
					}
				}
				
				String filePath = new File(tempDir, zipFileName).getPath();
				zip.start(files, entryNames, filePath, true);
			} else {
				// Only the failure path dismisses the dialog here. On success it stays open until
				// onZipPackerFinish.
				Toast.makeText(context, R.string.measurement_export_progress_export_failed, Toast.LENGTH_LONG).show();
				dismissProgressDialog();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// A second value is a string resource id for a warning. The first value is always the
			// layer percentage.
			if (values.length == 2) {
				Toast.makeText(context, values[1], Toast.LENGTH_SHORT).show();
			}
			progressDialog.setMessage(String.format(context.getString(R.string.measurement_export_progress_layer), values[0]));
			super.onProgressUpdate(values);
		}
	};
}
