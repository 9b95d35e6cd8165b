/*
 * Shows NTRIP services as list rows with code, name and GNSS label. A row also shows the distance
 * to the service when both a device location and a valid service position exist. The row matching
 * the selected service code gets a highlight background. A copy of the last full list passed to
 * addAll is kept, so filter can rebuild the visible items from it by prefix matching.
 */
package pl.com.norveno.android.libs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.rtk.R;

public class ServiceListAdapter extends ArrayAdapter<NTripService> {

	/**
	 * Divisor that turns meters into kilometers.
	 */
	private static final int MS_IN_KM = 1000;
	/**
	 * Distance in meters above which the label switches from whole meters to kilometers.
	 */
	private static final int DISTANCE_IN_KM_THRESHOLD = 1500;
	private static final int RESOURCE_ID = R.layout.list_item_service;
	private final LayoutInflater inflater;
	private final String selectedServiceCode;
	
	private final LatLng lastLocation;
	/**
	 * Unfiltered items from the last addAll call; filter always starts from this list.
	 */
	private List<NTripService> baseList;

	public ServiceListAdapter(Context context, LatLng lastLocation,
			String selectedServiceCode) {
		super(context, RESOURCE_ID);
		this.inflater = LayoutInflater.from(context);
		this.selectedServiceCode = selectedServiceCode;
		this.lastLocation = lastLocation;
		baseList = new ArrayList<NTripService>();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; its ViewHolder tag saves repeated findViewById
		// lookups.
		View myView = convertView;
		ViewHolder holder;
		if (myView == null) {
			myView = inflater.inflate(RESOURCE_ID, parent, false);
			holder = new ViewHolder();
			holder.serviceCode = (TextView) myView
					.findViewById(R.id.service_code);
			holder.serviceName = (TextView) myView
					.findViewById(R.id.service_name);
			holder.serviceGnss = (TextView) myView
					.findViewById(R.id.service_gnss);
			holder.serviceDistance = (TextView) myView
					.findViewById(R.id.service_distance);

			myView.setTag(holder);
		} else {
			holder = (ViewHolder) myView.getTag();
		}

		NTripService item = getItem(position);
		holder.serviceCode.setText(item.getCode());
		holder.serviceName.setText(item.getName());
		holder.serviceGnss.setText(item.getGnss().getDisplayString());

		if (lastLocation != null && item.isPositionValid()) {
			holder.serviceDistance.setVisibility(View.VISIBLE);
			LatLng servicePosition = new LatLng(item.getPositionLat(),
					item.getPositionLong());
			// computeDistanceBetween gives meters along the sphere. Example: 2345.6 m exceeds
			// 1500, so the label is 2345.6 / 1000 at one decimal, "2.3km"; 800.7 m gives "800m"
			// because the cast truncates.
			double distance = SphericalUtil.computeDistanceBetween(
					lastLocation, servicePosition);
			if (distance > DISTANCE_IN_KM_THRESHOLD) {
				holder.serviceDistance.setText(String.format("%.1f", distance
						/ MS_IN_KM)
						+ "km");
			} else {
				holder.serviceDistance.setText(String.valueOf((int) distance)
						+ "m");
			}
		} else {
			// GONE rather than INVISIBLE, so a missing distance takes no space in the row.
			holder.serviceDistance.setVisibility(View.GONE);
		}

		// setBackground exists from API 16, and older versions use setBackgroundDrawable. A null
		// background clears a highlight left on a recycled row.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			myView.setBackground(item.getCode().equals(selectedServiceCode) ?
					getContext().getResources().getDrawable(
							R.drawable.selected_background_colordrawable) : null);
		} else {
			@SuppressWarnings("deprecation")
			Drawable backgroundDrawable = item.getCode().equals(
					selectedServiceCode) ? getContext().getResources()
					.getDrawable(R.drawable.selected_background_colordrawable)
					: null;
			myView.setBackgroundDrawable(backgroundDrawable);
		}

		return myView;
	}

	@Override
	public void addAll(Collection<? extends NTripService> collection) {
		super.addAll(collection);
		// super.addAll appends to the current items, while baseList is replaced by this collection
		// alone.
		baseList = new ArrayList<NTripService>(collection);
	}

	/**
	 * Matching ignores case and compares a prefix of either the code or the name; empty or null
	 * text restores the full baseList. Example: "ab" keeps a service coded "ABC1" or named "Abbey"
	 * but not one named "XAB".
	 */
	public void filter(String text) {
		// clear empties only the shown items; baseList stays as it is.
		clear();
		if (TextUtils.isEmpty(text)) {
			super.addAll(baseList);
		} else {
			text = text.toLowerCase();
			List<NTripService> filteredServices = new ArrayList<NTripService>();
			for (NTripService service : baseList) {
				if (service.getCode().toLowerCase().startsWith(text)
						|| service.getName().toLowerCase().startsWith(text)) {
					filteredServices.add(service);
				}
			}

			super.addAll(filteredServices);
		}
	}

	/**
	 * Caches the four text views of a row on the row's tag.
	 */
	private static class ViewHolder {
		public TextView serviceCode;
		public TextView serviceName;
		public TextView serviceGnss;
		public TextView serviceDistance;
	}

}
