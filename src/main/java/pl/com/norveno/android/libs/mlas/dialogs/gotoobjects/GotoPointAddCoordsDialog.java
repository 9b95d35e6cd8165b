/*
 * Shows a three-tab dialog where the user types a point and hands it to GotoObjectMapComponent.
 * The tabs accept WGS84 as one text field per axis, WGS84 as separate degree, minute and second
 * fields, or x/y in the project's EPSG system. Pressing OK goes to addNewCoords, which picks the
 * tab view by the current tab index. Each view collects all field errors into one message, builds
 * a JTS Point with an SRID, checks it against the reference system and calls addRealCoords. The
 * dialog is dismissed only when that view returns true; otherwise an error or warning popup opens
 * over it. The tab views and gotoComponent are created in onCreateDialog, so they exist before any
 * OK press.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import static pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem.WGS84;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Locale;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

@SuppressWarnings({"unused", "RedundantIfStatement", "StringConcatenationInLoop", "Convert2Diamond"})
public class GotoPointAddCoordsDialog extends DialogFragment {

	private static final boolean DEBUG = false;
	public static final String TAG = "GotoPointAddCoordsDialog";

	// Tags passed to TabHost.newTabSpec; which tab is active is later read by index, not by these
	// tags.
	private static class TabTag {
		public static final String WGS_84 = "WGS_84";
		public static final String WGS_84_DEG = "WGS_84_DEG";
		public static final String CURRENT_EPSG = "CURRENT_EPSG";
	}

	private TabHost tabHost = null;
	private Wgs84TabView wgs84View = null;
	private Wgs84DegTabView wgs84DegView = null;
	private CurrentEpsgTabView currentEpsgView = null;
	// Looked up from the MapComponent singleton in onCreateDialog; every tab view sends accepted
	// points to it through addRealCoords.
	private GotoObjectMapComponent gotoComponent;
	// Holds the validation error popup now shown, so a new error replaces it and onDestroyView can
	// dismiss it.
	private Dialog lastDialog = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		
		// inflate the layout
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = layoutInflater.inflate(R.layout.goto_point_add_coords_dialog, null);
		gotoComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoObjectMapComponent.class);

		tabHost = (TabHost) dialogView.findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost comes from an inflated layout rather
		// than a TabActivity.
		tabHost.setup();
		// Tabs are added in this order, giving indices 0, 1 and 2, which addNewCoords uses to pick
		// the matching tab view.
		addNewTabSpec(TabTag.WGS_84, getString(R.string.goto_point_add_coords_wgs84_tab), R.id.goto_point_add_coords_wgs84_tab);
		addNewTabSpec(TabTag.WGS_84_DEG, getString(R.string.goto_point_add_coords_wgs84_deg_tab), R.id.goto_point_add_coords_wgs84_deg_tab);
		addNewTabSpec(TabTag.CURRENT_EPSG, prepareCurrentEpsgString(), R.id.goto_point_add_coords_project_epsg_tab);
		tabHost.setCurrentTab(0);

		// Each tab view looks up its EditTexts inside its own tab content, so the ids are resolved
		// within that subtree.
		wgs84View = new Wgs84TabView(dialogView.findViewById(R.id.goto_point_add_coords_wgs84_tab));
		wgs84DegView = new Wgs84DegTabView(dialogView.findViewById(R.id.goto_point_add_coords_wgs84_deg_tab));
		currentEpsgView = new CurrentEpsgTabView(dialogView.findViewById(R.id.goto_point_add_coords_project_epsg_tab));
		TextView currentEpsgLabel = (TextView) dialogView.findViewById(R.id.goto_point_add_coords_project_epsg_label);
		currentEpsgLabel.setText(prepareCurrentEpsgString());


		// configure the dialog
        dialogBuilder.setPositiveButton(R.string.ok, buttonOnClickListener);
        dialogBuilder.setNegativeButton(R.string.cancel, buttonOnClickListener);
		dialogBuilder.setTitle(R.string.goto_point_add_coords_title);
		dialogBuilder.setView(dialogView);

		final AlertDialog dialog = dialogBuilder.create();
		// Replacing the positive button's click handler once the dialog is shown stops AlertDialog
		// from dismissing itself on OK. This keeps the dialog open when input is rejected, and
		// addNewCoords dismisses it only on success.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(DialogInterface dialog_) {
				Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						addNewCoords();
					}
				});
			}
		});

		// Tapping outside cancels the dialog, just like the Cancel button.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	// For a project EPSG of 4326 this gives the prefix string followed by "4326". It serves both
	// as the third tab's title and as the label inside that tab.
	private String prepareCurrentEpsgString() {
		return getString(R.string.current_epsg_prefix) + String.valueOf(AppProperties.getInstance().getProjectEpsg());
	}

	@Override
	public void onDestroyView() {
		// Closes any open error popup before the view goes away, so it does not stay on screen
		// after the fragment's view is gone.
		if (lastDialog != null) {
			lastDialog.dismiss();
			lastDialog = null;
		}
		super.onDestroyView();
	}

	private TabHost.TabSpec addNewTabSpec(String tag, String indicator, int contentId) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(contentId);
		tabHost.addTab(tabSpec);
		return tabSpec;
	}

	private final OnClickListener buttonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (Dialog.BUTTON_POSITIVE == which) {
				addNewCoords();
			} else if (Dialog.BUTTON_NEGATIVE == which) {
				GotoPointAddCoordsDialog.this.dismiss();
			}
		}
	};


    // Each tab view returns true only after gotoComponent accepted the point. On false it has
    // already shown a message, or addRealCoords refused the point, and the dialog stays open for
    // correction.
    private void addNewCoords() {
        if (tabHost.getCurrentTab() == 0) {
			if (wgs84View.addNewCoords()) {
				// everything ok - close dialog
				GotoPointAddCoordsDialog.this.dismiss();
			}
		} else if (tabHost.getCurrentTab() == 1) {
			if (wgs84DegView.addNewCoords()) {
				// everything ok - close dialog
				GotoPointAddCoordsDialog.this.dismiss();
			}
		} else if (tabHost.getCurrentTab() == 2) {
			if (currentEpsgView.addNewCoords()) {
				GotoPointAddCoordsDialog.this.dismiss();
			}
		}
    }

	// WGS84 input with one field per axis; each field may be a plain decimal or text containing a
	// degree sign.
	private class Wgs84TabView {

		public final EditText nCoord;
		public final EditText eCoord;

		public Wgs84TabView(View initScope) {
			nCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_wgs84_n);
			eCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_wgs84_e);
		}

		/**
		 *	Add new coords.
		 *	@return If everything is ok return true (method can close dialog).
		 */
		public boolean addNewCoords() {
			String nCoordValue = nCoord.getText().toString().trim();
			String eCoordValue = eCoord.getText().toString().trim();
			StringBuilder errorMsg = new StringBuilder();

			// Both fields are checked even when the first fails, so the message lists every bad
			// field. A failure is detected from errorMsg's length, not from the returned booleans.
			validateCoordValue(nCoordValue, getString(R.string.goto_point_add_coords_wgs84_n), errorMsg);
			validateCoordValue(eCoordValue, getString(R.string.goto_point_add_coords_wgs84_e), errorMsg);

			if (errorMsg.length() > 0) {
				// show error dialog and do not close default dialog
				showValidationError(errorMsg.toString());
				return false;
			}

			// parse and add
            Point point = JtsGeometryHelper.createPoint(getCoordDecimalValue(eCoordValue), getCoordDecimalValue(nCoordValue));
            point.setSRID(WGS84.srid);
			// A point outside the WGS84 system is not sent; the user gets a warning naming WGS84
			// instead.
			boolean isCoordEnable = ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(point, WGS84.srid);

			if (isCoordEnable) {
				if (gotoComponent.addRealCoords(WGS84.srid, point.getX(), point.getY())) {
					// everything ok - close dialog
					return true;
				}
			} else {
				showIncopabilityPoint(getString(R.string.goto_point_add_coords_wgs84));
			}
			
			return false;
		}

		/**
		 * Text with a degree sign goes to degreesToDecimal and other text to parseDoubleValue.
		 * Empty text gets its own message, separate from unparsable text, and at most one message
		 * is appended per call.
		 */
		private boolean validateCoordValue(String coordValue, String coordName, StringBuilder errorMsg) {
            if (coordValue.length() == 0) {
                errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_empty_value_format), coordName));
                return false;
            } else if (isCoordInDegrees(coordValue)) {
                if (degreesToDecimal(coordValue) == null) {
                    errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordName));
                    return false;
                }
            } else if (parseDoubleValue(coordValue) == null) {
                errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordName));
                return false;
            }
			return true;
		}

        private Double getCoordDecimalValue(String coord){
            if (isCoordInDegrees(coord)) {
                return degreesToDecimal(coord);
            } else {
                return parseDoubleValue(coord);
            }
        }

        private boolean isCoordInDegrees(String coord) {

            return !(coord.indexOf('\u00B0') < 0);
        }

        /**
         * Splits the text into runs of ASCII digits and drops every other character. For example,
         * "-52°13'40" gives ["52", "13", "40"].
         */
        public String[] splitToNumberParts(String coord){
            ArrayList<String> tmp = new ArrayList<>();
            String buffer = "";
            char[] chars = coord.toCharArray();
            for (char bufferChar: chars) {
                if(bufferChar >= '0' && bufferChar <= '9') {
                    buffer += String.valueOf(bufferChar);
                }else{
                    if(buffer.length() > 0){
                        tmp.add(buffer);
                    }
                    buffer = "";
                }
            }
            if(buffer.length() > 0) {
                tmp.add(buffer);
            }
            return tmp.toArray(new String[tmp.size()]);
        }

        /**
         * Reads the digit runs as degrees, minutes and seconds and sums d + m/60 + s/3600; runs
         * past the third are ignored. Example: "52°13'30" gives 52 + 0.216667 + 0.008333 = 52.225.
         * It returns null when there are no digits, or when a run is too long for an int, since
         * Integer.valueOf then throws NumberFormatException.
         */
        private Double degreesToDecimal(String coord) {
            String[] split = splitToNumberParts(coord);
            if(split.length == 0){
                return null;
            }
            Double decimalCoords = 0.0;
            try {
                if(split.length > 2)
                    decimalCoords += (Integer.valueOf(split[2]) / 3600.0);
                if(split.length > 1)
                    decimalCoords += (Integer.valueOf(split[1]) / 60.0);
                decimalCoords += Integer.valueOf(split[0]);
                // Only a minus as the very first character negates the whole sum; the caller's
                // trim means leading spaces do not hide it. The text cannot be empty here, because
                // split had at least one run.
                if (coord.charAt(0) == '-') {
                    return -decimalCoords;
                }else{
                    return decimalCoords;
                }
            } catch (NumberFormatException ex) {
                return null;
            }
        }

	}

	// Six separate fields: degrees, minutes and seconds for north and for east. Minutes and
	// seconds may be left empty.
	private class Wgs84DegTabView {
		private final EditText nDegCoord;
		private final EditText nDegMinCoord;
		private final EditText nDegSecCoord;

		private final EditText eDegCoord;
		private final EditText eDegMinCoord;
		private final EditText eDegSecCoord;

		public Wgs84DegTabView(View initScope) {
			nDegCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_wgs84_n_deg);
			nDegMinCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_wgs84_n_min);
			nDegSecCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_wgs84_n_sec);

			eDegCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_wgs84_e_deg);
			eDegMinCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_wgs84_e_min);
			eDegSecCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_wgs84_e_sec);
		}

		/**
		 *	Add new coords.
		 *	@return If everything is ok return true (method can close dialog).
		 */
		public boolean addNewCoords() {
			StringBuilder errorMsg = new StringBuilder();

			String nDegValue = nDegCoord.getText().toString().trim();
			String nMinValue = nDegMinCoord.getText().toString().trim();
			String nSecValue = nDegSecCoord.getText().toString().trim();

			String eDegValue = eDegCoord.getText().toString().trim();
			String eMinValue = eDegMinCoord.getText().toString().trim();
			String eSecValue = eDegSecCoord.getText().toString().trim();


			validateCoordValue(getString(R.string.goto_point_add_coords_wgs84_n), nDegValue,
					nMinValue, nSecValue, errorMsg);

			validateCoordValue(getString(R.string.goto_point_add_coords_wgs84_e), eDegValue,
					eMinValue, eSecValue, errorMsg);

			if (errorMsg.length() > 0) {
				// show error dialog and do not close default dialog
				showValidationError(errorMsg.toString());
				return false;
			}

			// parse and add

			double nDegDouble = degreePartsToDecimalCoord(nDegValue, nMinValue, nSecValue);
			double eDegDouble = degreePartsToDecimalCoord(eDegValue, eMinValue, eSecValue);

			// East again comes first, matching the WGS84 text tab.
			Point point = JtsGeometryHelper.createPoint(eDegDouble, nDegDouble);
			point.setSRID(WGS84.srid);
			boolean isCoordEnable = ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(point, WGS84.srid);

			if (isCoordEnable) {
				if (gotoComponent.addRealCoords(WGS84.srid, point.getX(), point.getY())) {
					// everything ok - close dialog
					return true;
				}
			} else {
				showIncopabilityPoint(getString(R.string.goto_point_add_coords_wgs84));
			}

			return false;
		}

		/**
		 * Relies on validateCoordValue having passed, because a null from parseDoubleValue would
		 * fail on unboxing. Minutes and seconds take the degrees' sign, so degrees -52 with
		 * minutes 30 gives -52 - 0.5 = -52.5. Math.copySign keeps the sign of -0.0, so "-0"
		 * degrees with 30 minutes gives -0.5.
		 */
		private double degreePartsToDecimalCoord(String degValue, String minValue, String secValue) {
			double coord;
			coord = parseDoubleValue(degValue);

			double sign = Math.copySign(1.0, coord);

			if (minValue.length() > 0) {
				coord += sign * parseDoubleValue(minValue) / 60.0;
			}

			if (secValue.length() > 0) {
				coord += sign * parseDoubleValue(secValue) / 3600.0;
			}

			return coord;
		}

		/**
		 * Stops at the first bad part, so at most one message is appended per axis. Empty minutes
		 * or seconds pass here and add nothing in degreePartsToDecimalCoord.
		 */
		private boolean validateCoordValue(String coordName, String degValue, String minValue, String secValue, StringBuilder errorMsg) {
			if (degValue.length() == 0) {
				errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_empty_value_format), coordName));
				return false;
			} else if (parseDoubleValue(degValue) == null) {
				errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordName));
				return false;
			} else {
				if (minValue.length() > 0 && (parseDoubleValue(minValue) == null)) {
					errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordName));
					return false;
				} else {
					if (secValue.length() > 0 && (parseDoubleValue(secValue) == null)) {
						errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordName));
						return false;
					}
				}
			}

			return true;
		}
	}

	// Plain decimal x/y input in the project's EPSG system.
	private class CurrentEpsgTabView {

		private final EditText xCoord;
		private final EditText yCoord;

		public CurrentEpsgTabView(View initScope) {
			yCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_current_epsg_x);
			xCoord = (EditText) initScope.findViewById(R.id.goto_point_add_coords_current_epsg_y);
		}

		/**
		 * Add new coords.
		 * @return This function return true if everything is ok else false.
		 */
		public boolean addNewCoords() {
			String xCoordValue = xCoord.getText().toString().trim();
			String yCoordValue = yCoord.getText().toString().trim();
			StringBuilder errorMsg = new StringBuilder();

			validateCoordValue(xCoordValue, getString(R.string.goto_point_add_coords_u1992_x), errorMsg);
			validateCoordValue(yCoordValue, getString(R.string.goto_point_add_coords_u1992_y), errorMsg);

			if (errorMsg.length() > 0) {
				// show error dialog and do not close default dialog
				showValidationError(errorMsg.toString());
				return false;
			}
			
			// Read on each OK press; this code becomes the point's SRID and is passed to
			// addRealCoords.
			int projectSrid = AppProperties.getInstance().getProjectEpsg();
            // The validation above means both parses are non-null here.
            Point point = JtsGeometryHelper.createPoint(parseDoubleValue(yCoordValue), parseDoubleValue(xCoordValue));
            point.setSRID(projectSrid);

            // Checked against the project's system rather than an explicit SRID. On failure, the
            // warning shows the numeric EPSG code.
            if(ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(point)) {
                if (gotoComponent.addRealCoords(projectSrid, point.getX(), point.getY())) {
                    // everything ok - can close dialog
                    return true;
                }
                return false;
            }else{
                showIncopabilityPoint(String.valueOf(projectSrid));
                return false;
            }
		}
		
		/**
		 * Same empty versus invalid split as the other tabs, with at most one message per field.
		 */
		private boolean validateCoordValue(String coordValue, String coordName, StringBuilder errorMsg) {
			if (coordValue.length() == 0) {
				errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_empty_value_format), coordName));
				return false;
			} else if (parseDoubleValue(coordValue) == null) {
				errorMsg.append(String.format(getString(R.string.goto_point_add_coords_error_invalid_value_format), coordName));
				return false;
			}
			return true;
		}
		
	}
	
	// Shared by all tabs. It returns null for null or empty text and for text Double.valueOf
	// rejects. Commas become dots, so "52,25" parses as 52.25.
	private Double parseDoubleValue(String doubleString) {
		if (StringUtils.isNullOrEmpty(doubleString)) {
			return null;
		}
		
		doubleString = doubleString.trim();
		doubleString = doubleString.replace(',', '.');
		
		try {
			return Double.valueOf(doubleString);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Only one error popup is kept: any earlier one is dismissed first, and the new one is stored
	// so onDestroyView can close it. Its neutral button has no listener and just closes the popup,
	// leaving the main dialog open.
	private void showValidationError(String errorMsg) {
		if (lastDialog != null) {
			lastDialog.dismiss();
			lastDialog = null;
		}

		AlertDialog incorrectValueDialog = new AlertDialog.Builder(getActivity())
								.setTitle(R.string.dialog_title_error)
								.setIcon(R.drawable.ic_action_warning)
								.setMessage(errorMsg)
								.setNeutralButton(R.string.close, null)
								.create();
		incorrectValueDialog.setCanceledOnTouchOutside(true);
		incorrectValueDialog.show();
		lastDialog = incorrectValueDialog;
	}

	// Formats the warning with Locale.ENGLISH around the given system name or EPSG code. It is
	// shown straight from the builder and left for the user to close.
	private void showIncopabilityPoint(String epsg) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
		alertDialog.setTitle(R.string.dialog_title_warning);
		alertDialog.setIcon(R.drawable.ic_action_warning);
		alertDialog.setMessage(String.format(Locale.ENGLISH, getString(R.string.goto_point_add_coods_wrong_point), epsg));
		alertDialog.setNeutralButton(R.string.ok, null);
		alertDialog.show();
	}


}
