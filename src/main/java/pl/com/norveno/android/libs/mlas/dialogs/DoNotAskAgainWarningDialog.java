/*
 * Shows a warning with a "do not ask again" checkbox that cannot be closed by back or outside
 * taps. Its text, title, preference key and extra data come from arguments or saved state. On OK,
 * a checked box stores false under the given key in a private preferences file. Callers can query
 * that flag through shouldBeShown before showing the dialog again. OK also sends a local broadcast
 * carrying the key and the extra data so the caller can continue its action, while Cancel sends
 * nothing.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

public class DoNotAskAgainWarningDialog extends DialogFragment implements View.OnClickListener {

    public static final String DO_NOT_ASK_AGAIN_DIALOG_KEY = "doNotAskAgainDialogKey";
    public static final String TAG = DoNotAskAgainWarningDialog.class.getSimpleName();
    private static final String DO_NOT_ASK_AGAIN_PREFS = "doNotAskAgain";

    public static final String WARNING_MSG = "warningMsg";
    public static final String DIALOG_TITLE = "dialogTitle";
    public static final String SAVE_CHOICE_KEY = "saveChoiceKey";
    public static final String EXTRA_DATA = "extraData";
    public static final String SHOW_CANCEL_BUTTON = "showCancelButton";

    private Bundle data;
    private String saveChoiceKey;
    private String message;
    private String title;
    private boolean showCancelButton;

    /**
     * Returns true when no choice was saved for dialogName. It returns false only after a user
     * ticked the box and pressed OK.
     */
    public static boolean shouldBeShown(Context context, String dialogName) {
        SharedPreferences sp = context.getSharedPreferences(DO_NOT_ASK_AGAIN_PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean(dialogName, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_do_not_ask_again_warning, container, false);

        // Saved state wins over arguments. One of them must be non-null, because its keys are read
        // without a check.
        Bundle dataMap = savedInstanceState;
        if (dataMap == null) {
            dataMap = getArguments();
        }

        data = dataMap.getBundle(EXTRA_DATA);
        title = dataMap.getString(DIALOG_TITLE);
        message = dataMap.getString(WARNING_MSG);
        saveChoiceKey = dataMap.getString(SAVE_CHOICE_KEY);

        // The Cancel button stays hidden unless SHOW_CANCEL_BUTTON is true, so by default OK is
        // the only way out.
        showCancelButton = dataMap.getBoolean(SHOW_CANCEL_BUTTON, false);

        result.findViewById(R.id.ok).setOnClickListener(this);
        if (showCancelButton) {
            result.findViewById(R.id.cancel).setOnClickListener(this);
        } else {
            result.findViewById(R.id.cancel).setVisibility(View.GONE);
        }

        ((TextView) result.findViewById(R.id.warning_msg)).setText(message);

        getDialog().setTitle(title);
        // Back and outside taps are ignored, so the dialog closes only through its buttons.
        setCancelable(false);

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (data != null) {
            outState.putBundle(EXTRA_DATA, data);
        }
        // Written even when null, so a restore reads exactly what onCreateView read.
        outState.putString(SAVE_CHOICE_KEY, saveChoiceKey);
        outState.putString(DIALOG_TITLE, title);
        outState.putString(WARNING_MSG, message);
        outState.putBoolean(SHOW_CANCEL_BUTTON, showCancelButton);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            dismiss();
        } else if (view.getId() == R.id.ok) {
            CheckBox cb = (CheckBox) getView().findViewById(R.id.do_not_ask_again);
            // Storing false under saveChoiceKey makes shouldBeShown return false for that key from
            // then on.
            if (cb.isChecked()) {
                SharedPreferences sp = getActivity().getSharedPreferences(DO_NOT_ASK_AGAIN_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(saveChoiceKey, false);
                edit.apply();
            }

            // The action is DO_NOT_ASK_AGAIN_DIALOG_KEY. Receivers can tell dialogs apart by the
            // SAVE_CHOICE_KEY extra and use EXTRA_DATA to resume.
            Intent broadcast = new Intent(DO_NOT_ASK_AGAIN_DIALOG_KEY);
            broadcast.putExtra(SAVE_CHOICE_KEY, saveChoiceKey);
            broadcast.putExtra(EXTRA_DATA, data);

            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(broadcast);
            dismiss();
        }
    }
}
