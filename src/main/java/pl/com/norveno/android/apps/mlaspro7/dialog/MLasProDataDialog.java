package pl.com.norveno.android.apps.mlaspro7.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProProjectPropertiesActivity;
import pl.com.norveno.android.libs.mlas.activities.ProjectPropertiesActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;

/**
 * Data menu of this edition: the extended data menu plus the survey export and the removal of
 * surveys, which the base list does not add.
 */
public class MLasProDataDialog extends DataExtendedDialog {

    static final int EXPORT_MEASUREMENTS = 7;
    static final int REMOVE_MEASUREMENTS = 8;

    @Override
    protected void loadItems() {
        super.loadItems();
        if (isExportOptionVisible()) {
            addItemDataOptionsAdapter(new Item(EXPORT_MEASUREMENTS,
                    getString(R.string.data_export_measurements_title),
                    getString(R.string.data_export_measurements_description)));
        }
        if (isRemoveMeasurementsVisible()) {
            addItemDataOptionsAdapter(new Item(REMOVE_MEASUREMENTS,
                    getString(R.string.data_remove_measurements_title),
                    getString(R.string.data_remove_measurements_description)));
        }
    }

    @Override
    protected AdapterView.OnItemClickListener getOnclickListener() {
        final AdapterView.OnItemClickListener baseListener = super.getOnclickListener();
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                switch (getItemDataOptionsAdapter(position).getItemId()) {
                    case EXPORT_MEASUREMENTS:
                        showExportDataDialog();
                        dismiss();
                        break;
                    case REMOVE_MEASUREMENTS:
                        showRemoveMeasurementsDialog();
                        dismiss();
                        break;
                    default:
                        baseListener.onItemClick(adapter, view, position, id);
                        break;
                }
            }
        };
    }

    /**
     * The survey layers to export are picked in the survey management dialog; the settings screen
     * finds it under the "dialogFragment" tag when the layers come back.
     */
    @Override
    protected void showExportDataDialog() {
        Bundle args = getArguments();
        if (args != null && args.getBoolean(DATA_EXPORT_EXPORT_TO_SERVER_KEY, false)) {
            super.showExportDataDialog();
            return;
        }
        new MeasureManagementDialog().show(getActivity().getFragmentManager(), "dialogFragment");
    }

    /** This edition's project properties, with the data scope of every kind of data it imports. */
    @Override
    protected Class<? extends ProjectPropertiesActivity> getProjectPropertiesActivity() {
        return MLasProProjectPropertiesActivity.class;
    }
}
