/*
 * Lets the user pick the GPS receiver and the correction source and edit the antenna height. Every
 * choice is written to GpsProperties at once, so saveConfig has nothing to do. The receiver list
 * is rebuilt from preferences by setupGpsValuesAdapter on creation and after the Bluetooth picker
 * dialog closes. onItemClick serves both drop-downs and tells them apart by adapter type. A
 * correction choice is stored shifted down by one and also turns the base station config on or off
 * in RtkConfigActivity.
 */
package pl.com.norveno.android.libs.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogBlue;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsInitDialog;
import pl.com.norveno.android.libs.gps.parsers.TabletRTK;
import pl.com.norveno.android.libs.rtk.R;
import pl.com.norveno.android.libs.rtk.RtkConstants;

public class GpsConfigFragment extends ConfigFragment implements AdapterView.OnItemClickListener {

	private DropDownInstantAutoComplete gpsReceiver;
	private EditText antennaHeight;
	/**
	 * Receiver list; its item labels, not fixed indexes, identify the entries, because entries
	 * appear or not depending on preferences.
	 */
	private ArrayAdapter<String> spinnerArrayAdapter;
	/**
	 * Protected, like getViewResource and updateUIForCorrectionOption, so a subclass can supply
	 * another layout and use this combo.
	 */
	protected DropDownInstantAutoComplete correctionsCombo;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getViewResource(), container, false);

		gpsReceiver = (DropDownInstantAutoComplete) view.findViewById(R.id.gps_receiver);
		spinnerArrayAdapter = new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1);
				
		antennaHeight = (EditText) view.findViewById(R.id.antenna_height);
		antennaHeight.setText(GpsProperties.getInstance().getPreference("rtkGpsHeight"));
		antennaHeight.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Written on every keystroke, so the stored height always matches the field.
				GpsProperties.getInstance().putPreference("rtkGpsHeight", s.toString());
				
			}
		});
		
		setupGpsValuesAdapter();
		gpsReceiver.setAdapter(spinnerArrayAdapter);
		gpsReceiver.setOnItemClickListener(this);

		String[] correctionServiceOptions = getActivity().getResources().getStringArray(R.array.correction_options);
		CorrectionOptionsAdapter correctionsAdapter = new CorrectionOptionsAdapter(getActivity(), correctionServiceOptions);

		correctionsCombo = (DropDownInstantAutoComplete) view.findViewById(R.id.corrections_combo);
		correctionsCombo.setAdapter(correctionsAdapter);
		correctionsCombo.setOnItemClickListener(this);
		
		// The stored value defaults to -1 and is incremented to a list index: -1 gives 0, 0 gives
		// 1. It must lie between -1 and the option count minus two, or the array lookup throws.
		int correctionOption = GpsProperties.getInstance().getIntPreference(
				"rtkNTRIPConnection", -1);
		correctionOption++;
		updateUIForCorrectionOption(correctionOption, correctionServiceOptions[correctionOption]);
		gpsReceiver.clearFocus();

		return view;
	}

	private void setupGpsValuesAdapter() {
		// Cleared first, so rebuilding after the picker dialog does not duplicate entries.
		spinnerArrayAdapter.clear();

		String gpsReceiverConfigInDb = GpsProperties.getInstance().getPreference(
				"rtkGpsConnection");
		String bluetoothAddress = GpsProperties.getInstance().getPreference(
				"gpsBluetoohtName");

		// add gps is not configured 
		if (StringUtils.isNullOrEmpty(gpsReceiverConfigInDb) 
				&& StringUtils.isNullOrEmpty(bluetoothAddress)) {
				spinnerArrayAdapter.add(getString(R.string.pick_gps_unconfigured));
		} else {
			// there is already configured bluetooth device
			if (StringUtils.isNullOrEmpty(gpsReceiverConfigInDb) && !StringUtils.isNullOrEmpty(bluetoothAddress)) {
				gpsReceiverConfigInDb = RtkConstants.GpsConnection.BLUETOOTH.toString();
			}
		}

		// add "pick new bluetooth device" option
		spinnerArrayAdapter.add(getString(R.string.rtk_tab_gps_config_new_bluetooth));
		// add currently selected Bluetooth - if any
		addSelectedBluetoothDevice();

		// add P300, if Tab RTK
		if(TabletRTK.isP300())
			spinnerArrayAdapter.add(getString(R.string.rtk_tab_gps_config_p300));
		

		// set selected value
		String selectedDevice = null;
		if (StringUtils.isNullOrEmpty(gpsReceiverConfigInDb) 
				&& StringUtils.isNullOrEmpty(bluetoothAddress)) {
				// setSelectedGps turns null into the "unconfigured" label.
				setSelectedGps(null);
		} else {
			if (RtkConstants.GpsConnection.NONE.toString().equalsIgnoreCase(gpsReceiverConfigInDb)) {
				selectedDevice = getString(R.string.pick_gps_unconfigured);
			} else if (RtkConstants.GpsConnection.BLUETOOTH.toString().equalsIgnoreCase(gpsReceiverConfigInDb)) {
				selectedDevice = GpsProperties.getInstance().getPreference(
						"gpsBluetoohtName");
			} else {
				// Any other stored value, such as the P300 constant, is passed as is;
				// setSelectedGps turns P300 into its label.
				selectedDevice = gpsReceiverConfigInDb;
			}
			setSelectedGps(selectedDevice);
		}
	}

	private void addSelectedBluetoothDevice() {
		String bluetoothName = GpsProperties.getInstance().getPreference(
				"gpsBluetoohtName");
		if (!StringUtils.isNullOrEmpty(bluetoothName)) {
			spinnerArrayAdapter.add(bluetoothName);
		}
	}
	
	private void setSelectedGps(String gpsName) {

		// Compares against the enum text exactly, while other checks in this class ignore case.
		if(RtkConstants.GpsConnection.P300.toString().equals(gpsName)) {
			gpsName = getString(R.string.rtk_tab_gps_config_p300);
		}
		
		gpsReceiver.setText(StringUtils.isNullOrEmpty(gpsName) ?
				getString(R.string.pick_gps_unconfigured) : gpsName);
	}
	
	protected int getViewResource() {
		return R.layout.fragment_gps_config;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	protected void updateUIForCorrectionOption(int selectedOption, String correctionsServiceDescription) {
		correctionsCombo.setText(correctionsServiceDescription);

		if (getActivity() instanceof RtkConfigActivity) {
			((RtkConfigActivity) getActivity()).setBaseStationConfigEnabled(selectedOption > 0);
		}
	}

	private void handleCorrectionOptionSelected(int selectedOption, String selectedDescription) {
		// Stores the position minus one: position 0 stores -1, position 1 stores 0, which
		// BaseStationConfigFragment treats as the NTRIP case.
		GpsProperties.getInstance().putPreference("rtkNTRIPConnection", selectedOption - 1);

		// Lets the hosting activity refresh its components, such as BaseStationConfigFragment,
		// with the new value.
		if (getActivity() instanceof RefreshEnabledActivity) {
			((RefreshEnabledActivity) getActivity()).refreshComponents();
		}

		updateUIForCorrectionOption(selectedOption, selectedDescription);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Both combos share this listener; the correction combo is recognised by its adapter
		// class, anything else is the receiver list.
		if (adapterView.getAdapter() instanceof CorrectionOptionsAdapter) {
			handleCorrectionOptionSelected(position,
					((CorrectionOptionsAdapter) adapterView.getAdapter()).getItem(position));
		} else { // GPS
			if (selectedBluetoothPicker(position)) {
				GpsComponentConfigDialogBlue gpsConfigDialog =
						new GpsComponentConfigDialogBlue();
				gpsConfigDialog.setGpsComponentConfigDialogFeedback(new GpsComponentConfigDialogFeedback(){
					@Override
					public void onDismissConfigDialog() {

						// After the dialog closes, the stored Bluetooth name decides: none stores
						// NONE, one stores BLUETOOTH; either way the list is rebuilt so it shows
						// the device.
						String bluetoothName = GpsProperties.getInstance().getPreference("gpsBluetoohtName");

						if(StringUtils.isNullOrEmpty(bluetoothName)) {
							setGpsDeviceNotSelected();
							setupGpsValuesAdapter();
						} else {
							setGpsDeviceSelected(RtkConstants.GpsConnection.BLUETOOTH.toString());
							setupGpsValuesAdapter();

							if(GpsInitDialog.isApplicable()) {
								GpsInitDialog gpsInitDialog = new GpsInitDialog();
								gpsInitDialog.show(getFragmentManager(), GpsInitDialog.TAG);
							}
						}
					}
				});
				gpsConfigDialog.show(getFragmentManager(), "btSelectorDialog");
			} else {
				// getPosition returns -1 for a label that is not listed, so a missing P300 or
				// "unconfigured" entry never matches a real position.
				if(position == spinnerArrayAdapter.getPosition(getString(R.string.rtk_tab_gps_config_p300))) {
					setGpsDeviceSelected(RtkConstants.GpsConnection.P300.toString());
				} else if(position == spinnerArrayAdapter.getPosition(getString(R.string.pick_gps_unconfigured))) {
					setGpsDeviceNotSelected();
				} else {
					// Only the stored Bluetooth device remains here, so its name is not stored,
					// just the BLUETOOTH type.
					setGpsDeviceSelected(RtkConstants.GpsConnection.BLUETOOTH.toString());
				}
			}
		}
	}
	
	private void setGpsDeviceSelected(String gpsValue) {
		// The "unconfigured" label, compared without case, is stored as NONE instead of the label
		// text.
		if(getString(R.string.pick_gps_unconfigured).equalsIgnoreCase(gpsValue)) {
			GpsProperties.getInstance().putPreference("rtkGpsConnection", RtkConstants.GpsConnection.NONE.toString());
		} else {
			GpsProperties.getInstance().putPreference("rtkGpsConnection", gpsValue);
		}
	}
	
	private void setGpsDeviceNotSelected() {
		GpsProperties.getInstance().putPreference("rtkGpsConnection", RtkConstants.GpsConnection.NONE.toString());
	}
	
	// is the "pick new bluetooth device" option selected?
	private boolean selectedBluetoothPicker(int position) {
		return position == spinnerArrayAdapter.getPosition(getString(R.string.rtk_tab_gps_config_new_bluetooth));
	}

	/**
	 * Nothing to write, because each choice here is already stored when made.
	 */
	@Override
	void saveConfig() {
	}

	protected static class CorrectionOptionsAdapter extends ArrayAdapter<String> {

		public CorrectionOptionsAdapter(Context context, String[] options) {
			super(context, android.R.layout.simple_list_item_1, android.R.id.text1);

			addAll(options);
		}

		@Override
		public int getCount() {
			 return super.getCount();
		}

		@Override
		public boolean isEnabled(int position) {
			// Every correction option stays selectable.
			return true;
		}
	}
}
