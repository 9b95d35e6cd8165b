/*
 * Grid adapter that shows a thumbnail for each media file name, resolved against one directory.
 * Thumbnails load asynchronously through an AsyncThumbnailsLoader built for the given multimedia
 * type. The caller replaces the names with updareFiles, and getView builds or reuses an ImageView
 * per cell and hands it to the loader.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.multimedia.views.AsyncThumbnailsLoader;

public class ThumbnailsGridAdapter extends BaseAdapter {
	
	private Context context;
	private File mediaDir;
	private SaveSurveyActivity.MultimediaType multimediaType;
	private List<String> fileNames;
	private AsyncThumbnailsLoader thumbnailsLoader;
	
	public ThumbnailsGridAdapter(Context context, File mediaDir, SaveSurveyActivity.MultimediaType multimediaType) {
		this.context = context;
		this.mediaDir = mediaDir;
		this.multimediaType = multimediaType;
		this.fileNames = new ArrayList<String>();
		this.thumbnailsLoader = new AsyncThumbnailsLoader(context, multimediaType);
	}
	
	/**
	 * Copies the names into the adapter's own list, so later changes to newFileNames don't show
	 * until the next call. Must run on the UI thread because it notifies the grid.
	 */
	public void updareFiles(List<String> newFileNames) {
		fileNames.clear();
		fileNames.addAll(newFileNames);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return fileNames.size();
	}

	@Override
	public Object getItem(int position) {
		return fileNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so only the position identifies an item.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT));
		} else {
			// Recycled cells are assumed to be ImageViews created by this adapter.
			imageView = (ImageView) convertView;
		}
		File file = new File(mediaDir, fileNames.get(position));
		loadBitmap(file.getPath(), imageView);
		return imageView;
	}
	
	public void loadBitmap(String resId, ImageView imageView) {
		thumbnailsLoader.loadThumbnail(new File(resId), imageView);
	}

}
