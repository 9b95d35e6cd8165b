/*
 * Static helpers that build the dialogs for go-to objects on the map. The options dialog maps each
 * list row to an action on the GotoObjectMapComponent, and two of its rows open further dialogs
 * from here: the description editor and the removal confirmation. The description, new point and
 * new object dialogs all use the same GotoObjectEditDescriptionDialog fragment, each set up
 * differently and shown under its TAG.
 */
package pl.com.norveno.android.mapview.delegates;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.gotoobjects.GotoObjectEditDescriptionDialog;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

/**
 * Dialogs of the go-to objects shown from the map: options of a tapped object, its description,
 * a new point or object, removal.
 */
public final class GotoPointDialogs {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private GotoPointDialogs() {
	}

	/**
	 * Options of a tapped object: select (navigate to it), edit its description, hide it, remove
	 * it and, for points, share it.
	 */
	public static void showPointOptionsDialog(final GotoObjectMapComponent component, final MapView mapView,
			final int id, final MLasGotoObjectType type) {
		final Context context = mapView.getContext();
		final MLasGotoObjectSelection selection = new MLasGotoObjectSelection(id, type);
		final boolean isPoint = type == MLasGotoObjectType.POINT;
		// The switch below dispatches on the row index, so the row order in both string arrays
		// must match cases 0 to 4; sharing, case 4, can run only if the shown array has a fifth
		// row.
		String[] items = isPoint
				? context.getResources().getStringArray(R.array.goto_point_options_mapengine)
				: context.getResources().getStringArray(R.array.goto_object_options_mapengine);
		new AlertDialog.Builder(context)
				.setTitle(R.string.goto_point_options_title_mapengine)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								// Stores the selection in the component, then redraws the map so
								// the selected object shows at once.
								component.setSelection(selection);
								mapView.invalidateView();
								break;
							case 1:
								showEditObjectDescriptionDialog(component, mapView.getFragmentManager(), type, id);
								break;
							case 2:
								// Turns off visibility for this selection; removal is the separate
								// row, case 3.
								component.setObjectVisibility(selection, false);
								break;
							case 3:
								// Removal is not done here; a second dialog asks for confirmation
								// first.
								showRemovePointDialog(component, mapView, id, type);
								break;
							case 4:
								sharePoint(component, context, id);
								break;
							default:
								break;
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private static void sharePoint(GotoObjectMapComponent component, Context context, int id) {
		try {
			// Builds the text to share; when it throws GoToOutsideExtendException no intent is
			// started and a long toast is shown instead.
			String url = component.prepareShareUrl(id);
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, url);
			// The chooser has no title and lets the user pick the receiving app each time.
			context.startActivity(Intent.createChooser(send, null));
		} catch (GotoObjectMapComponent.GoToOutsideExtendException e) {
			Toast.makeText(context, R.string.goto_point_share_outside_extent_mapengine, Toast.LENGTH_LONG).show();
		}
	}

	public static void showEditObjectDescriptionDialog(GotoObjectMapComponent component, FragmentManager fm,
			MLasGotoObjectType type, int id) {
		// A missing object gives an empty description rather than null, so the editor opens blank.
		MLasGotoObject object = component.findGotoObject(new MLasGotoObjectSelection(id, type));
		GotoObjectEditDescriptionDialog dialog = new GotoObjectEditDescriptionDialog();
		dialog.setUpdateParams(type, id, object != null ? object.description : "");
		dialog.show(fm, GotoObjectEditDescriptionDialog.TAG);
	}

	public static void showNewPointDialog(FragmentManager fm, MapPoint point, int srid, boolean selectNewPoint) {
		GotoObjectEditDescriptionDialog dialog = new GotoObjectEditDescriptionDialog();
		// The same fragment is set up to add a point at this map position in the given SRID;
		// selectNewPoint is passed through unchanged.
		dialog.setupAddNewPoint(point, srid, selectNewPoint);
		dialog.show(fm, GotoObjectEditDescriptionDialog.TAG);
	}

	public static void showNewObjectDialog(FragmentManager fm, MLasGotoObjectType type, String table, long pkuid,
			boolean selectNewObject) {
		GotoObjectEditDescriptionDialog dialog = new GotoObjectEditDescriptionDialog();
		dialog.setupAddNewObject(type, table, pkuid, selectNewObject);
		dialog.show(fm, GotoObjectEditDescriptionDialog.TAG);
	}

	public static void showRemovePointDialog(final GotoObjectMapComponent component, final MapView mapView,
			final int id, final MLasGotoObjectType type) {
		new AlertDialog.Builder(mapView.getContext())
				.setMessage(R.string.goto_point_remove_question_mapengine)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only on the positive button; the map is redrawn afterwards so the
						// removed object leaves the view.
						component.removeObject(new MLasGotoObjectSelection(id, type));
						mapView.invalidateView();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
