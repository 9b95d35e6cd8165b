/*
 * Shows a list dialog of toolbar view settings and applies the chosen one back to the view. Each
 * showDialog rebuilds dialogItems from the view's current state and turns them into labels in the
 * same order. The click handler maps the chosen index back to an item id to toggle freezing, title
 * display or the single-column preference.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;

final class ToolbarSettingsDialog {
	
	private final ToolbarView toolbarView;
	private final ArrayList<DialogItem> dialogItems;
	private AlertDialog dialog = null;
	
	
	public ToolbarSettingsDialog(ToolbarView toolbarView) {
		this.toolbarView = toolbarView;
		dialogItems = new ArrayList<DialogItem>();
	}
	
	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	

	public void showDialog() {
		// Only one dialog is kept, so an earlier one is dismissed before the new one replaces it.
		if (dialog != null) {
			dialog.dismiss();
		}
		
		prepareDialogItems();
		
		dialog = new AlertDialog.Builder(toolbarView.getContext())
			.setNeutralButton(R.string.close, null)
			.setItems(createStringItems(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes the list built by prepareDialogItems, so the items and the
					// label strings must stay in the same order.
					final int id = dialogItems.get(which).id;
					switch (id) {
						case DialogItem.FREEZE_ID:
							toolbarView.toggleIsFrozen();
							break;
						case DialogItem.DISPLAY_LABELS_ID:
							toolbarView.setShowTitles(!toolbarView.getShowTitles());
							break;
						case DialogItem.FORCE_SINGLE_COLUMN_ID:
							toolbarView.setPreferSingleColumn(!toolbarView.getPreferSingleColumn());
							break;
						default:
							throw new IllegalStateException("Unsupported item id: "+id);
					}
				}
			})
			.setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	private String[] createStringItems() {
		String[] s = new String[dialogItems.size()];
		for(int i=0; i<s.length; i++) {
			final DialogItem item = dialogItems.get(i);
			
			String line = getString(item.titleResId);
			// Items with a value get a " : " suffix followed by the yes or no string; the freeze
			// item has none.
			if (item.valueResId != null) {
				line = line + " : ";
				line = line + getString(item.valueResId);
			}	
			s[i] = line;
		}
		
		return s;
	}
	
	private String getString(int id) {
		return toolbarView.getResources().getString(id);
	}

	private void prepareDialogItems () {
		dialogItems.clear();
		
		// The freeze title names the action a tap performs: turning freezing off when frozen and
		// on otherwise.
		if (toolbarView.isFrozen())
			dialogItems.add( new DialogItem(DialogItem.FREEZE_ID, R.string.toolbar_freeze_off, null) );
		else
			dialogItems.add( new DialogItem(DialogItem.FREEZE_ID, R.string.toolbar_freeze_on, null) );
		
		final int valueResId = toolbarView.getShowTitles() ? R.string.yes : R.string.no;
		dialogItems.add( new DialogItem(DialogItem.DISPLAY_LABELS_ID, R.string.toolbar_display_labels, valueResId) );
		
		final int valueColumnResId = toolbarView.getPreferSingleColumn() ? R.string.yes : R.string.no;
		dialogItems.add( new DialogItem(DialogItem.FORCE_SINGLE_COLUMN_ID, R.string.toolbar_force_single_column, valueColumnResId) );
	}
	

	private static class DialogItem {
		public final int id;
		public final int titleResId;
		/**
		 * Integer rather than int so that null can mean the label has no value part.
		 */
		public final Integer valueResId;
		
		public static final int FREEZE_ID = 0;
		public static final int DISPLAY_LABELS_ID = 1;
		public static final int FORCE_SINGLE_COLUMN_ID = 2;


		public DialogItem(int id, int titleResId, Integer valueResId) {
			this.id = id;
			this.titleResId = titleResId;
			this.valueResId = valueResId;
		}

	}
}
