/*
 * Shows the app's non-private maps in a dialog list and reports a tapped map's id to the host
 * activity before closing. It highlights and scrolls to the map whose id comes from the arguments
 * or saved state. loadMapList reads the list through the host MLasMainActivity's database helper,
 * and it runs again after every removal. Each alterable row has a remove button that asks for
 * confirmation. After confirmation, removal runs on a background task with screen orientation
 * locked and a progress dialog shown. The host must be an MLasMainActivity that also implements
 * MapPickerDialogListener, and the add button hands off to MapLayerConfigActivity.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapPickerFragment extends DialogFragment implements View.OnClickListener{
	static final boolean DEBUG = false;
	public static final String SELECTED_MAP_ID_KEY = "selectedMapId";
	public static final String SHOW_ADD_MAP_BTN_KEY = "showAddMapBtn";
  public static final String TAG = MapPickerFragment.class.getSimpleName();
	private ListView lv;
	/**
	 * The add button appears only when this is true and the map picker feature is enabled; the
	 * value is kept in saved state.
	 */
	private boolean showAddMapBtn;
	/**
	 * Id of the map to highlight and scroll to; it is -1 when the bundle lacks the key, and 0 when
	 * there is neither saved state nor arguments.
	 */
	private int selectedMapId;

  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.map_picker, container, false);
    
    lv = (ListView) view.findViewById(R.id.listView1);
    lv.setOnItemClickListener(mapSelectionListener);
    getDialog().setTitle(R.string.map_menu_mapPicker);
    showAddMapBtn = false;
    
    // On first creation there is no saved state, so the arguments bundle is read with the same
    // keys; after recreation the values written by onSaveInstanceState are used instead.
    if(savedInstanceState == null) {
      savedInstanceState = getArguments();
    }
    
    if(savedInstanceState != null) {
      showAddMapBtn = savedInstanceState.getBoolean(SHOW_ADD_MAP_BTN_KEY, false);
      selectedMapId = savedInstanceState.getInt(SELECTED_MAP_ID_KEY, -1);
    }
    
    // Needs lv assigned and selectedMapId read first, because the adapter, the highlight and the
    // scroll position depend on both.
    loadMapList();
    
    // The button stays only when the caller asked for it and the map picker feature is ENABLED;
    // otherwise it is removed from the layout.
    if(showAddMapBtn && AppFeatures.getInstance().stateOfMapPicker().equals(AppFeatureState.ENABLED)){
      view.findViewById(R.id.map_picker_add).setOnClickListener(this);
    }
    else {
      view.findViewById(R.id.map_picker_add).setVisibility(View.GONE);
    }
    
    view.findViewById(R.id.map_picker_close).setOnClickListener(this);
    
    // isProjectNameVisible is a protected hook returning false here; when it returns true, the
    // project bar is shown with the current project name formatted into the string resource.
    if (isProjectNameVisible()) {
      View projectBar = view.findViewById(R.id.map_picker_projectBar);
      projectBar.setVisibility(View.VISIBLE);
      TextView projectText = (TextView) view.findViewById(R.id.map_picker_projectText);
      projectText.setText(String.format(Locale.ENGLISH, 
          getString(R.string.map_menu_mapPicker_project_name),
          AppProperties.getInstance().getCurrentProjectName()));
    }

    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(SHOW_ADD_MAP_BTN_KEY, showAddMapBtn);
    outState.putInt(SELECTED_MAP_ID_KEY, selectedMapId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDetach() {
    // Clearing the adapter drops the list's reference to it, and the adapter holds the activity as
    // its context.
    lv.setAdapter(null);
    super.onDetach();
  }

	@SuppressWarnings("unchecked")
	private void loadMapList() {
    MLasMainActivity activity;
    try {
	    if(getActivity() != null) {
	    	activity = (MLasMainActivity)getActivity();
	    }else {
	    	return;
	    }
			if(activity.getHelper() != null) {
				MetaDatabaseHelper dbHelper = activity.getHelper();
				Dao<Map, Integer> dao = dbHelper.getDaoFor(Map.class);
				QueryBuilder<Map, Integer> queryBuilder = dao.queryBuilder();
				Where<Map, Integer> where = queryBuilder.where();
				where.eq("private", false);
				queryBuilder.orderBy("order_key", true);
				List<Map> result = queryBuilder.query();

		    MapsAdapter adapter = new MapsAdapter(this.getActivity(), result);
		    lv.setAdapter(adapter);
		    
			  // Linear search for the selected id: for ids 4, 7 and 9 with selectedMapId 7, the
			  // index is 1 and the list scrolls there, while an unmatched id leaves the scroll
			  // position unchanged.
			  int mapIdx = -1;
			  Map m;
			  for(int i = 0; i < result.size(); i++) {
			    m = result.get(i);
			    if(m.getId() == selectedMapId) {
			      mapIdx = i;
			      break;
			    }
			  }
			  if(mapIdx != -1) {
			  	lv.setSelection(mapIdx);
			  }
			    
			}
		} catch(ClassCastException e) {
      throw new IllegalStateException("MapPicker must be attached to MLasMainActivity");
    } catch (SQLException e) {
      Log.e(TAG,"Cannot load map list: " + e.getMessage());
		}
	}

  /**
   * Click handler bound to one row's map; it refuses to remove the map currently selected in
   * AppProperties and otherwise asks for confirmation.
   */
  private class MapRemoverListener implements android.view.View.OnClickListener {
    private Map map;
    
    public MapRemoverListener(Map map) {
      this.map = map;
    }
    
    @Override
    public void onClick(View v) {
      if(map.getId().equals(AppProperties.getInstance().getSelectedMapId())) {
        Toast.makeText(getActivity(), getActivity().getString(R.string.map_remove_current), 
            Toast.LENGTH_SHORT).show();
      } 
      else {
        String message = getString(R.string.map_remove_message);
        // The map name is put into the resource text, which the alert then renders as HTML.
        message = String.format(Locale.ENGLISH, message, map.getName());
        
        new AlertDialog.Builder(getActivity())
          .setTitle(getActivity().getString(R.string.map_remove_title))
          .setMessage(Html.fromHtml(message))
          .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Orientation is locked so a rotation cannot recreate the activity while the task
              // runs; onPostExecute unlocks it.
              ScreenOrientationHelper.lockScreenOrientation(getActivity());
              ProgressInfoDialogFragment.showDialog(getActivity(), String.format(Locale.getDefault(),
                  getActivity().getString(R.string.removing_map), map.getName()));
              new RemoveMapTask().execute(map);
            }
          })
          .setNegativeButton(R.string.cancel, null)
          .show();
      }
    }
  }
  
  /**
   * Removes one map (params[0]) through LayerRemover. The caller locks screen orientation and shows
   * the progress on the UI thread before removal; both are undone after the list has been reloaded.
   */
  private class RemoveMapTask extends AsyncTask<Map, Void, Boolean> {
    
    /**
     * Runs on the UI thread whether or not removal succeeded; a failure only adds a toast, and
     * reloading the list here drops the removed map from view.
     */
    protected void onPostExecute(Boolean removed) {
      if (!removed) {
        Toast.makeText(getActivity(), 
            getActivity().getString(R.string.error_removing_map), Toast.LENGTH_SHORT).show();
      }
      ProgressInfoDialogFragment.hideDialog(getActivity());
      loadMapList();
      ScreenOrientationHelper.unlockScreenOrientation(getActivity());
    }

    @Override
    protected Boolean doInBackground(Map... params) {
      LayerRemover remover = new LayerRemover();
      try {
        // Only an SQLException becomes a false result; the helper is taken from the host activity,
        // which must be an MLasMainActivity.
        remover.removeMap(((MLasMainActivity)getActivity()).getHelper(), params[0]);
      } catch (SQLException e) {
        return false;
      }
      
      return true;
    }
  }
  
  /**
   * Holds its own list of maps, filled by addAll from the query result, and binds each row through
   * a ViewHolder stored in the row's tag.
   */
  private class MapsAdapter extends ArrayAdapter<Map> {

    public MapsAdapter(Context context, List<Map> data) {
      super(context, R.layout.list_item_map);
      this.addAll(data);
    }

    
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View row;
      
      // A new row is inflated and its child views are looked up once; recycled rows reuse the
      // holder from their tag.
      if (null == convertView) {
        holder = new ViewHolder();
        row = LayoutInflater.from(getContext()).inflate(
            R.layout.list_item_map, parent, false);
        holder.title = (TextView) row.findViewById(R.id.item_title);
        holder.description = (TextView) row.findViewById(R.id.item_description);
        holder.removeBtn = (ImageButton) row.findViewById(R.id.remove);
        row.setTag(holder);
      } 
      else {
        holder = (ViewHolder) convertView.getTag();
        row = convertView;
      }
      
      Map m = getItem(position);
      holder.title.setText(m.getName());
      // Visibility is set in both branches because a recycled row may still carry the state of the
      // map it showed before.
      if (StringUtils.isNullOrEmpty(m.getDescription())) {
        holder.description.setVisibility(View.GONE);
      }
      else {
        holder.description.setVisibility(View.VISIBLE);
        holder.description.setText(m.getDescription());
      }
      
      // Highlights the row of the currently selected map
      Drawable d = null;
      // setBackground exists from API 16, and older devices use setBackgroundDrawable; the null
      // drawable clears a highlight that a recycled row might still have.
      if(android.os.Build.VERSION.SDK_INT >= 16) {
        row.setBackground((m.getId() == selectedMapId) ? getResources().getDrawable(R.drawable.selected_background_colordrawable) : d);
      } 
      else {
        row.setBackgroundDrawable((m.getId() == selectedMapId) ? getResources().getDrawable(R.drawable.selected_background_colordrawable) : d);
      }
      
      // The remove button is shown only for alterable maps while the map picker feature is
      // ENABLED. It is made non-focusable so taps on the rest of the row still reach the item
      // click listener, and its listener is rebound because rows are recycled.
      if (m.isAlterable() && AppFeatures.getInstance().stateOfMapPicker().equals(AppFeatureState.ENABLED)) {
        holder.removeBtn.setVisibility(View.VISIBLE);
        holder.removeBtn.setFocusable(false);
        holder.removeBtn.setOnClickListener(new MapRemoverListener(m));
      }
      else {
        holder.removeBtn.setVisibility(View.GONE);
      }
      
      return row;
    }
    
  }
  
  public static class ViewHolder {
    public TextView title;
    public TextView description;
    public ImageButton removeBtn;
  }
  
	/**
	 * The host activity must implement MapPickerDialogListener or the cast throws
	 * ClassCastException; the tapped map's id is handed over and the picker closes.
	 */
	private AdapterView.OnItemClickListener mapSelectionListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      
      MapPickerDialogListener listener = (MapPickerDialogListener) getActivity();
      listener.onFinishMapPickerDialog(((Map) parent.getItemAtPosition(position))
          .getId());
      dismiss();
    }
  };

  protected boolean isProjectNameVisible()  {
    return false;
  }

  public static interface MapPickerDialogListener {
    void onFinishMapPickerDialog(int pickedMapId);
  }

  /**
   * Shared handler for the close and add buttons, told apart by view id.
   */
  @Override
  public void onClick(View v) {
    if(v.getId() == R.id.map_picker_close) {
      dismiss();
    } else if(v.getId() == R.id.map_picker_add) {
      addNewMap();
    }
  }
  
  
  
  protected void addNewMap() {
    Intent intent = new Intent(getActivity(), MapLayerConfigActivity.class);
    intent.putExtra("newMapRequest", true);
    // The activity starts the request, so the result arrives in the activity's onActivityResult,
    // not in this fragment.
    getActivity().startActivityForResult(intent, MLasMainActivity.CHANGE_MAP_LAYER_CONFIG_REQUEST);
    dismiss();
  }
}
