package pl.com.norveno.android.apps.mlaspro7.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro7.R;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProProjectPropertiesActivity;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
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

    /**
     * This edition's project properties (with the data scope of every kind of data it imports),
     * opened as in the base menu only when the project has forest ranges.
     */
    @Override
    protected void showProjectProperties() {
        int counter = 0;
        DatabaseOpenHelper helper = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), 17);
        try {
            final Dao<Layer, String> dao = helper.getDao(Layer.class);
            counter = Integer.parseInt(dao.queryRaw("SELECT COUNT(*) FROM f_forest_range;").getFirstResult()[0]);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }
        if (counter > 0) {
            getActivity().startActivity(new Intent(getActivity(), MLasProProjectPropertiesActivity.class));
        } else {
            Toast.makeText(getActivity(), getString(R.string.project_properties_no_project), Toast.LENGTH_LONG).show();
        }
    }
}
