/*
 * Backs the list in GotoObjectListDialog by holding its own copy of the objects from
 * GotoObjectMapComponent. Each row shows a type icon, description, creation time, a visibility
 * toggle and an overflow menu, and the row matching the current selection is highlighted.
 * refreshObjectsList reloads the list, optionally filtered by text, and updateItems replaces its
 * contents and redraws it. The visibility button changes the component's state and reports back
 * through GotoListAdapterFeedback; the overflow menu shares a point or broadcasts a removal
 * request. The selection is read from the component once at construction and afterwards changed
 * only through setSelectedObject.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectsListAdapter extends BaseAdapter {

  /**
   * This list is never replaced, only cleared and refilled, so the adapter keeps one list instance
   * for its whole life.
   */
  private List<MLasGotoObject> items;
  private LayoutInflater inflater;
  private GotoObjectMapComponent gotoPointComponent;
  private Activity activity;
  /**
   * A snapshot of the component's selection used only for row highlighting; it does not follow
   * later selection changes made on the component.
   */
  private MLasGotoObjectSelection selectedObject;
  private GotoListAdapterFeedback feedback;
  private SimpleDateFormat dateFormat;
  private Drawable selectionDrawable;

  public GotoObjectsListAdapter(GotoObjectMapComponent gotoPointComponent,
                                Activity activity,
                                GotoListAdapterFeedback feedback) {
    this.activity = activity;
    this.gotoPointComponent = gotoPointComponent;
    this.inflater = activity.getLayoutInflater();
    items = new ArrayList<MLasGotoObject>();
    selectedObject = gotoPointComponent.getSelection();
    this.feedback = feedback;
    selectionDrawable = activity.getResources().getDrawable(R.drawable.selected_background_colordrawable);

    // The date pattern follows the device's 12/24-hour setting, with both patterns taken from
    // string resources.
    if (DateFormat.is24HourFormat(activity)) {
      dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_24h_format));
    } else {
      dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_12h_format));
    }

    // Loading in the constructor gives the ListView rows on its first layout.
    refreshObjectsList();
  }

  public void setSelectedObject(MLasGotoObjectSelection selectedObject) {
    this.selectedObject = selectedObject;
  }

  public void updateItems(List<MLasGotoObject> data) {
    items.clear();
    items.addAll(data);
    // Makes the attached ListView query the count and rows again.
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Every row has id 0, so callers such as onItemClick must use the position instead of the id.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    MLasGotoObject gotoObject = (MLasGotoObject) getItem(position);
    ViewHolder holder;

    // A fresh row view caches its child views in a ViewHolder stored as the tag, so recycled rows
    // skip findViewById.
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = inflater.inflate(R.layout.goto_object_list_item, null);
      holder.title = (TextView) convertView.findViewById(R.id.goto_object_list_item_title);
      holder.date = (TextView) convertView.findViewById(R.id.goto_object_list_item_add_date);
      holder.icon = (ImageView) convertView.findViewById(R.id.goto_object_icon_type);
      holder.visibility = (ImageButton) convertView.findViewById(R.id.goto_object_list_item_visibility);
      holder.overflow = (ImageButton) convertView.findViewById(R.id.goto_object_list_item_more);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.title.setText(gotoObject.description);
    holder.date.setText(dateFormat.format(gotoObject.createTimestamp));
    switch (gotoObject.type){
      case POINT:
        holder.icon.setImageResource(R.drawable.ic_layer_point);
        break;
      case MULTIPOLYGON:
        holder.icon.setImageResource(R.drawable.ic_layer_polygon);
        break;
      case MULTILINESTRING:
        holder.icon.setImageResource(R.drawable.ic_layer_line);
        break;
      default:
        break;
    }
    holder.visibility.setImageResource(
            gotoObject.visible ?
                    R.drawable.ic_visibility_black :
                    R.drawable.ic_visibility_off_black
    );
    // Listeners are rebuilt on every bind because a recycled row must act on the object now at its
    // position, not the one it showed before.
    holder.visibility.setOnClickListener(prepareOnClickListener(gotoObject));
    holder.overflow.setOnClickListener(prepareOnClickListener(gotoObject));
    // Making the buttons non-focusable keeps the ListView's item click working for the rest of the
    // row.
    holder.visibility.setFocusable(false);
    holder.visibility.setFocusableInTouchMode(false);
    holder.overflow.setFocusable(false);
    holder.overflow.setFocusableInTouchMode(false);

    // Being selected lets the text views scroll as a marquee when their layout enables it.
    holder.date.setSelected(true);
    holder.title.setSelected(true);

    // There is no highlight when the selection is null; otherwise type and int id must both match.
    final boolean isSelected = selectedObject != null &&
        gotoObject.type.equals(selectedObject.type) &&
        gotoObject.gotoObjectId.intValue() == selectedObject.id.intValue();
    // setBackground needs API 16, so older devices use setBackgroundDrawable; passing null clears
    // a highlight left on a recycled row.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      convertView.setBackground(isSelected ? selectionDrawable : null);
    } else {
      convertView.setBackgroundDrawable(isSelected ? selectionDrawable : null);
    }
    return convertView;
  }

  private View.OnClickListener prepareOnClickListener(final MLasGotoObject object){
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getId() == R.id.goto_object_list_item_visibility) {
          // The new state is the opposite of the object's visible flag as of the last refresh.
          gotoPointComponent.setObjectVisibility(new MLasGotoObjectSelection(object.gotoObjectId, object.type), !object.visible);
          // object.visible still holds the old value, so true here means the object was just
          // hidden; hiding the selected object clears its highlight.
          if (selectedObject != null && object.visible) {
            if (object.type.equals(selectedObject.type) && object.gotoObjectId.intValue() == selectedObject.id.intValue()) {
              setSelectedObject(null);
            }
          }
          // The dialog's implementation updates its toolbar icon and reloads this adapter, which
          // redraws the row with the new flag.
          feedback.refreshAllVisibleButtonState();
        } else if (v.getId() == R.id.goto_object_list_item_more) {
          PopupMenu popup =new PopupMenu(activity,v);

          try {
            // Same reflective lookup of PopupMenu's mPopup field as in the dialog, forcing menu
            // icons to show; failures are printed and the menu opens without icons.
            @SuppressLint("PrivateApi") Field[] idempotentActionProvider = popup.getClass()
                    .getDeclaredFields();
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

          //Inflating the Popup using xml file
          popup.inflate(R.menu.goto_options_menu);
          // Sharing is offered only for points, so other types get the menu without that item.
          if (!MLasGotoObjectType.POINT.equals(object.type)) {
            popup.getMenu().removeItem(R.id.goto_object_share);
          }
          //registering popup with OnMenuItemClickListener
          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
              if (item.getItemId() == R.id.goto_object_share) {
                showShareDialog(object);
                return true;
              } else if (item.getItemId() == R.id.goto_object_remove) {
                // The adapter removes nothing itself: it broadcasts "goto:showRemoveDialog" on the
                // map component's local broadcast manager, with the id under "pointId" and the
                // type under "objectType".
                Intent intent = new Intent("goto:showRemoveDialog");
                intent.putExtra("pointId", object.gotoObjectId);
                intent.putExtra("objectType", object.type);
                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);

                return true;
              }
              // Items other than share and remove are left unconsumed.
              return false;
            }
          });
          popup.show();
        }
      }
    };
  }

  public void refreshObjectsList() {
    updateItems(gotoPointComponent.getAllObjects());
  }

  public void refreshObjectsList(String text) {
    updateItems(gotoPointComponent.getAllObjects(text));
  }

  /**
   * With a null component nothing happens. Otherwise the share text is built from the object's id
   * alone and sent straight to an ACTION_SEND activity; if the component throws
   * GoToOutsideExtendException, a toast is shown instead and nothing is shared.
   */
  private void showShareDialog(MLasGotoObject object) {
    if (gotoPointComponent != null) {
      Intent shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_SEND);
      String shareBody = null;
      try {
        shareBody = gotoPointComponent.prepareShareUrl(object.gotoObjectId.intValue());
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        shareIntent.setType("text/plain");
        activity.startActivity(shareIntent);
      } catch (GotoObjectMapComponent.GoToOutsideExtendException e1) {
        Toast.makeText(activity, R.string.invalid_extent, Toast.LENGTH_SHORT).show();
      }

    }
  }


  /**
   * Holds a row's child views so getView can rebind a recycled row without looking them up again.
   */
  private class ViewHolder {
    public TextView title;
    public TextView date;
    public ImageButton visibility;
    public ImageView icon;
    public ImageButton overflow;
  }

  /**
   * Called by the adapter after a row's visibility toggle, so the host can update its "all
   * visible" state.
   */
  public interface GotoListAdapterFeedback {
    void refreshAllVisibleButtonState();
  }
}
