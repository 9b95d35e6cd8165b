/*
 * Checks the crash report flow under Robolectric. Two crash logs are written into a logs folder
 * next to the project's vector database, and the command that shows the crash report dialog is
 * run. The test then inspects the files, the dialog's list and the e-mail intent sent on confirm.
 * The assertions describe what happens to each log: a .log copy appears, the .mlasLog original
 * leaves the folder, and a copy of it sits under temp.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowMlasProCrashReportDialogCommand;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Crash logs found at start are offered for sending: copied aside, marked as old, listed, and
 * sent by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashReportDialogTest {

	@Test
	public void unsentLogsAreCopiedMarkedOldListedAndMailed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppProperties.initInstance(app, "crash_report_test");
		AppProperties.getInstance().changeProject(app, "projekt", 2180);
		// The logs folder is derived from the vector database path of the project chosen above, so
		// the project must be set first.
		File logs = new File(new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs");
		logs.mkdirs();
		for (String name : new String[] { "a.mlasLog", "b.mlasLog" }) {
			FileWriter w = new FileWriter(new File(logs, name));
			// Each log holds a one-frame stack trace that names its own file, so the two entries
			// differ.
			w.write("java.lang.IllegalStateException: " + name + "\n\tat X.y(X.java:1)\n");
			w.close();
		}

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShowMlasProCrashReportDialogCommand.FACTORY.createCommand(activity.getFragmentManager()).executeCommand();
		activity.getFragmentManager().executePendingTransactions();
		// Runs the dialog's fragment transaction and any posted main-thread work before the files
		// and the dialog are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(new File(logs, "a.log").exists());
		assertTrue(new File(logs, "b.log").exists());
		assertFalse(new File(logs, "a.mlasLog").exists());
		assertTrue(new File(logs, "temp/a.mlasLog").exists());

		CrashReportDialog dialog = (CrashReportDialog) activity.getFragmentManager().findFragmentByTag(CrashReportDialog.TAG);
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		ListView list = (ListView) alert.findViewById(R.id.crash_report_ListView);
		assertTrue(list.getAdapter().getCount() > 0);

		// Confirming goes through a chooser that wraps an ACTION_SEND_MULTIPLE intent; the address
		// comes from resources and each of the two logs is one attached stream.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(app.getString(R.string.report_email_address), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<?> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
	}
}
