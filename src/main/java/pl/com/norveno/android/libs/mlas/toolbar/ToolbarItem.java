package pl.com.norveno.android.libs.mlas.toolbar;

/**
 * One button of the map toolbar or of the context (ring) toolbar: its icon and its title. What a tap
 * does comes from MapToolStarter or ContextToolStarter, which every item implements.
 */
public abstract class ToolbarItem {
    public final int imageResId;
    public final int titleResId;

    public ToolbarItem(int imageResId, int titleResId) {
        this.imageResId = imageResId;
        this.titleResId = titleResId;
    }

    /**
     * Name of the tool, used in error messages.
     */
    public String getToolName() {
        return getClass().getSimpleName();
    }
}
