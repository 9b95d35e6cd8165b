/*
 * Monitoring-server variant of the survey sync menu. It replaces the base rows with server import,
 * export and a login settings entry, and sends each click to the matching action. Server import
 * and server export both first check that a login, password and server address are stored; when
 * one is missing, they show a toast and open the login settings dialog instead. Export first
 * offers a second chooser: save on the device through the inherited export dialog, or upload to
 * the server.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureExportActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MeasureImportActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginCredentialsPersister;
import pl.com.norveno.android.libs.mlasextension.dialogs.monitoring.MonitoringLoginSettingsDialog;

public class SurveyMonitoringSyncDialog extends SurveySyncDialog {

    @Override
    protected void prepareItems() {
        listItems = new ArrayList<>();
        listItems.add(new ActionItem(R.drawable.measurement_import, R.string.measurement_import_settings_title));
        listItems.add(new ActionItem(R.drawable.measurement_export, R.string.measurement_export_settings_title));
        // The person icon is dimmed with the alpha shared from SurveySyncDialog, so it matches the
        // other action icons.
        Drawable importDrawable = getResources().getDrawable(R.drawable.ic_person);
        importDrawable.setAlpha(SurveyMonitoringSyncDialog.ACTION_ICON_ALPHA_VALUE);
        listItems.add(new ActionItem(importDrawable, getString(R.string.measure_def_import_login)));
    }

    @Override
    protected AdapterView.OnItemClickListener prepareOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        importFromServer();
                        dismiss();
                        break;
                    // Export does not dismiss the menu here. The menu stays open behind the export
                    // chooser and closes only once a chooser item is picked, so cancelling the
                    // chooser returns to the menu.
                    case 1:
                        exportSurveys();
                        break;
                    case 2:
                        showLoginCredentialsDialog();
                        dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void exportSurveys() {
        // Chooser order matters: index 0 saves on the device, and any other index uploads to the
        // server.
        List<ActionItem> exportActionItems = new ArrayList<>();
        exportActionItems.add(new ActionItem(R.drawable.ic_action_save_dk, R.string.intent_picker_save_on_device));
        final Drawable exportDrawable = getResources().getDrawable(R.drawable.ic_cloud_upload_black);
        exportDrawable.setAlpha(ACTION_ICON_ALPHA_VALUE);
        exportActionItems.add(new ActionItem(exportDrawable, getString(R.string.measure_def_export_title)));

        ActionItemAdapter exportActionAdapter = new ActionItemAdapter(getActivity(),
                exportActionItems,
                R.dimen.button_size_forced_small, null);

        AlertDialog.Builder exportActionBuilder = new AlertDialog.Builder(getActivity());
        exportActionBuilder.setAdapter(exportActionAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    showExportDialog();
                } else {
                    exportToServer();
                }
                dismiss();
            }
        });

        exportActionBuilder.setNeutralButton(R.string.cancel, null);
        exportActionBuilder.show();
    }

    private void importFromServer() {
        // When credentials are missing, the user is sent to the login dialog instead of the import
        // activity.
        if (validateLoginCredentials()) {
            Intent intent = new Intent(getActivity(), MeasureImportActivity.class);
            // Request code of the monitoring import result
            getActivity().startActivityForResult(intent, 3485);
        } else {
            Toast.makeText(getActivity(), R.string.measure_def_import_settings_fill_date, Toast.LENGTH_SHORT).show();
            showLoginCredentialsDialog();
        }
    }

    private void exportToServer() {
        if (validateLoginCredentials()) {
            Intent intent = new Intent(getActivity(), MeasureExportActivity.class);
            // Unlike import, export starts without a request code, so no result comes back to the
            // activity.
            getActivity().startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.measure_def_import_settings_fill_date, Toast.LENGTH_SHORT).show();
            showLoginCredentialsDialog();
        }
    }

    private boolean validateLoginCredentials() {
        // Valid only when the login, password and server address are all non-empty in the stored
        // settings.
        return !(StringUtils.isNullOrEmpty(MonitoringLoginCredentialsPersister.getServerLoginString(getActivity())) ||
                StringUtils.isNullOrEmpty(MonitoringLoginCredentialsPersister.getServerPassString(getActivity())) ||
                StringUtils.isNullOrEmpty(MonitoringLoginCredentialsPersister.getServerAddressString(getActivity())));
    }

    private void showLoginCredentialsDialog() {
        MonitoringLoginSettingsDialog monitoringLoginSettingsDialog = new MonitoringLoginSettingsDialog();
        // The login dialog is added to the activity's fragment manager, so it stays shown after
        // this menu is dismissed.
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        transaction.add(monitoringLoginSettingsDialog, MonitoringLoginSettingsDialog.TAG);
        transaction.commit();
    }
}
