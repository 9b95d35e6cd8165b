/*
 * Collects the shapefiles under a chosen folder or ZIP and turns each file name into a layer name.
 * It starts VectorGroupImporterService with those pairs plus the picked EPSG code, encoding and
 * XML flag. The service's ImportStatusEvents then drive the screen: status changes update the
 * progress text, and the final event sets the result and ends the import view. progressText and
 * importSuccessful come from the base class.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mapdata.db.utils.DecompressHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.VectorFileAndNamePair;
import pl.com.norveno.android.services.VectorGroupImporterService;
import pl.com.norveno.android.services.VectorGroupImporterService.ImportStatusEvent;

/**
 * Imports every shapefile of a folder (or of a ZIP archive, unpacked first) as one vector layer
 * each, named after its file, in the last picked CRS and encoding. Progress and the result come
 * from VectorGroupImporterService through the EventBus.
 */
public class AddVectorGroupActivity extends BaseLayerGroupImportActivity {

	public static final String SELECTED_FOLDER = "selectedFolder";
	public static final String IGNORE_XML_DEFINITION = "ignoreXmlDefinition";
	/**
	 * Cache subfolder where a picked ZIP is unpacked; it is emptied before each unpack.
	 */
	private static final String UNPACK_DIR = "vector_group_import";

	@Override
	protected void onStart() {
		super.onStart();
		// Registration lasts only from onStart to onStop, so events the service posts while the
		// screen is stopped do not reach it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	protected void startImportService(Bundle extras) {
		String selected = extras != null ? extras.getString(SELECTED_FOLDER) : null;
		List<File> shapefiles = selected == null ? new ArrayList<File>() : findShapefiles(new File(selected));
		// A null extras bundle or a missing folder also lands here, which is why extras is known
		// to be non-null further down.
		if (shapefiles.isEmpty()) {
			onImportFinished(getString(R.string.vector_group_import_no_files));
			return;
		}
		VectorFileAndNamePair[] pairs = new VectorFileAndNamePair[shapefiles.size()];
		for (int i = 0; i < pairs.length; i++) {
			File f = shapefiles.get(i);
			// Names come only from the file name, so two shapefiles with the same base name in
			// different subfolders get the same layer name.
			pairs[i] = new VectorFileAndNamePair(layerNameOf(f.getName()), f.getAbsolutePath());
		}
		Intent intent = new Intent(this, VectorGroupImporterService.class);
		intent.putExtra(VectorGroupImporterService.FILE_AND_NAME_PAIRS, pairs);
		intent.putExtra(VectorGroupImporterService.EPSG_KEY, pickedEpsg());
		intent.putExtra(VectorGroupImporterService.ENCODING_KEY, pickedEncoding());
		intent.putExtra(VectorGroupImporterService.IGNORE_XML_DEFINITION, extras.getBoolean(IGNORE_XML_DEFINITION, false));
		startService(intent);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onImportStatus(ImportStatusEvent event) {
		// Any status other than CHANGE_STATUS is taken as the final one.
		if (event.getStatusType() == ImportStatusEvent.StatusType.CHANGE_STATUS) {
			progressText.setText(event.getStatusMessage());
		} else {
			importSuccessful = event.isImportSuccessful();
			if (importSuccessful) {
				AppProperties.getInstance().setMapNeedsReload(true);
				setResult(RESULT_OK);
			}
			onImportFinished(getString(importSuccessful ? R.string.vector_group_import_success : R.string.vector_group_import_failed));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close) {
			// RESULT_OK is set again on close so that a successful import is still reported when
			// the activity finishes.
			if (importSuccessful)
				setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * The .shp files of a folder, or of a ZIP archive unpacked into the cache, sorted by name.
	 */
	private List<File> findShapefiles(File selected) {
		File dir = selected;
		if (selected.isFile() && selected.getName().toLowerCase().endsWith(".zip")) {
			File cache = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
			dir = new File(cache, UNPACK_DIR);
			// Removing the previous unpack first keeps the shapefiles of an earlier archive out of
			// this import.
			deleteRecursively(dir);
			dir.mkdirs();
			InputStream in = null;
			try {
				in = new FileInputStream(selected);
				DecompressHelper.unzip(in, dir.getAbsolutePath());
			} catch (IOException e) {
				// If opening or unpacking throws IOException, no files are returned and the caller
				// shows the no-files message.
				return new ArrayList<File>();
			} finally {
				if (in != null)
					try { in.close(); } catch (IOException ignored) { }
			}
		}
		List<File> result = new ArrayList<File>();
		collectShapefiles(dir, result);
		// Files sort by full path, so the service receives them folder by folder in name order.
		java.util.Collections.sort(result);
		return result;
	}

	private static void collectShapefiles(File dir, List<File> result) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory())
				collectShapefiles(f, result);
			else if (f.getName().toLowerCase().endsWith(".shp"))
				result.add(f);
		}
	}

	private static void deleteRecursively(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteRecursively(c);
		// Children are deleted first because File.delete removes a folder only when it is empty;
		// failed deletes are ignored.
		f.delete();
	}

	/**
	 * Layer name from a file name: the base name without diacritics, other characters than
	 * letters, digits and '_' replaced with '_', and a leading digit prefixed with "v"
	 * ("Drogi leśne 2.shp" gives "Drogi_lesne_2").
	 */
	static String layerNameOf(String fileName) {
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		// ł and Ł are replaced by hand because NFD has no decomposition for them. Other accented
		// letters split into a base letter plus a combining mark, which \p{M} removes.
		String plain = Normalizer.normalize(base.replace('ł', 'l').replace('Ł', 'L'), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "");
		String name = plain.replaceAll("[^A-Za-z0-9_]", "_");
		// Example: "2020.shp" gives "v2020". ".shp" has its dot at index 0, so the whole name is
		// kept and becomes "_shp".
		if (name.isEmpty() || Character.isDigit(name.charAt(0)))
			name = "v" + name;
		return name;
	}

	private int pickedEpsg() {
		String code = EPSGLastChoicePersister.getLastPickedEPSGCodeForAll(this);
		try {
			// The last EPSG choice is used when it is set; a missing or non-numeric value falls
			// back to the default_epsg resource.
			return Integer.parseInt(code != null ? code : getString(R.string.default_epsg));
		} catch (NumberFormatException e) {
			return Integer.parseInt(getString(R.string.default_epsg));
		}
	}

	private String pickedEncoding() {
		String encoding = EncodingLastChoicePersister.getLastPickedEncodingCode(this);
		// Without a remembered choice, the app's measurement charset is sent as the encoding.
		return encoding != null ? encoding : AppProperties.getInstance().getMeasurementCharset();
	}
}
