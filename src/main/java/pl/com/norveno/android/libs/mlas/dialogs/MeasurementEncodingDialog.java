/*
 * Shows a dialog whose single field displays the measurement encoding passed in the arguments
 * under ENCODING_KEY. Tapping the field opens an EncodingPickerDialog, and onEncodingPicked stores
 * the chosen charset in AppProperties and shows it in the field.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementEncodingDialog extends DialogFragment {

  public static final String ENCODING_KEY = "encodingKey";
  public static final String TAG = MeasurementEncodingDialog.class.getSimpleName();
	
  private DropDownInstantAutoComplete encodingButton;
	
  @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
  	// Arguments must be set before the dialog is shown, as showEncodingDialog in the settings
  	// dialog does.
  	String encoding = getArguments().getString(ENCODING_KEY);
  	
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View customView = inflater.inflate(R.layout.button_charset_picker, null);

    encodingButton = (DropDownInstantAutoComplete) customView.findViewById(R.id.epsg_select);
    encodingButton.setText(encoding);
    // isEncodingEnabled is a protected hook returning true here; when it returns false the field
    // is disabled.
    if(!isEncodingEnabled())
        encodingButton.setEnabled(false);
        
	  builder.setView(customView);
			
	  // The null listener means the button only closes the dialog.
	  builder.setNeutralButton(R.string.close, null);
			
	  builder.setTitle(R.string.dialog_pick_encoding);
			
	  AlertDialog dialog = builder.create();
			
		
	  
    customView.findViewById(R.id.epsg_select).setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        EncodingPickerDialog epd = new EncodingPickerDialog();
        getFragmentManager().beginTransaction().add(epd, EncodingPickerDialog.class.getSimpleName()).commit();
      }
    });	  
			
		return dialog;
	}
  
  /**
   * Relies on encodingButton set in onCreateDialog, so it may only be called after the dialog has
   * been created.
   */
  public void onEncodingPicked(String encoding) {
    AppProperties.getInstance().setMeasurementCharset(encoding);
    encodingButton.setText(encoding);
  }
  
  protected boolean isEncodingEnabled(){
      return true;
  }
	
}
