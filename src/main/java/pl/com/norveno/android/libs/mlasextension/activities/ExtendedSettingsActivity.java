/*
 * Extends the base settings screen with extra rows and handlers. It adds map-option and
 * measurement-section rows to the shared adapter sAdapter. Clicks on its own rows go through
 * ExtendedSettingsItemClicked, which opens activities or dialogs, and a checkbox listener stores
 * the persistent-attributes flag. The activity is also the callback target for the measurement
 * export and clearing dialogs, which it forwards to the fragment tagged "dialogFragment", and for
 * a finished Dropbox download, which it hands to the data import. Both listeners are created on
 * first request and cached in inherited fields.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.List;

import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsDialog;
import pl.com.jalrovia.AllNotes;
import pl.com.norveno.android.apps.mlaspro7.dialog.NotesSettingsDialogFragment;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.activity.TrackLogActivity;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.activities.GPSQualityActivity;
import pl.com.norveno.android.libs.mlas.activities.NotificationConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AsyncDropboxDownloadFileResult;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.utils.RangefinderDialogHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

public class ExtendedSettingsActivity extends SettingsActivity implements MeasurementExportDialog.ExportMeasurementDialogFeedback,
		RemoveMeasurementsDialog.ClearMeasurementDialogFeedback, AsyncDropboxDownloadFileResult {

	/**
	 * Passes the context returned by LocaleManager.updateResources to super, so resources the
	 * activity loads come from that context rather than the raw base.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleManager.updateResources(base));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super runs first so the base class still handles other request codes; only the notes
		// show-map result is passed on here, with setResult before finish so the caller receives
		// the same code and intent.
		super.onActivityResult(requestCode, resultCode, data);
		// "Pokaż" on a note of the notes list: the settings close and the map screen shows the
		// note's stand
		if (requestCode == NotesSettingsDialogFragment.NOTES_REQUEST && resultCode == AllNotes.NOTE_SHOW_MAP_POSITION) {
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * Adds four map rows to sAdapter in this order; the last constructor argument is the checkbox
	 * state, so only the offline row gets one, read from mapComponent.isOfflineMode() so it shows
	 * the current mode.
	 */
	@Override
	protected void prepareMapOptions() {
		sAdapter.addItem(new SettingsAdapterItem(
				SettingsAdapterItemId.OFFLINE_MODE,
				ItemViewType.CHECKBOX_ITEM,
				R.drawable.settings_offline_mode,
				getString(R.string.offline_mode),
				getString(R.string.offline_mode_description),
				mapComponent.isOfflineMode()
		));

		sAdapter.addItem(new SettingsAdapterItem(
				SettingsAdapterItemId.MAGNIFIER_PROPERTIES,
				ItemViewType.SIMPLE_ITEM,
				R.drawable.settings_magnifier,
				getString(R.string.mapviewmagnifiersettings_title),
				getString(R.string.mapviewmagnifiersettings_description),
				null
				));

		sAdapter.addItem(new SettingsAdapterItem(
			SettingsAdapterItemId.COLOR_FILTER,
			ItemViewType.SIMPLE_ITEM,
			R.drawable.settings_color_filter,
			getString(R.string.settings_color_filter),
			prepareColorFilterDescription(),
			null
		));
		// A progress row whose description comes from prepareClearCacheDescription when the list
		// is built.
		sAdapter.addItem(new SettingsAdapterItem(
				SettingsAdapterItemId.CLEAR_CACHE,
				ItemViewType.PROGRESS_ITEM,
				R.drawable.settings_cache,
				getString(R.string.clear_cache_dialog_title),
				prepareClearCacheDescription(),
				null
		));
	}

	protected void showNotificationsConfig() {
		startActivity(new Intent(this, NotificationConfigActivity.class));
	}

	@Override
	public void onExportLayersPicked(String[] layers, boolean byLayers, ExportFilterParameters filterParameters) {
		// Looks up whichever fragment currently holds the tag "dialogFragment"; if none does, or
		// it is not a MeasureManagementDialog, the picks cannot be delivered and an
		// IllegalStateException is thrown.
		Fragment fragment = getFragmentManager().findFragmentByTag("dialogFragment");
		if (fragment instanceof MeasureManagementDialog)
			((MeasureManagementDialog)fragment).onExportLayersPicked(layers, byLayers, filterParameters);
		else
			throw new IllegalStateException("Measurements list does not support layer management");
	}

	@Override
	public void onLayersToClearPicked(List<String> tableNames) {
		// Like the export picks: handed on to the MeasureManagementDialog that opened the clearing.
		Fragment fragment = getFragmentManager().findFragmentByTag("dialogFragment");
		// Same tag lookup and same exception as onExportLayersPicked when no
		// MeasureManagementDialog holds the tag.
		if (fragment instanceof MeasureManagementDialog)
			((MeasureManagementDialog) fragment).onLayersToClearPicked(tableNames);
		else
			throw new IllegalStateException("Measurements list does not support layer management");
	}

	@Override
	public void processFinish(String path) {
		// A package downloaded from the data dialog's Dropbox row goes to the data import, as if
		// picked there.
		GetFromDropboxDialog.setAsyncTaskNull();
		Intent intent = new Intent(this, ExtendedImportDataActivity.class);
		// The downloaded file's path travels under the extra key "dropbox_picked_file", and
		// DataDialog.IMPORT_DATA_TASK_CODE lets the import's result be matched in
		// onActivityResult.
		intent.putExtra("dropbox_picked_file", path);
		startActivityForResult(intent, DataDialog.IMPORT_DATA_TASK_CODE);
	}

	@Override
	protected void prepareMeasurementSection() {
		// Built before the null check but added after the separator, so the separator, when
		// present, sits above the localization row.
		SettingsAdapterItem localization = new SettingsAdapterItem(
				SettingsAdapterItemId.LOCALIZATION,
				ItemViewType.SIMPLE_ITEM,
				R.drawable.settings_localization,
				getString(R.string.gps_localization_title),
				getString(R.string.gps_localization_description),
				null
		);

		// The factory may return null, and the separator is added only when it returns an item.
		SettingsAdapterItem measurements = SettingsMeasurementItemFactory.getInstance().create(this);

		if (measurements != null) {
			// section separator
			sAdapter.addItem(new SettingsAdapterItem(
					-1,
					ItemViewType.SEPARATOR_ITEM,
					null,
					getString(R.string.settings_items_separator_measurements),
					null,
					null
			));
		}
		sAdapter.addItem(localization);
		sAdapter.addItem(measurements);
		// The single-line rows pass an empty description and no checkbox state; each id here is
		// matched in ExtendedSettingsItemClicked.
		sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.GPS_QUALITY, ItemViewType.SINGLE_LINE_ITEM, R.drawable.settings_localization, getString(R.string.activity_gps_quality), "", null));
		sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.NOTIFICATIONS, ItemViewType.SINGLE_LINE_ITEM, R.drawable.settings_localization, getString(R.string.activity_notifications), "", null));
		sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.RANGEFINDER, ItemViewType.SINGLE_LINE_ITEM, R.drawable.settings_measurement, getString(R.string.rangefinder_device), "", null));
		sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.TRACKLOG, ItemViewType.SINGLE_LINE_ITEM, R.drawable.settings_localization, getString(R.string.tracklog_title), "", null));
		sAdapter.addItem(new SettingsAdapterItem(SettingsAdapterItemId.FIRE_PROTECTION, ItemViewType.SIMPLE_ITEM, R.drawable.ic_fire_red, getString(R.string.fire_settings_title), getString(R.string.fire_settings_description), null));
	}

	protected void showGpsQualityConfig() {
		startActivity(new Intent(this, GPSQualityActivity.class));
	}

	protected void showTrackLogConfig() {
		startActivity(new Intent(this, TrackLogActivity.class));
	}

	/**
	 * The helper decides whether the rangefinder dialog or the Bluetooth configuration is shown.
	 */
	protected void showRangefinderDialog() {
		RangefinderDialogHelper.showRangefinderDialogOrBluetoothConfig(this);
	}

	/**
	 * Handles the five row ids added in prepareMeasurementSection itself and passes every other
	 * position to the base listener, so the base rows keep their behaviour.
	 */
	protected class ExtendedSettingsItemClicked extends SettingsClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Items with ids 17 to 20 open screens defined here; any other id falls through to the
			// base listener.
			switch (sAdapter.get(position).getId()) {
				case SettingsAdapterItemId.GPS_QUALITY: {
					showGpsQualityConfig();
					break;
				}
				case SettingsAdapterItemId.NOTIFICATIONS: {
					showNotificationsConfig();
					break;
				}
				case SettingsAdapterItemId.RANGEFINDER: {
					showRangefinderDialog();
					break;
				}
				case SettingsAdapterItemId.TRACKLOG: {
					showTrackLogConfig();
					break;
				}
				case SettingsAdapterItemId.FIRE_PROTECTION: {
					// Shown under the tag "dialogFragment", the same tag the export and clearing
					// callbacks look up, so while this dialog holds it those callbacks throw.
					new FireSettingsDialog().show(getFragmentManager(), "dialogFragment");
					break;
				}
				default: {
					super.onItemClick(parent, view, position, id);
					break;
				}
			}
		}
	}

	/**
	 * Expects each checkbox's tag to be the Integer id of its row; only the PERSISTENT_ATTRIBUTES
	 * row is stored here, in AppProperties, and other ids go to the base listener.
	 */
	private class TMapItemOnCheckedChangeListener extends ItemOnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (((Integer) buttonView.getTag()).equals(SettingsAdapterItemId.PERSISTENT_ATTRIBUTES)) {
				AppProperties.getInstance().setPersistentAttributes(buttonView.isChecked());
			} else {
				super.onCheckedChanged(buttonView, isChecked);
			}
		}
	}

	/**
	 * Created once and kept in the inherited field, so every call returns the same instance; for
	 * example, the first call creates it and the second returns that same object.
	 */
	@Override
	protected CompoundButton.OnCheckedChangeListener getSettingsOnCheckChangeListener() {
		if (settingsCheckChangeListener == null)
			settingsCheckChangeListener = new TMapItemOnCheckedChangeListener();
		return settingsCheckChangeListener;
	}

	/**
	 * Same lazy caching as the check listener, so the base class receives the extended click
	 * listener instead of its own.
	 */
	@Override
	protected AdapterView.OnItemClickListener getSettingsClickListener() {
		if (settingsClickListener == null)
			settingsClickListener = new ExtendedSettingsItemClicked();
		return settingsClickListener;
	}
}
