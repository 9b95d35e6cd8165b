/*
 * Shows an alert dialog with a title, a message and one "OK" button that only closes it.
 */
package pl.com.norveno.android.libs.forestinfo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ActivityHelper {
    /**
     * Wyświetla okno dialogowe z pojedynczym przyciskiem "OK".
     */
    public static void showAlert(Context context, String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // The empty listener still makes the button appear; pressing it dismisses the dialog, as
        // AlertDialog buttons do by default.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Must be called on the UI thread, with a context that can host a window, such as an
        // Activity.
        alertDialog.show();
    }
}
