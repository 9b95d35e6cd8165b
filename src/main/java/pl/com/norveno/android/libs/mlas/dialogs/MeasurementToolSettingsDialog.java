/*
 * Drives the measurement tool settings through a chain of AlertDialogs built on a plain Context
 * rather than a fragment. showDialog loads panels, units and encoding from AppProperties into
 * fields and offers a menu. The panels and unit sub-dialogs edit those fields. When they are
 * dismissed, their listeners save panels and units back to AppProperties and reopen the menu they
 * came from. The encoding entry appears only while survey encoding is enabled and delegates to
 * MeasurementEncodingDialog, which stores the charset itself.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementToolSettingsDialog {
	
  private AppProperties appProperties = null;
  protected final Context context;
  private String selectedAreaUnits;
  private String selectedLengthUnits;
  /**
   * Loaded by loadValues and passed to MeasurementEncodingDialog; saveValues does not write it
   * back.
   */
  protected String encoding;
  public static class ViewHolder {
    public CheckBox checkBox;
    public TextView nameText;
  }
	
  public static final String TAG = MeasurementToolSettingsDialog.class.getSimpleName(); 
  public static enum InfoPanels {
    COORDINATES_IN_WGS,
    COORDINATES_IN_MAP;
    
    /**
     * Matches enum names exactly and case-sensitively, then accepts the older name ignoring case;
     * any other name, including null, throws IllegalArgumentException.
     */
    public static InfoPanels findInfoPanelByName(String name) {
      for(InfoPanels ip : InfoPanels.values()) {
        if(ip.toString().equals(name)) {
          return ip;
        }
      }
      // The older panel name is mapped to COORDINATES_IN_MAP
      if("COORDINATES_IN_PL".equalsIgnoreCase(name)) {
    	  return COORDINATES_IN_MAP;
      }
      throw new IllegalArgumentException("There is no such panel: " + name);
    }
  }
	
  public static enum MeasurementFeedback {
    VIBRATE,
    SOUND
  }
	
  /**
   * Names of the checked info panels: loadValues replaces the list, the panels dialog adds and
   * removes names, and saveValues writes it out as an array.
   */
  private List<String> selectedPanels;
	
  public MeasurementToolSettingsDialog(Context context) {
    this.context = context;
    appProperties = AppProperties.getInstance();
    selectedPanels = new ArrayList<String>();
  }
	
  private void loadValues() {
    // A null array means no panels; the copy into an ArrayList is needed because Arrays.asList is
    // fixed-size and the panels dialog adds and removes entries.
    String[] activePanels = appProperties.getMeasurementToolVisibleInfoPanels();
    if(activePanels == null) {
      selectedPanels = new ArrayList<String>();
    }
    else {
      selectedPanels = new ArrayList<String>(Arrays.asList(activePanels));
    }
    selectedAreaUnits = appProperties.getMeasurementAreaUnit();
    selectedLengthUnits = appProperties.getMeasurementLengthUnit();
    encoding = AppProperties.getInstance().getMeasurementCharset();
  }
	
  /**
   * Always returns true, so both dismiss listeners always reopen their parent dialog.
   */
  private boolean saveValues() {
    appProperties.setMeasurementToolVisibleInfoPanels(selectedPanels.toArray(new String[selectedPanels.size()]));
    appProperties.setMeasurementAreaUnit(selectedAreaUnits);
    appProperties.setMeasurementLengthUnit(selectedLengthUnits);
    return true;
  }
	
  private String[] preapareMeasurementOptions() {
    String[] measurementOptions;

    measurementOptions = new String[] { 
        context.getString(R.string.layerMeasurementTool_settings_panels_title),
        context.getString(R.string.layerMeasurementTool_settings_measurement_units),
        context.getString(R.string.layerMeasurementTool_settings_encoding)};
    
    // Drops the last (encoding) option when survey encoding is not enabled
    if(!AppFeatures.getInstance().stateOfSurveyEncoding().equals(AppFeatureState.ENABLED)){
      // Keeping the first two entries leaves indices 0 and 1 matching the switch in showDialog, so
      // case 2 is reachable only when the encoding entry is present.
      String[] copy = new String[measurementOptions.length-1];
      System.arraycopy(measurementOptions, 0, copy, 0, measurementOptions.length-1);
      measurementOptions = copy;
    }
    
    return measurementOptions;
  }

  public void showDialog() {
    // Values are reloaded on each call, so the menu reopened after a sub-dialog reflects what
    // saveValues has just written.
    loadValues();
    String[] measurementOptions = preapareMeasurementOptions();
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    AlertDialog dialog = dialogBuilder
        .setTitle(R.string.layerMeasurementTool_settings_label)
        .setNeutralButton(R.string.close, null)
        .setItems(measurementOptions, new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0:
                showPanelsDialog();
                break;
              case 1:
                showUnitsDialog();
                break;
              case 2:
                showEncodingDialog();
                break;
              default:
                break;
            }
          }
        }).create();
    dialog.show();
  }

  protected void showEncodingDialog() {
    
    // Passes in the encoding loaded by loadValues; the cast below throws ClassCastException when
    // the context is not an Activity.
    MeasurementEncodingDialog med = new MeasurementEncodingDialog();
    Bundle args = new Bundle();
    args.putString(MeasurementEncodingDialog.ENCODING_KEY, encoding);
    med.setArguments(args);
    ((Activity) context).getFragmentManager().beginTransaction().add(med, MeasurementEncodingDialog.TAG).commit();
  }
  
  /**
   * An intermediate menu with no dismiss listener, so closing it does not return to the main menu;
   * each choice opens a dialog that comes back here when dismissed.
   */
  private void showUnitsDialog() {
    new AlertDialog.Builder(context)
        .setTitle(R.string.layerMeasurementTool_settings_measurement_units)
        .setItems(
            new String[] {
                context.getString(R.string.layerMeasurementTool_settings_distance_unit),
                context.getString(R.string.layerMeasurementTool_settings_area_unit)

            }, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(
                  DialogInterface dialog, int which) {
                switch (which) {
                  case 0:
                    showLengthUnitsDialog();
                    break;
                  case 1:
                    showAreaUnitsDialog();
                    break;
                  default:
                    break;
                }
              }
            })
        .setNeutralButton(R.string.close, null).show();
  }

  private void showLengthUnitsDialog() {
    final LengthUnits[] units = LengthUnits
        .getOrderedValues(context);
    String[] names = new String[units.length];
    // Preselects the unit whose enum name matches the stored one ignoring case, falling back to
    // the first; if the stored value equals the third unit's name, the index is 2. A click only
    // updates the field, and saving happens on dismiss.
    int currentSelectedIdx = 0;
    for (int i = 0; i < units.length; i++) {
      names[i] = context.getString(units[i].unitResId);
      if (selectedLengthUnits.equalsIgnoreCase(units[i].toString())) {
      	currentSelectedIdx = i;
      }
    }
    AlertDialog dialog = new AlertDialog.Builder(context).setSingleChoiceItems(names, currentSelectedIdx, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        selectedLengthUnits = units[which].toString();
      }
    }).setTitle(R.string.layerMeasurementTool_settings_distance_unit).setNeutralButton(R.string.close, null).create();
    dialog.setOnDismissListener(subUnitsDismissListener);
    dialog.show();
  }

  private void showAreaUnitsDialog() {
    final AreaUnits[] units = AreaUnits.getOrderedValues(context);
    String[] names = new String[units.length];
    int currentSelectedIdx = 0;
    for (int i = 0; i < units.length; i++) {
      // A unit without a unitResId leaves a null name at its index and is never preselected.
      if(units[i].unitResId != null) {
        names[i] = context.getString(units[i].unitResId);
        if (selectedAreaUnits.equalsIgnoreCase(units[i].toString())) {
        	currentSelectedIdx = i;
        }
      }
    }
    AlertDialog dialog = new AlertDialog.Builder(context)
    .setSingleChoiceItems(names, currentSelectedIdx, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        selectedAreaUnits = units[which].toString();
      }
    }).setTitle(R.string.layerMeasurementTool_settings_area_unit).setNeutralButton(R.string.close, null).create();
    dialog.setOnDismissListener(subUnitsDismissListener);
    dialog.show();
  }

  private void showPanelsDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Checked states mirror selectedPanels by enum name; toggles edit the list at once, and
    // dismissing saves and reopens the main menu.
    boolean[] checked = new boolean[InfoPanels.values().length];
    InfoPanels[] values = InfoPanels.values();
    String[] names = new String[values.length];

    for (int i = 0; i < values.length; i++) {
      names[i] = getEnumNameFromResources(values[i]);
      if (selectedPanels.contains(values[i].toString())) {
        checked[i] = true;
      } 
      else {
        checked[i] = false;
      }
    }
    builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
		
      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Adds the name on check; the contains guard makes unchecking an absent name a no-op.
        if (isChecked) {
          selectedPanels.add(InfoPanels.values()[which].toString());
        } 
        else if (selectedPanels.contains(InfoPanels.values()[which].toString())) {
          selectedPanels.remove(InfoPanels.values()[which].toString());
        }
      }
	});
		
	builder.setNeutralButton(R.string.close, null);
	builder.setTitle(R.string.layerMeasurementTool_settings_panels_title);
	AlertDialog dialog = builder.create();
	dialog.setOnDismissListener(subDialogDismissListener);
	dialog.show();
	}
		
  /**
   * Uses the string resource that ResourcesHelper finds for the enum value, falling back to the
   * constant's name when it returns null.
   */
  private String getEnumNameFromResources(Enum<?> enumValue) {
    String resName = ResourcesHelper.getStringForEnum(context, enumValue);
    if (resName != null) {
      return resName;
    } 
    else {
      return enumValue.name();
    }
  }
	
  /**
   * Used by the panels dialog: saves and returns to the main menu.
   */
  private DialogInterface.OnDismissListener subDialogDismissListener = new DialogInterface.OnDismissListener() {
		
    @Override
    public void onDismiss(DialogInterface dialog) {
      if (saveValues()) {
        showDialog();
      }
    }
  };
  /**
   * Used by both unit choice dialogs: saves and returns to the units menu.
   */
  private DialogInterface.OnDismissListener subUnitsDismissListener = new DialogInterface.OnDismissListener() {
		
    @Override
    public void onDismiss(DialogInterface dialog) {
      if (saveValues()) {
        showUnitsDialog();
      }
    }
  };
}
