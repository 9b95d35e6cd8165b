/*
 * A dialog that asks for a description, then either adds a goto entry or renames an existing one
 * through the map's GotoObjectMapComponent. Before it is shown, the caller picks a mode with
 * setupAddNewPoint (a map point), setupAddNewObject (a database row) or setUpdateParams (an
 * existing entry); a null updatedPointId means add mode. onCreateDialog builds the view, restores
 * the mode fields from the Bundle after recreation and, in add mode, fills in a numbered default
 * description. Save is enabled only while the text is non-empty, tracked by a TextWatcher that is
 * added on show and removed in onDestroyView.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectEditDescriptionDialog extends DialogFragment {
    
    public static final String NEW_POINT_KEY = "NEW_POINT_KEY";
    public static final String NEW_OBJECT_PKUID_KEY = "NEW_OBJECT_PKUID_KEY";
    public static final String NEW_OBJECT_TYPE_KEY = "NEW_OBJECT_TYPE_KEY";
    public static final String SELECT_NEW_OBJECT_KEY = "SELECT_NEW_OBJECT_KEY";
    public static final String NEW_POINT_SRID_KEY = "NEW_POINT_SRID_KEY";
    public static final String NEW_OBJECT_TABLE_KEY = "NEW_OBJECT_TABLE_KEY";
    /**
     * The SRID is stored under its own key because the parcelled MapPoint is built from x and y
     * only.
     */
    private static final String POINT_SRID_KEY = "pointSrid";
    private static final String UPDATED_POINT_ID_KEY = "UPDATED_POINT_ID_KEY";
    private static final String UPDATED_POINT_TYPE_KEY = "UPDATED_POINT_TYPE_KEY";
    

    static final boolean DEBUG = false;
    public static final String TAG = "GotoObjectEditDescriptionDialog";

    private EditText descriptionEditText;
    private Point newPoint = null;
    private boolean selectNewPoint = false;
    private MLasGotoObjectType updatedPointType;
    /**
     * null routes Save to addNewObject; a value routes it to updatePointDescription.
     */
    private Integer updatedPointId = null;
    private String description;
    private GotoObjectMapComponent gotoComponent = null;
    private AlertDialog dialog;
    /**
     * It is passed to the component only when the saved text still equals the generated default.
     */
    private int tempPointNumber = 0; // number used in the default description
    private long newObjectPkUid;
    private String newObjectTableName;
    private MLasGotoObjectType newObjectType;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The component is not in the Bundle, so it is looked up again on every creation,
        // including recreation.
        gotoComponent = MapComponent.getInstance().getMapViewComponents().getComponent(GotoObjectMapComponent.class);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.goto_point_edit_description_dialog, null);
        descriptionEditText = (EditText) view.findViewById(R.id.goto_point_edit_dialog_description);
        descriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (DEBUG) Log.d(TAG, "onFocusChange(" + hasFocus + "); text: '" + description + "'");
            }
        });

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftKeyboard();
                onSaveButtonClick();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftKeyboard();
                GotoObjectEditDescriptionDialog.this.dismiss();
            }
        });

        // After recreation the Bundle replaces the setup fields; a missing key means the mode that
        // writes it was not active when state was saved.
        if (savedInstanceState != null) 
        {
            if (savedInstanceState.containsKey(UPDATED_POINT_ID_KEY)) {
                updatedPointId = savedInstanceState.getInt(UPDATED_POINT_ID_KEY);
                updatedPointType = (MLasGotoObjectType) savedInstanceState.getSerializable(UPDATED_POINT_TYPE_KEY);
            } else {
                updatedPointId = null;
            }
            if (savedInstanceState.containsKey(NEW_POINT_KEY)) {
                
                newPoint = JtsGeometryHelper.createPoint(savedInstanceState.<MapPoint>getParcelable(NEW_POINT_KEY));
            
                // If no SRID was saved, the currently selected map CRS is used.
                newPoint.setSRID(savedInstanceState.getInt(POINT_SRID_KEY, AppProperties.getInstance().getSelectedMapCrs()));
                
            } else if (savedInstanceState.containsKey(NEW_OBJECT_TABLE_KEY)) {
                
                newObjectTableName = savedInstanceState.getString(NEW_OBJECT_TABLE_KEY);
                newObjectType = (MLasGotoObjectType) savedInstanceState.getSerializable(NEW_OBJECT_TYPE_KEY);
                newObjectPkUid = savedInstanceState.getLong(NEW_OBJECT_PKUID_KEY);
                
            } else {
                newPoint = null;
            }
            if (savedInstanceState.containsKey(SELECT_NEW_OBJECT_KEY)) {
                selectNewPoint = savedInstanceState.getBoolean(SELECT_NEW_OBJECT_KEY);
            }
        }

        if (updatedPointId == null) {
            // The default number follows the component's current maximum; for example, a maximum
            // of 4 gives 5, which is formatted into goto_point_description_format.
            tempPointNumber = gotoComponent.getMaxObjectNumber() + 1;
            description = String.format(getString(R.string.goto_point_description_format), tempPointNumber);
            if (savedInstanceState != null) {
                updateDescriptionEditText();
            }
        }

        // On first creation the field gets either the generated default (add mode) or the
        // description given to setUpdateParams (update mode).
        if (savedInstanceState == null) {
            updateDescriptionEditText();
        }

        builder.setTitle(R.string.goto_point_edit_dialog_title);
        builder.setView(view);
        dialog = builder.create();
        // A tap outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (DEBUG) Log.d(TAG, "onShow()");
                // The watcher is attached only on show: updateSaveButton dereferences dialog,
                // which is still null while updateDescriptionEditText runs earlier in
                // onCreateDialog.
                descriptionEditText.addTextChangedListener(descriptionTextWatcher);
                updateSaveButton();
            }
        });
        return dialog;
    }

    /**
     * Uses the text field's window token, so descriptionEditText must already be inflated.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        if (DEBUG) Log.d(TAG, "onDestroyView()");
        if (descriptionEditText != null) {
            // This stops afterTextChanged from calling updateSaveButton once the view is torn
            // down.
            descriptionEditText.removeTextChangedListener(descriptionTextWatcher);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the fields of the active mode are written, under the keys onCreateDialog reads
        // back; selectNewPoint is always written.
        if (updatedPointId != null) {
            outState.putInt(UPDATED_POINT_ID_KEY, updatedPointId);
            outState.putSerializable(UPDATED_POINT_TYPE_KEY, updatedPointType);
        }
        if (newPoint != null) {
            outState.putParcelable(NEW_POINT_KEY, new MapPoint(
                    newPoint.getX(), 
                    newPoint.getY())
                );
            outState.putInt(POINT_SRID_KEY, newPoint.getSRID());
        }
        // A database object is saved only when its table name is non-empty, and its pkuid and type
        // are saved with it.
        if(!StringUtils.isNullOrEmpty(newObjectTableName)) {
        	
			outState.putString(NEW_OBJECT_TABLE_KEY, newObjectTableName);
			outState.putLong(NEW_OBJECT_PKUID_KEY, newObjectPkUid);
			outState.putSerializable(NEW_OBJECT_TYPE_KEY, newObjectType);
		}
        outState.putBoolean(SELECT_NEW_OBJECT_KEY, selectNewPoint);
    }

    /**
     * Returns the text as typed, or null before the view exists.
     */
    private String getDescription() {
        if (descriptionEditText != null) {
            return descriptionEditText.getEditableText().toString();
        } else {
            return null;
        }
    }

    private final TextWatcher descriptionTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            if (DEBUG) Log.d(TAG, "afterTextChanged(): '" + s.toString() + "'");
            updateSaveButton();
        }
    };

    public static interface OnSaveClickListener
    {
        public boolean onSaveClick(GotoObjectEditDescriptionDialog dialog);
    }

    /**
     * Switches to add mode for a map point, clearing updatedPointId and description so
     * onCreateDialog generates the default; this takes effect the next time onCreateDialog runs.
     */
    public void setupAddNewPoint(MapPoint newPoint, int pointSrid, boolean selectNewPoint) {
    	Point point = JtsGeometryHelper.createPoint(newPoint);
        point.setSRID(pointSrid);
		this.newPoint = point;
        this.updatedPointId = null;
        this.description = null;
        this.selectNewPoint = selectNewPoint;
    }

    /**
     * Add mode for a database row; newPoint is not reset here, and addNewObject takes the database
     * path only while newPoint is null.
     */
    public void setupAddNewObject(MLasGotoObjectType newObjectType, String newObjectTableName, long newObjectPkUid, boolean selectNewPoint) {
        this.newObjectType = newObjectType;
		this.newObjectTableName = newObjectTableName;
		this.newObjectPkUid = newObjectPkUid;
		this.updatedPointId = null;
		this.description = null;
		this.selectNewPoint = selectNewPoint;
	}

    /**
     * Update mode: the given description becomes the initial text, and Save renames the entry
     * identified by type and id.
     */
    public void setUpdateParams(MLasGotoObjectType updatedPointType, int updatedPointId, String description) {
        this.newPoint = null;
        this.updatedPointType = updatedPointType;
        this.updatedPointId = updatedPointId;
        this.description = description;
        this.selectNewPoint = false;
    }

    private void updateDescriptionEditText() {
        Editable editableName = descriptionEditText.getText();
        // The old text is always cleared; a null or empty description leaves the field empty.
        editableName.clear();
        
        if(!StringUtils.isNullOrEmpty(description)) {
            editableName.append(description);
        }
        if (DEBUG) Log.d(TAG, "updateDescriptionEditText(); text: '" + description + "'");
    }

    private void updateSaveButton() {
        boolean enabled;
        if (descriptionEditText != null) {
            // Save is enabled only when the field has at least one character, and it is disabled
            // before the view exists.
            enabled = !StringUtils.isNullOrEmpty(descriptionEditText.getText().toString());
        } else {
            enabled = false;
        }
        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setEnabled(enabled);
    }

    private void onSaveButtonClick() {
        // The dialog is dismissed here only when the component call reports success.
        if (updatedPointId == null) {
            if (addNewObject()) 
            {
                dismiss();
            }
        } else {
            if (updatePointDescription()) 
            {
                dismiss();
            }
        }
    }

    private boolean updatePointDescription() {
        try {
            gotoComponent.setObjectDescription(updatedPointType, updatedPointId, getDescription());
            return true;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "updateObjectDescription - IllegalStateException: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        return false;
    }
    
    private boolean addNewObject()
    {
        try {
            // Checks whether the user kept the generated text: if the field still reads the
            // default for number 5, then 5 is passed on; any edit passes null instead.
            boolean isDefaultDescription = StringUtils.equals(description, getDescription());
            if(newPoint != null) {
            	gotoComponent.addGotoPoint(
                        newPoint, getDescription(), isDefaultDescription ? tempPointNumber : null, selectNewPoint);	
			} else {
				gotoComponent.addGotoObjectFromDb(newObjectType, newObjectTableName, newObjectPkUid, getDescription(),
						isDefaultDescription ? tempPointNumber : null, selectNewPoint);
			}
            // Sent only after the add call returns without throwing, so receivers registered for
            // this action refresh the goto list.
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:refreshGotoList"));
            return true;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "addNewObject - IllegalStateException: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        return false;
    }
}
