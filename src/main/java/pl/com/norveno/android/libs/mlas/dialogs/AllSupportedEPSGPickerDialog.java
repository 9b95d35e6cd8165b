/*
 * Lets the user pick an EPSG coordinate system from the spatial_ref_sys table of the vector
 * database whose path comes from AppProperties. Each text change in the filter box starts a
 * LoadEPSGFromDbTask. The task opens the database lazily, queries it under dbAccessLock and hands
 * a Cursor to CursorEPSGAdapter on the main thread, closing the cursor it replaces. Codes picked
 * before are read once from EPSGLastChoicePersister, listed first when they match, and
 * highlighted. A click stores the chosen code as the latest pick, reports it to the listener and
 * dismisses; onDestroyView closes the cursor and the database, and task results that arrive later
 * are dropped.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AllSupportedEPSGPickerDialog extends BaseEPSGPickerDialog {

    public static final String EPSG_TABLE = "spatial_ref_sys";
    public static final String EPSG_CODE_COLUMN = "srid";
    public static final String EPSG_NAME_COLUMN = "ref_sys_name";
    public static final String EPSG_PROJ4_COLUMN = "proj4text";
    /**
     * The code column is read twice: aliased as _id, which CursorAdapter requires, and under its
     * own name, which bindView and getCodeAtPosition look up.
     */
    private static final String[] COLUMNS = new String[]{EPSG_CODE_COLUMN
            + " AS " + BaseColumns._ID, EPSG_CODE_COLUMN, EPSG_NAME_COLUMN};

    private CursorEPSGAdapter adapter;
    private FilterListener filterListener;
    /**
     * Guards the lazy opening, querying and closing of db and the cursor swap on the main thread.
     */
    private final Object dbAccessLock = new Object();
    private SQLiteDatabase db;

    /**
     * Codes as strings, loaded on the first query and reused for every later query in this dialog;
     * null or empty means there is no recent-codes block. bindView compares each row's code
     * against it for highlighting.
     */
    private List<String> lastPickedCodes;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created with no cursor so the list can be bound in onCreateView; rows arrive later
        // through swapCursor in onPostExecute.
        adapter = new CursorEPSGAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        filterListener = new FilterListener();
        epsgFilterInput.addTextChangedListener(filterListener);
        listView.setAdapter(adapter);
        // No argument is passed, so searchBy is null, which prepareCursor treats as empty; the
        // first load therefore has no code-prefix filter.
        new LoadEPSGFromDbTask().execute();
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i,
                            long l) {
        int epsgCodeAtPosition = adapter.getCodeAtPosition(i);
        // getCodeAtPosition yields -1 when the adapter has no cursor; then nothing is stored or
        // reported, but the dialog is still dismissed.
        if(epsgCodeAtPosition > 0) {
            EPSGLastChoicePersister.setLastPickedCodeForAll(getActivity(),
                    String.valueOf(epsgCodeAtPosition));
            if (mOnEpgsPickedListener != null) {
                mOnEpgsPickedListener.onEPSGPicked(epsgCodeAtPosition);
            }
        }
        dismiss();
    }

    @Override
    public void onDestroyView() {
        if (adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
        // Waits for any query running under the lock to finish before closing. Nulling db makes a
        // task that completes afterwards fail the queriedDb check and close its own cursor.
        synchronized (dbAccessLock) {
            if(db != null){
                db.close();
                db = null;
            }
        }
        super.onDestroyView();
    }

    private class FilterListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // There is no debounce: every keystroke runs its own full query, and each result
            // replaces the current cursor when it is delivered.
            new LoadEPSGFromDbTask().execute(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

    }

    private class LoadEPSGFromDbTask extends AsyncTask<String, Void, Cursor> {

        /**
         * The database instance this task queried; onPostExecute compares it with db to drop
         * results taken from a database that has since been closed or reopened.
         */
        private SQLiteDatabase queriedDb;

        @Override
        protected void onPostExecute(Cursor result) {
            synchronized (dbAccessLock) {
                if (getView() == null || queriedDb != db) {
                    if (result != null) {
                        result.close();
                    }
                    return;
                }
                // swapCursor hands back the old cursor without closing it, so it is closed here.
                Cursor oldCursor = adapter.swapCursor(result);
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
            onFoundEPSGs();
        }

        /**
         * Prefixes whereClause with "srid LIKE ?" and binds each argument with a trailing %, so
         * the first argument becomes a code-prefix match and any later "?" in whereClause take the
         * rest in order. Example: whereArgs {"21"} with "srid = 2180" runs srid LIKE '21%' AND
         * srid = 2180. If any argument is null or empty, the loop stops and whereClause runs
         * unchanged with no bound arguments, so no prefix filter applies.
         */
        private Cursor prepareCursor(String whereClause, String[] whereArgs){
            String orderBy = EPSG_CODE_COLUMN;
            Cursor resultCursor;

            boolean whereContainsEmptyStrings = false;
            String[] filterArgs = new String[whereArgs.length];
            for (int i = 0; i < whereArgs.length; i++) {
                if(TextUtils.isEmpty(whereArgs[i])){
                    whereContainsEmptyStrings = true;
                    break;
                }
                filterArgs[i] = whereArgs[i] + "%";
            }
            if(whereContainsEmptyStrings){
                resultCursor = db.query(AllSupportedEPSGPickerDialog.EPSG_TABLE,
                        COLUMNS, whereClause, null, null,
                        null, orderBy);
            }else{
                String completeWhereClause = EPSG_CODE_COLUMN + " LIKE ? " +
                        "AND " + whereClause;
                resultCursor = db.query(AllSupportedEPSGPickerDialog.EPSG_TABLE,
                        COLUMNS, completeWhereClause, filterArgs, null,
                        null, orderBy);
            }

            return resultCursor;
        }

        @Override
        protected Cursor doInBackground(String... strings) {
            // The lazy open, the query building and the recent-code load all stay inside the lock,
            // so onDestroyView cannot close db in the middle of them.
            synchronized (dbAccessLock) {
                if (db == null) {
                    db = new VectorDatabaseHelper(getActivity()
                            .getApplicationContext()).getReadableDatabase();

                    if (db == null) {
                        return null;
                    }
                }
                queriedDb = db;
            String searchBy = strings.length > 0 ? strings[0] : null;

            if(lastPickedCodes == null){
                lastPickedCodes = EPSGLastChoicePersister
                        .getLastPickedEPSGCodesForAll(getActivity());
            }

            Cursor resultCursor;

            // There is some recent EPSGs.
            if(lastPickedCodes != null && !lastPickedCodes.isEmpty()){

                // Builds one cursor per recent code plus a final cursor for all other matches.
                // MergeCursor concatenates them, so recent codes come first in their stored order
                // and the rest follow, each cursor ordered by srid.
                StringBuilder codesNotInStringBuilder = new StringBuilder();
                codesNotInStringBuilder.append("(");

                Cursor []cursors = new Cursor[lastPickedCodes.size()+1];
                for (int i = 0; i < lastPickedCodes.size(); i++) {
                    String code = lastPickedCodes.get(i);
                    String inClause =  EPSG_CODE_COLUMN +" = " + code;
                    // The recent code is shown only if it starts with the typed text, or if the
                    // text is empty. Example: typing "21" keeps 2180 but leaves the cursor for
                    // 4326 empty.
                    Cursor cursor = prepareCursor(inClause, new String[]{searchBy});
                    cursors[i] = cursor;
                    if(i > 0){
                        codesNotInStringBuilder.append(",");
                    }
                    codesNotInStringBuilder.append(code);
                }
                codesNotInStringBuilder.append(")");
                // For codes 2180 and 4326 this is "(2180,4326)"; the stored strings go into the
                // SQL text as they are.
                String codesNotIn = codesNotInStringBuilder.toString();
                StringBuilder excludeLastPickedCodes =
                        new StringBuilder();

                // AND binds tighter than OR. After prepareCursor adds its prefix, this reads as
                // (code prefix AND srid > 0 AND srid not among the recent codes) OR (name contains
                // the text AND srid > 0 AND srid not a recent code already listed by its prefix).
                excludeLastPickedCodes.append(EPSG_CODE_COLUMN + " > 0")
                        .append(" AND ").append(EPSG_CODE_COLUMN)
                        .append(" NOT IN " ).append(codesNotIn).append(" OR ")
                        .append(EPSG_NAME_COLUMN)
                        .append(" LIKE ? AND " ).append(EPSG_CODE_COLUMN)
                        .append(" > 0 AND (").append(EPSG_CODE_COLUMN)
                        .append(" NOT IN ").append(codesNotIn).append(" OR ")
                        .append(EPSG_CODE_COLUMN).append(" NOT LIKE ?)");
                // Arguments bind in placeholder order: searchBy to the code prefix added by
                // prepareCursor, "%"+searchBy to the name match, and searchBy to the NOT LIKE.
                // Typing "21" binds "21%", "%21%" and "21%".
                Cursor withoutLastPickedCodes = prepareCursor(excludeLastPickedCodes.toString(), new String[]{searchBy, "%" + searchBy, searchBy});
                cursors[cursors.length-1] = withoutLastPickedCodes;
                resultCursor = new MergeCursor(cursors);
            }else {
                if(TextUtils.isEmpty(searchBy)){
                    // With empty text this returns every row with srid above zero, with no prefix
                    // filter.
                    resultCursor = prepareCursor(
                            EPSG_CODE_COLUMN + " > 0 ", new String[]{searchBy});
                }else{
                    StringBuilder sb = new StringBuilder();
                    // After prepareCursor adds its prefix, this reads (srid LIKE 's%' AND srid >
                    // 0) OR (name LIKE '%s%' AND srid > 0). Typing "WGS" matches no code prefix
                    // but matches any name containing it.
                    sb.append(EPSG_CODE_COLUMN).append(" > 0 OR ")
                            .append(" ").append(EPSG_NAME_COLUMN).append(" LIKE ? AND ")
                            .append(EPSG_CODE_COLUMN).append(" > 0 ");
                    String whereClause = sb.toString();
                    resultCursor = prepareCursor(
                            whereClause, new String[]{searchBy, "%" + searchBy});
                }
            }

            return resultCursor;
            }
        }
    }

    private class CursorEPSGAdapter extends CursorAdapter {

        private class ViewHolder{
            TextView epsgCode;
            TextView epsgName;
        }

        final int lastPickedBackgroundColor;
        final int transparentColor;

        public CursorEPSGAdapter(Context context) {
            // No cursor and no flags, so the adapter registers no content observer; cursors are
            // supplied only by swapCursor.
            super(context, null, 0);
            inflater = LayoutInflater.from(context);
            lastPickedBackgroundColor = context.getResources().getColor(R.color.last_picked_item_background);
            transparentColor = context.getResources().getColor(android.R.color.transparent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            int epsgCodeIndex = cursor
                    .getColumnIndex(AllSupportedEPSGPickerDialog.EPSG_CODE_COLUMN);
            int epsgNameIndex = cursor
                    .getColumnIndex(AllSupportedEPSGPickerDialog.EPSG_NAME_COLUMN
                    );

            int epsgcode = cursor.getInt(epsgCodeIndex);
            String name = cursor.getString(epsgNameIndex);
            String query = String.valueOf(epsgcode);

            holder.epsgCode.setText(query);
            holder.epsgName.setText(name);

            // Both branches set the background because rows are reused across positions and would
            // otherwise keep an old highlight.
            if(lastPickedCodes != null && lastPickedCodes.contains(query)){
                view.setBackgroundColor(lastPickedBackgroundColor);
            }else{
                view.setBackgroundColor(transparentColor);
            }

        }

        public int getCodeAtPosition(int position) {
            // Moves the shared adapter cursor to the clicked row; returns -1 if no cursor has been
            // delivered yet.
            Cursor c = adapter.getCursor();
            if (c != null) {
                c.moveToPosition(position);
                return c.getInt(c
                        .getColumnIndex(AllSupportedEPSGPickerDialog
                                .EPSG_CODE_COLUMN));
            }
            return -1;
        }

        private final LayoutInflater inflater;

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row gets a ViewHolder tag so bindView reads its two TextViews without a lookup
            // on every bind.
            View view = inflater.inflate(AllSupportedEPSGPickerDialog.LIST_VIEW_RESOURCE_ID,
                    parent, false);
            ViewHolder holder = new ViewHolder();
            holder.epsgCode = (TextView) view.findViewById(R.id.epsg_code);
            holder.epsgName = (TextView) view.findViewById(R.id.epsg_name);
            view.setTag(holder);
            return view;
        }
    }

    /**
     * Used only to open the file at the configured vector database path. onCreate and onUpgrade do
     * nothing, so the spatial_ref_sys table must already be in that file.
     */
    private class VectorDatabaseHelper extends SQLiteOpenHelper {

        private static final int CURRENT_DB_VERSION = 10;

        public VectorDatabaseHelper(Context context) {
            super(context, AppProperties.getInstance().getVectorDbPath(), null, CURRENT_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            //intentionally empty
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            //intentionally empty
        }
    }
}
