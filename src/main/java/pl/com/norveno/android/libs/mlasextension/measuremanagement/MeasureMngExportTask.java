/*
 * Exports the named measurement layers to a timestamped zip file in the background and then offers
 * that zip through a share picker. For each layer, doInBackground writes an XML structure file and
 * an SLD style file into a "temp/shapes" cache directory. It then has the AML database write the
 * layer's shape files there and, when multimedia is attached, collects the paths of existing media
 * files named in photo, movie and record columns into one shared set. After the meta database
 * helper is released, zipFiles packs the matching temp files and those media into the zip. The
 * screen orientation stays locked from onPreExecute until onPostExecute, which reports the result
 * to the feedback receiver.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dorvoza.AttributeMaxLength;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.dialogs.intentpickers.ShareIntentPicker;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Celem tego taska jest eksportowanie warstw pomiarowych z mobilnej bazy danych do pliku .zip
 * Dla kazdej warstwy w katalogu tymczasowym tworzone sa pliki SHP, struktura XML i SLD,
 * a nastepnie sa one (wraz z multimediami) zapisywane do zipa
 */
public class MeasureMngExportTask extends AsyncTask<String, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
	/**
	 * Passed to the feedback when the task finishes, and used through toString as the log tag for
	 * missing media files.
	 */
	private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.EXPORT_TASK;

	/**
	 * Timestamp pattern placed between the export file name and ".zip", with dots instead of
	 * colons in the time part.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd_HH.mm.ss";

	/**
	 * Read size for zipping; it equals the length of the byte array in zipFiles, so each read fits
	 * in that array.
	 */
	private static final int BUFFER = 2048;

	private static final String ZIP_EXTENSION = ".zip";
	private static final String STRUCTURE_EXTENTION = ".xml";
	private static final String SLD_EXTENTION = ".sld";

	private Activity activity;
	private MeasureMngTaskFeedback measureMngFeedback;
	/**
	 * Set to "temp/shapes" under the cache directory at the start of doInBackground; every helper
	 * below reads it, so none may run before that.
	 */
	private File tempDir;
	/**
	 * Media names from attribute values are resolved against this directory, and its name becomes
	 * the folder of the media entries in the zip.
	 */
	private File mediaDir;

	/**
	 * When false, no media paths are collected and the serializer is told that multimedia is not
	 * attached.
	 */
	private boolean attachMultimedia = true;
	/**
	 * Stays null when the four-argument constructor is used, and is passed on unchanged to the
	 * shape writer.
	 */
	private ExportFilterParameters filterParameters;

	/**
	 * Path of the zip a successful export made, offered in the share picker from onPostExecute.
	 */
	private String zipPath;

	/**
	 * Charset from the app properties, used only for the shape files; the XML and SLD files are
	 * always written as UTF-8.
	 */
	private final String encoding;

	public MeasureMngExportTask(Activity activity,
			MeasureMngTaskFeedback measureMngFeedback, File vectorDir, boolean attachMultimedia) {
		encoding = AppProperties.getInstance().getMeasurementCharset();
		this.attachMultimedia = attachMultimedia;
		this.mediaDir = vectorDir;
		this.updateContext(activity, measureMngFeedback);
	}

	public MeasureMngExportTask(Activity activity,
			MeasureMngTaskFeedback measureMngFeedback, File vectorDir, boolean attachMultimedia, ExportFilterParameters exportParameters) {
		encoding = AppProperties.getInstance().getMeasurementCharset();
		this.attachMultimedia = attachMultimedia;
		this.mediaDir = vectorDir;
		this.filterParameters = exportParameters;
		this.updateContext(activity, measureMngFeedback);
	}

	/**
	 * Replaces the activity and the feedback receiver; later callbacks, string lookups and the
	 * share picker use whichever pair was set last.
	 */
	@Override
	public void updateContext(Activity activity,
			MeasureMngTaskFeedback measureMngFeedback) {
		this.activity = activity;
		this.measureMngFeedback = measureMngFeedback;
	}

	public void onProgressChange(String progressValue) {
		this.measureMngFeedback.onTaskProgressChange(progressValue);
	}

	public void onTaskFinish(MeasureMngTaskTag tag, boolean success,
			String message) {
		this.measureMngFeedback.onTaskFinish(tag, success, message);
	}

	@Override
	protected void onPreExecute() {
		// Unlocked again in onPostExecute.
		ScreenOrientationHelper.lockScreenOrientation(activity);
		super.onPreExecute();
	}

	@Override
	protected MeasureMngTaskResult doInBackground(String... layersNamesToExtract) {
		// getExternalCacheDir returns null when external storage is unavailable, so the internal
		// cache is used instead.
		tempDir = activity.getExternalCacheDir();
		if(tempDir == null) {
			tempDir = activity.getCacheDir();
		}
		tempDir = new File(tempDir, "temp");
		tempDir = new File(tempDir, "shapes");
		// A directory left from an earlier run is emptied, except for files whose names start with
		// the export file name, which keeps earlier zips.
		if(tempDir.exists()) {
			clearTempFiles();
		} else {
			tempDir.mkdirs();
		}

		int layersCount = layersNamesToExtract.length;
		// Checked after the temp directory is prepared, so a call with no names still clears old
		// temp files.
		if (layersCount == 0) {
			return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_settings_nothing_to_export));
		}

		int layerCounter = 1;
		// One helper hold serves the whole layer loop and is released in the finally block before
		// zipping, which needs no database.
		MetaDatabaseHelper metaHelper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);

		// Shared across all layers, so a media file named in several rows or layers is zipped only
		// once.
		final HashSet<String> mediaFiles = new HashSet<String>();

		try {
			for (String layerName : layersNamesToExtract) {
				createStructureFile(metaHelper, layerName, attachMultimedia, tempDir);

				// Published before the layer is exported, using integer division: with 3 layers
				// the values are 33, 66 and then 100.
				publishProgress(String.format(Locale.ENGLISH,
						activity.getString(R.string.measurement_export_progress_layer),
						layerCounter * 100 / layersCount));

				MeasureMngTaskResult res = exportLayer(metaHelper, layerName, mediaFiles, filterParameters);
				layerCounter++;
				// The first failing layer ends the run with its own message, or the generic one if
				// that is empty. No zip is made, and the temp files stay until the next run clears
				// them.
				if(!res.success) {
					String msg = StringUtils.isNullOrEmpty(res.resultMsg) ?
							activity.getString(R.string.measurement_export_progress_export_failed) : res.resultMsg;
							return new MeasureMngTaskResult(false, msg);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
		} finally {
			OpenHelperManager.releaseHelper();
		}

		MeasureMngTaskResult result = zipFiles(layersNamesToExtract, mediaFiles);
		// Removes the per-layer files but keeps the new zip, whose name starts with the export
		// file name, so the share picker can still open it.
		clearTempFiles();
		if(result.success) {
			// success
			zipPath = result.resultMsg;
			return new MeasureMngTaskResult(true, null);
		} else {
			// Any message from zipFiles is replaced here by the generic zipping-failed string.
			return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_zipping_failed));
		}
	}

	private String getFileName() {
		return activity.getString(R.string.measurement_export_file_name);
	}

	/**
	 * Only the top level of tempDir is scanned; any directory found is removed together with its
	 * content.
	 */
	private void clearTempFiles() {
		for (File file : tempDir.listFiles()) {
			if (!file.getName().startsWith(getFileName())) {
				if (file.isDirectory()) {
					FileHelper.deleteDirectoryWithContent(file);
				} else {
					file.delete();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(MeasureMngTaskResult result) {
		if (result.success) {
			showIntentPickerDialog(zipPath);
		}
		this.measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg);
		ScreenOrientationHelper.unlockScreenOrientation(activity);
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(String... progressValues) {
		// Only the first progress value is forwarded to the feedback.
		this.onProgressChange(progressValues[0]);
		super.onProgressUpdate(progressValues);
	}

	private void showIntentPickerDialog(String fileUri) {
		ShareIntentPicker fileSharePicker =
				new ShareIntentPicker();

		Bundle fileSharePickerArgs = new Bundle();
		// The picker receives the zip path under the "fileUriKey" argument.
		fileSharePickerArgs.putString("fileUriKey", fileUri);
		fileSharePicker.setArguments(fileSharePickerArgs);

		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// An earlier picker with the same tag is removed in the same transaction, so only one is
		// shown.
		Fragment prev = fm.findFragmentByTag("filePickerDialogFragment");
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.add(fileSharePicker, "filePickerDialogFragment");
		// The export may end after the activity has saved its state, e.g. once the user has left
		// the app.
		transaction.commitAllowingStateLoss();
	}

	private MeasureMngTaskResult zipFiles(String[] layerNamesToExtract,
			HashSet<String> mediaFiles) {

		String fileName = getFileName() +  
				new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH).format(new Date()) + ZIP_EXTENSION;

		// Parallel lists: the source file and its zip entry name share an index, so both lists
		// must always grow together.
		List<File> listForAdding = new ArrayList<File>();
		List<File> listForEntry = new ArrayList<File>();

		for(String layerName : layerNamesToExtract) {
			for(File file : tempDir.listFiles()) {
				// Each temp file whose base name equals the layer name is taken. For layer
				// "roads", for example, that covers "roads.shp", "roads.dbf", "roads.xml" and
				// "roads.sld".
				if(layerName.equals(FilenameUtils.getBaseName(file.getName()))) {
					listForAdding.add(new File(tempDir, file.getName()));
					listForEntry.add(new File(file.getName()));
				} else {
					// Case-insensitive match for the XML and SLD files, for example "Roads.xml"
					// for layer "roads". Such a file is added only when no entry with that name is
					// queued yet.
					if(file.getName().equalsIgnoreCase(layerName + STRUCTURE_EXTENTION) &&
							! containsStructureFile(listForEntry, layerName)) {
						// xml
						listForAdding.add(new File(tempDir, file.getName()));
						listForEntry.add(new File(file.getName()));
					} else {
						if(file.getName().equalsIgnoreCase(layerName + SLD_EXTENTION) &&
								! alreadyContains(listForEntry, file.getName())) {
							// sld
							listForAdding.add(new File(tempDir, file.getName()));
							listForEntry.add(new File(file.getName()));
						}
					}
				}
			}
		}

		if(mediaFiles.size() > 0) {
			for (String path : mediaFiles) {
				File mediaFile = new File(path);
				listForAdding.add(mediaFile);
				// Media go into a folder named after mediaDir: a file "a.jpg" with mediaDir named
				// "m" becomes the entry "m/a.jpg".
				listForEntry.add(new File(mediaDir.getName(), mediaFile.getName()));
			}
		}

		File zipFile = new File(tempDir, fileName);

		// Create a buffer for reading the files
		byte[] buf = new byte[2048];

		BufferedInputStream origin = null;
		FileOutputStream dest = null;
		try {
			File f = new File(zipFile.getPath());
			dest = new FileOutputStream(f);

			// Create a new ZipOutputStream
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));

			try {
				// Compress the files
				long readedBytes = 0;
				// The summed length of all inputs is the base of the zipping percentage.
				long totalFiles = 0;
				for(File file : listForAdding) {
					totalFiles += file.length();
				}

				int i = 0;
				for(File fileToZip : listForAdding) {
					FileInputStream fi = new FileInputStream(fileToZip);
					origin = new BufferedInputStream(fi, BUFFER);
					// Add ZIP entry to output stream.
					out.putNextEntry(new ZipEntry(listForEntry.get(i).getPath()));
					// Transfer bytes from the file to the ZIP file
					int count;
					while ((count = origin.read(buf, 0, BUFFER)) != -1) {
						out.write(buf, 0, count);
						// Computed from the bytes written before this chunk: a 4096-byte total
						// read in two 2048-byte chunks reports 0 and then 50.
						publishProgress(String.format(Locale.ENGLISH,
								activity.getString(R.string.measurement_export_progress_zipping),
								100 * readedBytes / totalFiles));
						readedBytes += count;
					}

					// Complete the entry
					out.closeEntry();
					origin.close();
					i++;
				}
			} finally {
				// Closing the zip stream finishes the archive before the underlying file stream is
				// closed.
				out.close();
				dest.close();
				if (origin != null)
					origin.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_zipping_failed));
		} catch (IOException e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_zipping_failed));
		}

		// On success the message carries the zip's absolute path, which doInBackground stores in
		// zipPath.
		return new MeasureMngTaskResult(true, zipFile.getAbsolutePath());
	}

	/**
	 * Case-insensitive match on the plain name of each queued entry.
	 */
	private boolean alreadyContains(List<File> list, String fileName) {
		for(File file : list) {
			if(file.getName().equalsIgnoreCase(fileName)) {
				return true;
			}
		}
		return false;
	}

	private boolean containsStructureFile(List<File> list, String layerName) {
		for(File file : list) {
			if(file.getName().equalsIgnoreCase(layerName + STRUCTURE_EXTENTION)) {
				return true;
			}
		}
		return false;
	}

	private MeasureMngTaskResult exportLayer(MetaDatabaseHelper metaHelper, String layerName, HashSet<String> listOfPhotos, ExportFilterParameters filterParameters) {
		try {
			AttributeMaxLength[] maxLengths = getAttributeMaxLengths(metaHelper, layerName);
			// Writes the layer's shape files into tempDir, filtered by filterParameters and with
			// column sizes from maxLengths.
			boolean isSuccessful = AMLDatabase.getInstance().createShapeFilesWithFilteredData(layerName, encoding, tempDir, maxLengths, metaHelper, filterParameters);

			if(!isSuccessful) {
				return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
			} else {
				if(attachMultimedia) {
					List<AttributeTableItem> list;
					try {
						list = AMLDatabase.getInstance().getAttributeTableItems(metaHelper, layerName, null, 0);
					} catch (dorvoza.Exception e) {
						e.printStackTrace();
						return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_attributes_error));
					}
					if(list != null && list.size() > 0) {
						// Column types are read from the first row and applied to every row.
						List<LayerVectorAttributeType> types = list.get(0).getTypes();
						ArrayList<Integer> indexes = new ArrayList<Integer>();
						for (int i=0; i < types.size(); i++) {
							LayerVectorAttributeType type = types.get(i);
							// Only photo, movie and record columns are treated as holding media
							// file names.
							if(type.equals(LayerVectorAttributeType.PHOTO) ||
									type.equals(LayerVectorAttributeType.MOVIE) ||
									type.equals(LayerVectorAttributeType.RECORD)) {
								indexes.add(Integer.valueOf(i));
							}
						}
						for(AttributeTableItem row : list) {
							for(Integer index : indexes) {
								// A cell may hold several names separated by ';': "a.jpg;b.jpg"
								// gives two names, each resolved against mediaDir.
								ArrayList<String> values = StringUtils.splitStringByChar(row.getValues().get(index.intValue()), ';');
								if(values.size() > 0) {
									for(String media : values) {
										File file = new File(mediaDir, media);
										// Missing files are logged and left out of the set, so
										// they are not zipped.
										if(file.exists()) {
											listOfPhotos.add(file.getAbsolutePath());
										} else {
											Log.w(TAG.toString(), "File " + file.getName() + " doesnt exist!");
										}
									}
								}
							}
						}
					}
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			return new MeasureMngTaskResult(false, activity.getString(R.string.measurement_export_progress_export_failed));
		}

		return new MeasureMngTaskResult(true, null);
	}

	/**
	 * Writes layerName.xml with the serialized layer structure and layerName.sld with the style of
	 * the matching map layer into tempDir, replacing earlier files. An SQLException is only
	 * printed, so the caller goes on to export the layer; true is returned whenever nothing is
	 * thrown.
	 */
	private boolean createStructureFile(MetaDatabaseHelper metaHelper,
			String layerName, boolean attachMultimedia, File tempDir) throws IOException, NoSuchAlgorithmException {

		LayerVectorSerializer serializer = new LayerVectorSerializer();

		try {
			MapLayer mapLayer = QueryHelper.getMapLayerForMeasurementLayer(metaHelper, layerName);

			File xml = new File(tempDir, layerName + STRUCTURE_EXTENTION);
			File sld = new File(tempDir, layerName + SLD_EXTENTION);

			if(xml.exists()) {
				xml.delete();
			}
			if(! xml.exists()) {
				xml.createNewFile();
			}

			if(sld.exists()) {
				sld.delete();
			}
			if(! sld.exists()) {
				sld.createNewFile();
			}

			String structure = serializer.serialize(metaHelper, layerName, attachMultimedia);
			String sldString = mapLayer.getStyle().getSldXml();

			writeToFile(xml, structure);
			writeToFile(sld, sldString);

		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}

		return true;
	}

	private void writeToFile(File file, String data) throws IOException {
		// The text is encoded as UTF-8 and copied through a 4 KB buffer. The output stream is
		// closed before the input stream, each in its own finally block.
		InputStream input = new ByteArrayInputStream(data.getBytes(Charsets.UTF_8));
		try {
			OutputStream output = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int n = 0;
				while (-1 != (n = input.read(buffer))) {
					output.write(buffer, 0, n);
				}
				output.flush();
			} finally {
				output.close();
			}
		} finally {
			input.close();
		}
	}

	/**
	 * Builds one entry per non-geometry attribute, in query order, holding the column name, the
	 * maximum length and the DBF type character. STRING and DICTIONARY attributes use their
	 * declared length; other types use the default length for their type.
	 */
	private AttributeMaxLength[] getAttributeMaxLengths(
			MetaDatabaseHelper metaHelper, String layerName)
					throws SQLException {
		List<LayerVectorAttribute> mainList = QueryHelper.getAttributesForVectorLayer(metaHelper, layerName);
		List<LayerVectorAttribute> list = new ArrayList<LayerVectorAttribute>();

		for (LayerVectorAttribute attr : mainList) {
			if(! LayerVectorAttributeType.isGeometryAttribute(attr.getTypeEnum())) {
				list.add(attr);
			}
		}

		AttributeMaxLength[] arr = new AttributeMaxLength[list.size()];
		for(int i = 0; i < arr.length; i++) {
			LayerVectorAttribute attr = list.get(i);
			char dbfType = LayerVectorAttributeType.getDbfType(attr.getTypeEnum());

			int len = attr.getTypeEnum().equals(LayerVectorAttributeType.STRING) ||
					attr.getTypeEnum().equals(LayerVectorAttributeType.DICTIONARY) ?
					attr.getLength() : LayerVectorAttributeValue.getAttributeDefaultLength(attr.getTypeEnum());
					arr[i] = new AttributeMaxLength(attr.getColumnName(), len, dbfType);
		}

		return arr;
	}
}
