/*
 * Shows the NTRIP user, password and service selector, and tracks the chosen NTripService. The
 * owner first calls restoreInstanceState, which fills the fields from GpsProperties or a saved
 * Bundle, then updateConnectionParams to pass host and port with the current credentials to the
 * selector. serviceSelected keeps the selector and the stored choice in step. saveConfig writes
 * the fields to preferences and saveInstanceState writes them to a Bundle.
 */
package pl.com.norveno.android.libs.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class NTRIPSettingsView extends LinearLayout implements ServiceSelectorView.ServiceSelectorViewDelegate {

	private static final String USER_TAG = "user";
	private static final String PASSWORD_TAG = "password";
	private static final String SERVICE_TAG = "service";
	private static final String DIALOG_TAG = "dialog";

	private EditText userInput;
	private EditText passwordInput;
	private ServiceSelectorView serviceSelector;
	/**
	 * Null means no service is chosen; it is the value saved as the mount point.
	 */
	private NTripService selectedService;

	public NTRIPSettingsView(Context context) {
		super(context);
		// Both constructors inflate the layout into this view, so prepareViews finds its children.
		inflate(context, R.layout.view_ntrip_settings, this);

		prepareViews();
	}

	public NTRIPSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_ntrip_settings, this);

		prepareViews();
	}

	private void prepareViews() {
		userInput = (EditText) findViewById(R.id.input_username);
		passwordInput = (EditText) findViewById(R.id.input_password);
		serviceSelector = (ServiceSelectorView) findViewById(R.id.service_selector);
		// This view receives selector callbacks such as showServiceList.
		serviceSelector.setDelegate(this);
	}

	public void saveConfig() {
		GpsProperties.getInstance().putPreference("rtkUser", userInput.getText().toString().trim());
		GpsProperties.getInstance().putPreference("rtkPassword", passwordInput.getText().toString().trim());

		if (selectedService != null) {
			GpsProperties.getInstance().putPreference("rtkMountpoint", selectedService.serialize());
		} else {
			// With no service the mount point is stored as an empty string, replacing any earlier
			// one.
			GpsProperties.getInstance().putPreference("rtkMountpoint", "");
		}
	}

	public void saveInstanceState(Bundle outState) {
		// Text is stored untrimmed here; trimming happens only in saveConfig.
		outState.putString(USER_TAG, userInput.getText().toString());
		outState.putString(PASSWORD_TAG, passwordInput.getText().toString());

		if (selectedService != null) {
			// The service key is left out when nothing is chosen.
			outState.putString(SERVICE_TAG, selectedService.serialize());
		}
	}

	public void restoreInstanceState(Bundle savedState) {
		String user, password;

		// A null bundle means a fresh start, so the stored preferences are read.
		if (savedState == null) {
			user = GpsProperties.getInstance().getPreference("rtkUser");
			password = GpsProperties.getInstance().getPreference("rtkPassword");
			selectedService = NTripService.deserialize(GpsProperties.getInstance().getPreference("rtkMountpoint"));
		} else {
			user = savedState.getString(USER_TAG);
			password = savedState.getString(PASSWORD_TAG);
			selectedService = NTripService.deserialize(savedState.getString(SERVICE_TAG));
		}

		if (user != null) {
			userInput.setText(user);
		}
		if (password != null) {
			passwordInput.setText(password);
		}
		// Only a non-null service is passed to the selector; otherwise it keeps its current state.
		if (selectedService != null) {
			serviceSelector.serviceSelected(selectedService);
		}
	}

	public void updateConnectionParams(String host, int port) {
		// The user and password are read from the fields on each call, so edits made before the
		// call are included.
		serviceSelector.setParams(host, port, userInput.getText().toString(), passwordInput.getText().toString());
	}

	public List<NTripService> getServicesList() {
		return serviceSelector.getServices();
	}

	public NTripService getSelectedService() {
		return selectedService;
	}

	public void serviceSelected(NTripService service) {
		if (service != null) {
			serviceSelector.serviceSelected(service);
		} else {
			// A null service resets the selector instead of selecting.
			serviceSelector.reset();
		}

		selectedService = service;
	}

	@Override
	public void showServiceList() {
		ServiceListDialog dialog = new ServiceListDialog();
		// The context must be an Activity, since its fragment manager shows the dialog.
		dialog.show(((Activity) getContext()).getFragmentManager(), DIALOG_TAG);
	}
}
