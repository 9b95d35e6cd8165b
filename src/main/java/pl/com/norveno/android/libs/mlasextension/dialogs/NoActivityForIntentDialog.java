/*
 * Warns that no installed app can handle some external actions, listing each one. The caller
 * passes the actions through setIntents before showing. They are saved in instance state and read
 * back in onCreateDialog when the fragment is recreated. Each action is shown by its localized
 * name from resources, or by its enum constant name when no string exists.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlasextension.R;

public class NoActivityForIntentDialog extends DialogFragment {

    public enum ExternalIntents {
        TAKE_PHOTO,
        PICK_PHOTO,
        RECORD_MOVIE,
        PICK_MOVIE,
        RECORD_VOICE,
        PICK_VOICE,
        OPEN_PHOTO,
        PLAY_MOVIE,
        PLAY_AUDIO
    }

    public static final String TAG = NoActivityForIntentDialog.class.getSimpleName();

    private static final String KEY_INTENTS = "intents";

    /**
     * Must be set, either by setIntents or from saved state, before onCreateDialog builds the
     * message.
     */
    private ExternalIntents intents [];

    public void setIntents(ExternalIntents [] intents){
        this.intents = intents;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_INTENTS, intents);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A recreated fragment is a new instance whose field is null, so the saved array is used
        // only in that case. A value set through setIntents takes precedence.
        if (intents == null && savedInstanceState != null) {
            intents = (ExternalIntents[]) savedInstanceState.getSerializable(KEY_INTENTS);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        return builder.setTitle(R.string.dialog_title_warning)
                .setIcon(R.drawable.ic_action_about)
                .setMessage(buildCommunicate()).setPositiveButton(R.string.ok,null).create();
    }

    private String buildCommunicate(){
        StringBuilder builder = new StringBuilder();

        // The message is the title line followed by one line per action, each ending with a
        // newline.
        builder.append(getString(R.string.externalintents_title));
        builder.append("\n");

        for (ExternalIntents intent : intents) {
            builder.append(getEnumNameFromResources(intent));
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Falls back to name() when ResourcesHelper returns null, so a constant without a string still
     * appears, for example as PLAY_AUDIO.
     */
    private String getEnumNameFromResources(Enum<?> en) {
        String result = ResourcesHelper.getStringForEnum(getActivity(), en);
        if (result != null) {
            return result;
        }
        return en.name();
    }
}
