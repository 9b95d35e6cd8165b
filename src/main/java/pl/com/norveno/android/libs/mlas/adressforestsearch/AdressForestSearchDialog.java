/*
 * Lets the user pick a forest address in three cascading spinners (forest range, then compartment,
 * then subarea) and, on Search, looks up matching record ids in the local database and shows them
 * as the map selection. Choosing a level resets the levels below it and refills their adapters,
 * while data-set observers enable each child spinner only when its adapter has items. The composed
 * address is shown in a text view and also serves as the search key for compartment and subarea
 * searches. Searches run in AsyncTasks that build a selection through the record selection service
 * and then pass the result to a static handler that updates the map component, so the result is
 * applied after the dialog has been dismissed.
 */
package pl.com.norveno.android.libs.mlas.adressforestsearch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Fragment-hosted dialog whose views, adapters and listeners are rebuilt in each onCreateDialog,
 * except for an unfinished search task handed back by the host after a configuration change.
 */
public class AdressForestSearchDialog extends DialogFragment {

    private static final boolean DEBUG  = false;
    public static final String TAG = AdressForestSearchDialog.class.getSimpleName();

    /**
     * Forest range polygons, queried by createSelectionForForestRangeGeometry.
     */
    private static final String LES_POL_TABLE = "les_pol";
    /**
     * Column read as Long ids and passed to every selection info as its key column.
     */
    private static final String ID_ADRES_COLUMN = "id_adres";
    /**
     * Compartment polygons, tried first by the compartment search.
     */
    private static final String ODDZ_POL_TABLE = "oddz_pol";
    /**
     * Subarea polygons, used by the subarea search and as the compartment search's fallback.
     */
    private static final String WYDZ_POL_TABLE = "wydz_pol";

    private ForestRangeDataAdapter forestRangeAdapter;
    private AlertDialog dialog;
    private CompartmentAdressAdapter compartmentDataAdapter;
    private SubareaAdressAdapter subareaDataAdapter;

    /**
     * No compartment chosen is kept as null or the empty string; readers test it with
     * isNullOrEmpty, and resets store the empty string.
     */
    private String selectedCompartment = null;
    /**
     * Null until a forest range item is selected; the Search button is enabled only while it is
     * non-null.
     */
    private ForestRangeRecord selectedForestRange = null;
    private String selectedSubarea = null;

    private TextView adressForestValue;
    private Spinner forestRangeValue;
    private Spinner compartmentValue;
    private Spinner subareaValue;
    /**
     * Set only from the host's last non-configuration instance, and kept only if that task has not
     * finished.
     */
    private AsyncTaskConfigChange asyncTask = null;
    private boolean wasDismissed = false;

    /**
     * Each holds the most recently started task of its kind; starting a new search of that kind
     * replaces the reference.
     */
    SearchForSubareaGeometry searchForSubareaGeometry;
    SearchForForestRangeGeometry searchForestRangeGeometryAsyncTask;
    GetRecordSelectionInfo searchRecordSelectionInfoAsyncTask;

