/*
 * Shows a two-option dialog for a fire point tapped on the map and carries out the option the user
 * picks. Deleting removes the stored fire and then has the map component redraw. The goto option
 * builds a WGS84 point from the fire's position and sends it to another screen through a local
 * broadcast.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinatesWithTime;
import pl.com.jaldetra.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.mapview.MapView;

public class FireDialogs {

    /**
     * Holds the dialog built by the latest call; each call overwrites it with a new one.
     */
    private static AlertDialog dialog;

    /*
    * Pokazuje okno z przyciskami: "Skasuj" i "Dojedź"
    */
    public static void showPointOptionsDialog(final FirePositionsMapComponent firePositionsMapComponent,
                                              MapView mapView,
                                              final FireNotificationCoordinatesWithTime touchDownObject) {

        final Context context = mapView.getContext();

        // lista akcji
        List<ActionItem> actionItemList = new ArrayList<>();
        // getDimension returns pixels as a float, and the cast truncates it: for example 47.6
        // becomes 47. The same size is used for both icons.
        int smallBtnSizePix = (int) context.getResources().getDimension(R.dimen.map_button_size_forced_small);

        // przycisk Skasuj
        ActionItem removeAction = new ActionItem(
                context.getResources().getDrawable(R.drawable.ic_action_discard),
                context.getString(R.string.fire_remove_single));
        // A drawable needs bounds before it can be drawn; this makes the icon a square, e.g.
        // 0,0,47,47.
        removeAction.imageDrawable.setBounds(0, 0, smallBtnSizePix, smallBtnSizePix);
        // The order of the adds decides the position passed to onClick: this action becomes item
        // 0.
        actionItemList.add(removeAction);

        // przycisk Dojedź
        ActionItem gotoAction = new ActionItem(
                context.getResources().getDrawable(R.drawable.goto_point_selected),
                context.getString(R.string.fire_add_goto));
        gotoAction.imageDrawable.setBounds(0, 0, smallBtnSizePix, smallBtnSizePix);
        // This action becomes item 1, matching the else-if branch below.
        actionItemList.add(gotoAction);

        // adapter z tymi akcjami
        ActionItemAdapter actionItemAdapter = new ActionItemAdapter(context, actionItemList,
                R.dimen.map_button_size_forced_small, null);

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.fire_remove)
                .setAdapter(actionItemAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The item is the list position in the adapter, so reordering the actions
                        // above changes which branch runs.
                        if (item == 0) {
                            // kasowanie
                            FireSettingsPersister.clearSingleFire(context, touchDownObject);
                            // Passing null makes updatePoints fall back to the saved user
                            // positions and reload the stored fires, so the deleted fire
                            // disappears from the layer.
                            firePositionsMapComponent.updatePoints(null);
                        } else if (item == 1) {
                            // dojedź
                            MapPoint centerPoint = new MapPoint(
                                    touchDownObject.getLongitude(),
                                    touchDownObject.getLatitude());
                            // The MapPoint takes longitude as x and latitude as y; any receiver of
                            // this action reads the extras under these exact keys.
                            Intent intent = new Intent("goto:showEditDialog");
                            intent.putExtra("NEW_POINT_KEY", centerPoint);
                            // The SRID tells the receiver that the point is in WGS84 and not in
                            // the map's own projection.
                            intent.putExtra("NEW_POINT_SRID_KEY", SpatialReferenceSystem.WGS84.srid);
                            intent.putExtra("SELECT_NEW_OBJECT_KEY", true);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }).create();

        // Tapping outside closes the dialog without running either action.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
