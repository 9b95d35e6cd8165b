/*
 * Feeds a list view with recent features, one two-line row each: the layer title above and the
 * modification time below. updateFeatures replaces the adapter's own list and notifies the view,
 * and getView fills rows from it, showing a fixed message for a feature whose layerName is null.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.RecentFeature;

/**
 * The recently created or modified features: layer name and time of the change. A feature with
 * no layer is the placeholder of an empty list.
 */
public class RecentFeatureAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The adapter's own list; updateFeatures clears and refills it, so later structural changes to
     * the caller's list do not reach the adapter.
     */
    private final List<RecentFeature> features = new ArrayList<RecentFeature>();

    public RecentFeatureAdapter(Context context) {
        this.context = context;
    }

    public void updateFeatures(List<RecentFeature> newFeatures) {
        features.clear();
        if (newFeatures != null) {
            features.addAll(newFeatures);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return features.size();
    }

    @Override
    public Object getItem(int position) {
        return features.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        RecentFeature feature = features.get(position);
        TextView title = (TextView) view.findViewById(android.R.id.text1);
        TextView subtitle = (TextView) view.findViewById(android.R.id.text2);
        if (feature.layerName == null) {
            title.setText(R.string.survey_recent_features_empty);
            // A recycled row may still hold an old date, so the subtitle is reset here.
            subtitle.setText("");
        } else {
            // mapLayerName wins over layerName when set, and the time uses the default locale's
            // short date and time format.
            title.setText(feature.mapLayerName != null ? feature.mapLayerName : feature.layerName);
            subtitle.setText(feature.modifyDate == null ? "" :
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(feature.modifyDate));
        }
        return view;
    }
}
