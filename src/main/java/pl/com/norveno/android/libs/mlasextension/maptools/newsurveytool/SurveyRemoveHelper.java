/*
 * Asks the user to confirm removal of one measured feature, then removes it off the main thread.
 * After confirmation, an AsyncTask shows a progress dialog fragment, looks up the feature's GUID
 * by layer name and primary key, deletes the multimedia tied to that GUID and then the geometry
 * itself. It then removes the progress dialog, notifies the feedback listener and clears map
 * caches before the map is redrawn. The database work runs in doInBackground, and the fragment and
 * map calls run in onPreExecute and onPostExecute on the main thread.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.AsyncTask;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class SurveyRemoveHelper {

    public interface SurveyRemoveHelperFeedback {
        public void onRemoveMeasurement();
    }

    /**
     * Public and may be null; when it is null, the completion callback is skipped.
     */
    public SurveyRemoveHelperFeedback feedback;

    public SurveyRemoveHelper(SurveyRemoveHelperFeedback feedback){
        this.feedback = feedback;
    }

    public void showRemoveGeometryDialog(final Activity activity, final MetaDatabaseHelper helper, final String layerName, final Long pkuid) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.delete_selected_attributes))
                .setMessage(R.string.gps_measurment_remove_geometry_warning)
                .setPositiveButton(R.string.remove,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button starts removal; the cancel button has a
                                // null listener, so it just closes the dialog.
                                removeGeometryTask(activity, helper, layerName, pkuid);
                            }
                        }).setNeutralButton(R.string.cancel, null).create()
                .show();
    }


    private void removeGeometryTask(final Activity activity,
                                    final MetaDatabaseHelper helper,
                                    final String layerName,
                                    final Long pkuid) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                ProgressInfoDialogFragment progressInfoDialogFragment = new ProgressInfoDialogFragment();
                progressInfoDialogFragment.setProgressInfo(activity
                        .getString(R.string.layermeasurementtool_removing_measurement));
                // The dialog is added under ProgressInfoDialogFragment.TAG so that onPostExecute
                // can find it by the same tag and remove it.
                activity.getFragmentManager().beginTransaction()
                        .add(progressInfoDialogFragment, ProgressInfoDialogFragment.TAG).commit();
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                String guid;
                try {
                    // The GUID is looked up first because both the multimedia removal and the
                    // geometry removal are keyed by GUID, not by pkuid.
                    guid = AMLDatabase.getInstance().getGeometryGuid(
                            layerName, pkuid);
                    /**
                     * Removing all multimedia connected with removed feature
                     */
                    MultimediaRemover.removeMultimediaByObject(AMLDatabase.getInstance(), helper, layerName,
                            guid);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure here is only logged. The feature is then not removed and
                    // onPostExecute still closes the progress dialog.
                    return null;
                }
                // Removing feature
                AMLDatabase.getInstance().removeMeasuredGeometry(layerName,
                        guid);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                FragmentManager fragmentManager = activity
                        .getFragmentManager();

                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();

                // If no fragment has that tag, the remove step is skipped and the empty
                // transaction is still committed.
                Fragment fragment = fragmentManager
                        .findFragmentByTag(ProgressInfoDialogFragment.TAG);

                if (fragment != null) {
                    fragmentTransaction.remove(fragment);
                }

                try {
                    // commitAllowingStateLoss lets the dialog be removed even after the activity
                    // has saved its state. Any IllegalStateException is printed, and the remaining
                    // steps still run.
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                // The listener is called even when doInBackground failed and nothing was removed.
                if (feedback != null) {
                    feedback.onRemoveMeasurement();
                }

                final MapComponent mapComponent = MapComponent.getInstance();
                // Both caches are cleared before invalidateMapView, so the map view is redrawn
                // without reusing their earlier contents.
                mapComponent.clearMeasurementCache(true);
                BitmapLruCache.getInstance().clear();
                mapComponent.invalidateMapView();

                super.onPostExecute(result);
            }

        }.execute();
    }
}
