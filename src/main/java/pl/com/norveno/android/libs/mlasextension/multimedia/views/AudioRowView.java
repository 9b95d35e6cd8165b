/*
 * Multimedia row for audio recordings that runs BaseMultimediaRow's list and playback handling
 * with the RECORD type and adds two ways to get new audio. Tapping the first list position in
 * editable mode opens a dialog offering to record or to pick a file; other positions, or any
 * position when read-only, go to the base class to be played. Each action first checks that some
 * app can handle its intent, reserves an output file, notifies the new-item listener and then
 * starts the external activity for a result with its own request code.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;

public class AudioRowView extends BaseMultimediaRow {
    /**
     * The two request codes differ so the activity receiving the result can tell a recording from
     * a picked file.
     */
    public static final int CAPTURE_VOICE_ACTIVITY_REQUEST_CODE = 300;
    public static final int PICK_VOICE_ACTIVITY_REQUEST_CODE = 350;
    private static final String AUDIO_INTENT_DATA_TYPE = "audio/*";

    /**
     * The dialog handler matches entries by their title resource, not by position, so reordering
     * this array does not change which action runs.
     */
    private static final ActionItem[] actionItems = new ActionItem[]{
            new ActionItem(R.drawable.layer_measurement_record_voice, R.string.gps_measurment_save_layer_multimedia_tab_record_voice),
            new ActionItem(R.drawable.content_new_dark, R.string.gps_measurment_save_layer_multimedia_tab_add_voice)
    };

    public AudioRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AudioRowView, 0, 0);
        try {
            // readOnly defaults to true when the XML sets no audioReadOnly value.
            readOnly = a.getBoolean(R.styleable.AudioRowView_audioReadOnly, true);
            init(SaveSurveyActivity.MultimediaType.RECORD);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void setReadOnlyMode(boolean mode) {
        updateReadOnly(mode);
    }

    public AudioRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AudioRowView, 0, 0);
        try {
            readOnly = a.getBoolean(R.styleable.AudioRowView_audioReadOnly, true);
            init(SaveSurveyActivity.MultimediaType.RECORD);
        } finally {
            a.recycle();
        }
    }

    /**
     * Unlike the other constructors, this one reads no attributes and does not set readOnly
     * itself.
     */
    public AudioRowView(Context context) {
        super(context);
        init(SaveSurveyActivity.MultimediaType.RECORD);
    }

    private void showDialogOnItem(final ActionItem[] actionItems) {
        final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
        dlgAlert.setAdapter(new ActionItemAdapter(getContext(), actionItems), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (actionItems[which].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_record_voice) {
                    recordAudio();
                } else if (actionItems[which].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_voice) {
                    addAudio();
                }
            }
        });

        AlertDialog alert = dlgAlert.create();
        alert.setCanceledOnTouchOutside(true);
        // Requested before show(), as a window feature has to be set before the dialog's content
        // is created.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    private void addAudio() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        // When no app can take the pick intent, a dialog naming the missing pick-voice capability
        // is shown instead. getContext() must be an Activity for both the fragment manager and the
        // result call.
        if (getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            final ShowNoActivityForIntentDialogCommand showDialogCommand = new ShowNoActivityForIntentDialogCommand(((Activity) getContext()).getFragmentManager(), new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.PICK_VOICE});
            showDialogCommand.executeCommand();
        } else {
            Uri output = getOutputMediaFileUri(3);
            // No output location could be reserved: an error toast is shown, and no listener is
            // notified and no activity started.
            if (output == null) {
                Toast.makeText(((Activity) getContext()), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
                return;
            }
            // The listener is told before the picker starts, here with the full path of the
            // reserved file, whereas recordAudio passes only its last path segment.
            notifyOnNewItemListener(1, output.getPath(), attrName);
            ((Activity) getContext()).startActivityForResult(intent, PICK_VOICE_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public void loadItems(ArrayList<File> items, int type){
        this.addItemsToAdapter(items, type);
    }

    private void recordAudio() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

        if (getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            Uri output = getOutputMediaFileUri(3);
            if (output == null) {
                Toast.makeText(((Activity) getContext()), R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
                return;
            }
            notifyOnNewItemListener(2, output.getLastPathSegment(), attrName);
            ((Activity) getContext()).startActivityForResult(intent, CAPTURE_VOICE_ACTIVITY_REQUEST_CODE);
        } else {
            final ShowNoActivityForIntentDialogCommand showDialogCommand = new ShowNoActivityForIntentDialogCommand(((Activity)getContext()).getFragmentManager(), new NoActivityForIntentDialog.ExternalIntents[]{NoActivityForIntentDialog.ExternalIntents.RECORD_VOICE});
            showDialogCommand.executeCommand();
        }
    }

    @Override
    public void addCreateNewItem(String newItem, String attrName) {
        super.addCreateNewItem(newItem, attrName);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 acts as the add entry only in editable mode; when read-only it goes on for
        // playback like any other item.
        if (position == 0 && !readOnly) {
            showDialogOnItem(actionItems);
        } else {
            super.onItemClick(position, NoActivityForIntentDialog.ExternalIntents.PLAY_AUDIO, AUDIO_INTENT_DATA_TYPE);
        }
    }
}
