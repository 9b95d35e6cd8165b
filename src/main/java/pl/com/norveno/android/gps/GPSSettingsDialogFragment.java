/*
 * Dialog that lists each registered GPS reader as a radio button and switches the active
 * localization source on the GpsMapComponent. It opens the chosen source's configuration either as
 * a nested dialog fragment or as an activity. setGpsComponent must be called before the view is
 * created, because onCreateView uses the component right away. Buttons are matched to readers
 * through their name string resource ids. When a config dialog closes with a non-internal source
 * still unconfigured, the selection falls back to the factory's default reader. The mock-location
 * and info-panel checkboxes store their flags in AppProperties, and the mock one also sends a
 * local broadcast.
 */
package pl.com.norveno.android.gps;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsInitDialog;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsWriterMock;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Dialog with GPS settings to choose GPS source and open configuration dialog
 * or activity.
 */
public class GPSSettingsDialogFragment extends DialogFragment implements
		GpsComponentConfigDialogFeedback, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	static final String TAG = "GPSSettingsDialogFragment";
	static final boolean DEBUG = false;
	private static final String GPS_CONFIG_DIALOG_TAG = "gpsConfigDialogTag";
	/**
	 * Read without a null check in onCreateView, so it must be set before the dialog is shown;
	 * only updateUi tolerates null.
	 */
	private GpsMapComponent gpsMapComponent = null;
	private RadioGroup gpsMode;
	private RadioButton[] radioButtons;
	private Button configButton;
	private CheckBox gpsInfoPanel;
	private CheckBox gpsMock;

	/**
	 * Change localization source by RadioButton group.
	 */
	private RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// checkedId is a reader's name resource id, because onCreateView gives each button
			// that id.
			gpsMapComponent.setLocalizationSource(GpsComponentFactory
					.getInstance().getGpsComponentByResId(checkedId));
			updateUi();
			// A newly picked source that needs setup but has none yet opens its configuration at
			// once.
			if (gpsMapComponent.hasConfig() && !gpsMapComponent.isConfigured())
				showGpsConfig();
		}
	};

	public void setGpsComponent(GpsMapComponent gpsMapComponent) {
		this.gpsMapComponent = gpsMapComponent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_gps_settings, container,
				false);
		ArrayList<GpsReader> gps = GpsComponentFactory.getInstance()
				.getRegisteredGpsComponents();
		LinearLayout ll = (LinearLayout) v
				.findViewById(R.id.gps_settings_linearLayout);
		// One button per registered reader, in the order the factory returns them.
		radioButtons = new RadioButton[gps.size()];
		gpsMode = new RadioGroup(getActivity());
		gpsMode.setOrientation(LinearLayout.VERTICAL);
		gpsMock = (CheckBox) v.findViewById(R.id.gps_mock_location);
		gpsMock.setChecked(AppProperties.getInstance().getMockGps());
		gpsMock.setOnCheckedChangeListener(this);

		for (int i = 0; i < radioButtons.length; i++) {
			radioButtons[i] = new RadioButton(getActivity());
			// Using the name resource id as the view id lets checkGpsSource and changeListener map
			// between buttons and readers without a separate table.
			radioButtons[i].setId(gps.get(i).getNameResId());
			radioButtons[i].setText(gps.get(i).getNameResId());
			gpsMode.addView(radioButtons[i]);
		}
		ll.addView(gpsMode);

		// At this point configButton is still null, so the updateUi call inside checkGpsSource
		// returns early; the full refresh comes at the later updateUi call.
		checkGpsSource(gpsMapComponent.getGpsComponent());
		getDialog().setTitle(R.string.gps_localization_title);

		// When the panel is unavailable, gpsInfoPanel stays null and the checkbox keeps whatever
		// visibility the layout gives it.
		if (GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
			this.gpsInfoPanel = (CheckBox) v.findViewById(R.id.gps_info_panel);
			this.gpsInfoPanel.setOnClickListener(positionTrackingListener);
			this.gpsInfoPanel.setChecked(AppProperties.getInstance()
					.getGpsInfoPanelVisibility());
			this.gpsInfoPanel.setVisibility(View.VISIBLE);
		}

		this.configButton = (Button) v.findViewById(R.id.configure);
		this.configButton.setOnClickListener(this);

		// The close and configure buttons share this fragment's onClick, which tells them apart by
		// view id.
		v.findViewById(R.id.close).setOnClickListener(this);

		// Touching outside the dialog dismisses it.
		getDialog().setCanceledOnTouchOutside(true);

		updateUi();
		// Attached only after the initial check, so selecting the current source while opening
		// does not trigger changeListener or pop up a config dialog.
		gpsMode.setOnCheckedChangeListener(changeListener);
		return v;
	}

	/**
	 * Check GpsReader for set chosen RadioButton. Mark localization source in
	 * GPS status.
	 */
	private void checkGpsSource(GpsReader protocol) {

		// If no button carries the reader's id, none is checked, but the source is still set
		// below.
		for (RadioButton r : radioButtons) {
			if (protocol.getNameResId() == r.getId()) {
				r.setChecked(true);
				break;
			}
		}
		gpsMapComponent.setLocalizationSource(protocol);
		updateUi();
	}

	@Override
	public void onDismissConfigDialog() {
		// The internal GPS sources (API and NMEA) are exempt from the fallback even when not
		// configured.
		if (!gpsMapComponent.isConfigured()
				&& gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSapi
				&& gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSnmea) {
			Toast.makeText(getActivity(), R.string.gps_not_configured,
					Toast.LENGTH_LONG).show();
			gpsMapComponent.setLocalizationSource(GpsComponentFactory
					.getInstance().getDefaultGpsComponent());
			// Once the listener is attached, checking the default's button also fires
			// changeListener, which sets the same source again and may open its config.
			checkGpsSource(GpsComponentFactory.getInstance()
					.getDefaultGpsComponent());
		}
		// Runs whether or not the fallback happened, after any configuration dialog closes.
		if (GpsInitDialog.isApplicable()) {
			new GpsInitDialog().show(getFragmentManager(), GpsInitDialog.TAG);
		}
		updateUi();
	}

	private void updateUi() {
		// Guards calls made before onCreateView has looked up configButton, such as the one from
		// the first checkGpsSource.
		if (gpsMapComponent == null || configButton == null) {
			return;
		}

		// update configure button visiblity
		if (gpsMapComponent.hasConfig()) {
			configButton.setVisibility(View.VISIBLE);
		} else {
			configButton.setVisibility(View.GONE);
		}
		updateMockState();
	}

	private void updateMockState() {
		// hide mock option for internal GPS sources
		// and when mock broadcast feature is disabled
		if (gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSapi
				&& gpsMapComponent.getGpsComponent().getNameResId() != R.string.internalGPSnmea
				&& !AppFeatures.getInstance().stateOfMockBroadcast()
						.equals(AppFeatureState.DISABLED)) {
			gpsMock.setVisibility(View.VISIBLE);
		} else {
			gpsMock.setVisibility(View.GONE);
		}
	}

	private void showGpsConfig() {
		// Seeds the configuration with the current position when available; it is null while the
		// service is unbound or has no packet yet.
		GpsPacketData lastPacket = gpsMapComponent.getLastGpsPacket();
		Bundle bundle = null;
		if (lastPacket != null) {
			bundle = new Bundle(2);
			bundle.putDouble("latitude", lastPacket.latitude);
			bundle.putDouble("longitude", lastPacket.longitude);
		}

		if (GpsReader.ConfigType.CONFIG_DIALOG
				.equals(gpsMapComponent.getConfigType())) {
			DialogFragment dialog = gpsMapComponent
					.getConfigDialog(GPSSettingsDialogFragment.this);
			if (bundle != null) {
				dialog.setArguments(bundle);
			}
			FragmentManager fm = getActivity().getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// An earlier config dialog with the same tag is removed in the same transaction, so
			// only one is attached at a time.
			Fragment prev = fm
					.findFragmentByTag(GPS_CONFIG_DIALOG_TAG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.add(dialog, GPS_CONFIG_DIALOG_TAG);
			// Commits even if the activity state is already saved, at the cost of the transaction
			// not surviving a state restore.
			ft.commitAllowingStateLoss();

		} else if (GpsReader.ConfigType.CONFIG_ACTIVITY.equals(gpsMapComponent
				.getConfigType())) {
			Intent configIntent = gpsMapComponent.getConfigActivityIntent();
			if (bundle != null) {
				configIntent.putExtras(bundle);
			}

			// Config types other than dialog or activity open nothing.
			startActivity(configIntent);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close) {
			dismiss();
		}

		else if (v.getId() == R.id.configure && this.gpsMapComponent.hasConfig())
			showGpsConfig();
	}

	/**
	 * Toggles visibility of the GPS info panel.
	 */
	View.OnClickListener positionTrackingListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This listener is registered only on the info-panel checkbox, so the id check and the
			// cast match.
			if (v.getId() == R.id.gps_info_panel) {
				AppProperties.getInstance()
						.setGpsInfoPanelVisibility(
								((CheckBox) v)
										.isChecked());
			}
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.gps_mock_location) {
			// check if mock location is allowed
			if (!isChecked || GpsWriterMock.isMockLocationAllowed(getActivity())) {
				// The flag is stored before the broadcast so receivers that read AppProperties see
				// the new value.
				AppProperties.getInstance().setMockGps(isChecked);

				// Sent only inside this app through LocalBroadcastManager; receivers must register
				// for this exact action string.
				Intent mockIntent = new Intent("mapView:updateMockGpsState");
				LocalBroadcastManager.getInstance(getActivity())
						.sendBroadcast(mockIntent);
			} else {
				// This reverts the box. The change calls this listener again with isChecked
				// false, which stores false.
				gpsMock.setChecked(false);
				// Shows the error dialog after the box has been unchecked.
				showMockOptionDisabled();
			}
		}
	}

	/**
	 * Show dialog when option to get mock location is disabled.
	 */
	public void showMockOptionDisabled() {
		GpsMockDisabledErrorDialog dialog = new GpsMockDisabledErrorDialog();

		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The same tag-based replacement as in showGpsConfig keeps at most one error dialog
		// attached.
		Fragment prev = fm.findFragmentByTag(GpsMockDisabledErrorDialog.TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.add(dialog, GpsMockDisabledErrorDialog.TAG);
		ft.commitAllowingStateLoss();
	}
}
