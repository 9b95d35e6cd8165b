/*
 * Shows the notes list in recommendation mode, reusing the AllNotes list machinery and supplying
 * its own data, icons, detail screen and sync flow. Notes are loaded from NotesDatabase only when
 * NoteSettingsPersister reports a positive owner ID; otherwise the list is empty. Starting a sync
 * first checks for pending recommendations and shows a dispatch confirmation dialog if any exist,
 * otherwise it opens RecommendationsSyncActivity directly. While the activity is resumed, a
 * broadcast receiver listens for the sync-needed action and rebuilds the options menu, so the sync
 * button's icon and title follow the persisted sync-needed flag.
 */
package pl.com.jalrovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import pl.com.jalrovia.sync.RecommendationsSyncActivity;
import pl.com.jalrovia.sync.commons.NoteSettingsPersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;

public class RecommendationsActivity extends AllNotes implements DispatchConfirmationDialog.OnLunchComfirmListener {

    /**
     * Returned by getListHeaderName as the key for this list's header mode.
     */
    private static final String RECOMENDATION_LIST_HEADER_MODE = "recommendation_header_mode";

    /**
     * Action string used both by the receiver's intent filter in onResume and by the action check
     * inside the receiver; a broadcast must carry exactly this action for the menu to refresh.
     */
    public static String SYNC_NEEDED_BROADCAST_REQUEST = "syncNeededBroadcastRequest";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_Recommendations);
        clearNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the receiver is active only while the
        // activity is in the foreground; the two calls must stay paired, since unregisterReceiver
        // throws for a receiver that is not registered.
        registerReceiver(syncNeededReceiver, new IntentFilter(SYNC_NEEDED_BROADCAST_REQUEST));
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(syncNeededReceiver);
    }

    @Override
    protected Integer[] prepareIcons(){
        // Index 0 is the icon for notes not both saved and synced, index 1 for notes with both
        // dates set; getIconForNote relies on this order.
        return new Integer[]{R.drawable.note_sent1, R.drawable.note_locked1};
    }

    @Override
    protected Integer getIconForNote(Integer[] icons, NoteItem item) {
        // A note gets the second icon only when both its save date and its sync date are set; a
        // null or empty value in either gives the first icon.
        if(StringUtils.isNullOrEmpty(item.saveDate) || StringUtils.isNullOrEmpty(item.syncDate)){
            return icons[0];
        } else {
            return icons[1];
        }

    }

    @Override
    protected ArrayList<NoteItem> prepareAllNotes() {
        // An owner ID of zero or less means no owner is set, so no database is opened and an empty
        // list is returned.
        if(NoteSettingsPersister.getNotesOwnerID(this) > 0) {
            NotesDatabase db = new NotesDatabase(this);
            db.open();
            // The finally block closes the database even if the query throws.
            try {
                return new ArrayList<NoteItem>(db.getRecommendationNotes(NoteSettingsPersister.getNotesOwnerID(this)));
            } finally {
                db.close();
            }
        }
        return new ArrayList<NoteItem>();
    }

    @Override
    protected ArrayList<NoteItem> getFilteredNotes() {
        if(NoteSettingsPersister.getNotesOwnerID(this) > 0) {
            NotesDatabase db = new NotesDatabase(getApplicationContext());
            db.open();

            // All filter values come from the base class; isRecommendationList() passes true so
            // the query targets the recommendation list, and the results are limited to the
            // current owner.
            ArrayList<NoteItem> list = db.getFilteredRecommendation(filterDateFrom, filterDateTo,
                    filterDepartment, filterSection, filterWydzielenia, filterNoteType,
                    filterStatus, filterRecommendation, filterPlanYear, filterPlanType, filterPlan,
                    filterROD, filterWOD, filterDiaeter, filterNumber,recommendationDate, realizationDate,
                    realizationStatus, realizationOwner, realizationResponder, orderOption,
                    isRecommendationList(), NoteSettingsPersister.getNotesOwnerID(this));
            db.close();
            return list;
        }
        return new ArrayList<NoteItem>();
    }

    @Override
    protected void noteDetails(int noteID, int listViewPos) {
        Intent details = new Intent(this, RecommendationDetails.class);
        details.putExtra("noteID", noteID);
        details.putExtra("key_app_type", mAppType.toString());
        details.putExtra("notePosition", listViewPos);
        startActivityForResult(details, EDIT_NOTE);
    }

    @Override
    protected void lunchSynchronizationActivity() {
        NotesDatabase database = new NotesDatabase(this);
        database.open();
        try {
            // Pending recommendations for the current owner lead to a confirmation dialog first;
            // with none pending, the sync screen opens at once.
            if (database.hasRecommendationsToSync(NoteSettingsPersister.getNotesOwnerID(this))) {
                showDispatchConfirmation();
            } else {
                onLunchSynchronization();
            }
        } finally {
            database.close();
        }
    }

    @Override
    protected void showDispatchConfirmation() {
        DispatchConfirmationDialog dialogFragment = new DispatchConfirmationDialog();
        dialogFragment.show(getFragmentManager(), DispatchConfirmationDialog.TAG);
    }

    @Override
    public void onLunchSynchronization() {
        Intent synchronisationActivity = new Intent(this, RecommendationsSyncActivity.class);
        synchronisationActivity.putExtra("licence", licence);
        // Forwards the inherited licence value to the sync screen and starts it for a result under
        // request code 432.
        startActivityForResult(synchronisationActivity, 432);
    }

    private BroadcastReceiver syncNeededReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SYNC_NEEDED_BROADCAST_REQUEST)) {
                // Invalidating the menu makes onCreateOptionsMenu run again, which re-reads the
                // sync-needed flag and swaps the sync icon and title.
                invalidateOptionsMenu();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean created = super.onCreateOptionsMenu(menu);

        // The delete action from the base menu is hidden in this list.
        menu.findItem(R.id.forestinfo_delete_notes_btn).setVisible(false);

        MenuItem syncItem = menu.findItem(R.id.forestinfo_sync_notes_btn);

        // The persisted flag decides which icon and title the sync item shows; this check runs
        // again after each sync-needed broadcast.
        if (NoteSettingsPersister.isRecommendationsSyncNeeded(this)) {
            syncItem.setIcon(R.drawable.ic_sync_needed_white);
            syncItem.setTitle(R.string.notes_sync_recommendation_notification_content);
        } else {
            syncItem.setIcon(R.drawable.ic_sync_white);
            syncItem.setTitle(R.string.action_sync);
        }
        return created;
    }

    @Override
    public String getListHeaderName() {
        return RECOMENDATION_LIST_HEADER_MODE;
    }

    @Override
    protected boolean isRecommendationList() {
        return true;
    }
}
