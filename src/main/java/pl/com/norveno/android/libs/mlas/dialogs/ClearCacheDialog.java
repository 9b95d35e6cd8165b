/*
 * Lists cache databases with their sizes and lets the user clear each one after a confirmation.
 * The adapter starts with a loading row for every cache type, and sizes from the arguments or from
 * addNewCacheItem replace those rows. Clearing runs on a background thread behind a progress
 * dialog, then removes the row and notifies a SettingsActivity host. When no rows remain, the
 * dialog shows a toast and closes itself.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheSizeItem;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;

public class ClearCacheDialog extends DialogFragment implements OnClickListener {

	private static final boolean DEBUG = false;

	public static final String TAG = "ClearCacheDialog";

	/**
	 * Argument key for a serialized HashMap from cache type to size in bytes.
	 */
	public static final String KeyCacheSizeItems = "KeyCacheSizeItems";

	/**
	 * Saved-state key for wasCacheCleared, so the flag survives recreation.
	 */
	private static final String KeyWasCacheCleared = "KeyWasCacheCleared";

	private ListView listView;

	private CacheItemsAdapter cacheItemsAdapter;

	/**
	 * Set once any cache has been cleared while this dialog was shown.
	 */
	private boolean wasCacheCleared = false;
	

	public interface ClearCacheResponse {
		public void onClearCacheDialogClose();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the map picker layout; only its list and close button are used, and its add
		// button is hidden below.
		View view = inflater.inflate(R.layout.map_picker, container, false);

		getDialog().setTitle(R.string.clear_cache_dialog_title);
		listView = (ListView)view.findViewById(R.id.listView1);

		// Must exist before any sizes are applied, and its constructor needs the attached activity
		// to get an inflater.
		cacheItemsAdapter = new CacheItemsAdapter();
		Bundle args = this.getArguments();
		if (args != null && args.containsKey(KeyCacheSizeItems)) {
			@SuppressWarnings("unchecked")
			HashMap<CacheDbExtensions, Long> cacheSizeItems = (HashMap<CacheDbExtensions, Long>) args.getSerializable(KeyCacheSizeItems);
			if (cacheSizeItems != null) {
				// Each entry replaces its placeholder row, and a size of zero removes the row
				// instead.
				for (CacheDbExtensions key : cacheSizeItems.keySet()) {
					Long value = cacheSizeItems.get(key);
					cacheItemsAdapter.addCacheItem(key, value);
				}
				// Runs once after all entries, so a map with only zero sizes closes the dialog
				// with the toast.
				cacheItemsAdapter.summarize();
			}
		}
		listView.setAdapter(cacheItemsAdapter);

		if (savedInstanceState != null && savedInstanceState.containsKey(KeyWasCacheCleared)) {
			wasCacheCleared  = savedInstanceState.getBoolean(KeyWasCacheCleared, false);
		} else {
			wasCacheCleared = false;
		}

		view.findViewById(R.id.map_picker_add).setVisibility(View.GONE);
		view.findViewById(R.id.map_picker_close).setOnClickListener(this);

		return view;
	}

	/**
	 * Only works after onCreateView has created the adapter. shouldSummarize lets a caller add
	 * several sizes and check for an empty list only after the last one.
	 */
	public void addNewCacheItem(CacheDbExtensions cacheType, Long cacheSize, boolean shouldSummarize) {
		cacheItemsAdapter.addCacheItem(cacheType, cacheSize);
		if (shouldSummarize) {
			cacheItemsAdapter.summarize();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Backs the list with one CacheSizeItem per row, where a null size means the size is still
	 * loading.
	 */
	private class CacheItemsAdapter extends BaseAdapter {

		private List<CacheSizeItem> cacheItems = new ArrayList<CacheSizeItem>();

		private LayoutInflater mInflater;

		public CacheItemsAdapter() {
			// One placeholder per enum value, so every cache type shows a loading row until its
			// size is known.
			for(CacheDbExtensions cacheDbEx: CacheDbExtensions.values()) {
				cacheItems.add(new CacheSizeItem(cacheDbEx, null));
			}
			mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addCacheItem(CacheDbExtensions cacheType, Long cacheSize) {
			// The loop does not stop early, so if a type appeared twice, the last match is the one
			// removed.
			int index = -1;
			for (int i = 0; i < cacheItems.size(); i++) {
				CacheSizeItem item = cacheItems.get(i);
				if (item.cacheType.equals(cacheType)) {
					index = i;
				}
			}
			if (index > -1 && index <= cacheItems.size()-1) {
				cacheItems.remove(index);
			}
			// Known sizes are appended at the end, so they move below rows that are still loading,
			// and a size of 0 leaves the type with no row at all.
			if (cacheSize > 0L) {
				cacheItems.add(new CacheSizeItem(cacheType, cacheSize));
			}
			notifyDataSetChanged();
		}

		/**
		 * Only acts on an empty list; a non-empty list is left unchanged.
		 */
		public void summarize() {
			if (cacheItems.size() == 0) {
				Toast.makeText(getActivity(), getText(R.string.clear_cache_no_cache_toast), Toast.LENGTH_SHORT).show();
				ClearCacheDialog.this.dismiss();
				return;
			}
		}

		@Override
		public int getCount() {
			return cacheItems.size();
		}

		@Override
		public Object getItem(int position) {
			return cacheItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, since rows shift when items are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CacheSizeItem item = cacheItems.get(position);
			// New rows inflate the layout and keep their child views in a ViewHolder tag. Both
			// branches rebind every field and the clear listener, because a recycled view may have
			// shown another cache type.
			if (convertView == null)  {
				ViewHolder holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.clear_cache_item_row, null);
				holder.cacheName =  (TextView) convertView.findViewById(R.id.clear_cache_item_name);
				holder.cacheSize = (TextView) convertView.findViewById(R.id.clear_cache_item_size);
				holder.clearButton = (ImageButton)convertView.findViewById(R.id.clear_cache_button);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.clear_cache_item_progress);
				// Loading rows show the progress bar and disable the clear button, so nothing can
				// be cleared before its size is known.
				if (item.cacheSize == null) {
					holder.progress.setVisibility(View.VISIBLE);
					holder.cacheSize.setText(R.string.settings_items_progress_loading_description);
					holder.clearButton.setEnabled(false);
				} else {
					holder.progress.setVisibility(View.GONE);
					holder.clearButton.setEnabled(true);
					String sizeToShow = StorageHelper.bytesToHumanReadable(item.cacheSize);
					holder.cacheSize.setText(sizeToShow);
				}
				holder.cacheName.setText(item.cacheType.nameResId);
				final CacheDbExtensions cacheExt = item.cacheType;
				holder.clearButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmClearCacheDialog(cacheExt);
					}
				});

				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder)convertView.getTag();
				if (item.cacheSize == null) {
					holder.progress.setVisibility(View.VISIBLE);
					holder.cacheSize.setText(R.string.settings_items_progress_loading_description);
					holder.clearButton.setEnabled(false);
				} else {
					holder.progress.setVisibility(View.GONE);
					holder.clearButton.setEnabled(true);
					String sizeToShow = StorageHelper.bytesToHumanReadable(item.cacheSize);
					holder.cacheSize.setText(sizeToShow);
				}
				holder.cacheName.setText(item.cacheType.nameResId);
				final CacheDbExtensions cacheExt = item.cacheType;
				holder.clearButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						confirmClearCacheDialog(cacheExt);
					}
				});
			}
			return convertView;
		}
	};

	/**
	 * Holds one row's child views, so a recycled row needs no further findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView cacheName;
		public TextView cacheSize;
		public ImageButton clearButton;
		public ProgressBar progress;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KeyWasCacheCleared, wasCacheCleared);
	}

	/**
	 * Clearing happens only after the user picks yes; no leaves the list untouched.
	 */
	private void confirmClearCacheDialog(final CacheDbExtensions item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(getText(R.string.clear_cache_confirm_delete_title));
		builder.setMessage(getText(R.string.clear_cache_confirm_delete_description));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				clearCache(item);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing.
			}
		});
		builder.create().show();
	}

	private void clearCache(final CacheDbExtensions cacheExt) {
		AsyncTask<CacheDbExtensions, Void, Void> clearCache = new AsyncTask<CacheDbExtensions, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// Runs on the UI thread. The background step only clears the cache, and UI updates
				// wait for onPostExecute. Orientation stays locked until then, so rotation cannot
				// recreate the activity and leave onPostExecute on a detached fragment.
				ScreenOrientationHelper.lockScreenOrientation(getActivity());
				ProgressInfoDialogFragment.showDialog(getActivity(), getString(R.string.clear_cache_progress));
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(CacheDbExtensions ...params) {
				// Only the first parameter is used; the execute call below passes exactly one.
				CacheManager.clearCache(params[0]);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The progress dialog is hidden and orientation unlocked before the list changes.
				ProgressInfoDialogFragment.hideDialog(getActivity());
				ScreenOrientationHelper.unlockScreenOrientation(getActivity());
				wasCacheCleared = true;
				updateCacheSize(cacheExt);
				// Passing 0L drops the row for this type, because addCacheItem keeps only sizes
				// above zero. If this was the last row, summarize then closes the dialog.
				cacheItemsAdapter.addCacheItem(cacheExt, 0L);
				cacheItemsAdapter.summarize();
				super.onPostExecute(result);
			}
		};
		// The thread pool executor keeps this clear from waiting behind other AsyncTasks queued on
		// the default serial executor.
		clearCache.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheExt);
	}

	private void updateCacheSize(CacheDbExtensions ext) {
		Activity activity = getActivity();
		// Only a SettingsActivity host is told; a null activity or any other host is skipped.
		if (activity != null && activity instanceof SettingsActivity) {
			((SettingsActivity)activity).removeCacheItem(ext);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the close button uses this listener, because each clear button gets its own
		// listener in getView.
		if (id == R.id.map_picker_close) {
			dismiss();
		}
	}
}
