/*
 * Edits the base station host and port and hosts an NTRIPSettingsView for the NTRIP account and
 * mount point. Values come from GpsProperties on a fresh start and from the saved Bundle after
 * that. Each edit of either field is pushed into the settings view, and preferences are written
 * only when saveConfig runs. refresh rereads the correction option from preferences to show or
 * hide the settings view.
 */
package pl.com.norveno.android.libs.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class BaseStationConfigFragment extends ConfigFragment implements ServiceListDialog.ServiceListDelegate, RtkConfigActivity.RefreshableConfigFragment {

	private static final String HOST_TAG = "host";
	private static final String PORT_TAG = "port";

	private EditText hostInput;
	private EditText portInput;
	private NTRIPSettingsView ntripSettingsView;
	private TextWatcher inputWatcher;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_base_station_config, container, false);
		hostInput = (EditText) view.findViewById(R.id.input_host);
		portInput = (EditText) view.findViewById(R.id.input_port);
		ntripSettingsView = (NTRIPSettingsView) view.findViewById(R.id.ntrip_settings);

		String host;
		String port;

		// A null bundle means a fresh start, so the stored preferences are the source; otherwise
		// the text saved in onSaveInstanceState is used.
		if (savedInstanceState == null) {
			host = GpsProperties.getInstance().getPreference("rtkAddress");
			port = GpsProperties.getInstance().getPreference("rtkPort");
		} else {
			host = savedInstanceState.getString(HOST_TAG);
			port = savedInstanceState.getString(PORT_TAG);
		}

		// Gets the same bundle, so the NTRIP fields follow the same preference-or-bundle rule.
		ntripSettingsView.restoreInstanceState(savedInstanceState);

		if(host!=null)
			hostInput.setText(host);
		if(port!=null)
			portInput.setText(port);

		// Port text such as "5000" becomes 5000; empty or non-numeric text becomes 0.
		ntripSettingsView.updateConnectionParams(hostInput.getText().toString(), parsePort(port));

		refresh();

		// The watcher is attached only after the fields are filled, so setting their text above
		// does not clear the selected service.
		inputWatcher = new HostAndPortWatcher();
		hostInput.addTextChangedListener(inputWatcher);
		portInput.addTextChangedListener(inputWatcher);

		return view;
	}

	@Override
	public void onDestroyView() {
		// The retained fragment outlives its view and onCreateView adds a new watcher to each new
		// view, so the old one is removed here.
		hostInput.removeTextChangedListener(inputWatcher);
		portInput.removeTextChangedListener(inputWatcher);
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes; onCreateView still runs for each new
		// view.
		setRetainInstance(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putString(HOST_TAG, hostInput.getText().toString());
		outState.putString(PORT_TAG, portInput.getText().toString());
		ntripSettingsView.saveInstanceState(outState);

		super.onSaveInstanceState(outState);
	}

	@Override
	void saveConfig() {
		// Values are trimmed before saving, unlike the raw text kept in the Bundle.
		GpsProperties.getInstance().putPreference("rtkAddress", hostInput.getText().toString().trim());
		GpsProperties.getInstance().putPreference("rtkPort", portInput.getText().toString().trim());

		ntripSettingsView.saveConfig();
	}

	@Override
	public List<NTripService> getServicesList() {
		return ntripSettingsView.getServicesList();
	}

	@Override
	public NTripService getSelectedService() {
		return ntripSettingsView.getSelectedService();
	}

	@Override
	public void serviceSelected(NTripService service) {
		ntripSettingsView.serviceSelected(service);
	}

	@Override
	public void refresh() {
		int ntripConfig = GpsProperties.getInstance().getIntPreference("rtkNTRIPConnection");

		// A stored value of 0 shows the NTRIP settings; -1, 1 or any other value hides them with
		// GONE.
		ntripSettingsView.setVisibility(ntripConfig == 0 ? View.VISIBLE : View.GONE);
	}

	/** An empty or null port becomes 0, and so does text that does not parse as an int. */
	private static int parsePort(String port) {
		try {
			return TextUtils.isEmpty(port) ? 0 : Integer.valueOf(port);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private class HostAndPortWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// NOP
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// NOP
		}

		@Override
		public void afterTextChanged(Editable s) {
			String portString = portInput.getText().toString();

			ntripSettingsView.updateConnectionParams(hostInput.getText().toString(), parsePort(portString));
			// Any edit of host or port resets the selector and clears the chosen service, so a
			// service picked for the old parameters is not kept.
			ntripSettingsView.serviceSelected(null);
		}
	}
}
