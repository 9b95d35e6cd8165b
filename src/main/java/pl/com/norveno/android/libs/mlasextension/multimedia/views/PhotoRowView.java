/*
 * A row of photo thumbnails whose first cell, when editing is allowed, opens a menu to take a new
 * photo or pick an existing one. Either choice first checks that some activity can handle the
 * intent, and shows an explanatory dialog if none can. Otherwise it asks the base row for an
 * output file and reports that file path with the attribute name to the new-item listener. Only
 * then does it start the external activity, so the hosting Activity gets the result under one of
 * the two request codes. Other cells, and the first cell when read-only, open the photo through
 * the base row.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity.MultimediaType;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog.ExternalIntents;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;

public class PhotoRowView extends BaseMultimediaRow {
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 150;
	
	/**
	 * Dispatch in showDialogOnItem matches these entries by title resource, not position, so
	 * reordering them is safe.
	 */
	private static final ActionItem actionItemsPhoto[] = {
		new ActionItem(R.drawable.layer_measurement_take_photo, R.string.gps_measurment_save_layer_multimedia_tab_take_picture),
		new ActionItem(R.drawable.content_new_dark, R.string.gps_measurment_save_layer_multimedia_tab_add_picture)
	};

	private static final String IMAGE_INTENT_DATA_TYPE = "image/*";
	
	@Override
	public void setReadOnlyMode(boolean readOnly) {
		this.updateReadOnly(readOnly);
	}
	
	public PhotoRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.PhotoRowView, 0, 0);
		try {
			// When the XML attribute is absent the row defaults to read-only, which turns the
			// first cell into an ordinary photo cell.
			this.readOnly = a.getBoolean(R.styleable.PhotoRowView_photosReadOnly, true);
			super.init(MultimediaType.PHOTO);
		} finally {
			// Recycling in finally returns the TypedArray to the framework even if init throws.
			a.recycle();
		}
	}

	public PhotoRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.PhotoRowView, 0, 0);
		try {
			this.readOnly = a.getBoolean(R.styleable.PhotoRowView_photosReadOnly, true);
			super.init(MultimediaType.PHOTO);
		} finally {
			a.recycle();
		}
	}

	public PhotoRowView(Context context) {
		// Unlike the XML constructors, this one leaves readOnly at the value the base class gives
		// it.
		super(context);
		super.init(MultimediaType.PHOTO);
	}
	
	private void showDialogOnItem(final PhotoRowView.ActionItem[] actionItems) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setAdapter(new ActionItemAdapter(this.getContext(), actionItems),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// An entry whose title matches neither action closes the dialog without
                    	// doing anything.
                    	if (actionItems[id].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_take_picture)
                    		takePhoto();
                    	else if (actionItems[id].titleResource == R.string.gps_measurment_save_layer_multimedia_tab_add_picture)
                    		addPhoto();
                    }
        });
        
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
	}

	private void addPhoto() {
		Intent pickImageIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Check if Intent is correct
		List<ResolveInfo> list = this.getContext().getPackageManager().queryIntentActivities(
				pickImageIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() == 0) {
			// Show error dialog if Intent is not correct
			ShowNoActivityForIntentDialogCommand showNoActivityCommand = new ShowNoActivityForIntentDialogCommand(
					((Activity)this.getContext()).getFragmentManager(), new ExternalIntents[] {
						ExternalIntents.PICK_PHOTO
					});
			showNoActivityCommand.executeCommand();
		} else {
			// Start activity if everything is fine
			Uri fileUri = getOutputMediaFileUri(1);
			// A null URI means no output file could be prepared, so the user gets a toast and no
			// activity is launched.
			if (fileUri == null) {
				Toast.makeText((Activity)this.getContext(), R.string.gps_measurment_save_layer_multimedia_tab_take_error,
						Toast.LENGTH_LONG).show();
			} else {
				// The listener is notified before the picker starts, so the new item exists even
				// if the user later cancels.
				notifyOnNewItemListener(1, fileUri.getPath(), attrName);
				((Activity)this.getContext()).startActivityForResult(pickImageIntent, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	}

	private void takePhoto() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Check if Intent is correct
		List<ResolveInfo> list = this.getContext().getPackageManager().queryIntentActivities(
				takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() == 0) {
			// Show error dialog if Intent is not correct
			ShowNoActivityForIntentDialogCommand showNoActivityCommand = new ShowNoActivityForIntentDialogCommand(
					((Activity)this.getContext()).getFragmentManager(), new ExternalIntents[] {
						ExternalIntents.TAKE_PHOTO
					});
			showNoActivityCommand.executeCommand();
		} else {
			// Start activity if everything is fine
			Uri fileUri = getOutputMediaFileUri(1);
			if (fileUri == null) {
				Toast.makeText((Activity)this.getContext(), R.string.gps_measurment_save_layer_multimedia_tab_take_error,
						Toast.LENGTH_LONG).show();
			} else {
				notifyOnNewItemListener(1, fileUri.getPath(), attrName);
				// The camera app writes the full-size image to fileUri instead of returning only a
				// thumbnail.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				((Activity)this.getContext()).startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	}

	@Override
	public void addCreateNewItem(String filePath, String attrName) {
		super.addCreateNewItem(filePath, attrName);
	}

	@Override
	public void loadItems(ArrayList<File> files, int multimediaTypeConst) {
		super.addItemsToAdapter(files, multimediaTypeConst);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the action cell only in edit mode; in read-only mode it opens a photo like
		// any other cell.
		if (position == 0 && !readOnly)
			showDialogOnItem(actionItemsPhoto);
		else
			super.onItemClick(position, ExternalIntents.OPEN_PHOTO, IMAGE_INTENT_DATA_TYPE);
	}
	
}
