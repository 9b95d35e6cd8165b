/*
 * Shows a toolbar over a map: two open/close image buttons, and a grid of tool items for whichever
 * section (map tools or forest tools) is open. The frozen, opened-section, single-column and
 * show-titles settings are loaded from AppProperties at construction. Each setter writes its
 * setting back, and changes are announced through PropertyChangeSupport. Items come from
 * ToolbarItemListFactory using the toolbar set of the attached map view, so nothing is listed and
 * the buttons ignore clicks until setMapView supplies one. recycle detaches from the map, and any
 * later setMapView call throws.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;

/**
 * Contains two buttons which opens/closes toolbar view and grid view of tool
 * buttons which could have various open section (depending on tool category).
 *
 */
public class ToolbarView extends FrameLayout implements Recyclable
{
    private static final String TAG = ToolbarView.class.getSimpleName();

    private static final boolean DEBUG = false;

    private static final int HORIZONTAL_SPACING_DIP = 2; // horizontal spacing
                                                         // between GridView
                                                         // columns

    /**
     * Left side margin size (from left side of screen to left edge of GridView
     * item) for single column Grid View.
     */
    private static final int LEFT_SIDE_MARGIN_DIP = 40;

    /**
     * Returned as the button background while frozen, so frozen open/close buttons get no
     * background drawable.
     */
    private final Drawable frozenBackgroundDefault = null;
    private final int mapToolsIcon;
    private final int forestToolsIcon;
    private final int toolbarBackgroundColor;

    private ImageButton forestTools;
    private ImageButton mapTools;
    private GridView gridView;
    private ToolbarGridDataAdapter gridDataAdapter;

    private MapViewBaseWithToolbar mapView = null;
    private final AppProperties appProperties;
    private final PropertyChangeSupport propertyChangeSupport;
    private final ToolbarItemListFactory toolbarItemListFactory;

    private boolean preferSingleColumn = true;

    private boolean recycled = false;

    private boolean frozen;
    private ToolbarViewSection openedSection;
    private ToolbarSettingsDialog settingsDialog = null;

    private boolean showTitles = true;

