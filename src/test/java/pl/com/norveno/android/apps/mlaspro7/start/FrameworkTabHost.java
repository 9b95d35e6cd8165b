package pl.com.norveno.android.apps.mlaspro7.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for tabs: the framework's own TabHost in place of Robolectric's legacy shadow,
 * which keeps the tabs in a list of its own, builds no tab strip and leaves every page in the
 * window. With this one the strip shows each tab's title, one page shows at a time and a tap on a
 * title switches the page. The tab's spec is the framework's too, since the framework's TabHost
 * reads the spec's own fields.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
