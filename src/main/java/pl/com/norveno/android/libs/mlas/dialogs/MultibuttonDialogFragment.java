/*
 * Shows a caller-supplied LinearLayout of buttons as a frameless, dimming popup placed next to a
 * parent ImageButton. setDialogParameters must be called before the view is created, because
 * onCreateView reads the layout, button, item count and flags that it stores. onCreateView then
 * sizes and places the window from the button's screen position and the small or big button-size
 * dimension.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import pl.com.norveno.android.libs.mlas.R;

public class MultibuttonDialogFragment extends DialogFragment{

    public static final String TAG = "MultibuttonDialogFragment";

    private LinearLayout layout;
    private boolean horizontal;
    private boolean isSmall;

    private ImageButton button;
    private int itemsNumber;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MultiButtonDialogTheme);
        setRetainInstance(false);
        setCancelable(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int[] loc = new int[2];
        button.getLocationOnScreen(loc);
        // Only the button's x is kept. y restarts at 0 because with BOTTOM gravity lp.y is an
        // offset from the bottom edge, and that offset is raised by the navigation bar height when
        // the system defines that dimension.
        loc[1] = 0;

        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (0 < resourceId)
            loc[1] += resources.getDimensionPixelSize(resourceId);

        int bSize = this.getResources().getDimensionPixelSize(isSmall?R.dimen.map_button_size_small:R.dimen.map_button_size_big);

        /** On API 30+ outside landscape the dialog is raised by one more button height */
        if (Build.VERSION.SDK_INT >= 30 && Configuration.ORIENTATION_LANDSCAPE != getResources().getConfiguration().orientation) {
            loc[1] += bSize;
        }

        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        if (horizontal) {
            // The strip holds itemsNumber - 1 buttons. In horizontal mode x centres the strip on
            // the button: with bSize 100, itemsNumber 4 and button x 500, the width is 300 and x
            // is 500 + 50 - 150 = 400, so the strip's centre at 550 matches the button's centre.
            lp.width = bSize*(itemsNumber - 1);
            lp.height = bSize;
            lp.x = loc[0]+bSize/2-bSize*(itemsNumber-1)/2;
            lp.y = loc[1];
        } else {
            // A vertical strip shares the button's left edge and grows upward from the bottom
            // offset.
            lp.width = bSize;
            lp.height = bSize*(itemsNumber-1);
            lp.x = loc[0];
            lp.y = loc[1];
        }
        // Half-strength dimming only takes effect together with the FLAG_DIM_BEHIND flag added
        // next.
        lp.dimAmount = 0.5f;
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        return layout;
    }

    public void setDialogParameters(LinearLayout view, int itemsNumber,
                                    ImageButton parentButton, boolean horizontal, boolean isSmall) {
        this.layout = view;
        this.horizontal = horizontal;
        this.isSmall = isSmall;

        this.button = parentButton;
        this.itemsNumber = itemsNumber;

    }

}
