/*
 * Movie version of the multimedia row. Each constructor runs init with the movie type, so the
 * thumbnail loader and adapter exist before use. Read-only mode and item loading go straight to
 * the base class, and a tap opens the file as video, with the play-movie intent type used for the
 * fallback dialog.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity.MultimediaType;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog.ExternalIntents;

/**
 * Row of movie items, read-only: a tap plays the movie.
 */
public class MovieRowView extends BaseMultimediaRow {

	/**
	 * A wildcard video type lets any video player offer to open the file.
	 */
	private static final String MOVIE_INTENT_DATA_TYPE = "video/*";

	public MovieRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.init(MultimediaType.MOVIE);
	}

	public MovieRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.init(MultimediaType.MOVIE);
	}

	public MovieRowView(Context context) {
		super(context);
		super.init(MultimediaType.MOVIE);
	}

	@Override
	public void setReadOnlyMode(boolean readOnly) {
		this.updateReadOnly(readOnly);
	}

	@Override
	public void loadItems(ArrayList<File> files, int itemSize) {
		super.addItemsToAdapter(files, itemSize);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The base returns early for the add cell, so a tap there does nothing in this row.
		super.onItemClick(position, ExternalIntents.PLAY_MOVIE, MOVIE_INTENT_DATA_TYPE);
	}
}
