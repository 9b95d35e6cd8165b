/*
 * Records the names of multimedia files that a survey edit marked for removal and of files it
 * added, so that either set can later be deleted from the shared multimedia directory. Both name
 * lists survive instance-state saving through onSaveInstanceState and onRestoreState under fixed
 * Bundle keys.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class SurveyMultimediaRemover {

    private static final String SURVEY_REMOVED_MULTIMEDIA = "surveyRemovedMultimedia";
    private static final String SURVEY_ADDED_MULTIMEDIA = "surveyAddedMultimedia";
    private ArrayList<String> removedMultimedia;
    private ArrayList<String> addedMultimedia;

    public SurveyMultimediaRemover() {
        removedMultimedia = new ArrayList<String>();
        addedMultimedia = new ArrayList<String>();
    }

    public void onRestoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(SURVEY_REMOVED_MULTIMEDIA)) {
            // A null Bundle or a missing key resets the list to empty, which drops any names
            // collected before the restore.
            removedMultimedia = savedInstanceState.getStringArrayList(SURVEY_REMOVED_MULTIMEDIA);
        } else {
            removedMultimedia = new ArrayList<String>();
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(SURVEY_ADDED_MULTIMEDIA)) {
            addedMultimedia = savedInstanceState.getStringArrayList(SURVEY_ADDED_MULTIMEDIA);

        } else {
            addedMultimedia = new ArrayList<String>();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(SURVEY_REMOVED_MULTIMEDIA, this.removedMultimedia);
        outState.putStringArrayList(SURVEY_ADDED_MULTIMEDIA, this.addedMultimedia);
    }

    /**
     * Names are resolved against the multimedia directory when files are deleted. A duplicate name
     * leads to one deletion, because the second pass finds no file.
     */
    public void addRemovedFile(String fileName) {
        removedMultimedia.add(fileName);
    }


    public void addAddedFile(String fileName) {
        addedMultimedia.add(fileName);
    }

    /**
     *  Usuwnie plików wyznaczonych do usunięcia
     */
    public void removeRemovedFiles() {
        removeFiles(removedMultimedia);
    }

    /**
     *  Usuwanie dodanych plików
     */
    public void removeAddedFiles() {
        removeFiles(addedMultimedia);
    }


   private void removeFiles (ArrayList<String> array){

       // A null or empty list does nothing. Missing files are skipped, and the result of delete is
       // not checked, so a file that fails to delete still has its name cleared.
       if(array != null && array.size() > 0) {
           File multimediaDir = MultimediaStorage.getInstance().getMultimediaDir();
           for (String fileToRemoveName : array) {
               File fileToRemove = new File(multimediaDir, fileToRemoveName);
               if (fileToRemove.exists()) {
                   fileToRemove.delete();
               }
           }
           // After clearing, a second call does nothing until new names are added.
           array.clear();
       }
    }
}