    /**
     * Custom icon attributes fall back to the library drawables. Persisted state is read before
     * initializeView so the first layout already matches it. No map view exists yet, so a closed
     * toolbar starts with both buttons hidden.
     */
    public ToolbarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        int _mapToolsIcon = R.drawable.map_menu_ext;
        int _forestToolsIcon = R.drawable.forest_menu_ext;

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ToolbarView);
        // -1 marks an attribute that was not set in the layout XML.
        int forestToolsIconId = attributes.getResourceId(R.styleable.ToolbarView_forest_tools_icon, -1);
        int mapToolsIconId = attributes.getResourceId(R.styleable.ToolbarView_map_tools_icon, -1);

        _mapToolsIcon = mapToolsIconId != -1 ? mapToolsIconId : _mapToolsIcon;
        _forestToolsIcon = forestToolsIconId != -1 ? forestToolsIconId : _forestToolsIcon;

        // The TypedArray must be recycled once its values are copied into locals.
        attributes.recycle();

        mapToolsIcon = _mapToolsIcon;
        forestToolsIcon = _forestToolsIcon;
        toolbarBackgroundColor = getResources().getColor(R.color.toolbar_background_color);

        appProperties = AppProperties.getInstance();
        propertyChangeSupport = new PropertyChangeSupport(this);
        toolbarItemListFactory = ToolbarItemListFactory.getInstance();

        frozen = appProperties.getToolbarFrozen();
        // setOpenedSection stores the section as its toString text, or an empty string when
        // closed. A null result here means the toolbar starts closed.
        openedSection = ToolbarViewSection.valueOfOrNull(appProperties.getToolbarOpenedSection());
        preferSingleColumn = appProperties.getToolbarPreferSingleColumn();
        showTitles = appProperties.getToolbarShowTitles();

        initializeView();
    }

    /* for PropertyChange events */

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public boolean getPreferSingleColumn()
    {
        return preferSingleColumn;
    }

    public boolean getShowTitles()
    {
        return showTitles;
    }

    public boolean isFrozen()
    {
        return frozen;
    }

    /**
     * The toolbar counts as open exactly when a section is selected; closing means setting the
     * section to null.
     */
    public boolean isOpened()
    {
        return openedSection != null;
    }

    @Override
    public boolean isRecycled()
    {
        return recycled;
    }

    @Override
    public void recycle()
    {
        recycled = true;
        if (settingsDialog != null)
        {
            settingsDialog.dismiss();
        }
        if (mapView != null)
        {
            mapView.removeOnTouchListener(mapViewOnTouchListener);
            mapView = null;
        }
    }

    /**
     * Builds a new adapter for the map's toolbar set and the current section. Column properties
     * are recomputed afterwards because the grid width depends on the new item count. Button
     * visibility is refreshed because hasItemsInSection also depends on the map view.
     */
    public void rebuildToolbarGridAdapter()
    {
        if (isRecycled() || mapView == null) return;

        List<ToolbarItem> dataList = toolbarItemListFactory.getMapToolbarItems(mapView.getToolbarSet(), openedSection,
                getContext());
        gridDataAdapter = new ToolbarGridDataAdapter(getContext(), dataList);

        gridView.setAdapter(gridDataAdapter);

        updateGridViewColumnProperties();
        updateOpenCloseButtonsVisibility();
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Does nothing when the value is unchanged, so listeners only hear real changes. The old value
     * in the event is therefore the negation of the new one.
     */
    public void setPreferSingleColumn(boolean preferSingleColumn)
    {
        if (this.preferSingleColumn != preferSingleColumn)
        {
            this.preferSingleColumn = preferSingleColumn;
            appProperties.setToolbarPreferSingleColumn(this.preferSingleColumn);

            updateGridViewColumnProperties();

            // in order to reflect possible changes for titles appearance
            if (gridDataAdapter != null) gridDataAdapter.notifyDataSetChanged();

            propertyChangeSupport.firePropertyChange(PropertyName.PreferSingleColumn, !preferSingleColumn,
                    preferSingleColumn);
        }
    }

    /**
     * Swapping map views moves the touch listener to the new one. Passing null still triggers a
     * rebuild, but that returns early and keeps the previous adapter on the grid.
     */
    public void setMapView(MapViewBaseWithToolbar mapView)
    {
        if (isRecycled()) throw new IllegalStateException("This operation is forbidden in recycled state.");
        if (this.mapView != mapView)
        {
            if (this.mapView != null)
            {
                this.mapView.removeOnTouchListener(mapViewOnTouchListener);
            }
            this.mapView = mapView;
            if (this.mapView != null)
            {
                this.mapView.addOnTouchListener(mapViewOnTouchListener);
            }
            rebuildToolbarGridAdapter();
        }
    }

    /**
     * Also toggles the map's licence text: it is hidden only when the toolbar is frozen and titles
     * are off, and shown in every other case. This step reads mapView, so it expects a map view to
     * be attached.
     */
    public void setShowTitles(boolean showTitles)
    {
        if (this.showTitles != showTitles)
        {
            this.showTitles = showTitles;
            appProperties.setToolbarShowTitles(this.showTitles);

            updateGridViewColumnProperties();

            // in order to reflect possible changes for titles appearance
            if (gridDataAdapter != null) gridDataAdapter.notifyDataSetChanged();

            propertyChangeSupport.firePropertyChange(PropertyName.ShowTitles, !showTitles, showTitles);

            if (frozen && !this.showTitles)
            {
                this.mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.GONE);
            }
            else
            {
                this.mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks a column width in dp from integer resources and converts it to pixels. It then fits
     * columns into the screen width minus the left margin. Example at density 2 with a 1080 px
     * wide screen and a 100 dp column: margin 80 px, spacing 4 px, column 200 px, so (1080 - 80) /
     * 204 = 4 columns. With 3 items, the grid width becomes 3 × 204 = 612 px.
     */
    @TargetApi(16)
    private void updateGridViewColumnProperties()
    {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // column width depends on titles visibility and column preference
        int columnWidthDip;

        // Without titles each cell is only a button, sized like a map button, and the grid
        // background is cleared.
        if (!showTitles)
        {
            columnWidthDip = this.getResources().getInteger(R.integer.map_button_size);
            // make the Grid background transparent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                gridView.setBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            else
            {
                gridView.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        }
        else
        {
            if (preferSingleColumn)
            {
                columnWidthDip = this.getResources().getInteger(
                        R.integer.toolbar_item_single_column_with_title_column_width_dip);
            }
            else
            {
                columnWidthDip = this.getResources().getInteger(R.integer.toolbar_item_title_visible_column_width_dip);
            }

            gridView.setBackgroundColor(toolbarBackgroundColor);
        }

        final int columnWidthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, columnWidthDip,
                displayMetrics);

        gridView.setColumnWidth(columnWidthPixels);

        // Available width is rounded down by taking the ceiling of the margin in pixels.
        final int maxAvailableColumnsWidthPixels = displayMetrics.widthPixels
                - ((int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_SIDE_MARGIN_DIP,
                        displayMetrics)));
        final int horizontalSpacingPixels = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                HORIZONTAL_SPACING_DIP, displayMetrics));

        // one column when preferred, otherwise as many as fit into the available width
        final int possibleColumns = preferSingleColumn ? 1 : maxAvailableColumnsWidthPixels
                / (columnWidthPixels + horizontalSpacingPixels);
        gridView.setNumColumns(possibleColumns);

        // Before any adapter exists, the grid is sized as if it held one item.
        int numberOfItems = (gridDataAdapter != null) ? gridDataAdapter.getCount() : 1;
        // The width covers no more columns than there are items, so a short list does not leave
        // empty columns. The width is 0 when the adapter is empty.
        int currentColumnsCount = (numberOfItems > possibleColumns) ? possibleColumns : numberOfItems;

        // Copies the existing layout params so only the width changes.
        LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(gridView.getLayoutParams());
        currentParams.width = currentColumnsCount * (columnWidthPixels + horizontalSpacingPixels);

        gridView.setLayoutParams(currentParams);
    }

    /**
     * Freezing keeps the current open state and refreshes the buttons, which lose their
     * background. Unfreezing an open toolbar closes it; closeToolbarView already refreshes the
     * buttons, which is why only the closed branch calls updateOpenCloseButtons directly. No
     * Frozen property event is fired here. This method uses mapView and gridDataAdapter, so it
     * expects both to exist, as they do once a map view has been set.
     */
    void toggleIsFrozen()
    {
        frozen = !frozen;
        appProperties.setToolbarFrozen(frozen);

        if (frozen)
        {
            updateOpenCloseButtons();
            if (!getShowTitles())
            {
                // Licence text follows the same rule as in setShowTitles: hidden only while frozen
                // with titles off.
                mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.GONE);
            }
            else
            {
                mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
            }
        }
        else if (isOpened())
        {
            closeToolbarView();
            mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
        }
        else
        {
            updateOpenCloseButtons();
            mapView.findViewById(R.id.map_view_licenceText).setVisibility(View.VISIBLE);
        }

        // in order to reflect possible changes for
        // items background appearance
        gridDataAdapter.notifyDataSetChanged();
    }

    /**
     * Inflates the layout directly into this FrameLayout. Both buttons share one click listener
     * that tells them apart by view id. A single listener object handles both grid clicks and long
     * clicks.
     */
    private void initializeView()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.toolbar_layout, this);

        this.forestTools = (ImageButton) rootView.findViewById(R.id.toolbar_open_close_forest_tools);
        forestTools.setOnClickListener(openCloseOnClickListener);
        forestTools.setOnLongClickListener(openCloseOnLongClickListener);
        this.mapTools = (ImageButton) rootView.findViewById(R.id.toolbar_open_close_map_tools);
        mapTools.setOnClickListener(openCloseOnClickListener);
        mapTools.setOnLongClickListener(openCloseOnLongClickListener);

        gridView = (GridView) rootView.findViewById(R.id.toolbar_grid_view);
        gridView.setOnItemClickListener(gridViewOnItemClickListener);
        gridView.setOnItemLongClickListener(gridViewOnItemClickListener);

        updateOpenCloseButtons();
        updateGridViewColumnProperties();
        updateToolbarGridVisibility();
    }

    /**
     * An open toolbar shows the "down" images; a closed one shows the configured icons. Each
     * button gets its own drawable from getOpenCloseBackgroundDrawable.
     */
    @TargetApi(16)
    private void updateOpenCloseButtons()
    {
        if (isOpened())
        {
            forestTools.setImageResource(R.drawable.toolbar_forest_tools_down);
            mapTools.setImageResource(R.drawable.toolbar_common_tools_down);
        }
        else
        {
            forestTools.setImageResource(forestToolsIcon);
            mapTools.setImageResource(mapToolsIcon);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            forestTools.setBackground(getOpenCloseBackgroundDrawable());
            mapTools.setBackground(getOpenCloseBackgroundDrawable());
        }
        else
        {
            forestTools.setBackgroundDrawable(getOpenCloseBackgroundDrawable());
            mapTools.setBackgroundDrawable(getOpenCloseBackgroundDrawable());
        }

        updateOpenCloseButtonsVisibility();
    }

    /**
     * While open, only the button of the open section is shown, and it serves as the close
     * control. While closed, each button is shown only if its section has items.
     */
    private void updateOpenCloseButtonsVisibility()
    {
        if (isOpened())
        {
            forestTools.setVisibility(toVisibility(ToolbarViewSection.FOREST_TOOLS == openedSection));
            mapTools.setVisibility(toVisibility(ToolbarViewSection.MAP_TOOLS == openedSection));
        }
        else
        {
            forestTools.setVisibility(toVisibility(hasItemsInSection(ToolbarViewSection.FOREST_TOOLS)));
            mapTools.setVisibility(toVisibility(hasItemsInSection(ToolbarViewSection.MAP_TOOLS)));
        }
    }

    /**
     * Builds the full item list just to test whether it is empty. Always false without a map view.
     */
    private boolean hasItemsInSection(ToolbarViewSection toolbarSection)
    {
        if (mapView == null) return false;

        List<ToolbarItem> toolbarItems = toolbarItemListFactory.getMapToolbarItems(mapView.getToolbarSet(),
                toolbarSection, getContext());
        return (toolbarItems.size() > 0);
    }

    private void updateToolbarGridVisibility()
    {
        gridView.setVisibility(isOpened() ? View.VISIBLE : View.GONE);
    }

    /**
     * Frozen buttons get null, which removes their background entirely.
     */
    private Drawable getOpenCloseBackgroundDrawable()
    {
        if (isFrozen())
        {
            return frozenBackgroundDefault;
        }
        else
        {
            return this.getResources().getDrawable(R.drawable.toolbar_openclose_background_layerlist);
        }
    }

    /**
     * Any earlier dialog is dismissed first, so at most one dialog is tracked and dismissed by
     * recycle.
     */
    private void showToolbarSettingsDialog()
    {
        if (settingsDialog != null)
        {
            settingsDialog.dismiss();
        }
        settingsDialog = new ToolbarSettingsDialog(this);
        settingsDialog.showDialog();
    }

    public void closeToolbarView()
    {
        this.setOpenedSection(null);
    }

    private final OnItemAnyClickListener gridViewOnItemClickListener = new OnItemAnyClickListener();

    private final OnTouchListener mapViewOnTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only the touch-down of a gesture can close the toolbar, and only when it is open and
            // not frozen.
            final boolean canCloseToolbarView = !isFrozen() && isOpened() && event.getAction() == MotionEvent.ACTION_DOWN;
            if (canCloseToolbarView)
            {
                // Consuming this event keeps the same touch-down from also acting on the map.
                closeToolbarView();

                // event is consumed
                return true;
            }
            else
            {
                // event is not consumed and is forwarded to MapView
                return false;
            }
        }
    };

    /**
     * Ignored while frozen or without a map view. When the toolbar is open, either visible button
     * closes it. When closed, the button's id selects the section.
     */
    private OnClickListener openCloseOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mapView == null)
            {
                return;
            }
            if (!isFrozen())
            {
                if (isOpened())
                {
                    closeToolbarView();
                }
                else
                {
                    final int id = v.getId();
                    if (id == R.id.toolbar_open_close_map_tools)
                    {
                        setOpenedSection(ToolbarViewSection.MAP_TOOLS);
                    }
                    else if (id == R.id.toolbar_open_close_forest_tools)
                    {
                        setOpenedSection(ToolbarViewSection.FOREST_TOOLS);
                    }
                    else if (id == R.id.toolbar_open_close_selection_tools)
                    {
                        setOpenedSection(ToolbarViewSection.FOREST_TOOLS);
                    }
                }
            }
        }
    };

    /**
     * A long click on either button always returns true, so no ordinary click follows it, even
     * when no map view is set and no dialog opens.
     */
    private OnLongClickListener openCloseOnLongClickListener = new OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            if (mapView == null)
            {
                return true;
            }
            showToolbarSettingsDialog();
            return true;
        }
    };

    /**
     * Order matters: the section is stored and persisted first so the adapter rebuild and button
     * refresh read the new value. The event is fired last, with the old and new sections.
     */
    private void setOpenedSection(ToolbarViewSection openedSection)
    {
        ToolbarViewSection oldValue = this.openedSection;

        if (oldValue == openedSection)
        {
            return;
        }

        this.openedSection = openedSection;
        appProperties.setToolbarOpenedSection((openedSection == null) ? "" : openedSection.toString());

        rebuildToolbarGridAdapter();

        updateOpenCloseButtons();
        updateToolbarGridVisibility();

        propertyChangeSupport.firePropertyChange(PropertyName.OpenedSection, oldValue, this.openedSection);
    }

    private static int toVisibility(boolean visible)
    {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Reads the outer view's frozen, opened and show-titles state on every getView call. That is
     * why setters call notifyDataSetChanged after changing those values.
     */
    private class ToolbarGridDataAdapter extends ArrayAdapter<ToolbarItem>
    {
        public ToolbarGridDataAdapter(Context context, List<ToolbarItem> items)
        {
            super(context, R.layout.toolbar_grid_item, R.id.toolbar_grid_item_title, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ToolbarItem item = getItem(position);

            ToolbarGridItemView view;
            // New rows cache their child views in a ToolbarGridItemView stored as the row's tag;
            // recycled rows reuse it.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.toolbar_grid_item, parent, false);
                ImageView image = (ImageView) convertView.findViewById(R.id.toolbar_grid_item_image);
                TextView title = (TextView) convertView.findViewById(R.id.toolbar_grid_item_title);
                TextView titleShadow = (TextView) convertView.findViewById(R.id.toolbar_grid_item_title_shadow);
                view = new ToolbarGridItemView(image, title, titleShadow);
                convertView.setTag(view);

            }
            else
            {
                view = (ToolbarGridItemView) convertView.getTag();
            }

            view.image.setImageResource(item.imageResId);
            // Titles are only written while shown. A recycled row may keep older text, but its
            // title container is hidden whenever titles are off.
            if (getShowTitles())
            {
                view.title.setText(item.titleResId);
                view.titleShadow.setText(item.titleResId);
            }

            // Map-button styling is used only for an open, frozen toolbar without titles, where
            // cells sit directly over the map. All other cases use the tool-button selector.
            if (isOpened() && isFrozen() && !getShowTitles())
            {
                view.image.setBackgroundResource(R.drawable.map_button_background_selector);
            }
            else
            {
                view.image.setBackgroundResource(R.drawable.tool_button_background_selector);
            }
            ((ViewGroup) view.title.getParent()).setVisibility(!getShowTitles() ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    /**
     * Holds a grid row's child views so getView avoids repeated findViewById calls.
     */
    private static class ToolbarGridItemView
    {
        public final ImageView image;
        public final TextView title;
        public final TextView titleShadow;

        public ToolbarGridItemView(ImageView image, TextView title, TextView titleShadow)
        {
            this.image = image;
            this.title = title;
            this.titleShadow = titleShadow;
        }
    }

    /**
     * Property names used in the events fired by the setters. Values are Boolean, or
     * ToolbarViewSection for OpenedSection.
     */
    public static class PropertyName
    {
        public static final String Frozen = "Frozen";
        public static final String OpenedSection = "OpenedSection";
        public static final String PreferSingleColumn = "PreferSingleColumn";
        public static final String ShowTitles = "ShowTitles";
    }

    /**
     * One instance serves as both the item click listener and the item long-click listener of the
     * grid.
     */
    private class OnItemAnyClickListener implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (mapView == null)
            {
                return;
            }
            // The item is read before closing, because closing rebuilds and replaces the grid
            // adapter.
            final ToolbarItem item = (ToolbarItem) parent.getItemAtPosition(position);

            // A frozen toolbar stays open after a tool is chosen; an unfrozen one closes.
            if (!isFrozen() && isOpened())
            {
                closeToolbarView();
            }

            // a small contract requiring ToolbarItem tool to implement
            // MapToolStarter
            if (item instanceof MapToolStarter)
            {
                ((MapToolStarter) item).startMapTool(mapView.getMapComponent());
            }
            else
            {
                // Grid items must implement MapToolStarter; any other item fails here.
                throw new IllegalStateException(String.format(
                        "Toolbar item (%s) hasn't MapToolStarter implementation.", item.getToolName()));
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            // With titles visible the long press is not consumed. With titles hidden, a toast
            // shows the item's title instead.
            if (mapView == null || showTitles)
            {
                return false;
            }
            final ToolbarItem item = (ToolbarItem) parent.getItemAtPosition(position);
            Toast.makeText(ToolbarView.this.getContext(), item.titleResId, Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
