/*
 * Lists the stored statuses from NotesDatabase and lets the user add, edit or delete them. A long
 * press opens a popup menu: edit launches AddStatus with the status ID and text, while delete asks
 * for confirmation in a dialog that names the status and then removes it from both the database
 * and the adapter. The options menu launches AddStatus for a new status. When AddStatus returns a
 * result code equal to ADD_STATUS or EDIT_STATUS, the whole list is reloaded from the database
 * rather than patched.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Status extends ListActivity{
	
	/**
	 * Request codes for AddStatus; onActivityResult compares the returned result code, not the
	 * request code, against these same values, and reloads the list only when it equals one of
	 * them.
	 */
	static int EDIT_STATUS = 1, ADD_STATUS = 2;
	/**
	 * Holds the rows shown by the list; the delete handler and onActivityResult change it in
	 * place.
	 */
	ArrayAdapter<StatusItem> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This helper stays referenced by the delete confirmation handler, which reopens it after
		// it is closed here.
		NotesDatabase db = new NotesDatabase(this);
		db.open();
		ArrayList<StatusItem> values = new ArrayList<StatusItem>(db.getStatus());
		db.close();

		adapter = new ArrayAdapter<StatusItem>(this, android.R.layout.simple_list_item_1, values);
		setListAdapter(adapter);
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						final int position, long id) {

					// The popup is anchored to the long-pressed row view.
					PopupMenu popupMenu = new PopupMenu(arg0.getContext(), arg1);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.popup_status, popupMenu.getMenu());
					// Force icons to show
					Object menuHelper;
					Class[] argTypes;
					// PopupMenu does not show item icons on its own, so this looks up its private
					// field named mPopup and calls setForceShowIcon(true) on the object it holds.
					// Any failure, such as the field or method not existing, is only printed, and
					// the menu then shows without icons.
					try {
						Field[] fields = popupMenu.getClass().getDeclaredFields();
						for (Field field : fields) {
							if ("mPopup".equals(field.getName())) {
								field.setAccessible(true);
								menuHelper = field.get(popupMenu);
								argTypes = new Class[] { boolean.class };
								Class.forName(menuHelper.getClass().getName())
										.getMethod("setForceShowIcon", argTypes)
										.invoke(menuHelper, true);
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

                    // Captured as final so the menu and dialog handlers below act on the status
                    // that was long-pressed.
                    final StatusItem status = (StatusItem) arg0.getItemAtPosition(position);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menuItemEditStatus:

                                    Intent editIntent = new Intent(getApplicationContext(),
                                            AddStatus.class);
                                    editIntent.putExtra("StatusID", status.getStatusId());
                                    editIntent.putExtra("StatusText", status.getStatusText());
                                    // The list is refreshed later through onActivityResult; the
                                    // notifyDataSetChanged call right after starting the activity
                                    // runs before any edit has been made.
                                    startActivityForResult(editIntent, EDIT_STATUS);
                                    adapter.notifyDataSetChanged();
                                    break;

                                case R.id.menuItemDeleteStatus:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(arg0
                                            .getContext());

                                    String str = getResources().getString(
                                            R.string.delete_status_confirmation);
                                    String t = arg0.getItemAtPosition(position).toString();
                                    // The message is the confirmation text, a space, then the
                                    // status name in double quotes and a question mark.
                                    Spannable wordtoSpan = new SpannableString(str + " \"" + t
                                            + "\" ?");

                                    // With L as the length of str and n as that of t, the green
                                    // span runs from L+1 up to L+3+n exclusive, covering the
                                    // opening quote, the name and the closing quote; for str
                                    // "Delete" and t "ab" the text is Delete "ab" ? and indices 7
                                    // to 10 are colored.
                                    wordtoSpan.setSpan(new ForegroundColorSpan(Color.rgb(7, 112,
                                                    58)),
                                            str.length() + 1,
                                            str.length() + 3 + t.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    // The italic span starts one character later and ends one
                                    // earlier, so it covers only the name, indices 8 and 9 in the
                                    // same example.
                                    wordtoSpan.setSpan(new StyleSpan(Typeface.ITALIC),
                                            str.length() + 2,
                                            str.length() + 2 + t.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                                    builder.setTitle(getResources()
                                            .getString(R.string.delete_status));

                                    builder.setMessage(wordtoSpan);


                                    builder.setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {

                                                    // Deletes the row in the database and then removes
                                                    // the captured item from the adapter, so the list
                                                    // updates without a full reload.
                                                    db.open();
                                                    db.deleteStatus(status.getStatusId());
                                                    adapter.remove(status);
                                                    adapter.notifyDataSetChanged();
                                                    db.close();

                                                }


                                            });

                                    builder.setNegativeButton(R.string.no,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {

                                                    dialog.dismiss();
                                                }
                                            });

                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                            }
                            // Returning false reports the click as not consumed for both actions.
                            return false;
                        }
                    });
					popupMenu.show();
					// Returning true consumes the long press so it is not also handled as a
					// regular item click.
					return true;
				}
			});
	
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.status, menu);
		
		
		// The status menu is inflated before the superclass call, and true is returned so the menu
		// is shown.
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		switch (item.getItemId()) {
		case R.id.action_add_status:
				// The add action starts AddStatus under ADD_STATUS; the item is still passed to
				// the superclass afterwards.
				Intent addStatus = new Intent(this, AddStatus.class);
				startActivityForResult (addStatus, ADD_STATUS);
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				
			// A result code of 0, the value of RESULT_CANCELED, skips all handling, including the
			// superclass call.
			if (resultCode != 0) {
				// Any nonzero result code requires a data intent carrying extras, since the
				// StatusText extra is read before the result code is checked further.
				String g = data.getExtras().getString("StatusText");

				if (resultCode == ADD_STATUS || resultCode == EDIT_STATUS) {
					// After an add or an edit, the whole list is reloaded from the database instead
					// of patching a single entry, so a new item carries its stored id.
					adapter.clear();
					NotesDatabase db = new NotesDatabase(this);
					db.open();
					adapter.addAll(db.getStatus());
					db.close();
					adapter.notifyDataSetChanged();
				}
				// The superclass receives a result code of 0 whatever AddStatus returned.
				super.onActivityResult(requestCode, 0, data);
		}

	}
}
