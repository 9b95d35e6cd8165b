/*
 * Grid that shows a list of files as square thumbnails, with an extra add cell at position 0 while
 * not read-only. A subclass picks its MultimediaType through init, which builds the thumbnail
 * loader and wires the adapter and click listener, so init must run in each constructor before the
 * row is used. loadItems and addCreateNewItem fill the shared items list, and the inner adapter
 * reads that list and readOnly on each redraw, so changes are followed by notifyDataSetChanged. A
 * tap maps a position back to a file and opens it through a FileProvider uri, and new files go to
 * an optional OnNewItemListener.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity.MultimediaType;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog.ExternalIntents;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * A row of multimedia items of one kind shown as thumbnails. Unless read-only, position 0 is the
 * "add" cell. A tap on an item opens it in an outside viewer.
 */
public abstract class BaseMultimediaRow extends GridView implements AdapterView.OnItemClickListener {

	public interface OnNewItemListener {
		void onNewItem(int requestType, String path, String attrName);
	}

	/**
	 * An entry of the add dialog: icon and title.
	 */
	public static class ActionItem {
		public final int drawableResource;
		public final int titleResource;

		public ActionItem(int drawableResource, int titleResource) {
			this.drawableResource = drawableResource;
			this.titleResource = titleResource;
		}
	}

	/**
	 * Uses the plain one-line list layout, with the text taken from the item's title resource and
	 * its icon drawn before the text.
	 */
	public static class ActionItemAdapter extends ArrayAdapter<ActionItem> {

		public ActionItemAdapter(Context context, ActionItem[] items) {
			super(context, android.R.layout.simple_list_item_1, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The super call yields the layout's TextView with the item's default text, which is
			// then replaced by the title resource.
			TextView view = (TextView) super.getView(position, convertView, parent);
			ActionItem item = getItem(position);
			view.setText(item.titleResource);
			view.setCompoundDrawablesWithIntrinsicBounds(item.drawableResource, 0, 0, 0);
			// The padding is in raw pixels, so it is not scaled by screen density.
			view.setCompoundDrawablePadding(16);
			return view;
		}
	}

	/**
	 * Starts true, so a row shows no add cell until read-only mode is turned off.
	 */
	protected boolean readOnly = true;
	protected String attrName;
	private MultimediaType multimediaType;
	private AsyncThumbnailsLoader thumbnailsLoader;
	/**
	 * Files in display order. The adapter shifts positions by one while the add cell is present.
	 */
	private final ArrayList<File> items = new ArrayList<File>();
	private int itemSize;
	private OnNewItemListener onNewItemListener;
	private final ItemsAdapter adapter = new ItemsAdapter();

	public BaseMultimediaRow(Context context) {
		super(context);
	}

	public BaseMultimediaRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseMultimediaRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void init(MultimediaType multimediaType) {
		this.multimediaType = multimediaType;
		this.thumbnailsLoader = new AsyncThumbnailsLoader(getContext(), multimediaType);
		// Default cell size from the dimension resource, truncated to whole pixels. loadItems may
		// replace it.
		this.itemSize = (int) getResources().getDimension(R.dimen.image_thumbnail_size);
		// With a fixed column width, AUTO_FIT lets the grid fit as many thumbnail columns as its
		// width allows.
		setNumColumns(AUTO_FIT);
		setColumnWidth(itemSize);
		setAdapter(adapter);
		setOnItemClickListener(this);
	}

	public abstract void setReadOnlyMode(boolean readOnly);

	public abstract void loadItems(ArrayList<File> files, int itemSize);

	protected void updateReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		// The redraw makes the add cell appear or vanish, which shifts every file's position by
		// one.
		adapter.notifyDataSetChanged();
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public void setOnNewItemListener(OnNewItemListener listener) {
		this.onNewItemListener = listener;
	}

	protected void notifyOnNewItemListener(int requestType, String path, String attrName) {
		if (onNewItemListener != null) {
			onNewItemListener.onNewItem(requestType, path, attrName);
		}
	}

	/**
	 * A new file in the multimedia directory, named after the time pattern, for the type
	 * 1 photo, 2 movie, 3 audio.
	 *
	 * @return its uri, null when the directory cannot be made
	 */
	protected Uri getOutputMediaFileUri(int type) {
		File dir = MultimediaStorage.getInstance().getMultimediaDir();
		// An existing directory is used as is. Otherwise it must be created, or the method gives
		// null.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		int extension;
		// Any type other than 1 or 2, including 0 and negatives, gets the audio extension.
		if (type == 1) {
			extension = R.string.default_photo_extension;
		} else if (type == 2) {
			extension = R.string.default_movie_extension;
		} else {
			extension = R.string.default_audio_extension;
		}
		// The current time is formatted with the pattern resource in English, then the first two
		// characters of a random UUID are added so names made within the same time unit can
		// differ, then the extension. Only the uri is built here; no file is created.
		String name = new SimpleDateFormat(getResources().getString(R.string.default_file_name), Locale.ENGLISH).format(new Date())
				+ UUID.randomUUID().toString().substring(0, 2) + getResources().getString(extension);
		return Uri.fromFile(new File(dir, name));
	}

	public void addCreateNewItem(String filePath, String attrName) {
		// The file is appended, so while the add cell is present it lands at position
		// items.size().
		this.attrName = attrName;
		items.add(new File(filePath));
		adapter.notifyDataSetChanged();
	}

	protected void addItemsToAdapter(ArrayList<File> files, int itemSize) {
		// Replaces the whole list. A null list leaves the row empty.
		items.clear();
		if (files != null) {
			items.addAll(files);
		}
		// A size of zero or below keeps the current cell size and column width.
		if (itemSize > 0) {
			this.itemSize = itemSize;
			setColumnWidth(itemSize);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Opens the item at the adapter position in an outside viewer.
	 */
	protected void onItemClick(int position, ExternalIntents intentType, String mimeType) {
		// While not read-only, position 0 is the add cell and gives null, so a tap there opens
		// nothing here.
		File file = (File) adapter.getItem(position);
		if (file == null) {
			return;
		}
		Context ctx = getContext();
		// The authority is the package name plus .provider. The read grant lets the chosen viewer
		// open the content uri.
		Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			new ShowNoActivityForIntentDialogCommand(((Activity) ctx).getFragmentManager(),
					new ExternalIntents[]{intentType}).executeCommand();
		}
	}

	private class ItemsAdapter extends BaseAdapter {

		private int offset() {
			// The add cell counts only while editing is allowed.
			return readOnly ? 0 : 1;
		}

		@Override
		public int getCount() {
			return items.size() + offset();
		}

		@Override
		public Object getItem(int position) {
			int i = position - offset();
			// A negative index means the add cell.
			return i < 0 ? null : items.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled ImageView is reused when the grid offers one. Its size is set again each
			// time because itemSize may have changed since it was made.
			ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
			view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
			File file = (File) getItem(position);
			if (file == null) {
				// The add icon is shown centred and unscaled.
				view.setScaleType(ImageView.ScaleType.CENTER);
				view.setImageResource(R.drawable.content_new_dark);
			} else {
				// The thumbnail is left to the loader built in init, which gets the view so it can
				// set the image itself.
				thumbnailsLoader.loadThumbnail(file, view);
			}
			return view;
		}
	}
}
