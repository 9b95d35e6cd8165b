package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the items of the map toolbar and of the context (ring) toolbar. An application edition
 * registers its own subclass at start; the first registration is kept. The base lists hold the
 * forest address search (forest tools), the coordinates tool and map printing (map tools) and, in
 * the ring, a goto target at the pressed place.
 */
public class ToolbarItemListFactory {
    private static ToolbarItemListFactory instance = null;

    public static final ToolbarItemListFactory DEFAULT_INSTANCE = new ToolbarItemListFactory();

    protected ToolbarItemListFactory() {
    }

    public static synchronized ToolbarItemListFactory getInstance() {
        return instance != null ? instance : DEFAULT_INSTANCE;
    }

    public static synchronized void registerInstance(ToolbarItemListFactory factory) {
        if (instance == null)
            instance = factory;
    }

    /**
     * Items of one toolbar section; no section (null) has no items. toolbarSet is the set asked for
     * by the map view (MapViewBase.getToolbarSet()).
     */
    public List<ToolbarItem> getMapToolbarItems(int toolbarSet, ToolbarViewSection section, Context context) {
        List<ToolbarItem> items = new ArrayList<ToolbarItem>();
        if (section == ToolbarViewSection.FOREST_TOOLS) {
            items.add(new AdressForestSearchToolbarItem(context));
        } else if (section == ToolbarViewSection.MAP_TOOLS) {
            items.add(new CoordinatesToolbarItem(context));
            items.add(new PrintMapToolbarItem());
        }
        return items;
    }

    /**
     * Items of the ring shown on a long press on the map; each implements ContextToolStarter.
     */
    public List<ToolbarItem> getContextToolbarItems(int toolbarSet, Context context) {
        List<ToolbarItem> items = new ArrayList<ToolbarItem>();
        items.add(new GotoPointContextToolbarItem());
        return items;
    }
}
