/*
 * Checks what AppUpdateService broadcasts after it reads an update descriptor for a given local
 * ApkVersion. setUp registers a local broadcast receiver that collects every answer and starts a
 * server; each test adds the descriptor entries it needs. check runs the service once and polls
 * until an answer arrives. The cases are a newer entry under the same app code, an equal version,
 * a descriptor path that is not there, and a hand-written file whose version code is empty.
 */
package pl.com.norveno.android.libs.mlas.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.R;
import standin.update.UpdateServerStandIn;

/**
 * The update check: the descriptor is read from the update server and the first entry of this
 * application decides; entries of other applications are passed over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdateServiceTest {

	private UpdateServerStandIn server;
	/**
	 * Filled by the receiver registered in setUp when the main looper delivers a broadcast; check
	 * takes answers off its end.
	 */
	private final List<Intent> answers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppFeatures.initInstance(app);
		// The same string resource names the root element of the descriptor written by hand in the
		// last test.
		server = new UpdateServerStandIn(app.getString(R.string.xml_tag_name)).start(0);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, new IntentFilter(AppUpdateService.BROADCAST_UPDATE_KEY));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Intent check(ApkVersion local) {
		AppUpdateService service = Robolectric.buildService(AppUpdateService.class).create().get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppUpdateService.class);
		intent.putExtra(ApkVersion.TAG, local);
		// Start id 1 starts the check. The result comes back as a local broadcast, not as a return
		// value, which is why the receiver is needed.
		service.onStart(intent, 1);
		// Up to 200 rounds, each idling the main looper so a pending broadcast is delivered and
		// then sleeping 10 ms, so about two seconds of real time before giving up.
		for (int i = 0; i < 200 && answers.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// Takes the newest answer. If none came, the index is -1 and remove throws, which fails
		// the test.
		return answers.remove(answers.size() - 1);
	}

	@Test
	public void newerVersionOfThisAppIsOffered() {
		server.addApk("MLAS_LITE", 90, "9.0", new byte[]{1});
		server.addApk("MLAS_PRO", 71, "7.1", new byte[]{2});
		// Worked case: MLAS_LITE has the highest code, 90, but a different app code, so it is
		// passed over. The MLAS_PRO entry, with 71 against the local 70, is the one offered.
		Intent answer = check(new ApkVersion(70, "7.0", "MLAS_PRO", server.descriptorUrl()));
		assertEquals(AppUpdateResult.UPDATE_AVAILABLE, answer.getSerializableExtra(AppUpdateService.RESULT_STATE_KEY));
		ApkVersion remote = answer.getParcelableExtra(ApkVersion.TAG);
		assertEquals(71, remote.versionCode);
		assertEquals(server.baseUrl() + "/apk/MLAS_PRO-71.apk", remote.apkUrl);
	}

	@Test
	public void sameVersionOrNoServerIsNoUpdate() {
		server.addApk("MLAS_PRO", 70, "7.0", new byte[]{2});
		// 70 against 70 is nothing newer, so the answer carries no remote version.
		Intent answer = check(new ApkVersion(70, "7.0", "MLAS_PRO", server.descriptorUrl()));
		assertEquals(AppUpdateResult.UPDATE_NOT_AVAILABLE, answer.getSerializableExtra(AppUpdateService.RESULT_STATE_KEY));
		assertNull(answer.getParcelableExtra(ApkVersion.TAG));

		// A descriptor path under /missing is expected to come back as CONNECTION_ERROR, not as
		// UPDATE_NOT_AVAILABLE.
		Intent unreachable = check(new ApkVersion(70, "7.0", "MLAS_PRO", server.baseUrl() + "/missing/descriptor.json"));
		assertEquals(AppUpdateResult.CONNECTION_ERROR, unreachable.getSerializableExtra(AppUpdateService.RESULT_STATE_KEY));
	}

	@Test
	public void descriptorWithAnEmptyVersionCodeStillGetsAnAnswer() throws Exception {
		String root = RuntimeEnvironment.getApplication().getString(R.string.xml_tag_name);
		File descriptor = File.createTempFile("update", ".xml");
		descriptor.deleteOnExit();
		FileOutputStream out = new FileOutputStream(descriptor);
		out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + ">\n  <apk>\n"
				+ "    <version_code></version_code>\n    <app_version>7.1</app_version>\n"
				+ "    <app_code>MLAS_PRO</app_code>\n    <address>" + server.baseUrl() + "/apk/MLAS_PRO-71.apk</address>\n"
				+ "  </apk>\n</" + root + ">\n").getBytes(StandardCharsets.UTF_8));
		out.close();
		// The descriptor is read from a file: URI rather than from the server, though its address
		// still points at the server's APK path.
		Intent answer = check(new ApkVersion(70, "7.0", "MLAS_PRO", descriptor.toURI().toString()));
		// With the version_code element empty, the expected answer is CONNECTION_ERROR with no
		// version attached, so the caller is still told something.
		assertEquals(AppUpdateResult.CONNECTION_ERROR, answer.getSerializableExtra(AppUpdateService.RESULT_STATE_KEY));
		assertNull(answer.getParcelableExtra(ApkVersion.TAG));
	}
}
