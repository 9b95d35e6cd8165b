/*
 * Shows a two-tab dialog for starting a survey: one tab lists the editable measurement layers,
 * grouped by the name of their LayerVectorGroup, and the other lists the most recently modified
 * features across those layers. onCreateDialog builds the TabHost with this fragment as the
 * content factory, then starts one background task per tab. Each task fills an adapter that
 * createTabContent wires into its tab. Picking a layer or a recent feature sends a
 * "mapView:startLayerMeasurement" broadcast through MapComponent's local broadcast manager and
 * dismisses the dialog. The fragment must be attached to a TaxusOrmLiteActivity, whose database
 * helper both tasks read.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import dorvoza.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.measure.models.LayerVectorGroup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.RecentFeature;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.mapview.MapComponent;

public class SurveyToolDialog extends DialogFragment implements TabHost.TabContentFactory {

    /**
     * Used as the prefix of the error message thrown by onAttach.
     */
    private static final String TAG = "SurveyToolDialog";

    /** Amount of recently edited map objects to display */
    private static final int RECENT_FEATURES_LIMIT = 5;

    /**
     * Created in createTabContent for the LAYERS tab and hidden by the layers task once it
     * finishes, whatever the result.
     */
    private ProgressBar progressBar;

    /**
     * Set in onAttach and cleared in onDetach; the loaders read their MetaDatabaseHelper from it.
     */
    protected TaxusOrmLiteActivity<MetaDatabaseHelper> activity;
    /**
     * Stays GONE until loadLayers delivers a non-empty result.
     */
    private ExpandableListView layersListView;
    ExpandableLayersListAdapter layersAdapter;
    /**
     * Built first in onCreateDialog because both createTabContent for RECENT_FEATURES and the
     * recent-features task use it.
     */
    private RecentFeatureAdapter recentFeaturesAdapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    recentFeaturesAdapter = new RecentFeatureAdapter(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View tabHost = inflater.inflate(R.layout.dialog_survey_layers, null);
		TabHost host = (TabHost)tabHost.findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost comes from an inflated layout rather
        // than a TabActivity.
        host.setup();
        //Tab 1
        TabHost.TabSpec layersTab = host.newTabSpec(SurveyLayersTabs.LAYERS.toString());
        // Tab content comes from createTabContent, which maps the tab tag back to the enum with
        // valueOf, so the tag must stay the enum name.
        layersTab.setContent(this);
        layersTab.setIndicator(getString(R.string.survey_list_survey_layers));
        //Tab 2
        TabHost.TabSpec recentFeaturesTab = host.newTabSpec(SurveyLayersTabs.RECENT_FEATURES.toString());
        recentFeaturesTab.setContent(this);
        recentFeaturesTab.setIndicator(getString(R.string.survey_list_recent_features));

        host.addTab(layersTab);
        host.addTab(recentFeaturesTab);

	    // The dialog has no positive button; a layer or feature is picked by tapping a list row,
	    // and the only button cancels.
	    AlertDialog surveyLayersDialog = new AlertDialog.Builder(getActivity()).setView(tabHost)
	    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
            public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	    }).create();

	    // Only the button or a list selection closes the dialog, so a stray tap outside cannot
	    // lose the list.
	    surveyLayersDialog.setCanceledOnTouchOutside(false);

	    // Both loaders restart each time the dialog is created, and each reads the measurement
	    // layers from the database on its own.
	    loadLayers();
	    loadFeatures();

	    return surveyLayersDialog;
	}

	protected void loadLayers() {
	        // The helper is taken here, on the calling thread, so the background work does not
	        // read the activity field, which onDetach sets to null.
	        final MetaDatabaseHelper helper = activity.getHelper();
	        new AsyncTask<Void, Void, LoadedLayers>() {
	            @Override
	            protected void onPreExecute() {
	                super.onPreExecute();
	            }

                @Override
                protected LoadedLayers doInBackground(Void... params) {
                    try {
                        // Layers are returned in query order, and that order decides the row order
                        // both inside a group and in the ungrouped list.
                        List<MapLayer> mapLayers = QueryHelper.getMeasurementMapLayers(helper, false, true);

                        // One query builder is reused; each loop pass builds a where clause on
                        // layer_vector_id and takes only the first matching group.
                        QueryBuilder<LayerVectorGroup, ?> groupQueryBuilder = helper.getDaoFor(LayerVectorGroup.class)
                                .queryBuilder();

                        LinkedHashMap<String, List<ActionItem>> items = new LinkedHashMap<>();
                        List<ActionItem> noGroupItems = new ArrayList<>();
                        for (MapLayer mapLayer : mapLayers) {
                            // Layers whose vector data cannot be edited never appear in the list.
                            if (!((LayerVector) mapLayer.getLayer().getData()).canBeEdited()) {
                                continue;
                            }
                            LayerVectorGroup generalLayerGroup = groupQueryBuilder.where()
                                    .eq("layer_vector_id", ((LayerVector) mapLayer.getLayer().getData()).getId())
                                    .queryForFirst();

                            String groupName = null;
                            if (generalLayerGroup != null) {
                                groupName = generalLayerGroup.getName();
                            }
                            // A missing group or a null or empty group name puts the layer among
                            // the ungrouped rows.
                            if (StringUtils.isNullOrEmpty(groupName)) {
                                noGroupItems.add(prepareActionItem(mapLayer));
                            } else {
                                // LinkedHashMap keeps groups in first-seen order, e.g. layers A in
                                // "Trees", B with no group and C in "Trees" give {"Trees": [A, C]}
                                // and ungrouped [B].
                                if (items.containsKey(groupName)) {
                                    List<ActionItem> itemList = items.get(groupName);
                                    itemList.add(prepareActionItem(mapLayer));
                                    items.put(groupName, itemList);
                                } else {
                                    List<ActionItem> itemList = new ArrayList<>();
                                    itemList.add(prepareActionItem(mapLayer));
                                    items.put(groupName, itemList);
                                }

                            }
                        }

                        return new LoadedLayers(items, noGroupItems);
                    } catch (SQLException e) {
                        // Any SQLException is rethrown unchecked, so no result reaches
                        // onPostExecute.
                        throw new IllegalStateException("Database is not accessible");
                    }
                }

                // Icon follows the layer's geometry type and the title is the map layer name; the
                // tag holds the data table name, which the click handlers send as the "layerName"
                // extra.
                private ActionItem prepareActionItem(MapLayer mapLayer) {
                    ActionItem item = new ActionItem(SurveyToolHelper.getImgResForGeomType(((LayerVector) mapLayer.getLayer().getData()).getType()),
                            mapLayer.getName());
                    item.setTag(((LayerVector) mapLayer.getLayer().getData()).getDataTableName());
                    return item;
                }

                @Override
	            protected void onPostExecute(LoadedLayers loadedLayers) {
	                // On a null or fully empty result only the progress bar is hidden, so the
	                // list keeps its initial state.
	                if (loadedLayers == null || (loadedLayers.groupedLayers.size() <= 0
	                        && loadedLayers.noGroupLayers.size() <= 0)) {
	                    progressBar.setVisibility(View.GONE);
	                    return;
	                }

	                // Only a non-empty result reveals the list; both collections go to the adapter
	                // in one call so groups and ungrouped rows stay in step.
	                progressBar.setVisibility(View.GONE);
	                layersListView.setVisibility(View.VISIBLE);
	                layersAdapter.setLayers(loadedLayers.noGroupLayers, loadedLayers.groupedLayers);
	                super.onPostExecute(loadedLayers);
	            }
	        }.execute();
	}

	/**
	 * Builds one SQL statement over all editable layers and keeps at most RECENT_FEATURES_LIMIT
	 * rows, ordered by the most recent modification or creation time.
	 */
	private void loadFeatures() {
	        final MetaDatabaseHelper helper = activity.getHelper();
	        new AsyncTask<List<MapLayer>, Void, List<RecentFeature>>() {
	            @Override
	            protected List<RecentFeature> doInBackground(List<MapLayer>... layers) {
                    List<RecentFeature> features = new ArrayList<RecentFeature>();

                    List<MapLayer> mapLayers;
                    try {
                        // The same layer query as in loadLayers, so both tabs skip the same
                        // non-editable layers.
                        mapLayers = QueryHelper.getMeasurementMapLayers(helper, false, true);
                    } catch (SQLException e) {
                        throw new IllegalStateException("Database is not accessible");
                    }

                    // One SELECT per editable layer, joined with UNION. Result columns:
                    // 0 - data table name, 1 - PK_UID, 2 - vector type, 3 - map layer name,
                    // 4 - modification date, or creation date when the former is empty
                    StringBuilder query = new StringBuilder();

                    for (int i = 0; i < mapLayers.size(); i++) {
                        if (!((LayerVector) mapLayers.get(i).getLayer().getData()).canBeEdited()) {
                            continue;
                        }
                        MapLayer mapLayer = mapLayers.get(i);
                        // The UNION separator goes only between SELECTs, never before the first.
                        if (query.length() > 0) {
                            query.append(" UNION ");
                        }
                        // %1$s is the data table name, used both as a literal and in FROM; %2$s is
                        // the key column; %3$s and %4$s are the modification and creation date
                        // columns; %5$s is the vector type; %6$s is the layer name with single
                        // quotes doubled, e.g. Oak's plot becomes 'Oak''s plot'. The CASE falls
                        // back to the creation date when the modification date is null or blank
                        // after trim.
                        query.append(String.format(Locale.ENGLISH,
                                "SELECT '%1$s', %2$s, '%5$s', '%6$s', (CASE WHEN length(trim(%3$s))==0 OR %3$s is null THEN %4$s ELSE %3$s END) AS time from %1$s",
                                ((LayerVector) mapLayer.getLayer().getData()).getDataTableName(),
                                "PK_UID",
                                LayerVectorAttributeType.MOD_DATE.defaultName,
                                LayerVectorAttributeType.CREATE_DATE.defaultName,
                                ((LayerVector) mapLayer.getLayer().getData()).getType(),
                                mapLayer.getName() == null ? null : mapLayer.getName().replace("'", "''")));
                    }
                    // ORDER BY and LIMIT apply to the whole UNION, so the limit is over all layers
                    // together, not per layer.
                    if (query.length() > 0) {
                        query.append(" ORDER by time desc LIMIT ");
                        query.append(RECENT_FEATURES_LIMIT);
                    }

                    Stmt query1 = null;
                    try {
                        query1 = AMLDatabase.getInstance().prepare(query.toString());

                        // Each step() advances to the next result row until none remain.
                        while (query1.step()) {
                            Date modifyDate = new Date();
                            try {

                                String modDateString = query1.column_string(4);
                                // Rows whose time column is null are skipped before any parsing.
                                if (modDateString == null) {
                                    continue;
                                }
                                // The time text must match "yyyy-MM-dd HH:mm:ss" after trim; rows
                                // that fail to parse are logged and skipped, so fewer than
                                // RECENT_FEATURES_LIMIT features may be shown.
                                modifyDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                                        .parse(modDateString.trim());
                            } catch (ParseException e) {
                                e.printStackTrace();
                                continue;
                            }

                            // The arguments come from columns 0 (table name), 3 (layer name), 1
                            // (key) and 2 (vector type), the last turned back into a
                            // LayerVectorType.
                            features.add(new RecentFeature(query1.column_string(0),
                                    query1.column_string(3),
                                    query1.column_long(1),
                                    LayerVector.LayerVectorType.fromGeneralLayerType(query1.column_string(2)),
                                    modifyDate));
                        }
                    } catch (dorvoza.Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The statement is closed in finally, whether the loop ended normally or
                        // by an exception.
                        if (query1!=null) {
                            try {
                                query1.close();
                            } catch (dorvoza.Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return features;
	            }

	            @Override
	            protected void onPostExecute(List<RecentFeature> features) {
                    // An empty or null result becomes one placeholder feature with null fields,
                    // key -1 and TAG "notNullValue", so the adapter always receives at least one
                    // entry.
                    if (features == null || features.isEmpty()) {
                        features = new ArrayList<>();
                        RecentFeature recentFeature = new RecentFeature(null, null, -1L, null, null);
                        recentFeature.setTAG("notNullValue");
                        features.add(recentFeature);
                    }
                    recentFeaturesAdapter.updateFeatures(features);
	                super.onPostExecute(features);
	            }
	        }.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both loaders cast nothing further but rely on getHelper(), so any other host activity is
        // rejected at once.
        if (!(activity instanceof TaxusOrmLiteActivity)) {
            throw new IllegalStateException(TAG + " must be attached to " + TaxusOrmLiteActivity.class.getSimpleName());
        }
        this.activity = (TaxusOrmLiteActivity) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to a detached activity.
        this.activity = null;
        super.onDetach();
    }

    @Override
    public View createTabContent(String tabId) {
        // A ListView is created for every tab but used only by RECENT_FEATURES; the LAYERS case
        // returns its own layout.
        ListView tabContent = new ListView(getActivity());
        View view = tabContent;
        switch (SurveyLayersTabs.valueOf(tabId)) {
            case LAYERS:
                LinearLayout layersLayout = new LinearLayout(getActivity());
                layersLayout.setGravity(Gravity.CENTER);
                layersLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                // The progress bar and the hidden list share one centered layout, and loadLayers'
                // onPostExecute swaps their visibility.
                progressBar = new ProgressBar(getActivity());
                progressBar.setIndeterminate(true);
                layersAdapter = new ExpandableLayersListAdapter(getActivity());
                layersListView = new ExpandableListView(getActivity());
                // No default indicator; prepareGroupItem draws expand and collapse icons itself.
                layersListView.setGroupIndicator(null);
                layersLayout.addView(layersListView);
                layersLayout.addView(progressBar);
                layersListView.setAdapter(layersAdapter);
                // One listener handles both kinds of clicks, because ungrouped layers are group
                // rows without children.
                OnListClickListener itemClickListener = new OnListClickListener();
                layersListView.setOnChildClickListener(itemClickListener);
                layersListView.setOnGroupClickListener(itemClickListener);
                layersListView.setVisibility(View.GONE);
                return layersLayout;
            case RECENT_FEATURES:
                tabContent.setAdapter(recentFeaturesAdapter);
                tabContent.setOnItemClickListener(recentClickListener);
                // Refreshes in case the recent-features task finished before this tab was created.
                recentFeaturesAdapter.notifyDataSetChanged();
                break;
        }
        return view;
    }

    private class OnListClickListener implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Only named groups have children, so this row is always a layer inside a group.
            ActionItem layerItem = layersAdapter.getClickedChild(groupPosition, childPosition);
            Intent intent = new Intent("mapView:startLayerMeasurement");
            intent.putExtra("layerName", (String)layerItem.getTag());
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            // The dialog closes only after the broadcast has been sent.
            dismiss();
            return true;
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Ungrouped layer rows yield an item; named group headers yield null.
            ActionItem groupItem = layersAdapter.getClickedRow(groupPosition);
            if (groupItem != null) {
                Intent intent = new Intent("mapView:startLayerMeasurement");
                intent.putExtra("layerName", (String)groupItem.getTag());
                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                // Returning false lets ExpandableListView run its default expand or collapse for
                // the group header.
                return false;
            }
            dismiss();
            return true;
        }

    }

    /**
     * Group positions 0 to n-1 are the n ungrouped layers, shown as childless rows, and the named
     * groups follow; e.g. with 2 ungrouped layers and groups ["Trees", "Roads"], getGroupCount is
     * 4 and position 3 maps to groups[3 - 2], "Roads".
     */
    public class ExpandableLayersListAdapter extends BaseExpandableListAdapter {

        /**
         * Row types reported by getGroupType; getGroupTypeCount returns 2 to match them.
         */
        private final int NO_GROUP = 0;
        private final int GROUP = 1;

        private LinkedHashMap<String, List<ActionItem>> mLayers = new LinkedHashMap<>();
        /**
         * Mirrors the key order of mLayers so that a position offset can index a group name;
         * setLayers rebuilds it.
         */
        private String[] groups;
        private List<ActionItem> noGroupLayers = new ArrayList<>();
        private LayoutInflater mInflater;

        private ExpandableLayersListAdapter(Activity activity) {
            mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        public void clear() {
            mLayers.clear();
            notifyDataSetChanged();
        }

        /**
         * Sets the ungrouped layers and the layers grouped by group name.
         * @param noGroupLayers
         * @param layers
         */
        public void setLayers(List<ActionItem> noGroupLayers, LinkedHashMap<String, List<ActionItem>> layers) {
            // A null argument keeps the previously set collection.
            if(layers != null) {
                mLayers = layers;
            }
            if (noGroupLayers != null) {
                this.noGroupLayers = noGroupLayers;
            }
            // Group names are taken in the map's insertion order, the same order the layers task
            // added them.
            groups = layers.keySet().toArray(new String[layers.keySet().size()]);
            notifyDataSetChanged();
        }

        /**
         * Returns the layer item at the given child position of the given group.
         * @param groupPos
         * @param childPos
         * @return
         */
        public ActionItem getClickedChild(int groupPos, int childPos) {
            // The group index is shifted by the number of ungrouped rows, as in the other position
            // methods.
            return mLayers.get(groups[groupPos - noGroupLayers.size()]).get(childPos);
        }

        /**
         * Returns the ungrouped layer item at the given position.
         * @param position
         * @return the layer item, or null when the position is a group
         */
        public ActionItem getClickedRow(int position) {
            if (hasNoGroup(position)) {
                return noGroupLayers.get(position);
            } else {
                return null;
            }
        }

        @Override
        public int getGroupCount() {
            // Ungrouped layers and named groups share one position space.
            return mLayers.size() + noGroupLayers.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Ungrouped layers never expand.
            if (hasNoGroup(groupPosition)) {
                return 0;
            }
            return mLayers.get(groups[groupPosition - noGroupLayers.size()]).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (hasNoGroup(groupPosition)) {
                return noGroupLayers.get(groupPosition);
            } else {
                return mLayers.get(groups[groupPosition - noGroupLayers.size()]);
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mLayers.get(groups[groupPosition - noGroupLayers.size()]).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every id is 0, matching hasStableIds returning false, so the list does not rely on
            // ids.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) {
            if (!hasNoGroup(groupPosition)) {
                return GROUP;
            }
            return NO_GROUP;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GViewHolder viewHolder;
            View v;
            int groupType = getGroupType(groupPosition);
            // Both row types use the same layout and holder, so a recycled view fits either type.
            if (convertView != null) {
                viewHolder = (GViewHolder) (convertView).getTag();
                v = convertView;
            } else {
                viewHolder = new GViewHolder();
                v = mInflater.inflate(R.layout.monitoring_survey_item, parent, false);
                viewHolder.layerName = (TextView) v.findViewById(R.id.monitoring_survey_item_name);
                viewHolder.iv = (ImageView) v.findViewById(R.id.monitoring_survey_item_icon);
                v.setTag(viewHolder);
            }

            switch (groupType) {
                case NO_GROUP:
                    prepareLayerItem(viewHolder, groupPosition, null);
                    break;
                case GROUP:
                    prepareGroupItem(viewHolder, isExpanded, groupPosition);
                    break;
            }
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            GViewHolder viewHolder;
            if (convertView != null) {
                viewHolder = (GViewHolder) convertView.getTag();
            } else {
                viewHolder = new GViewHolder();
                convertView = mInflater.inflate(R.layout.monitoring_survey_item, parent, false);
                viewHolder.layerName = (TextView) convertView.findViewById(R.id.monitoring_survey_item_name);
                viewHolder.iv = (ImageView) convertView.findViewById(R.id.monitoring_survey_item_icon);
                convertView.setTag(viewHolder);
            }
            // The child position is boxed, which tells prepareLayerItem to read a grouped layer
            // rather than an ungrouped row.
            prepareLayerItem(viewHolder, groupPosition, childPosition);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * The group name comes from groups after the ungrouped offset, and the icon shows whether
         * tapping will collapse or expand.
         */
        private void prepareGroupItem(GViewHolder viewHolder, boolean isExpanded, int groupPosition) {
            viewHolder.layerName.setText(groups[groupPosition - noGroupLayers.size()]);
            viewHolder.iv.setImageResource(isExpanded ? R.drawable.ic_action_collapse : R.drawable.ic_action_expand);
        }

        /**
         * A null childPosition means the row is an ungrouped layer read through getGroup.
         */
        private void prepareLayerItem(GViewHolder viewHolder, int groupPosition, Integer childPosition) {
            ActionItem layer;
            if (childPosition != null) {
                layer = (ActionItem) getChild(groupPosition, childPosition);
            } else {
                layer = (ActionItem) getGroup(groupPosition);
            }
            viewHolder.layerName.setText(layer.titleString);
            viewHolder.iv.setImageResource(layer.imageResource);
        }

        /**
         * True for positions that fall inside the ungrouped block at the top of the list.
         */
        private boolean hasNoGroup(int groupPosition) {
            return groupPosition < noGroupLayers.size();
        }

        private class GViewHolder {
            public TextView layerName;
            public ImageView iv;
        }

     }

    protected enum SurveyLayersTabs {
        LAYERS,
        RECENT_FEATURES
    }

    /**
     * Sends the feature's table name and key with a flag, so the receiver can open that existing
     * feature instead of starting on the layer alone.
     */
    private AdapterView.OnItemClickListener recentClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RecentFeature recentFeature = (RecentFeature) recentFeaturesAdapter.getItem(position);
            Intent intent = new Intent("mapView:startLayerMeasurement");
            intent.putExtra("layerName", recentFeature.layerName);
            intent.putExtra("pkuid", recentFeature.pk_uid);
            intent.putExtra("surveyIsRecnetSurvey", true);
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
            dismiss();
        }
    };

    /**
     * Carries both results of the layers task from the background thread to onPostExecute in a
     * single value.
     */
    private class LoadedLayers {
        public final LinkedHashMap<String, List<ActionItem>> groupedLayers;
        public final List<ActionItem> noGroupLayers;

        public LoadedLayers(LinkedHashMap<String, List<ActionItem>> groupedLayers, List<ActionItem> noGroupLayers) {
            this.groupedLayers = groupedLayers;
            this.noGroupLayers = noGroupLayers;
        }
    }
}
