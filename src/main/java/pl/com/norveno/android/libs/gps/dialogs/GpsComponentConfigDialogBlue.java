/*
 * Dialog that lets the user pick a Bluetooth device and stores its address and name as GPS
 * preferences. When the dialog is shown it checks that the default adapter exists and is enabled;
 * if not, it opens a warning dialog and, acting as that dialog's feedback, re-checks when the
 * warning closes and either starts the search or closes itself. The search lists bonded devices
 * first, then appends unbonded devices reported during discovery through a receiver registered
 * when the search starts and unregistered in onStop. Dismissal cancels discovery and notifies the
 * optional feedback listener.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import java.util.Locale;
import java.util.Set;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

public class GpsComponentConfigDialogBlue extends DialogFragment implements GpsComponentConfigDialogFeedback {

    /**
     * Caches a row's two text views, stored as the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder{
    	public TextView deviceNameText;
		public TextView deviceAddressText;
    }
    
	/**
	 * Renders the fragment's device list; it holds the same list object the fragment appends to,
	 * so notifyDataSetChanged after an add shows the new device.
	 */
	private class BluetoothDevicesAdapter extends BaseAdapter{		
    	private LayoutInflater mInflater;
    	private List<BluetoothDevice> bluetoothDevices;
    	/**
    	 * Default background of the most recently inflated row, reused to undo the highlight when
    	 * a recycled row shows an unselected device.
    	 */
    	private Drawable originalBackground;
		/**
		 * Address loaded from preferences; the row with an equal address is highlighted, and null
		 * matches no row.
		 */
		private String selectedAddress;
    	
    	public BluetoothDevicesAdapter(List<BluetoothDevice> bluetoothDevices){
    		this.bluetoothDevices = bluetoothDevices;
    		this.mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setSelectedAddress(String address) {
			this.selectedAddress = address;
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
			// Every row reports id 0, so the click listener reads the address from the row's views
			// rather than from the id.
			return 0;
		}

		@TargetApi(16)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Fresh rows only need the highlight applied, because their inflated background
			// already serves as the unselected look.
			if (convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bluetooth_device_row2, parent, false);
				originalBackground = convertView.getBackground();
				holder.deviceNameText = (TextView) convertView.findViewById(R.id.bluetooth_device_deviceName);
				holder.deviceAddressText = (TextView) convertView.findViewById(R.id.bluetooth_device_deviceAddress);
				holder.deviceNameText.setText(bluetoothDevices.get(position).getName());
				holder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());
				if(bluetoothDevices.get(position).getAddress().equals(selectedAddress)){
					// setBackground needs API 16 (Jelly Bean); older versions fall back to the
					// deprecated setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
					} else {
						convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background_colordrawable));
					}
				}
				convertView.setTag(holder);
			}else{
				// A recycled row may still carry another row's highlight, so this branch sets the
				// background in both cases.
				holder = (ViewHolder) convertView.getTag();
				holder.deviceNameText.setText(bluetoothDevices.get(position).getName());
				holder.deviceAddressText.setText(bluetoothDevices.get(position).getAddress());
				if(bluetoothDevices.get(position).getAddress().equals(selectedAddress)){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						convertView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
					} else {
						convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background_colordrawable));
					}
				}else{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						convertView.setBackground(originalBackground);
					} else {
						convertView.setBackgroundDrawable(originalBackground);
					}
				}
			}
			return convertView;
		}
	}
    
    private List<BluetoothDevice> bluetoothDevices;
    private BluetoothDevicesAdapter bluetoothDevicesAdapter;
    private BluetoothAdapter bluetoothAdapter; 
    /**
     * Guards onStop, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Optional listener told when this dialog is dismissed.
     */
    private GpsComponentConfigDialogFeedback feedback;
    
    private ListView listOfBluetoothDevices;
    
    private ProgressBar bluetoothSearchProgress;
    private TextView bluetoothSearchText;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.bluetooth_device_browser, null);
		bluetoothSearchProgress = (ProgressBar) dialogView.findViewById(R.id.gps_settings_searchProgress);
		bluetoothSearchText = (TextView) dialogView.findViewById(R.id.gps_settings_searchText);
		 
        listOfBluetoothDevices = (ListView) dialogView.findViewById(R.id.gps_settings_bluetoothDiscoverList);
        listOfBluetoothDevices.setOnItemClickListener(mDeviceClickListener);
        
        bluetoothDevices = new ArrayList<BluetoothDevice>();
        bluetoothDevicesAdapter = new BluetoothDevicesAdapter(bluetoothDevices);
        // The selection is read once at creation; picking a device dismisses the dialog, so it is
        // not refreshed later.
        bluetoothDevicesAdapter.setSelectedAddress(getBluetoothAddressFromPrefs());
        listOfBluetoothDevices.setAdapter(bluetoothDevicesAdapter);
    	// getDefaultAdapter returns null on devices without Bluetooth; the search only runs after
    	// isBluetoothAvailable has confirmed an enabled adapter.
    	bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null neutral-button listener still closes the dialog, which ends in onDismiss.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.pick_bluetoothe_device)
	        .setView(dialogView)
	        .setNeutralButton(R.string.cancel, null).create();
        // The availability check and the search start wait until the dialog is shown rather than
        // running inside onCreateDialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if(checkIfEnabled()) {
					startBluetoothSearch();
				}
			}
		});

        // Tapping outside cancels the dialog, which calls onCancel and then onDismiss; both stop
        // discovery.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void setGpsComponentConfigDialogFeedback(GpsComponentConfigDialogFeedback feedback) {
    	this.feedback = feedback;
    }

    private void makeProgressVisible(){
    	bluetoothSearchProgress.setVisibility(View.VISIBLE);
    	bluetoothSearchText.setVisibility(View.VISIBLE);
    }
    
    private void setBluetoothAddresInPrefs(String bluetoothAddres){
        GpsProperties.getInstance().putPreference("gpsBluetoohtAddress", bluetoothAddres);
    }
    private void setBluetoothNameInPrefs(String bluetoothName){
        GpsProperties.getInstance().putPreference("gpsBluetoohtName", bluetoothName);
    }
    private String getBluetoothAddressFromPrefs(){
        return GpsProperties.getInstance().getPreference("gpsBluetoohtAddress");
    }

    private boolean isBluetoothAvailable() {
        // Reads the default adapter afresh instead of using the field, so the result reflects the
        // current enabled state.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (bluetoothAdapter != null) && (bluetoothAdapter.isEnabled());
    }
    
    private void startBluetoothSearch() {
    	makeProgressVisible();
    	// Paired devices are listed before any discovery result arrives.
    	Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
    	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    	// One receiver handles both found-device and discovery-finished broadcasts, registered
    	// through two filters.
    	getActivity().registerReceiver(mReceiver, filter);
    	filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    	getActivity().registerReceiver(mReceiver, filter);
    	receiverRegistered = true;
    	if (pairedDevices.size() > 0) {
    		for (BluetoothDevice device : pairedDevices) {
    			bluetoothDevices.add(device);
    			bluetoothDevicesAdapter.notifyDataSetChanged();
    		}
    	}
    	// Discovery results arrive asynchronously through mReceiver.
    	doDiscovery();
	}
    
    @Override
    public void onCancel(DialogInterface dialog) {
        cancelDiscovery();

        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    	cancelDiscovery();
    	if (feedback != null) {
    		feedback.onDismissConfigDialog();
    	}
    	super.onDismiss(dialog);
    }

    /**
     * The null check covers devices without Bluetooth, where onCancel and onDismiss still run.
     */
    private void cancelDiscovery() {
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
        	bluetoothAdapter.cancelDiscovery();
		}
    }
    
    @Override
    public void onStop() {
    	// Pairs with the registration in startBluetoothSearch; clearing the flag stops a second
    	// unregister on a later stop.
    	if (receiverRegistered) {
    		getActivity().unregisterReceiver(mReceiver);
    		receiverRegistered = false;
    	}
    	super.onStop();
    }
    
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stops the running scan before the choice is saved and the dialog closes; rows exist
            // only after a search ran on an enabled adapter.
            bluetoothAdapter.cancelDiscovery();
            String deviceName = null, deviceAddress = null;
            TextView name = (TextView) view.findViewById(R.id.bluetooth_device_deviceName);
            TextView addrs = (TextView) view.findViewById(R.id.bluetooth_device_deviceAddress);
            // Address and name come from the row's text views, which getView filled from the
            // device at that position.
            deviceAddress = addrs.getText().toString();
        	setBluetoothAddresInPrefs(deviceAddress);
            deviceName = name.getText().toString();
            setBluetoothNameInPrefs(deviceName);
            // Dismissing triggers onDismiss, which cancels discovery and notifies the feedback
            // listener after the new preferences are written.
            getDialog().dismiss();
            // picked_prefix serves as a format string with the device name as its argument.
            Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.picked_prefix), name.getText().toString()), Toast.LENGTH_SHORT).show();
        }
    };
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            // Bonded devices were already listed from getBondedDevices, so only unbonded finds
	            // are appended.
	            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
	            	bluetoothDevices.add(device);
	            	bluetoothDevicesAdapter.notifyDataSetChanged();
	            }
	        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	    		// Hides the progress indicators shown by makeProgressVisible; the device list
	    		// stays as built.
	    		bluetoothSearchProgress.setVisibility(View.GONE);
	    		bluetoothSearchText.setVisibility(View.GONE);
	        }
	    }
	};
    
    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
		// Cancelling first lets a new scan start even if one is already running.
		cancelDiscovery();
        // Request discover from BluetoothAdapter
		bluetoothAdapter.startDiscovery();
    }

	private boolean checkIfEnabled() {
		if (!isBluetoothAvailable()) {
    		showNoBluetoothDialog();
			return false;
		}
		return true;
	}

	private void showNoBluetoothDialog() {
		GpsWarningDialogs dialog = new GpsWarningDialogs();
		// Type 1 is passed as given; this fragment becomes the warning's feedback, so closing the
		// warning calls onDismissConfigDialog.
		dialog.setDialogType(1);
		dialog.setDialogFeedback(this);
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(GpsWarningDialogs.TAG);
		// Removing any fragment under the same tag keeps only one warning attached.
		if (prev != null) {
			ft.remove(prev);
		}
		ft.add(dialog, GpsWarningDialogs.TAG);
		// commitAllowingStateLoss lets the transaction commit even after the activity state has
		// been saved.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onDismissConfigDialog() {
		if (isBluetoothAvailable()) {
			startBluetoothSearch();
		} else {
			dismissAllowingStateLoss();
		}
	}
}
