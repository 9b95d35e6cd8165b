/*
 * Adjusts the data menu inherited from DataDialog. Import and SILP configuration entries appear
 * only when their boolean argument is present and true; export and measurement removal appear once
 * the shared MapComponent reports it is initialized. Import opens ExtendedImportDataActivity for a
 * result under IMPORT_DATA_TASK_CODE, optionally with a file path and an update-only flag. Export
 * opens the export-to-server dialog or falls back to the base export, depending on another
 * argument.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.mapview.MapComponent;

public class DataExtendedDialog extends DataDialog {

	public static final String DATA_IMPORT_VISIBILITY_KEY = "dataImportVisibilityKey";
	
	public static final String DATA_SILP_IMPORT_VISIBILITY_KEY = "dataSilpImportVisibilityKey";
	
	public static final String DATA_EXPORT_EXPORT_TO_SERVER_KEY = "dataExportToServerKey";
	
	@Override
	protected boolean isImportOptionVisible() {
        Bundle args = getArguments();
        boolean result = false;
        // A missing bundle or key hides the entry. getBoolean alone would also give false for a
        // missing key, so the containsKey check only makes that default explicit.
        if(args != null && args.containsKey(DATA_IMPORT_VISIBILITY_KEY)) {
        	result = args.getBoolean(DATA_IMPORT_VISIBILITY_KEY);
        }
        return result;
	}
	
	@Override
	protected boolean isExportOptionVisible() {
		// Depends on the shared MapComponent instance rather than on the arguments.
		return MapComponent.getInstance().isInitialized();
	}
	
	@Override
	protected boolean isSilpConfigVisible() {
		Bundle args = getArguments();
        boolean result = false;
        if(args != null && args.containsKey(DATA_SILP_IMPORT_VISIBILITY_KEY)) {
        	result = args.getBoolean(DATA_SILP_IMPORT_VISIBILITY_KEY);
        }
        return result;
	}
	
	@Override
	protected boolean isRemoveMeasurementsVisible() {
		return MapComponent.getInstance().isInitialized();
	}
	
	@Override
	protected void showRemoveMeasurementsDialog() {
        // The toast branch runs only when isMeasurementInProgress returns true.
        if (isMeasurementInProgress()) {
            Toast.makeText(getActivity(), R.string.data_dialog_cannot_clear_measurement, Toast.LENGTH_LONG).show();
        } else {
	        FragmentManager fragmentManager = getActivity().getFragmentManager();
	        RemoveMeasurementsDialog dialog = new RemoveMeasurementsDialog();
	        dialog.show(fragmentManager, RemoveMeasurementsDialog.TAG);
        }
	}
	
    @Override
    protected void showExportDataDialog() {
        if (isMeasurementInProgress()) {
            Toast.makeText(getActivity(), R.string.data_dialog_cannot_export_measurement, Toast.LENGTH_LONG).show();
        } else {
        	Bundle args = getArguments();
	        // Server export needs the key to be present and true; in every other case the base
	        // class's export dialog is used.
	        if(args != null && args.containsKey(DATA_EXPORT_EXPORT_TO_SERVER_KEY) && args.getBoolean(DATA_EXPORT_EXPORT_TO_SERVER_KEY)) {
	        	FragmentManager fragmentManager = getActivity().getFragmentManager();
		        MeasurementExportToServerDialog dialog = new MeasurementExportToServerDialog();
		        // Shown under a fixed tag, which FragmentManager lookups must use to find it.
		        dialog.show(fragmentManager, "EXPORT DATA");
	        } else {
	        	super.showExportDataDialog();
	        }
        }
    }
    
    @Override
    protected void showImportDataDialog() {
    	Intent importData = new Intent(getActivity(), ExtendedImportDataActivity.class);
    	// Started from the activity rather than this fragment, so the result goes to the
    	// activity's onActivityResult. The dialog is dismissed right after the launch.
    	getActivity().startActivityForResult(importData, IMPORT_DATA_TASK_CODE);
    	getDialog().dismiss();
    }
    
    @Override
    protected void showImportDialogWithProject(String filePath, boolean isProjectUpdate) {
        Intent intent = new Intent(getActivity(), ExtendedImportDataActivity.class);
        // Passes whether only a project update is wanted and the chosen file path under the keys
        // "onlyUpdate" and "selectedFile".
        intent.putExtra("onlyUpdate", isProjectUpdate);
        intent.putExtra("selectedFile", filePath);
        getActivity().startActivityForResult(intent, IMPORT_DATA_TASK_CODE);
        dismiss();
    }
    
    // Measurement state is not checked here; always reports no measurement running.
    private boolean isMeasurementInProgress() {
    	return false;
    }
}
