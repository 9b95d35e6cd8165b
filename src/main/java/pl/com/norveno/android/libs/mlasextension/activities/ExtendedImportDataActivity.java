/*
 * Imports data from an extracted archive. It searches the extracted tree for a survey directory
 * and imports it with a MeasureMngImportTask. For OSM data it starts ImportOSMDataService, either
 * with the OSM directory it found or with a clean action when there is none. Task progress goes to
 * a progress dialog, and completion is sent as a local import-result broadcast. The chosen
 * directory and the extracted flag are saved in the instance state and restored before
 * super.onCreate.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.osm.ImportOSMDataService;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngImportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;

public class ExtendedImportDataActivity extends ImportDataActivity
    implements MeasureMngTaskFeedback {
  private static final String MEASUREMENT_DIR_NAME = "pomiary";
  private static final String OSM_DIR_NAME = "osm";
  private static final String DIRECTORY_NAME = "directory_name";
  private static final String IS_FILE_EXTRACTED = "is_file_extracted";
  private static final String DROPBOX_PICKED_FILE = "dropbox_picked_file";
  private File directoryName;
  private boolean isFileExtracted;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Bundle bundle = getIntent().getExtras();

    // The fields are restored from the saved bundle before super.onCreate runs.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(DIRECTORY_NAME)) {
        this.directoryName = new File(savedInstanceState.getString(DIRECTORY_NAME));
      }
      this.isFileExtracted = savedInstanceState.getBoolean(IS_FILE_EXTRACTED);
    }

    super.onCreate(savedInstanceState);

    // A file passed under this extra is handed to onFilePicked only on first creation, so
    // recreating the activity does not pick it again.
    if (savedInstanceState == null && bundle != null && bundle.containsKey(DROPBOX_PICKED_FILE)) {
      onFilePicked(new File(bundle.getString(DROPBOX_PICKED_FILE)));
    }
  }

  @Override
  public boolean importSurveys(File extractFilesPath, boolean isFileExtracted) {
    this.isFileExtracted = isFileExtracted;
    // The task is created even when no directory is found, but it runs only when one is found. The
    // return value tells the caller whether the survey import started.
    MeasureMngImportTask measureMngImportTask = new MeasureMngImportTask(this, this, false);
    directoryName = getSurveyFile(extractFilesPath.listFiles());
    if (directoryName != null) {
      measureMngImportTask.execute(directoryName);
      return true;
    }
    return false;
  }

  @Override
  public boolean importOSM(File extractFilesPath) {
    File osmFile = getOsmDirectory(extractFilesPath.listFiles());
    if (osmFile != null) {
      Intent osmImportIntent = new Intent(this, ImportOSMDataService.class);
      osmImportIntent.setAction("importUnzipedOSMPackage");
      osmImportIntent.putExtra("importUnzipedOSMPackagePath",
          osmFile.getAbsolutePath());
      // updateOnlyMode from the parent adds the remove-old-data flag to the OSM import.
      if (updateOnlyMode) {
        osmImportIntent.putExtra("dataRemoveOld", true);
      }
      startService(osmImportIntent);
    } else {
      // With no OSM directory, a clean action is sent instead. The method returns true in both
      // cases.
      Intent osmClearIntent = new Intent(this, ImportOSMDataService.class);
      osmClearIntent.setAction("cleanOsmLayersAction");
      startService(osmClearIntent);
    }
    return true;
  }

  /**
   * Depth-first search. It returns the first directory whose name contains OSM_DIR_NAME. Otherwise
   * it descends into other directories, skipping the survey one, and returns the first match found
   * there. Later siblings are searched when a subtree has no match: for [a/, osm/], osm/ is found.
   */
  private File getOsmDirectory(File[] fileList) {
    if (fileList != null) {
      for (int i = 0; i < fileList.length; i++) {
        if (fileList[i].isDirectory() && fileList[i].getName().contains(OSM_DIR_NAME)) {
          return fileList[i];
        } else {
          if (fileList[i].isDirectory()
              && !fileList[i].getName().equalsIgnoreCase(MEASUREMENT_DIR_NAME)) {
            File found = getOsmDirectory(fileList[i].listFiles());
            if (found != null) {
              return found;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Works like getOsmDirectory: a depth-first search returning the first directory whose name
   * contains "pomiary". While descending it skips directories named osm, ignoring case. For
   * example, [osm/, data/pomiary/] gives data/pomiary.
   */
  private File getSurveyFile(File[] fileList) {
    if (fileList != null) {
      for (int i = 0; i < fileList.length; i++) {
        if (fileList[i].isDirectory() && fileList[i].getName().contains(MEASUREMENT_DIR_NAME)) {
          return fileList[i];
        } else {
          if (fileList[i].isDirectory() && !fileList[i].getName().equalsIgnoreCase(OSM_DIR_NAME)) {
            File found = getSurveyFile(fileList[i].listFiles());
            if (found != null) {
              return found;
            }
          }
        }
      }
    }
    return null;
  }

  @Override
  public void onTaskProgressChange(String message) {
    updateMeasureMngProgressDialog(message);
  }

  @Override
  public void onTaskFinish(MeasureMngTaskTag tag, boolean success, final String message) {
    // The broadcast always marks the file as extracted. Success maps to SUCCESS and failure to
    // FAILED_ON_UPDATING_PROJECT.
    Intent intent = new Intent("importProgressAction");
    intent.putExtra("importFinishIsFileExtracted", true);
    intent.putExtra("importFinishResultParam",
        success ? AMLDatabaseImportResult.SUCCESS : AMLDatabaseImportResult.FAILED_ON_UPDATING_PROJECT);
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }

  private void updateMeasureMngProgressDialog(String message) {
    ProgressInfoDialogFragment.showOrUpdate(this, message);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // directoryName is saved only when it is set, which is why onCreate checks containsKey before
    // reading it.
    if (this.directoryName != null) {
      outState.putString(DIRECTORY_NAME, this.directoryName.getAbsolutePath());
    }
    outState.putBoolean(IS_FILE_EXTRACTED, this.isFileExtracted);
    super.onSaveInstanceState(outState);
  }
}
