/*
 * Shows the goto objects held by GotoObjectMapComponent as a searchable list inside an alert
 * dialog. Its toolbar can add a point from typed coordinates or from the current GPS fix, show or
 * hide all objects, and remove them all. onCreateDialog registers a local broadcast receiver for
 * "goto:refreshGotoList", builds the view and adapter, and starts a background SelectionLoader
 * that scrolls to the currently selected object; onDismiss unregisters that receiver. Typing in
 * the search box refilters the adapter and reruns the loader with the same text. Tapping a row
 * makes it the component's selection and closes the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectListDialog extends DialogFragment implements View.OnClickListener, View.OnLongClickListener,
    AdapterView.OnItemClickListener, GotoObjectsListAdapter.GotoListAdapterFeedback{
  public static final String TAG = GotoObjectListDialog.class.getSimpleName();

  private GotoObjectsListAdapter listAdapter;
  private ListView itemsList;
  private GotoObjectMapComponent gotoPointComponent;
  private ImageButton allVisibleButton;

  private GotoListBroadcastReceiver broadcastReceiver;
  private LocalBroadcastManager broadcastManager;
  private ClearableSearchEditText editText;

  @Override
  @SuppressLint("InflateParams")
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // The receiver stays registered on this manager until onDismiss unregisters it, so each
    // created dialog must be dismissed to release it.
    broadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplication());
    broadcastReceiver = new GotoListBroadcastReceiver();
    broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("goto:refreshGotoList"));

    // The same component instance is handed to the adapter below, so the dialog and the adapter
    // read and change one shared set of objects.
    gotoPointComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoObjectMapComponent.class);

    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.goto_object_list_dialog, null);
    editText = (ClearableSearchEditText) view.findViewById(R.id.ic_search);
    // The filter judges the inserted text as one chunk, so pasting "ab-1" is dropped entirely
    // rather than trimmed to "ab1", while typing "a" passes.
    editText.setFilters(new InputFilter[]{new InputFilter() {
      @Override
      public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
        if (charSequence.equals("")) {
          return charSequence;
        }
        // prevent users from entering characters other than a-z, A-Z, numbers and spaces
        // return "" blocks the users input
        if (charSequence.toString().matches("[a-zA-Z0-9 ]+")) {
          return charSequence;
        }
        return "";
      }
    }
    });
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // AsyncTask delivers onPostExecute on the main thread after this callback returns, so the
        // index computed for the same filter text is applied to the list already refreshed on the
        // next line.
        new SelectionLoader(s.toString()).execute();
        listAdapter.refreshObjectsList(s.toString());
      }
    });
    view.findViewById(R.id.goto_point_list_add_point_coords).setOnClickListener(this);
    view.findViewById(R.id.goto_point_list_add_point_coords).setOnLongClickListener(this);
    allVisibleButton = (ImageButton) view.findViewById(R.id.goto_point_list_visibility_switch);
    allVisibleButton.setOnClickListener(this);
    allVisibleButton.setOnLongClickListener(this);
    view.findViewById(R.id.goto_point_list_remove_all).setOnClickListener(this);
    view.findViewById(R.id.goto_point_list_remove_all).setOnLongClickListener(this);

    // A neutral button with no listener only dismisses the dialog.
    builder.setNeutralButton(R.string.close, null);
    builder.setView(view);
    builder.setTitle(R.string.goto_point_list_dialog_title);

    final AlertDialog alertDialog = builder.create();
    alertDialog.setCanceledOnTouchOutside(true);

    // The adapter constructor already loads the full, unfiltered object list.
    listAdapter = new GotoObjectsListAdapter(gotoPointComponent, getActivity(), this);

    itemsList = (ListView) view.findViewById(R.id.goto_objects_list);
    // The empty view is shown instead of the list whenever the adapter reports zero rows.
    itemsList.setEmptyView(view.findViewById(R.id.list_item_empty_message));
    itemsList.setAdapter(listAdapter);
    itemsList.setOnItemClickListener(this);
    // The empty filter text matches the unfiltered list the adapter has just loaded.
    new SelectionLoader("").execute();
    // This needs both allVisibleButton and listAdapter assigned, so it must stay after both are
    // set above.
    refreshAllVisibleButtonState();
    return alertDialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Nulling the list lets a SelectionLoader that finishes after dismissal skip its scroll.
    itemsList = null;
    // The null check means a second onDismiss does not unregister the same receiver twice.
    if (broadcastReceiver != null) {
      broadcastManager.unregisterReceiver(broadcastReceiver);
      broadcastReceiver = null;
    }
    super.onDismiss(dialog);
  }

  @Override
  public void refreshAllVisibleButtonState() {
    allVisibleButton.setImageResource(areAllObjectsVisible()
            ? R.drawable.ic_visibility_black
            : R.drawable.ic_visibility_off_black
    );
    listAdapter.refreshObjectsList();
  }

  @Override
  public void onClick(final View v) {
    if (v.getId() == R.id.goto_point_list_add_point_coords) {
      PopupMenu popup =new PopupMenu(getActivity(),v);
      //Inflating the Popup using xml file
      popup.inflate(R.menu.goto_add_new_options_menu);

      // Force icons to show
      try {
        // Finds PopupMenu's declared field named mPopup by reflection and calls
        // setForceShowIcon(true) on it so the menu items show their icons; if any step throws, the
        // error is printed and the menu opens without icons.
        @SuppressLint("PrivateApi") Field[] idempotentActionProvider = popup.getClass().getDeclaredFields();
        for (Field field : idempotentActionProvider) {
          if ("mPopup".equals(field.getName())) {
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popup);
            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                    .getClass().getName());
            Method setForceIcons = classPopupHelper.getMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
            break;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      //registering popup with OnMenuItemClickListener
      popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          if (item.getItemId() == R.id.goto_object_add_from_coords) {
            showAddPointCoordsDialog();
          } else if (item.getItemId() == R.id.goto_object_add_from_gps) {
            addPointFromGpsLocation(getActivity());
          }
          return false;
        }
      });
    popup.show();

    } else if (v.getId() == R.id.goto_point_list_visibility_switch) {
      // The count is that of the rows shown, so a search that matches nothing disables this button
      // even when objects exist.
      if (listAdapter.getCount() > 0) {
        // Flips to the opposite of "all visible": if 5 of 5 are visible all get hidden, but if 3
        // of 5 are visible all 5 get shown.
        gotoPointComponent.setAllObjectsVisibility(!areAllObjectsVisible());
        // Clears only the highlight held by the adapter.
        listAdapter.setSelectedObject(null);
        refreshAllVisibleButtonState();
      }
    } else if (v.getId() == R.id.goto_point_list_remove_all) {
      // Gated on shown rows here; showRemoveAllPointsDialog also checks the component's own count.
      if (listAdapter.getCount() > 0) {
        showRemoveAllPointsDialog();
      }
    }
  }

  private void showAddPointCoordsDialog() {
    // When the component refuses a new object, no coordinates dialog is opened.
    if (!gotoPointComponent.checkIfNewObjectCanBeAdded()) {
      return;
    }
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.add(new GotoPointAddCoordsDialog(), GotoPointAddCoordsDialog.TAG);
    // commitAllowingStateLoss lets the transaction run even after the activity saved its state, at
    // the cost of the fragment not being restored if that state is reused.
    ft.commitAllowingStateLoss();
  }

  private void addPointFromGpsLocation(Context context) {
    GpsMapComponent localPositionComponent = MapComponent.getInstance().getGpsComponent();
    if (!localPositionComponent.isLocalizationEnabled()) {
      Toast.makeText(context, R.string.goto_point_list_warning_gps_location_is_disabled, Toast.LENGTH_LONG).show();
      return;
    }

    GpsPacketData gpsPacketData = localPositionComponent.getLastGpsPacket();
    // A missing packet and a packet flagged invalid both end with the same warning, and no point
    // is added.
    if (gpsPacketData == null || !gpsPacketData.isValid) {
      Toast.makeText(context, R.string.goto_point_list_warning_gps_location_packet_is_invalid, Toast.LENGTH_LONG).show();
      return;
    }

    // Coordinates go in longitude-then-latitude order with the WGS84 reference system id.
    gotoPointComponent.addRealCoords(SpatialReferenceSystem.WGS84.srid, gpsPacketData.longitude, gpsPacketData.latitude);
    listAdapter.refreshObjectsList();
  }

  /**
   * Returns false without showing anything when there are no objects, and true once the
   * confirmation is on screen; objects are removed only if the user presses the positive button.
   */
  public boolean showRemoveAllPointsDialog() {
    if (gotoPointComponent.getGotoObjectsCount() == 0) {
      return false;
    }
    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        .setIcon(R.drawable.ic_action_warning)
        .setTitle(R.string.dialog_title_remove)
        .setMessage(R.string.goto_point_tool_question_remove_all_points)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            gotoPointComponent.removeAllObjects();
            listAdapter.refreshObjectsList();
          }
        })
        .create();
    alertDialog.setCanceledOnTouchOutside(true);
    alertDialog.show();
    return true;
  }

  @Override
  public boolean onLongClick(View c) {
    // A long press on a toolbar button shows its content description as a toast; returning true
    // consumes the press so no click follows.
    Toast.makeText(getActivity(), c.getContentDescription(), Toast.LENGTH_SHORT).show();
    return true;
  }

  private boolean areAllObjectsVisible() {
    return gotoPointComponent.getVisibleObjectCount() == gotoPointComponent.getGotoObjectsCount();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes the adapter's current list, which may be filtered by the search text.
    MLasGotoObject gotoObject = (MLasGotoObject)listAdapter.getItem(position);
    // Type and id together identify an object, matching how the adapter and SelectionLoader
    // compare selections.
    gotoPointComponent.setSelection(new MLasGotoObjectSelection(gotoObject.gotoObjectId, gotoObject.type));
    dismiss();
  }

  private class GotoListBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the refresh action reloads the list, and that reload drops any search filter.
      if (!intent.getAction().startsWith("goto:")) {
        return;
      }
      if ("goto:refreshGotoList".equals(intent.getAction())) {
          listAdapter.refreshObjectsList();
      }
    }
  }

  /**
   * Finds, off the main thread, the index of the component service's selected object within the
   * list filtered by the given text, then scrolls the list to that row.
   */
  private class SelectionLoader extends AsyncTask<Void, Void, Integer> {
    String text;
    public SelectionLoader(String text) {
      this.text = text;
    }
    MLasGotoObjectsService gotoService;
    @Override
    protected void onPreExecute() {
      // The service is fetched in onPreExecute, on the main thread, before doInBackground uses it.
      gotoService = MLasGotoObjectsService.getInstance();
      super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
      // Without a selection nothing is scrolled.
      MLasGotoObjectSelection selection = gotoService.getSelectedObjectId();
      if (selection == null) {
        return null;
      }
      List<MLasGotoObject> items = MLasGotoObjectsService.getAllObjects(-1, true, text);
      for (int i=0;i<items.size();i++) {
        if (items.get(i).type.equals(selection.type) && items.get(i).gotoObjectId.intValue() == selection.id.intValue()) {
          return i;
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Integer integer) {
      // A null result means the selected object is absent from the filtered list, and the scroll
      // position is left alone.
      if (integer != null) {
        if (itemsList != null) {
          itemsList.setSelection(integer);
        }
      }
      super.onPostExecute(integer);
    }
  }
}
