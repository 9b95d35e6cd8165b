/*
 * Shows a two-entry action list for one multimedia kind (photo, movie or voice record) and reports
 * the user's choice to the hosting activity. The kind and a column name arrive in the fragment
 * arguments, are copied into fields in onCreateDialog, and are written back in onSaveInstanceState
 * so a recreated dialog restores them from saved state instead. Clicking an entry calls the
 * activity's AddMultimediaDialogListener with the kind, the column name and whether the first,
 * capture entry was picked. The neutral button only closes the dialog.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity.MultimediaType;

public class AddMultimediaDialog extends DialogFragment {
    public static final String TAG = AddMultimediaDialog.class.getSimpleName();

    public static final String MULTIMEDIA_TYPE = "multimediaType";
    public static final String MULTIMEDIA_COLUMN_NAME = "multimediaColumnName";

    private MultimediaType multimediaType;
    private String multimediaColumnName;

    /**
     * Must be implemented by the hosting activity. The click listener casts getActivity() to it
     * without a check, so any other host throws ClassCastException on the first click.
     */
    public interface AddMultimediaDialogListener {
        public void onPickNewOrExisting(final MultimediaType multimediaType,
                final String multimediaColumnName, final boolean newPick);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes priority over the arguments, so after recreation the values come from
        // what onSaveInstanceState stored.
        if (savedInstanceState != null) {
            multimediaType = (MultimediaType) savedInstanceState.getSerializable(MULTIMEDIA_TYPE);
            multimediaColumnName = savedInstanceState.getString(MULTIMEDIA_COLUMN_NAME);
        } else {
            multimediaType = (MultimediaType) getArguments().getSerializable(MULTIMEDIA_TYPE);
            multimediaColumnName = getArguments().getString(MULTIMEDIA_COLUMN_NAME);
        }
        ActionItemAdapter adapter = new ActionItemAdapter(getActivity(),
                prepareActionItems(multimediaType), R.dimen.button_size_forced_small, null);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((AddMultimediaDialogListener) getActivity())
                        .onPickNewOrExisting(multimediaType, multimediaColumnName, which == 0);
            }
        };
        return new AlertDialog.Builder(getActivity()).setAdapter(adapter, listener)
                .setNeutralButton(R.string.cancel, null).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(MULTIMEDIA_TYPE, multimediaType);
        outState.putString(MULTIMEDIA_COLUMN_NAME, multimediaColumnName);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the list in a fixed order, capture first and add-existing second, which the click
     * listener relies on when it tests which == 0. A type outside PHOTO, MOVIE and RECORD leaves
     * the list empty, and a null type makes the enum switch throw NullPointerException.
     */
    private List<ActionItem> prepareActionItems(MultimediaType multimediaType) {
        List<ActionItem> result = new ArrayList<ActionItem>();
        switch (multimediaType) {
            case PHOTO:
                result.add(new ActionItem(R.drawable.layer_measurement_take_photo,
                        R.string.gps_measurment_save_layer_multimedia_tab_take_picture));
                result.add(new ActionItem(R.drawable.ic_action_new,
                        R.string.gps_measurment_save_layer_multimedia_tab_add_picture));
                break;
            case MOVIE:
                result.add(new ActionItem(R.drawable.layer_measurement_record_video,
                        R.string.gps_measurment_save_layer_multimedia_tab_record_video));
                result.add(new ActionItem(R.drawable.ic_action_new,
                        R.string.gps_measurment_save_layer_multimedia_tab_add_video));
                break;
            case RECORD:
                result.add(new ActionItem(R.drawable.layer_measurement_record_voice,
                        R.string.gps_measurment_save_layer_multimedia_tab_record_voice));
                result.add(new ActionItem(R.drawable.ic_action_new,
                        R.string.gps_measurment_save_layer_multimedia_tab_add_voice));
                break;
        }
        return result;
    }
}
