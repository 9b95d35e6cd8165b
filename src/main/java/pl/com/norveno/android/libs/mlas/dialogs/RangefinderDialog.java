/*
 * Lets the user pick a Bluetooth rangefinder from the bonded devices plus devices found by a fresh
 * discovery scan, and stores the chosen address in AppProperties. onCreateDialog builds the list
 * and adapter, then startBluetoothSearch registers mReceiver and starts discovery. Both the
 * paired-device loop and the receiver feed addItemToAdapter, which changes the shared device list
 * on the UI thread. The row whose address equals the stored one is highlighted. Discovery is
 * cancelled when the dialog is cancelled or dismissed or a row is clicked, and the receiver is
 * unregistered in onStop.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class RangefinderDialog extends DialogFragment{

    /**
     * Holds a row's two TextViews as the row's tag, so getView can refill recycled rows without
     * looking the views up again.
     */
    public static class ViewHolder {
        public TextView deviceNameText;
        public TextView deviceAddressText;
    }


    private ProgressBar bSearchProgress;
    private TextView bSearchText;

    private ListView devicesListView;
    private BluetoothAdapter bluetoothAdapter;
    private List<BluetoothDevice> bluetoothDevices;
    private BluetoothDevicesAdapter bluetoothDevicesAdapter;

    /**
     * Set once both registrations are made. onStop unregisters only when it is true and then
     * clears it, so a later onStop does not unregister a second time.
     */
    private boolean receiverRegistered = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.rangefinder_settings, null);

        builder.setTitle(getString(R.string.layerMeasurementTool_settings_rangefinder));

        // With a null listener the Close button only closes the dialog, which passes through
        // onDismiss and stops discovery.
        builder.setNeutralButton(R.string.close, null);

        devicesListView = layout.findViewById(R.id.rangefinder_settings_bluetoothList);
        devicesListView.setOnItemClickListener(mDeviceClickListener);

        bSearchProgress = layout.findViewById(R.id.rangefinder_settings_searchProgress);

        bSearchText = layout.findViewById(R.id.rangefinder_settings_searchText);

        bluetoothDevices = new ArrayList<BluetoothDevice>();
        bluetoothDevicesAdapter = new BluetoothDevicesAdapter( bluetoothDevices );
        // The stored address is read once here. The highlight is never refreshed afterwards
        // because picking a row closes the dialog.
        bluetoothDevicesAdapter.setSelectedAddress( getAddressFromPrefs() );
        devicesListView.setAdapter(bluetoothDevicesAdapter);

        // Runs after the adapter is attached because bonded devices are added to it at once, and
        // setSearchingGui needs the progress views found above.
        startBluetoothSearch();

        builder.setView(layout);

        AlertDialog alertDialog = builder.create();

        alertDialog.setCanceledOnTouchOutside(true);

        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(bluetoothAdapter != null){
            bluetoothAdapter.cancelDiscovery();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(bluetoothAdapter != null){
            bluetoothAdapter.cancelDiscovery();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onStop() {
        if(receiverRegistered) {
            getActivity().unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }



    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            bluetoothAdapter.cancelDiscovery();

            // Name and address are read from the clicked row's TextViews, which getView filled
            // from the device at this position.
            TextView name = (TextView) view.findViewById(R.id.bluetooth_device_deviceName);
            TextView address = (TextView) view.findViewById(R.id.bluetooth_device_deviceAddress);

            addAddressToPrefs(address.getText().toString());

            getDialog().dismiss();
            // The toast confirms the pick, with the device name filled into the picked_prefix
            // string by getString.
            Toast.makeText(getActivity(), String.format( getString( R.string.picked_prefix, name.getText().toString() ) ), Toast.LENGTH_SHORT ).show();
        }
    };


    private void startBluetoothSearch(){

        setSearchingGui( true );

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // The receiver is registered before startDiscovery so that no ACTION_FOUND broadcast from
        // this scan is missed. Both filters deliver to the same mReceiver.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(mReceiver, filter);
        receiverRegistered = true;

        // Bonded devices are listed immediately. The receiver skips them when discovery reports
        // them again.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                addItemToAdapter(device);
            }
        }

        doDiscovery();
    }

    private void addAddressToPrefs(String address) {
        AppProperties.getInstance().setMeasurementToolLastRangeFinderAddress( address );
    }

    private String getAddressFromPrefs() {
        return AppProperties.getInstance().getmeasurementToolLastRangeFinderAddress();
    }

    private void setSearchingGui(boolean inProgress) {
        if(inProgress) {
            bSearchProgress.setVisibility( View.VISIBLE );
            bSearchText.setVisibility( View.VISIBLE );
        } else {
            bSearchProgress.setVisibility( View.GONE );
            bSearchText.setVisibility( View.GONE );
        }

    }

    private void doDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            // A scan that is already running is cancelled so that startDiscovery begins a fresh
            // one.
            bluetoothAdapter.cancelDiscovery();
        }

        bluetoothAdapter.startDiscovery();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are already in the list from getBondedDevices, so only unbonded
                // ones are added here.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    addItemToAdapter( device );
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery finishes, the progress bar and text are hidden and the list keeps
                // what was found.
                setSearchingGui( false );
            }
        }
    };

    private void addItemToAdapter( final BluetoothDevice device ) {
        // The device travels as the runnable's parameter, and the list is changed only inside run
        // on the UI thread, where the adapter reads it.
        getActivity().runOnUiThread( new RunnableWithParam<BluetoothDevice>( device ) {
            @Override
            public void run() {
                // A device already in the list is skipped, so a device reported more than once
                // during the scan appears once.
                if( !bluetoothDevices.contains( getParam() ) ) {
                    bluetoothDevices.add( getParam() );
                }
                bluetoothDevicesAdapter.notifyDataSetChanged();
            }
        } );
    }


    private class BluetoothDevicesAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<BluetoothDevice> bluetoothDevices;
        /**
         * Background of the most recently inflated row. Recycled rows that are not selected are
         * reset to it, so they lose a highlight left over from another position.
         */
        private Drawable originalBackground;

        /**
         * The address stored in AppProperties. Rows whose address equals it get the selected
         * background; a null value matches no row.
         */
        private String selectedAddress;

        public BluetoothDevicesAdapter(List<BluetoothDevice> bluetoothDevices) {
            this.bluetoothDevices = bluetoothDevices;
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setSelectedAddress( String selectedAddress ) {
            this.selectedAddress = selectedAddress;
        }

        @Override
        public int getCount() {
            return bluetoothDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return bluetoothDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. The click listener works from the clicked view, not from the
            // id.
            return 0;
        }

        @TargetApi( Build.VERSION_CODES.JELLY_BEAN )
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                ViewHolder viewHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.bluetooth_device_row2, null);

                // Captured before any highlight is applied, so it is the layout's own background.
                originalBackground = convertView.getBackground();

                viewHolder.deviceNameText = (TextView) convertView
                        .findViewById(R.id.bluetooth_device_deviceName);
                viewHolder.deviceAddressText = (TextView) convertView
                        .findViewById(R.id.bluetooth_device_deviceAddress);

                viewHolder.deviceNameText.setText( bluetoothDevices.get(position).getName());
                viewHolder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());

                // A freshly inflated row needs only the highlight branch, since its background
                // starts as the layout default.
                if (bluetoothDevices.get(position).getAddress().equals(selectedAddress)) {
                    // setBackground exists from API 16 (JELLY_BEAN). Older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                    } else {
                        convertView.setBackgroundDrawable(getResources().getDrawable((R.drawable.selected_background_colordrawable)));
                    }
                }
                convertView.setTag(viewHolder);

            } else {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();

                viewHolder.deviceNameText.setText(bluetoothDevices.get(position).getName());
                viewHolder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());

                if( bluetoothDevices.get( position ).getAddress().equals( selectedAddress ) ) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                    } else {
                        convertView.setBackgroundDrawable(getResources().getDrawable((R.drawable.selected_background_colordrawable)));
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    convertView.setBackground(originalBackground);
                } else {
                    convertView.setBackgroundDrawable(originalBackground);
                }
            }

            return convertView;
        }
    }
}
