/*
 * Checks the rows of the extended data dialog and where its import row leads. The show helper
 * opens the dialog with given arguments, idles the main looper and returns its list. The titles
 * helper then reads each row's title. Clicking the import row, or running the management command
 * with a project file, must start ExtendedImportDataActivity for a result with request code 31339.
 * The command also passes the file and an update-only flag as extras.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowExtendedDataManagementDialogCommand;

/** The extended data dialog: its import rows follow its arguments and open the extended import. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataExtendedDialogTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A plain activity supplies the fragment manager and receives the started activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows the dialog under DataDialog.TAG with the given arguments and idles so it is created
     * before its list view is looked up.
     */
    private ListView show(Bundle args) {
        DataExtendedDialog dialog = new DataExtendedDialog();
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), DataDialog.TAG);
        idle();
        return dialog.getDialog().findViewById(R.id.data_dialog_list);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Each row view is built from the adapter with no view to reuse, and its title text is
        // read, so the list gives the titles in row order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((android.widget.TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.data_dialog_list_row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void importRowOpensTheExtendedImport() {
        Bundle args = new Bundle();
        // With this flag set the import row is present, and it comes first.
        args.putBoolean(DataExtendedDialog.DATA_IMPORT_VISIBILITY_KEY, true);
        ListView list = show(args);
        assertEquals(activity.getString(R.string.data_import_title), titles(list).get(0));

        // Clicks position 0 with a freshly built row view and an id of 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ExtendedImportDataActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(31339, started.requestCode);
    }

    @Test
    public void importAndSilpRowsStayHiddenWithoutArguments() {
        // An empty Bundle sets no visibility flag, so neither the import row nor the SILP row is
        // shown.
        List<String> titles = titles(show(new Bundle()));
        assertFalse(titles.contains(activity.getString(R.string.data_import_title)));
        assertFalse(titles.contains(activity.getString(R.string.silp_config_dialog_title)));
    }

    @Test
    public void commandWithAProjectFileOpensItsUpdateAtOnce() {
        // The command is made with a file path and true, and it starts the import at once without
        // a row click.
        ShowExtendedDataManagementDialogCommand.FACTORY.createCommand(activity, "/sdcard/Download/projekt.zip", true)
                .executeCommand();
        idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ExtendedImportDataActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(31339, started.requestCode);
        // Both extras are read under their literal keys; the path comes back unchanged.
        assertTrue(started.intent.getBooleanExtra("onlyUpdate", false));
        assertEquals("/sdcard/Download/projekt.zip", started.intent.getStringExtra("selectedFile"));
    }
}
