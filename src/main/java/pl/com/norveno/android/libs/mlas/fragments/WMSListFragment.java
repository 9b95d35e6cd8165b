/*
 * Lists the WMS servers read from the database for the rdlps of the current AMLDatabase. A tapped
 * server goes to the host activity through OnWMSActionListener, and the add button opens
 * WMSServerSettingActivity for a result. The host activity must implement the listener and
 * supplies the database helper that the query uses. The fragment is retained across configuration
 * changes, and onAttach points the listener at each new host.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.WMSServerSettingActivity;
import pl.com.norveno.android.wms.WMSServerListAdapter;

public class WMSListFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final static String TAG = WMSListFragment.class.getSimpleName();

    /**
     * Whatever hosts this fragment both receives the chosen server and provides the database
     * helper.
     */
    public static interface OnWMSActionListener {
        public void onWMSSelected(WmsServer wmsServer, LayerWms layerWms);
        public MetaDatabaseHelper getHelper();
    }

    private OnWMSActionListener onWMSActionListener;

    private List<WmsServer> wmsServers;

    public void setWmsServers(List<WmsServer> wmsServers) {
        this.wmsServers = wmsServers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives configuration changes, so wmsServers keeps its last loaded
        // value.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            onWMSActionListener = (OnWMSActionListener) activity;
        }
        catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString() + " must implement " + OnWMSActionListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wms_management, container, false);
        try {
            // The servers are queried each time the view is created. If the query throws,
            // wmsServers keeps its previous value, and when that is null, onViewCreated sets no
            // adapter.
            setWmsServers(QueryHelper.getWmsServers(onWMSActionListener.getHelper(), AMLDatabase.getInstance().getRdlps()));
        } catch(SQLException e) {
            Log.e(TAG, "Cannot load wms server list, not showing anything");
        }
        // In read-only mode the add button is hidden; its click listener is still set below but
        // cannot fire while it is gone.
        if(AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.READ_ONLY))
        {
            rootView.findViewById(R.id.add_wms_btn).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.add_wms_btn).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (wmsServers != null) {
            setListAdapter(new WMSServerListAdapter(getActivity(), wmsServers));
        }
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), WMSServerSettingActivity.class);
        // Request code for adding a new server
        getActivity().startActivityForResult(intent, 111);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // This cast holds only while WMSServerListAdapter returns WmsServer objects as its items.
        final WmsServer wmsServer = (WmsServer) parent.getItemAtPosition(position);

        if (onWMSActionListener != null) {
            // A null layer means no existing layer is being edited, so the details screen's OK
            // creates a new layer.
            onWMSActionListener.onWMSSelected(wmsServer, null);
        }
    }
}
