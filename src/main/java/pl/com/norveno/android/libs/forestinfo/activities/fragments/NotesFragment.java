/*
 * Lists the notes stored for the current forest address and owner, lets the user expand a row to
 * read its full text, open a details or edit screen, and delete notes one at a time or in a
 * multi-select mode. onCreateView loads the notes from NotesDatabase into NotesArrayAdapter and
 * wires row clicks, which expand or collapse the details panel, and long clicks, which open an
 * edit/delete popup. The action bar items drive the delete mode. The selected note IDs and the
 * delete-mode flag are shared by the menu code and getView, and are saved across recreation in
 * onSaveInstanceState. After each change the code calls invalidateOptionsMenu, so
 * onCreateOptionsMenu runs again and the buttons and header match the selection.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import pl.com.jalrovia.Details;
import pl.com.jalrovia.NoteItemExtended;
import pl.com.jalrovia.NotesDatabase;
import pl.com.jalrovia.RecommendationDetails;
import pl.com.jalrovia.activities.CompilationNoteActivity;
import pl.com.jalrovia.activities.EstimationNoteActivity;
import pl.com.jalrovia.activities.ExecutionNoteActivity;
import pl.com.jalrovia.activities.OrderNoteActivity;
import pl.com.jalrovia.activities.PlanNoteActivity;
import pl.com.jalrovia.activities.ProjectNoteActivity;
import pl.com.jalrovia.activities.StorageNoteActivity;
import pl.com.jalrovia.activities.TaksacjaNoteActivity;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.zalneren.NotesForStorage;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;

public class NotesFragment extends Fragment {

	/**
	 * Per-type icon resources, filled by prepareIcons in onCreateView and indexed by note type
	 * minus one in getIconForNote.
	 */
	private static Integer[] imageId;
	TextView textHeader;
	NotesArrayAdapter adapter;
	private ForestInfoActivity mForestInfo = null;

	/**
	 * Position of the row whose details panel is expanded, or -1 when no row is expanded.
	 */
	public int selectedItem = -1;
	/**
	 * Holds note IDs, not list positions, so entries stay valid when rows are removed and
	 * positions shift.
	 */
	ArrayList<Integer> selectedItems = new ArrayList<Integer>();
	/**
	 * True while the list is in multi-select delete mode; getView then shows checkboxes instead of
	 * the info icon.
	 */
	boolean selectedToDelete = false;
	RelativeLayout visableLayout, visableLayoutHeader;
	/**
	 * Background colour read from the last clicked row, used to restore the panels when they
	 * collapse.
	 */
	static int color;

	/**
	 * Note types are reduced modulo this value when choosing an edit screen, and types above it
	 * are treated as a separate group.
	 */
	public final static int NUMBER_OF_NOTES_TYPES = 8;
	static final int EDIT_NOTE = 1;
	static final int DETAILS_NOTE = 1001;
	static final int DELETE_NOTE = 4;
	private static final String SELECTED_NOTES_TO_DELETE = "selected_item_to_delete";
	private static final String SELECTED_NOTES_TO_DELETE_FLAG = "selected_item_to_delete_flag";
	protected static final String EDITED_NOTE_POSITION = "notePosition";
	private static final String EDITED_NOTE_ID = "noteId";
	private static final String EDITED_NOTE_TYPE = "noteType";
	protected static final String KEY_APP_TYPE = "key_app_type";
	private static final String SHOW_OBJECT_OPTION = "show_object_option";

	public boolean isSelectedToDelete() {
		return selectedToDelete;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// This method runs again on every invalidateOptionsMenu call, so the visibility set here
		// is the single place that syncs the bar with selectedToDelete and selectedItems.
		inflater.inflate(R.menu.forestinfo_delete_notes_bar, menu);
		MenuItem deleteItem = menu.findItem(R.id.forestinfo_delete_notes_btn);
		MenuItem selectAll = menu.findItem(R.id.forestinfo_delete_notes_btn_select_all);

		if (textHeader != null) {
			if (selectedToDelete) {

				textHeader.setVisibility(View.VISIBLE);
				// The selection count fills the format placeholder of the string resource, for
				// example 3 selected notes give a header built with 3.
				textHeader.setText(String.format(Locale.ENGLISH, getString(R.string.number_of_notes_selected), selectedItems.size()));

				// In delete mode the delete button appears only once at least one note is checked.
				// Outside delete mode it stays visible as the way into that mode.
				if (selectedItems.size() > 0)
					deleteItem.setVisible(true);
				else
					deleteItem.setVisible(false);
				selectAll.setVisible(true);
			} else {
				textHeader.setVisibility(View.GONE);
				deleteItem.setVisible(true);
				selectAll.setVisible(false);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.forestinfo_delete_notes_btn) {

			// The first press only switches into delete mode. With nothing selected no dialog
			// opens, and the menu refresh below hides the delete button until a checkbox is
			// ticked.
			selectedToDelete = true;

			if (selectedItems.size() > 0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// One selected note gets a fixed question, and several get a message carrying the
				// count.
				if (selectedItems.size() == 1) {
					builder.setTitle(getResources().getString(R.string.delete_note));
					builder.setMessage(R.string.delete_note_confirmation_with_question_mark);
				} else {
					builder.setTitle(getResources().getString(R.string.remove_notes));
					builder.setMessage(String.format(Locale.ENGLISH, getString(R.string.remove_number_of_notes), selectedItems.size()));
				}
				builder.setPositiveButton(R.string.yes, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedToDelete = false;
						NotesDatabase db = new NotesDatabase(getActivity());
						db.open();
						// Each ID is deleted from the database and the matching adapter item is
						// looked up by ID, because positions are not stable while items are being
						// removed.
						for (Integer integer : selectedItems) {
							db.deleteNote(integer);
							adapter.remove(adapter.getItemById(integer));
						}
						db.close();
						// The set is cleared after the loop, so the loop never iterates a list
						// that is changing. The menu refresh then hides the delete button again.
						selectedItems.clear();
						adapter.notifyDataSetChanged();
						getActivity().invalidateOptionsMenu();
						dialog.dismiss();
					}

				});

				builder.setNegativeButton(R.string.cancel, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.create().show();
			}
			getActivity().invalidateOptionsMenu();

		}
		// Acts as a toggle: if anything is selected it clears the selection, otherwise it selects
		// every note that can be deleted.
		if (item.getItemId() == R.id.forestinfo_delete_notes_btn_select_all) {
			if (selectedItems.size() > 0) {
				selectedItems.clear();
			} else {
				selectedItems.clear();
				for (NoteItemExtended noteItem : adapter.getAllItems()) {
					// Only notes with neither a save date nor a sync date qualify. This is the
					// same rule getView uses to enable a row's checkbox.
					if ((noteItem.getSaveDate() == null) && (noteItem.getSyncDate() == null)) {
						selectedItems.add(noteItem.getNoteID());
					}
				}
			}
            if (textHeader != null) {
                textHeader.setVisibility(View.VISIBLE);
                textHeader.setText(String.format(Locale.ENGLISH, getString(R.string.number_of_notes_selected), selectedItems.size()));
            }
			getActivity().invalidateOptionsMenu();
		}

		// Runs for every menu item, so the rows redraw and their checkboxes reflect the current
		// selection.
		adapter.notifyDataSetChanged();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putBoolean(SELECTED_NOTES_TO_DELETE_FLAG, selectedToDelete);
		outState.putIntegerArrayList(SELECTED_NOTES_TO_DELETE, selectedItems);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// On recreation the selection and mode are restored before the view exists. If textHeader
		// is still null, the header is set later by onCreateOptionsMenu.
		if (savedInstanceState != null) {
			selectedItems = savedInstanceState.getIntegerArrayList(SELECTED_NOTES_TO_DELETE);
			selectedToDelete = savedInstanceState.getBoolean(SELECTED_NOTES_TO_DELETE_FLAG);
		}

		if (textHeader != null && selectedToDelete) {
			textHeader.setVisibility(View.VISIBLE);
			textHeader.setText(String.format(Locale.ENGLISH, getString(R.string.number_of_notes_selected), selectedItems.size()));
		}

		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The host must be a ForestInfoActivity, because its getArod supplies the forest address
		// used for loading notes and for the title.
		mForestInfo = (ForestInfoActivity) getActivity();
		View view = inflater.inflate(R.layout.notes_notes, container, false);

		textHeader = (TextView) view.findViewById(R.id.tvNotesTableHeader);
		final ListView listView = (ListView) view.findViewById(R.id.notes_notes_listView);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageId = prepareIcons();

        NotesDatabase database = new NotesDatabase(getActivity());
        database.open();
		// Notes are filtered by forest address and by the owner ID kept in NoteSettingsPersister.
		// The database is opened before the query and closed right after.
		adapter = new NotesArrayAdapter(getActivity(), database.getNotes(mForestInfo.getArod().getAddressForest(), NoteSettingsPersister.getNotesOwnerID(getActivity())),
				imageId);
		database.close();

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

				// Keeps the clicked row's current colour so a later collapse can restore it. If
				// the background is not a ColorDrawable, the previous value stays.
				Drawable bg = view.getBackground();
				if (bg instanceof ColorDrawable)
					color = ((ColorDrawable) bg).getColor();

				// Three cases. With nothing expanded, tapping row 2 expands it and sets
				// selectedItem to 2. Tapping row 2 again collapses it and sets -1. Tapping row 5
				// while row 2 is open collapses row 2 and expands row 5.
				if (selectedItem < 0) {
					visableLayout = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClickDetails);
					visableLayoutHeader = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClick);
					visableLayout.setVisibility(View.VISIBLE);
					visableLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
					visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
					selectedItem = position;

					// The scroll is posted so it runs after the visibility change has been laid
					// out, bringing the expanded row into view.
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.smoothScrollToPosition(position);
						}
					});

				} else if (selectedItem == position && visableLayout == view.findViewById(R.id.rlOnNoteListViewClickDetails)
						&& visableLayout.getVisibility() == View.VISIBLE) {
					// This branch needs the stored layout to belong to the tapped view. getView
					// inflates a new row each time, so after a redraw the stored reference can
					// point at a discarded view, and the tap falls to the last branch instead.
					visableLayout.setVisibility(View.GONE);
					visableLayout.setBackgroundColor(color);
					visableLayoutHeader.setBackgroundColor(color);
					selectedItem = -1;

					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.smoothScrollToPosition(position);
						}
					});

				} else {
					// Collapses whatever panel is stored, which may be another row or an outdated
					// view of this one, then expands the tapped row and records its position.
					visableLayout.setVisibility(View.GONE);
					visableLayout.setBackgroundColor(color);
					visableLayoutHeader.setBackgroundColor(color);
					visableLayout = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClickDetails);
					visableLayoutHeader = (RelativeLayout) view.findViewById(R.id.rlOnNoteListViewClick);
					visableLayout.setVisibility(View.VISIBLE);
					visableLayout.setBackgroundColor(Color.parseColor("#DBDBDB"));
					visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
					selectedItem = position;

					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.smoothScrollToPosition(position);
						}
					});

				}

			}
		});

		listView.setSmoothScrollbarEnabled(true);

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {

				PopupMenu menu = new PopupMenu(parent.getContext(), view);
				menu.getMenuInflater().inflate(R.menu.popup_alllist, menu.getMenu());

				// Force the popup menu to show item icons
				try {
					// Uses reflection to find PopupMenu's field named mPopup and call
					// setForceShowIcon(true) on its helper object. Any exception is printed, and
					// the menu then shows without icons.
					for (Field field : menu.getClass().getDeclaredFields()) {
						if ("mPopup".equals(field.getName())) {
							field.setAccessible(true);

							Object menuPopupHelper = field.get(menu);
							Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
							Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
							setForceIcons.invoke(menuPopupHelper, true);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The first menu item is hidden when the entry groups more than one note.
				if (adapter.notes.get(position).getNotesCount() > 1) {
					menu.getMenu().getItem(0).setVisible(false);
				}

				// Notes that already have a save or sync date lose both of the first two items, so
				// only unsaved, unsynced notes can use them.
				if ((adapter.notes.get(position).getSaveDate() != null) || (adapter.notes.get(position).getSyncDate() != null)) {
					menu.getMenu().getItem(0).setVisible(false);
					menu.getMenu().getItem(1).setVisible(false);
				}

				// The show-note entry of the shared popup layout is always hidden in this list.
				menu.getMenu().findItem(R.id.menuItemShowNote).setVisible(false);
				menu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						int itemId = item.getItemId();
						if (itemId == R.id.menuItemEditNote) {
							// The type is reduced modulo 8 before choosing the screen. Type 9
							// gives 1 and opens TaksacjaNoteActivity, while types 8 and 16 give 0
							// and fall to EstimationNoteActivity.
							final int noteType = adapter.notes.get(position).getNoteType() % NUMBER_OF_NOTES_TYPES;
							Intent notesIntent;
							if (noteType == 1) {
								notesIntent = new Intent(getActivity(), TaksacjaNoteActivity.class);
								// Only this screen receives the app type from the host activity.
								notesIntent.putExtra(KEY_APP_TYPE, ((ForestInfoActivity) getActivity()).getAppType().toString());
							} else if (noteType == 2) {
								notesIntent = new Intent(getActivity(), PlanNoteActivity.class);
							} else if (noteType == 3) {
								notesIntent = new Intent(getActivity(), StorageNoteActivity.class);
							} else if (noteType == 4) {
								notesIntent = new Intent(getActivity(), ExecutionNoteActivity.class);
							} else if (noteType == 5) {
								notesIntent = new Intent(getActivity(), ProjectNoteActivity.class);
							} else if (noteType == 6) {
								notesIntent = new Intent(getActivity(), OrderNoteActivity.class);
							} else if (noteType == 7) {
								notesIntent = new Intent(getActivity(), CompilationNoteActivity.class);
							} else {
								notesIntent = new Intent(getActivity(), EstimationNoteActivity.class);
							}

							// The edit screen gets the note ID, its list position and its
							// unreduced type. The result comes back under request code EDIT_NOTE.
							notesIntent.putExtra(EDITED_NOTE_ID, adapter.notes.get(position).getNoteID());
							notesIntent.putExtra(EDITED_NOTE_POSITION, position);
							notesIntent.putExtra(EDITED_NOTE_TYPE, adapter.notes.get(position).getNoteType());
							startActivityForResult(notesIntent, EDIT_NOTE);
						} else if (itemId == R.id.menuItemDeleteNote) {
							AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
							String question = getResources().getString(R.string.delete_note_confirmation);
							String noteText = adapter.notes.get(position).getNoteText();
							// The text is quoted inside the message. With a 10-character question
							// and note "abc", the spans run from index 11 to 16, exclusive,
							// covering the opening quote, the text and the closing quote.
							Spannable message = new SpannableString(question + " \"" + noteText + "\" ?");
							message.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)), question.length() + 1, question.length() + 3 + noteText.length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							message.setSpan(new StyleSpan(Typeface.ITALIC), question.length() + 1, question.length() + 3 + noteText.length(),
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

							builder.setTitle(getResources().getString(R.string.delete_note));
							builder.setMessage(message);
							builder.setPositiveButton(R.string.yes, new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
                                    NotesDatabase db = new NotesDatabase(getActivity());
                                    db.open();
									// The note is deleted by the position captured at long-click
									// time, both in the database and in the adapter's list.
									db.deleteNote(adapter.notes.get(position).getNoteID());
									adapter.notes.remove(position);
									adapter.notifyDataSetChanged();
									db.close();
									Toast.makeText(getActivity(), getResources().getString(R.string.note_deleted), Toast.LENGTH_LONG).show();
								}

							});

							builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							builder.create().show();
						}
						// Returning false reports the click as not consumed, after the chosen
						// action has already started.
						return false;
					}
				});
				menu.show();
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}

		});

		return view;
	}

	/**
	 * Called from outside rather than as an override. Result codes DETAILS_NOTE and EDIT_NOTE
	 * trigger a full reload from the database, while DELETE_NOTE removes one row.
	 */
	public void onRefreshResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == DETAILS_NOTE || resultCode == EDIT_NOTE) {
			adapter.clear();
            NotesDatabase database = new NotesDatabase(getActivity());
            database.open();
            adapter.addAll(database.getNotes(mForestInfo.getArod().getAddressForest(), NoteSettingsPersister.getNotesOwnerID(getActivity())));
			database.close();
			adapter.notifyDataSetChanged();
		} else if (resultCode == DELETE_NOTE) {
			// For DELETE_NOTE the intent must carry extras with the list position of the removed
			// note. That position is used directly as an index into the list.
			Bundle extras = intent.getExtras();
			int position = extras.getInt(EDITED_NOTE_POSITION);
			adapter.remove(adapter.notes.get(position));
			adapter.notifyDataSetChanged();
		}

        super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onResume() {

		super.onResume();
		ActionBar actionBar = mForestInfo.getActionBar();
		actionBar.setIcon(R.drawable.notes_icon);
		// The title joins the notes title and the short forest address, as in "Notes (X)" for a
		// short address X.
		actionBar.setTitle(getString(R.string.forestinfo_note_title) + " (" + mForestInfo.getArod().getShortAddressForest() + ")");
	}

	/**
	 * Leaves delete mode and drops every selected ID, then redraws the rows and the menu so
	 * checkboxes and header disappear.
	 */
	public void clearDeleteSelection() {
		selectedToDelete = false;
		selectedItems.clear();
		adapter.notifyDataSetChanged();
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Holds references to the views of one row. getView builds a new holder for every row it
	 * inflates.
	 */
	class ViewHolder {
		public TextView text;
		public TextView wholeText;
		public ImageView image;
		public TextView date;
		public RelativeLayout layout;
		public RelativeLayout layoutHeader;
		public CheckBox checkBox;
		public ImageView imageInfo;
	}

	/**
	 * Backed by the list passed to its constructor. getCount and getItem read that list directly,
	 * and the fragment also changes it through the notes field.
	 */
	class NotesArrayAdapter extends ArrayAdapter<NoteItemExtended> {

		/**
		 * Shares the value 1 with the fragment's EDIT_NOTE, so screens opened from rows return
		 * under the same request code.
		 */
		static final int EDIT_NOTE = 1;

		ArrayList<NoteItemExtended> notes;
		private final Context context;
		private final Integer[] imageId;

		public NotesArrayAdapter(Context context, ArrayList<NoteItemExtended> notes, Integer[] res) {
			super(context, R.layout.list_row, notes);
			this.context = context;
			this.notes = notes;
			this.imageId = res;
		}

		/**
		 * Returns the live list, not a copy, so changes made by callers show in the adapter.
		 */
		public ArrayList<NoteItemExtended> getAllItems() {
			return notes;
		}

		@Override
		public int getCount() {
			return this.notes.size();
		}

		@Override
		public NoteItemExtended getItem(int position) {
			return this.notes.get(position);
		}

		/**
		 * Linear search by note ID that returns null when no note matches. The fragment passes its
		 * result straight to remove.
		 */
		public NoteItemExtended getItemById(int id) {
			for (NoteItemExtended noteItem : this.notes) {
				if (noteItem.getNoteID() == id)
					return noteItem;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row ID is simply its position, so it is not a stable identifier for a note.
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.list_row, null);
			// Colour 0 is fully transparent, so the header starts with no background colour.
			final int color = 0;

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.layout = (RelativeLayout) rowView.findViewById(R.id.rlOnNoteListViewClickDetails);
			viewHolder.layoutHeader = (RelativeLayout) rowView.findViewById(R.id.rlOnNoteListViewClick);
			viewHolder.text = (TextView) rowView.findViewById(R.id.tvNoteBody);
			viewHolder.date = (TextView) rowView.findViewById(R.id.tvNoteDate);
			viewHolder.image = (ImageView) rowView.findViewById(R.id.ivlistIcon);
			viewHolder.wholeText = (TextView) rowView.findViewById(R.id.tvNoteWholeText);
			viewHolder.imageInfo = (ImageView) rowView.findViewById(R.id.ivListInfo);
			viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.deleteCheckBox);

			viewHolder.text.setText(String.valueOf(this.notes.get(position).getNoteText()));
			Spannable sb = new SpannableString(this.notes.get(position).getControlDate());
			sb.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.date.setText(sb);
			viewHolder.wholeText.setText(String.valueOf(this.notes.get(position).getNoteText()));

			// Icon priority: synced notes get the locked envelope. Next, notes with a realization
			// date get answered or opened depending on ownership, and then saved notes get
			// answered or plain. Only untouched notes get a per-type icon.
			if (!StringUtils.isNullOrEmpty(this.notes.get(position).getSyncDate())) {
				viewHolder.image.setImageResource(R.drawable.note_envelope_locked);
			} else if (!StringUtils.isNullOrEmpty(this.notes.get(position).getRealizationDateText())) {
				if (!this.notes.get(position).isMyNote())
					viewHolder.image.setImageResource(R.drawable.note_envelope_opened);
				else
					viewHolder.image.setImageResource(R.drawable.note_envelope_answered);
			} else if (!StringUtils.isNullOrEmpty(this.notes.get(position).getSaveDate())) {
				if (this.notes.get(position).isMyNote())
					viewHolder.image.setImageResource(R.drawable.note_envelope_answered);
				else
					viewHolder.image.setImageResource(R.drawable.note_envelope);
			} else {
				// Types above 8 have no entry in the eight-icon array, so they use the plain
				// envelope.
				if (this.notes.get(position).getNoteType() > NUMBER_OF_NOTES_TYPES)
					viewHolder.image.setImageResource(R.drawable.note_envelope);
				else
					viewHolder.image.setImageResource(getIconForNote(imageId, this.notes.get(position)));
			}

			viewHolder.layout.setVisibility(View.GONE);
			viewHolder.layoutHeader.setBackgroundColor(color);

			OnCheckedChangeListener checkboxListener = new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Checking adds the note's ID and unchecking removes matching IDs. The menu
					// refresh then updates the count header and the delete button.
					if (isChecked) {
						selectedItems.add(notes.get(position).getNoteID());
					} else {
						for (int i = 0; i < selectedItems.size(); i++) {
							if (selectedItems.get(i) == notes.get(position).getNoteID()) {
								selectedItems.remove(i);
							}
						}
					}
					getActivity().invalidateOptionsMenu();

				}
			};
			// In delete mode the info icon gives way to the checkbox. Outside it, the icon opens
			// the note's list or details screen.
			if (selectedToDelete) {
				viewHolder.imageInfo.setVisibility(View.GONE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setOnCheckedChangeListener(checkboxListener);
			} else {
				viewHolder.checkBox.setVisibility(View.GONE);
				viewHolder.imageInfo.setVisibility(View.VISIBLE);
				viewHolder.imageInfo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Grouped entries with more than one note open NotesForStorage with the
						// object option turned off. Single notes open a details screen.
						if (notes.get(position).getNotesCount() > 1) {
							Intent noteListIntent = new Intent(context, NotesForStorage.class);
							noteListIntent.putExtra("noteID", notes.get(position).getNoteID());
							noteListIntent.putExtra(KEY_APP_TYPE, ((ForestInfoActivity) getActivity()).getAppType().toString());
							noteListIntent.putExtra(SHOW_OBJECT_OPTION,false);
							startActivityForResult(noteListIntent, EDIT_NOTE);
						} else {
							NoteItemExtended item = adapter.notes.get(position);

							Intent detailsIntent = null;
							// A recommendation screen is used only for types above 8 whose sync
							// state matches isRecommendation. All other notes use Details.
							if (item.getNoteType() > NUMBER_OF_NOTES_TYPES && isRecommendation(item)) {
								detailsIntent = new Intent(context, RecommendationDetails.class);
								detailsIntent.putExtra("noteID", item.getNoteID());
								detailsIntent.putExtra(KEY_APP_TYPE, ((ForestInfoActivity) getActivity()).getAppType().toString());
								detailsIntent.putExtra(EDITED_NOTE_POSITION, position);
							} else {
								detailsIntent = new Intent(context, Details.class);
							}

							// These extras are put for both screens, overwriting any same-named
							// values set above. The details screen is started from the activity,
							// so its result is delivered to the activity rather than this
							// fragment.
							detailsIntent.putExtra("noteID", notes.get(position).getNoteID());
							detailsIntent.putExtra(KEY_APP_TYPE, mForestInfo.getAppType().toString());
							detailsIntent.putExtra(EDITED_NOTE_POSITION, position);
							((Activity) context).startActivityForResult(detailsIntent, EDIT_NOTE);
						}
					}
				});
			}

			// Only unsaved, unsynced notes get an enabled checkbox, the same rule select-all uses.
			if ((notes.get(position).getSaveDate() == null) && (notes.get(position).getSyncDate() == null)) {
				viewHolder.checkBox.setEnabled(true);
				if (selectedItems.contains(notes.get(position).getNoteID())) {
					// The listener is detached while the checked state is restored, so restoring
					// it does not add or remove the ID a second time.
					viewHolder.checkBox.setOnCheckedChangeListener(null);
					viewHolder.checkBox.setChecked(true);
					viewHolder.checkBox.setOnCheckedChangeListener(checkboxListener);
				} else {
					viewHolder.checkBox.setOnCheckedChangeListener(null);
					viewHolder.checkBox.setChecked(false);
					viewHolder.checkBox.setOnCheckedChangeListener(checkboxListener);
				}
			} else {
				// Saved or synced notes show an unchecked, disabled box and never enter the
				// selection from this row.
				viewHolder.checkBox.setChecked(false);
				viewHolder.checkBox.setEnabled(false);
			}

			return rowView;
		}

	}

	/**
	 * Used only for notes whose type is above 8. The result depends on ownership and on whether a
	 * sync date is present.
	 */
	private boolean isRecommendation(NoteItemExtended item) {
		if (!item.isMyNote()) {
			/* incoming note, recommendation is not sent */
			return item.getSyncDate() == null;
		}
		/* my note, recommendation is sent */
		return item.getSyncDate() != null;
	}

    /**
     * Type 1 maps to index 0, so the type must lie between 1 and the array length. getView calls
     * this only for types up to 8.
     */
    protected Integer getIconForNote(Integer[] imageId, NoteItemExtended note) {
        return imageId[note.getNoteType() - 1];
    }

    /**
     * The array order follows note types 1 to 8, with position n holding the icon for type n plus
     * one.
     */
    protected Integer[] prepareIcons() {
        return new Integer[]{ pl.com.jalrovia.R.drawable.notes_inventory_note , pl.com.jalrovia.R.drawable.notes_plan_system_note,
                pl.com.jalrovia.R.drawable.notes_woodstock_note, pl.com.jalrovia.R.drawable.notes_work_note, pl.com.jalrovia.R.drawable.notes_plan_project_note, pl.com.jalrovia.R.drawable.notes_zalec_note,
                pl.com.jalrovia.R.drawable.notes_zest_note, pl.com.jalrovia.R.drawable.notes_szac_note };
    }

}
