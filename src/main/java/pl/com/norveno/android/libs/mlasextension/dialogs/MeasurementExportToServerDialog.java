/*
 * Sends the picked tables straight to a server export from the dialog instead of handing them to
 * the host activity. exportPicked turns the array into a list and calls exportTables, which runs
 * ExportMeasurementToServerTask with the multimedia folder and checkbox state. The date filter
 * parameters are not passed on to this export.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dataexport.ExportMeasurementToServerTask;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementExportToServerDialog extends MeasurementExportDialog {
    @Override
    protected void exportPicked(String[] selectedItems, ExportFilterParameters parameters) {
        // Skips the host callback entirely, so the host's onExportLayersPicked is not called for
        // this dialog.
        exportTables(Arrays.asList(selectedItems));
    }

    @Override
    protected void exportTables(List<String> selectedItems) {
        final File mediaDir = new File(AppProperties.getInstance()
                .getBaseFilePath(), getActivity()
                .getString(R.string.multimedia_dir));

        ExportMeasurementToServerTask dataExport = new ExportMeasurementToServerTask(getActivity(), mediaDir);
        dataExport.export(selectedItems, attachMultimedia());
        dismiss();
    }
}
