/*
 * Decides what a back press does for an activity, based on a mode that can be changed: pass it on,
 * or ask for confirmation before finishing. The boolean from handleOnBackPressed tells the caller
 * whether the press was handled.
 */
package pl.com.norveno.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import pl.com.norveno.android.libs.mlas.R;

public class OnBackPressedHandler
{
    private OnBackPressedMode mode;

    public OnBackPressedHandler(OnBackPressedMode mode)
    {
        this.mode = mode;
    }

    public boolean handleOnBackPressed(Activity activity)
    {
        // STANDARD returns false so the caller can treat the press as unhandled. CONFIRM_TO_CLOSE
        // shows the dialog and returns true. Any other mode, including null, also returns true
        // without doing anything.
        boolean isBackHandled = true;
        if (mode == OnBackPressedMode.STANDARD)
        {
            isBackHandled = false;
        }
        else if (mode == OnBackPressedMode.CONFIRM_TO_CLOSE)
        {
            showConfirmToFinishDialog(activity);
        }

        return isBackHandled;
    }

    public OnBackPressedMode getMode()
    {
        return mode;
    }

    public void setMode(OnBackPressedMode mode)
    {
        this.mode = mode;
    }

    private void showConfirmToFinishDialog(Activity activity)
    {
        // Cancel has no listener and the dialog is cancelable, so both only dismiss it and leave
        // the activity open.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_title_name)
                .setMessage(R.string.confirm_close_application_message)
                .setPositiveButton(R.string.yes, new DialogOnClickListener(activity))
                .setNegativeButton(R.string.cancel, null).setCancelable(true)
                .create();

        alertDialog.show();
    }

    private class DialogOnClickListener implements android.content.DialogInterface.OnClickListener
    {
        private final Activity activity;

        public DialogOnClickListener(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                activity.finish();
            }
        }
    }
}
