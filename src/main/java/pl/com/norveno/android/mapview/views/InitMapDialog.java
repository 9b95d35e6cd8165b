/*
 * Start screen dialog with no title bar that touches outside its window do not dismiss.
 */
package pl.com.norveno.android.mapview.views;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import pl.com.norveno.android.libs.mlas.R;

public class InitMapDialog extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The title feature is dropped while the view is created, before the dialog shows its
        // content.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.start_screen_dialog, container, false);
    }
}