    /**
     * Coordinate reference system code passed with every selection this dialog creates.
     */
    private static final int DEFAULT_FOREST_CRS = 2180;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adress_forest_search_dialog, null);

        adressForestValue = (TextView)view.findViewById(R.id.adress_forest_search_adressForestValue);
        // One listener serves all three spinners and tells them apart by the parent view it
        // receives.
        AdapterViewOnItemSelectedListener dataChangedListener = new AdapterViewOnItemSelectedListener();

        forestRangeAdapter = new ForestRangeDataAdapter();
        forestRangeValue = (Spinner)view.findViewById(R.id.adress_forest_search_forestRangeValue);
        forestRangeValue.setOnItemSelectedListener(dataChangedListener);
        forestRangeValue.setAdapter(forestRangeAdapter);

        compartmentDataAdapter = new CompartmentAdressAdapter(getActivity());
        compartmentValue = (Spinner)view.findViewById(R.id.adress_forest_search_compartmentValue);
        compartmentValue.setOnItemSelectedListener(dataChangedListener);
        compartmentValue.setAdapter(compartmentDataAdapter);
        // The observer re-evaluates the compartment spinner's enabled state whenever this adapter
        // reports a data change, such as after fillDataWithForestRange.
        compartmentDataAdapter.registerDataSetObserver(new CompartmentDataSetObserver());

        subareaDataAdapter = new SubareaAdressAdapter(getActivity());
        subareaValue = (Spinner)view.findViewById(R.id.adress_forest_search_subareaValue);
        subareaValue.setOnItemSelectedListener(dataChangedListener);
        subareaValue.setAdapter(subareaDataAdapter);
        subareaDataAdapter.registerDataSetObserver(new SubareaDataSetObserver());

        ButtonOnClickListener buttonOnClickListener = new ButtonOnClickListener();

        builder.setPositiveButton(R.string.search, buttonOnClickListener);
        builder.setNegativeButton(R.string.cancel, buttonOnClickListener);

        updateAfterCompartmentDataAdapterChanged(); // disables compartment spinner when it has no data
        updateAfterSubareaDataAdapterChanged(); // disables subarea spinner when it has no data

        builder.setTitle(getString(R.string.adress_forest_search_title));
        builder.setCancelable(true);
        builder.setView(view);

        // setSelectedForestRange reads the positive button through this field, so it must be
        // assigned before selections arrive.
        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                AdressForestSearchDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // disabling 'Search' button by default
                ScreenOrientationHelper.lockScreenOrientation(AdressForestSearchDialog.this.getActivity());   // locking screen orientation while dialog is being displayed
            }
        });

        // A task handed back by the host is dropped if it has finished and otherwise re-attached
        // to this new dialog instance through setActivity.
        Object oldState = getActivity().getLastNonConfigurationInstance();
        if (oldState instanceof AsyncTaskConfigChange) {
            asyncTask = (AsyncTaskConfigChange)oldState;
            if (asyncTask instanceof SearchForForestRangeGeometry) {
                if (((SearchForForestRangeGeometry)asyncTask).getStatus() == AsyncTask.Status.FINISHED) {
                    this.asyncTask = null;
                } else {
                    asyncTask.setActivity(this);
                }
            } else if (asyncTask instanceof GetRecordSelectionInfo) {
                if (((GetRecordSelectionInfo)asyncTask).getStatus() == AsyncTask.Status.FINISHED) {
                    this.asyncTask = null;
                } else {
                    asyncTask.setActivity(this);
                }
            } else if (asyncTask instanceof SearchForSubareaGeometry) {
                if (((SearchForSubareaGeometry)asyncTask).getStatus() == AsyncTask.Status.FINISHED) {
                    this.asyncTask = null;
                } else {
                    asyncTask.setActivity(this);
                }
            }
        }

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Returns the empty string instead of null when no range is chosen, so the adapter fill calls
     * always receive a non-null address.
     */
    private String getSelectedForestRangeAdress() {
        if (selectedForestRange == null)
            return StringUtils.EMPTY;
        return selectedForestRange.adress;
    }

    @Override
    public void onResume() {

        super.onResume();

        // When flagged as dismissed, the dialog closes as soon as it resumes and skips loading any
        // data.
        if (wasDismissed) {
            dismiss();
            return;
        }

        // Loads forest ranges only while the adapter is empty, so a resume with data already
        // present keeps the current list and selection.
        if (forestRangeAdapter.getCount() == 0) {
            forestRangeAdapter.fillWithData();
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // Releases the orientation lock taken in the show listener, so the host can rotate again
        // once the dialog closes.
        ScreenOrientationHelper.unlockScreenOrientation(getActivity());
        super.onDismiss(dialog);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /** ************************************************
     * Prywatne klasy pomocnicze
     * ***********************************************
     */
    private class SubareaDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            updateAfterSubareaDataAdapterChanged();
        }

    }

    /**
     * Keeps the compartment spinner disabled while its adapter is empty and enables it once data
     * arrives.
     */
    private class CompartmentDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            updateAfterCompartmentDataAdapterChanged();
        }

    }

    private class ButtonOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (DialogInterface.BUTTON_NEGATIVE == which ){ // Anuluj
                dismiss();
            } else if (DialogInterface.BUTTON_POSITIVE == which) { // Szukaj
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast( // remove previous selection if any
                        new Intent("forrest:removeSelection"));
                // The task constructor reads the host activity while the fragment is still
                // attached, which is why the search starts before dismiss().
                startSearchForObjects();
                dismiss();
            }

        }

    }

    private class AdapterViewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Each branch updates only its own level, the setters cascade resets to the lower
            // levels, and the composed address text is refreshed afterwards in every case.
            if (parent == forestRangeValue) {
                setSelectedForestRange((ForestRangeRecord)forestRangeValue.getSelectedItem());
            } else if (parent == compartmentValue) {
                setSelectedCompartment((String) compartmentValue.getSelectedItem());
            } else if (parent == subareaValue) {
                setSelectedSubarea((String) subareaValue.getSelectedItem());
            }

            updateAdressForestValue();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    /**
     * Lets a search task that outlives a configuration change be pointed at the new dialog
     * instance.
     */
    public interface AsyncTaskConfigChange {

        void setActivity(AdressForestSearchDialog activity);

    }

    /**
     * Compartment search: builds a selection from the compartment table first and, only when that
     * returns null, falls back to the subarea table with the same address prefix.
     */
    private static class GetRecordSelectionInfo extends AsyncTask<String, Void, RecordSelectionInfo> implements AdressForestSearchDialog.AsyncTaskConfigChange {

        private AdressForestSearchDialog activity;

        private final Activity hostActivity;

        public GetRecordSelectionInfo( AdressForestSearchDialog activity) {
            this.activity = activity;
            // Read here on the UI thread, because doInBackground needs an Activity for string
            // resources and the fragment may already be detached by then.
            this.hostActivity = activity.getActivity();
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... params) {

            RecordSelectionInfo selection = AdressForestSearchDialog.createSelectionForCompartmentGeometry(params[0], hostActivity);
            if (selection != null)
                return selection;
            return AdressForestSearchDialog.createSelectionForSubareaGeometry(params[0], hostActivity);

        }

        @Override
        protected void onPostExecute(RecordSelectionInfo selectionInfo) {
            // Runs on the UI thread; a cancelled task leaves the map untouched.
            if (this.isCancelled()) {
                return;
            }
            AdressForestSearchDialog.handleSearchResults(new AdressSearchResult(selectionInfo));
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }

    /**
     * Selects the forest range polygons whose address prefix equals the given range address.
     */
    private static class SearchForForestRangeGeometry extends AsyncTask<String, Void, RecordSelectionInfo> implements AdressForestSearchDialog.AsyncTaskConfigChange {

        private AdressForestSearchDialog activity;

        private final Activity hostActivity;

        public SearchForForestRangeGeometry( AdressForestSearchDialog activity) {
            this.activity = activity;
            this.hostActivity = activity.getActivity();
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... params) {
            return AdressForestSearchDialog.createSelectionForForestRangeGeometry(params[0], hostActivity);
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo selectionInfo) {
            if (this.isCancelled()) {
                return;
            }
            handleSearchResults(new AdressSearchResult(selectionInfo));
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }
    }

    /**
     * Selects subarea polygons whose address starts with the composed full address.
     */
    private static class SearchForSubareaGeometry extends AsyncTask<String, Void, RecordSelectionInfo> implements AdressForestSearchDialog.AsyncTaskConfigChange {

        private AdressForestSearchDialog activity;

        private final Activity hostActivity;

        public SearchForSubareaGeometry( AdressForestSearchDialog activity) {
            this.activity = activity;
            this.hostActivity = activity.getActivity();
        }

        @Override
        protected RecordSelectionInfo doInBackground(String... params) {
            return AdressForestSearchDialog.createSelectionForSubareaGeometry(params[0], hostActivity);
        }

        @Override
        protected void onPostExecute(RecordSelectionInfo selectionInfo) {
            if (this.isCancelled()) {
                return;
            }
            handleSearchResults(new AdressSearchResult(selectionInfo));
        }

        @Override
        public void setActivity(AdressForestSearchDialog activity) {
            this.activity = activity;
        }

    }

    /* ************************************
     * Metody logiki wyszukiwania
     * *************************************/
    /**
     * Ustawia zaznaczony oddział.
     */
    private void setSelectedCompartment(String value) {
        // Selecting the same value again returns early, so the subarea list is not reloaded
        // needlessly.
        if (StringUtils.equals(selectedCompartment, value))
            return;

        selectedCompartment = value;

        // Resets the lower level before refilling. For compartment 12 under range A, the subarea
        // is cleared, its spinner stays disabled, and the adapter reloads subareas for A and 12
        // until its observer sees data.
        subareaValue.setEnabled(false);
        setSelectedSubarea(StringUtils.EMPTY);
        subareaValue.setSelection(0);
        subareaDataAdapter.fillDataForCompartment(getSelectedForestRangeAdress(), selectedCompartment);
    }

    /**
     * Ustawia zaznaczony adresowy zasięg nadl.
     */
    private void setSelectedForestRange(ForestRangeRecord value) {
        // Compares by reference, so a different record object with the same address still counts
        // as a change.
        if (selectedForestRange == value)
            return;

        selectedForestRange = value;

        boolean enabled = selectedForestRange != null;
        // Search is allowed as soon as any forest range is chosen; compartment and subarea are
        // optional.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(enabled);

        compartmentValue.setEnabled(false);
        subareaValue.setEnabled(false);
        // Clearing the compartment through its setter also clears the subarea and reloads the
        // subarea adapter for an empty compartment.
        setSelectedCompartment(StringUtils.EMPTY);
        compartmentValue.setSelection(0);
        compartmentDataAdapter.fillDataWithForestRange(getSelectedForestRangeAdress());
    }

    private void setSelectedSubarea(String value) {
        if (StringUtils.equals(selectedSubarea, value))
            return;

        selectedSubarea = value;
    }

    /**
     * Search depth follows the most specific level chosen. With no compartment, the whole forest
     * range is searched by its own address. A compartment without a subarea uses the composed text
     * such as A-12, and a chosen subarea uses A-12-b. The first branch relies on Search being
     * enabled only while a range is selected.
     */
    private void startSearchForObjects() {
        Log.i(TAG, "startSearchForObjects");
        if (StringUtils.isNullOrEmpty(selectedCompartment)) {
            startSearchForForestRangeGeometry(selectedForestRange.adress);
        } else if (StringUtils.isNullOrEmpty(selectedSubarea)) {
            startSearchForCompartmentGeometry(adressForestValue.getText().toString());
        } else {
            startSearchForSubareaGeometry(adressForestValue.getText().toString());
        }
    }

    /**
     * Selects the subarea with the given forest address on the map, as the search of a subarea
     * does (the map shows a note's stand).
     */
    public static void showSubarea(String adressForest, Activity activity) {
        // Runs the database query on the calling thread, unlike the dialog's searches, and applies
        // the result to the map at once.
        handleSearchResults(new AdressSearchResult(createSelectionForSubareaGeometry(adressForest, activity)));
    }

    /**
     * Static and driven by the MapComponent singleton, so it can apply results after the dialog is
     * gone. A non-empty result selects the first selection id of the info and zooms to the
     * selection extent when there is one, turning GPS tracking off while localization is enabled.
     * An empty result clears the selection, and a toast reports null or empty results.
     */
    private static void handleSearchResults(AdressSearchResult searchResults) {
        MapComponent mapComponent = MapComponent.getInstance();
        if (searchResults != null) {
            SelectionLayerManager selectionManager = mapComponent.getSelectionLayerManager();
            if (searchResults.isEmpty()) {
                selectionManager.clearSelection();
            } else {
                selectionManager.setRecordSelection(searchResults.selectionInfo.selectionId[0]);

                if (!selectionManager.isSelectionEmpty()) {
                    if (selectionManager.getSelectionExtent() != null) {
                        mapComponent.setMapExtent(selectionManager.getSelectionExtent(), -1.0);
                        if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
                            mapComponent.getGpsComponent().setTrackingEnabled(false);
                        }
                    }
                }
            }
            // Redraws the map after either outcome.
            mapComponent.invalidateMapView();
        }

        if ((searchResults == null) || searchResults.isEmpty()) {
            Toast.makeText(
                    mapComponent.getAppContext(), R.string.adress_forest_search_results_empty,
                    Toast.LENGTH_SHORT).show();

        }
    }

    @TargetApi(11)
    private void startSearchForForestRangeGeometry(String params) {
        this.searchForestRangeGeometryAsyncTask = new SearchForForestRangeGeometry(this);
        // On API 11 and later the task runs on the thread pool instead of the default serial
        // executor, so it does not queue behind other AsyncTasks; older versions use execute().
        if (Build.VERSION.SDK_INT >= 11) {
            this.searchForestRangeGeometryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            this.searchForestRangeGeometryAsyncTask.execute(params);
        }
    }

    @TargetApi(11)
    private void startSearchForCompartmentGeometry(String params) {
        this.searchRecordSelectionInfoAsyncTask = new GetRecordSelectionInfo(this);
        // Same executor choice as the forest range search.
        if (Build.VERSION.SDK_INT >= 11) {
            this.searchRecordSelectionInfoAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            this.searchRecordSelectionInfoAsyncTask.execute(params);
        }
    }

    @TargetApi(11)
    private void startSearchForSubareaGeometry(String compartment) {
        this.searchForSubareaGeometry = new SearchForSubareaGeometry(this);
        // Same executor choice as the forest range search.
        if (Build.VERSION.SDK_INT >= 11) {
            this.searchForSubareaGeometry.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, compartment);
        } else {
            this.searchForSubareaGeometry.execute(compartment);
        }
    }

    // Escapes single quotes so the value can be safely embedded in an SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Doubling each single quote keeps the value inside the quoted literal, e.g. O'x becomes
        // O''x; null is returned unchanged.
        if (value == null)
            return null;
        return value.replace("'", "''");
    }

    /**
     *
     * @param forestRangeAdress - adressForestryCode
     * @return RecordSelectionInfo with info about created selection
     */
    private static RecordSelectionInfo createSelectionForForestRangeGeometry(String forestRangeAdress, Activity activity) {
        // SUBSTR counts from 1, so this compares at most the first ten characters of adr_les with
        // the whole range address.
        String select = String.format("SUBSTR(adr_les, 1, 10)='%s'", escapeSqlLiteral(forestRangeAdress));
        List<Long> forestRangeIds = AMLDatabase.getInstance().getLongColumnValues(
                LES_POL_TABLE, ID_ADRES_COLUMN, select);
        // The selection's description is the resource text followed by the searched address.
        String description = activity.getString(R.string.adress_forest_search_selection_description) + forestRangeAdress;
        RecordSelectionService selectionService = RecordSelectionServiceFactory.getInstance().getService();
        // Clears the service's current selection before adding the new one.
        selectionService.clearSelection();
        // The count passed is the number of ids found; zero ids still produce a selection info,
        // which is then added.
        RecordSelectionInfo selectionInfo = new RecordSelectionInfo(LES_POL_TABLE, ID_ADRES_COLUMN,
                DEFAULT_FOREST_CRS, null, description, forestRangeIds.size(), null, null);
        return selectionService.addSelection(selectionInfo, forestRangeIds);
    }

    /**
     *
     * @param compartmentAdress adressForestryCode
     * @return RecordSelectionInfo with info about created selection
     */
    private static RecordSelectionInfo createSelectionForCompartmentGeometry(String compartmentAdress, Activity activity) {
        // String.format turns %% into a literal %, so for A-12 the filter becomes adr_les LIKE
        // 'A-12%', a prefix match on the compartment table.
        String select = String.format("adr_les LIKE '%s%%'", escapeSqlLiteral(compartmentAdress));
        List<Long> compartmentIds = AMLDatabase.getInstance().getLongColumnValues(
                ODDZ_POL_TABLE, ID_ADRES_COLUMN, select);
        String description = activity.getString(R.string.adress_forest_search_selection_description) + compartmentAdress;
        RecordSelectionService selectionService = RecordSelectionServiceFactory.getInstance().getService();
        selectionService.clearSelection();
        RecordSelectionInfo selectionInfo = new RecordSelectionInfo(ODDZ_POL_TABLE, ID_ADRES_COLUMN,
                DEFAULT_FOREST_CRS, null, description, compartmentIds.size(), null, null);
        return selectionService.addSelection(selectionInfo, compartmentIds);
    }

    /**
     *
     * @param compartment adressForestryCode
     * @return RecordSelectionInfo with info about created selection
     */
    private static RecordSelectionInfo createSelectionForSubareaGeometry(String compartment, Activity activity) {
        // Same prefix match as the compartment search, e.g. A-12-b gives adr_les LIKE 'A-12-b%',
        // but against the subarea table.
        String select = String.format("adr_les LIKE '%s%%'", escapeSqlLiteral(compartment));
        List<Long> subareaIds = AMLDatabase.getInstance().getLongColumnValues(
                WYDZ_POL_TABLE, ID_ADRES_COLUMN, select);
        String description = activity.getString(R.string.adress_forest_search_selection_description) + compartment;
        RecordSelectionService selectionService = RecordSelectionServiceFactory.getInstance().getService();
        selectionService.clearSelection();
        RecordSelectionInfo selectionInfo = new RecordSelectionInfo(WYDZ_POL_TABLE, ID_ADRES_COLUMN,
                DEFAULT_FOREST_CRS, null, description, subareaIds.size(), null, null);
        return selectionService.addSelection(selectionInfo, subareaIds);
    }

    /**
     * Builds the dash-separated address, e.g. range A, compartment 12 and subarea b give A-12-b. A
     * subarea is appended only under a compartment, and the text is empty without a range.
     */
    private void updateAdressForestValue() {
        StringBuilder adress = new StringBuilder();

        if (selectedForestRange != null) {
            adress.append(selectedForestRange.adress);
            if (!StringUtils.isNullOrEmpty(selectedCompartment)) {
                adress.append('-');
                adress.append(selectedCompartment);
                if (!StringUtils.isNullOrEmpty(selectedSubarea)) {
                    adress.append('-');
                    adress.append(selectedSubarea);
                }
            }
        }

        adressForestValue.setText(adress.toString());
    }

    /**
     * Called once while building the dialog and then by the compartment observer; an empty adapter
     * leaves the spinner disabled.
     */
    private void updateAfterCompartmentDataAdapterChanged() {
        boolean enabled = compartmentDataAdapter.getCount() > 0;
        compartmentValue.setEnabled(enabled);
    }

    /**
     * Same rule for the subarea spinner, called at build time and by the subarea observer.
     */
    private void updateAfterSubareaDataAdapterChanged() {
        boolean enabled = subareaDataAdapter.getCount() > 0;
        subareaValue.setEnabled(enabled);
    }

}
