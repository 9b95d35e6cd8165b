/*
 * Presents the NTRIP service picker as a dialog fragment. The host activity must supply the
 * services, the current selection and the handler for a pick. When the view is created, the dialog
 * reads the device's last known location. It then starts a background task that orders the
 * services by distance from that location, and fills the list adapter when the task finishes.
 * Typing in the filter field narrows the list by prefix, and tapping a row hands that service to
 * the host and closes the dialog.
 */
package pl.com.norveno.android.libs.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class ServiceListDialog extends DialogFragment implements
		OnItemClickListener {

	/**
	 * Implemented by the host activity; getSelectedService may return null when nothing is
	 * selected.
	 */
	public interface ServiceListDelegate {
		List<NTripService> getServicesList();

		NTripService getSelectedService();

		void serviceSelected(NTripService selectedService);
	}

	private ServiceListDelegate delegate;
	private ServiceListAdapter listAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ServiceListDelegate) {
			this.delegate = (ServiceListDelegate) activity;
		} else {
			// Attaching to an activity without the delegate interface fails at once instead of
			// later.
			throw new IllegalStateException(
					ServiceListDialog.class.getSimpleName()
							+ " must be attached to an instance of "
							+ ServiceListDelegate.class.getSimpleName());
		}
	}

	@Override
	public void onDetach() {
		// Cleared so no callbacks reach a detached activity; the code below checks for null before
		// each use.
		this.delegate = null;
		super.onDetach();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().setTitle(R.string.select_ntrip_service);
		// Resizing the window when the keyboard opens keeps the list visible while the user types
		// in the filter field.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		View myView = inflater.inflate(R.layout.dialog_service_list, container, false);

		final ListView listView = (ListView) myView
				.findViewById(R.id.service_list);

		// Null when there is no provider or no fix; the adapter and the sort task then skip
		// distances.
		final LatLng lastKnownLocation = getLastKnownLocation();
		final String selectedServiceCode;
		if (delegate != null) {
			NTripService selectedService = delegate.getSelectedService();
			if (selectedService != null) {
				selectedServiceCode = selectedService.getCode();
			} else {
				selectedServiceCode = null;
			}
		} else {
			selectedServiceCode = null;
		}

		// The adapter starts empty; rows appear when the sort task delivers its result.
		listAdapter = new ServiceListAdapter(this.getActivity(),
				lastKnownLocation, selectedServiceCode);
		if (delegate != null) {
			List<NTripService> services = delegate.getServicesList();
			SortServicesByDistanceTask task = new SortServicesByDistanceTask(
					lastKnownLocation, listAdapter);
			// Sorting runs off the main thread; onPostExecute adds the result on the main thread.
			task.execute(services);
		}
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		EditText filterInput = (EditText) myView.findViewById(R.id.filter_input);
		filterInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit and re-filters from the adapter's full list.
				listAdapter.filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		return myView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if( delegate != null ) {
			// position indexes the items currently shown, which may be filtered.
			NTripService selectedService = listAdapter.getItem( position );
			delegate.serviceSelected( selectedService );
			// Dismisses only after the host has received the choice; with no delegate the tap is
			// ignored.
			dismiss();
		}
	}
	
	private LatLng getLastKnownLocation() {
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Criteria criteria = new Criteria();
			// An empty Criteria with enabledOnly set to true picks the best provider that is
			// currently enabled; if none is enabled, the result is null.
			String provider = locationManager.getBestProvider(criteria, true);
			Location location = null;
			if (!TextUtils.isEmpty(provider)) {
				location = locationManager.getLastKnownLocation(provider);
			}
			
			return location != null ? new LatLng(
					location.getLatitude(), location.getLongitude()) : null;
		}
		return null;
	}
	
	private LatLng getLastKnownLocationFromGpsComponent() {
		return null;
	}
	
	/**
	 * Being static, the task holds only the location and the adapter and keeps no reference to the
	 * dialog.
	 */
	private static class SortServicesByDistanceTask extends
			AsyncTask<List<NTripService>, Void, List<NTripService>> {

		private final LatLng lastKnownLocation;
		private final ServiceListAdapter listAdapter;

		public SortServicesByDistanceTask(LatLng lastKnownLocation,
				ServiceListAdapter listAdapter) {
			this.lastKnownLocation = lastKnownLocation;
			this.listAdapter = listAdapter;
		}

		@Override
		protected void onPostExecute(List<NTripService> result) {
			// Goes through the overridden addAll, which also stores the result as the adapter's
			// base for filtering.
			listAdapter.addAll(result);
		}

		@Override
		@SafeVarargs
		protected final List<NTripService> doInBackground(
				List<NTripService>... params) {
			// Only the first list passed to execute is used.
			List<NTripService> services = params[0];
			if (lastKnownLocation == null) {
				return services;
			} else {
				List<ServiceWithDistance> servicesWithDistance = new ArrayList<ServiceWithDistance>(
						services.size());
				for (NTripService service : services) {
					// A single service without a valid position makes the whole list come back
					// unsorted, in its given order.
					if (!service.isPositionValid()) {
						return services;
					}

					LatLng servicePosition = new LatLng(
							service.getPositionLat(),
							service.getPositionLong());
					double distance = SphericalUtil.computeDistanceBetween(
							lastKnownLocation, servicePosition);
					servicesWithDistance.add(new ServiceWithDistance(service,
							distance));
				}

				ServiceWithDistanceComparator comparator = new ServiceWithDistanceComparator();
				// Collections.sort is stable, so services at equal distance keep their input
				// order. Example: distances 5000, 1200 and 1200 for A, B and C give B, C, A.
				Collections.sort(servicesWithDistance, comparator);

				List<NTripService> result = new ArrayList<NTripService>(
						services.size());
				for (ServiceWithDistance entry : servicesWithDistance) {
					result.add(entry.service);
				}

				return result;
			}

		}

		/**
		 * Pairs each service with its distance in meters, so every distance is computed once,
		 * before sorting.
		 */
		private static class ServiceWithDistance {
			private final NTripService service;
			private final double distance;

			public ServiceWithDistance(NTripService service, double distance) {
				super();
				this.service = service;
				this.distance = distance;
			}
		}

		private static class ServiceWithDistanceComparator implements
				Comparator<ServiceWithDistance> {

			@Override
			public int compare(ServiceWithDistance lhs, ServiceWithDistance rhs) {
				if (lhs.distance < rhs.distance) {
					return -1;
				} else if (lhs.distance == rhs.distance) {
					return 0;
				} else {
					return 1;
				}
			}

		}

	}
}
