/*
 * Lists EPSG coordinate system definitions for picking one for a map, filling the inherited
 * listView, filter input, listener and onFoundEPSGs hook of the base picker. Creating the view
 * reads an optional definitions file name from saved state or arguments and starts a background
 * task. That task reads the definitions from assets, moves recently picked codes to the top and,
 * on the UI thread, installs the adapter and a text filter. A click stores the pick, reports its
 * integer code and dismisses; destroying the view cancels the task.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.epsg.EPSGFileReader;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

public class MapEPSGPickerDialog extends BaseEPSGPickerDialog {
    
    /**
     * Key for the optional definitions file name, used both in the arguments and in saved state.
     */
    public static final String ALT_FILE_NAME_PARAM = "epsgFileName";
    
    private String epsgFileName;
    private LoadMapEPSGTask loadMapEPSGTask;
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated dialog reloads from the same file.
        outState.putString(ALT_FILE_NAME_PARAM, epsgFileName);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // Saved state wins over the arguments. With neither, or with the key absent, the name is
        // null and the task falls back to the reader's default file.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        epsgFileName = (savedInstanceState != null) ? savedInstanceState.getString(ALT_FILE_NAME_PARAM, null) : null;
        
        loadMapEPSGTask = new LoadMapEPSGTask();
        loadMapEPSGTask.execute(epsgFileName);
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        // Cancelling keeps a task that finishes after the view is gone from running onPostExecute
        // against it, since AsyncTask skips onPostExecute for cancelled tasks.
        if (loadMapEPSGTask != null) {
            loadMapEPSGTask.cancel(true);
            loadMapEPSGTask = null;
        }
        super.onDestroyView();
    }
    
    
    /**
     * The adapter's live list is cleared and refilled on every filter call, so baseList keeps the
     * full, unfiltered order, including the last-picked items at the top.
     */
    protected static class EPSGListAdapter extends ArrayAdapter<EPSGWithLastPicked> {
        private static final int VIEW_RESOURCE_ID = R.layout.dialog_epsg_picker_list_item;
        private List<EPSGWithLastPicked> baseList;
        
        public EPSGListAdapter(Context context, List<EPSGWithLastPicked> epsgList) {
            super(context, VIEW_RESOURCE_ID, epsgList);
            // unfiltered copy of the list, used when the filter changes
            this.baseList = new ArrayList<>(epsgList);
        }
        
        /**
         * A null or empty key restores the full list. Otherwise an item matches when its name
         * contains the key ignoring case, or its code starts with the key exactly. Example: "21"
         * keeps code 2180 but not 3121, and "zone" matches names containing "Zone".
         */
        public void filter(String key) {
            this.clear();
            
            if (key == null || key.isEmpty()) {
                this.addAll(baseList);
            } else {
                List<EPSGWithLastPicked> filteredList = new ArrayList<>();
                for (EPSGWithLastPicked epsg : baseList) {
                    if (epsg.getEpsg().getName().toLowerCase().contains(key.toLowerCase())
                            || epsg.getEpsg().getCode().startsWith(key))
                    {
                        filteredList.add(epsg);
                    }
                }
                this.addAll(filteredList);
            }
        }
        
        /**
         * Each last-picked code, in stored order, moves its first matching definition to the front
         * with the flag set and removes it from epsgList, which changes the caller's list. Codes
         * with no match are skipped, and the rest keep their order unflagged. Example: codes
         * [4326, 2180] with definitions [2180, 3857, 4326] give [4326*, 2180*, 3857].
         */
        public static List<EPSGWithLastPicked> prepareListWithLastPicked(List<EPSGDefinition> epsgList, List<String> lastPickedCodes) {
            List<EPSGWithLastPicked> resultList = new ArrayList<>(epsgList.size());
            if (lastPickedCodes != null && !lastPickedCodes.isEmpty()) {
                for (String lastPickedCode : lastPickedCodes) {
                    for (EPSGDefinition epsg : epsgList) {
                        if (epsg.getCode().equals(lastPickedCode)) {
                            resultList.add(new EPSGWithLastPicked(epsg, true));
                            epsgList.remove(epsg);
                            break;
                        }
                    }
                }
            }
            
            for (EPSGDefinition epsg : epsgList) {
                resultList.add(new EPSGWithLastPicked(epsg, false));
            }
            
            return resultList;
        }
        
        /**
         * Reuses rows through the holder stored in the view tag. The context must be an Activity
         * because of the cast. The background is set in both branches because a recycled row would
         * otherwise keep its previous highlight.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder epsgItemHolder;
            
            if (convertView == null) {
                LayoutInflater layoutInflater = ((Activity) getContext()).getLayoutInflater();
                convertView = layoutInflater.inflate(VIEW_RESOURCE_ID, parent, false);
                
                epsgItemHolder = new ViewHolder();
                epsgItemHolder.epsgCode = (TextView) convertView.findViewById(R.id.epsg_code);
                epsgItemHolder.epsgName = (TextView) convertView.findViewById(R.id.epsg_name);
                
                convertView.setTag(epsgItemHolder);
            } else {
                epsgItemHolder = (ViewHolder) convertView.getTag();
            }
            
            EPSGWithLastPicked epsgItem = this.getItem(position);
            
            final EPSGDefinition epsg = epsgItem.getEpsg();
            
            epsgItemHolder.epsgCode.setText(epsg.getCode());
            epsgItemHolder.epsgName.setText(epsg.getName());
            
            if (epsgItem.isLastPicked()) {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.last_picked_item_background));
            } else {
                convertView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
            }
            
            return convertView;
        }
        
        private class ViewHolder {
            public TextView epsgCode;
            public TextView epsgName;
        }
        
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
        // The pick is stored as last-picked before the listener runs; Integer.valueOf throws
        // NumberFormatException for a code that is not a plain integer.
        EPSGWithLastPicked pickedEPSG = (EPSGWithLastPicked) adapter.getItemAtPosition(position);
        
        EPSGLastChoicePersister.setLastPickedCodeForMap(getActivity(), pickedEPSG.getEpsg().getCode());
        if (mOnEpgsPickedListener != null) {
            mOnEpgsPickedListener.onEPSGPicked(Integer.valueOf(pickedEPSG.getEpsg().getCode()));
        }
        
        this.dismiss();
    }
    
    
    private class LoadMapEPSGTask extends AsyncTask<String, Void, List<EPSGWithLastPicked>> {
        /**
         * Captured when the task is constructed on the UI thread, so the background work reads
         * assets and preferences without touching the activity.
         */
        private final Context appContext = getActivity().getApplicationContext();
        
        @Override
        protected List<EPSGWithLastPicked> doInBackground(String... params) {
            String epsgFileName = null;
            EPSGFileReader epsgFileReader;
            // A missing or null parameter selects the reader's default definitions file.
            if (params.length != 0 && params[0] != null) {
                epsgFileName = params[0];
                epsgFileReader = new EPSGFileReader(epsgFileName);
            } else {
                epsgFileReader = new EPSGFileReader();
            }
            List<EPSGDefinition> definitions = epsgFileReader.getEPSGDefinitionsFromAssets(appContext);
            
            List<String> lastPickedCodes = EPSGLastChoicePersister.getLastPickedEPSGCodesForMap(appContext);
            
            return EPSGListAdapter.prepareListWithLastPicked(definitions, lastPickedCodes);
        }
        
        @Override
        protected void onPostExecute(List<EPSGWithLastPicked> epsgList) {
            
            // A null result leaves the list without an adapter or filter, but onFoundEPSGs still
            // runs.
            if (epsgList != null) {
                final EPSGListAdapter listAdapter = new EPSGListAdapter(getActivity(), epsgList);
                listView.setAdapter(listAdapter);
                
                epsgFilterInput.addTextChangedListener(new TextWatcher() {
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        listAdapter.filter(s.toString());
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            onFoundEPSGs();
        }
    }
}
