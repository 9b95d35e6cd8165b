package pl.com.norveno.android.libs.mlas.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.dataimport.ImportVectorDataService;
import pl.com.norveno.android.apps.mlaspro7.AppStart;
import pl.com.norveno.android.apps.mlaspro7.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.mlas.LayerUiFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.services.VectorImportStartTest;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import standin.dropbox.DropboxServerStandIn;
import standin.silp.SilpPackageBuilder;

/**
 * A file picked in the Dropbox of a signed-in user is downloaded and handed on: a shapefile, from
 * the layer screen's "add vector", with its companion files to the vector import screen, and from
 * the measurement drawer, to the same screen as a survey layer; a zip, from the data dialog of the
 * settings, to the data import.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DropboxFromStartTest {

	/**
	 * Saved in the preferences and given to the client; the server accepts only the token it was
	 * started with, so starting it with another makes every request fail.
	 */
	private static final String TOKEN = "token-of-the-signed-in-user";

	/**
	 * Filled by open() and emptied by destroying in reverse order in tearDown.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	/**
	 * Stays null in the test that never signs in, hence the null check in tearDown.
	 */
	private DropboxServerStandIn server;
	private Application app;
	/**
	 * The public Downloads folder, where the asserts expect each downloaded file under its Dropbox
	 * name.
	 */
	private File downloads;

	@Before
	public void startApp() throws Exception {
		app = AppStart.freshStart();
	}

	@After
	public void tearDown() throws Exception {
		// Reverse order, so screens opened later (layers, settings) are destroyed before the main
		// screen that started them.
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).destroy();
		if (server != null)
			server.stop();
		// Both private statics are reset by reflection, so no test starts with the client or the
		// browsed folder left by the one before.
		setStatic(DropboxClientFactory.class, "sDbxClient", null);
		setStatic(GetFromDropboxDialog.class, "currentDir", null);
	}

	/**
	 * getDeclaredField finds only fields declared on type itself; passing null to set works
	 * because the field is static.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() drives the activity through create, start and resume; idling the main looper
		// then runs the work those steps posted.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * The main screen, its map ready, of a user whose Dropbox is the folder dropbox (served by the
	 * stand-in) and who signed in earlier.
	 */
	private MLasProMainActivity signedInWith(File dropbox) throws Exception {
		return signedInWith(dropbox, TOKEN);
	}

	/** As above, the stand-in taking serverToken: another than TOKEN when the sign-in has expired. */
	private MLasProMainActivity signedInWith(File dropbox, String serverToken) throws Exception {
		// serverSsl() runs first, as an argument, and sets clientSsl and trust, which the client
		// builder below reads.
		server = new DropboxServerStandIn(dropbox, serverToken).start(serverSsl());
		// signed in earlier: the token where the picker keeps it, and the SDK's client sent to the
		// stand-in, trusting its certificate, instead of the Dropbox hosts (the SDK takes a host
		// without a port, so its https port is turned to the stand-in's on the way out)
		app.getSharedPreferences("dropbox_shared_preferences", 0).edit().putString("dropbox_access_token", TOKEN).commit();
		// Copied into a final local so the interceptor lambda can read it.
		final int port = server.getPort();
		// All four SDK hosts point at 127.0.0.1. The interceptor rewrites the port of every
		// outgoing URL, because DbxHost takes host names only.
		setStatic(DropboxClientFactory.class, "sDbxClient", new DbxClientV2(DbxRequestConfig.newBuilder("examples-v2-demo")
				.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClientBuilder()
						.sslSocketFactory(clientSsl.getSocketFactory(), trust)
						.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
								.url(chain.request().url().newBuilder().port(port).build()).build()))
						.build()))
				.build(), TOKEN, new DbxHost("127.0.0.1", "127.0.0.1", "127.0.0.1", "127.0.0.1")));
		// Storage permissions are granted before any screen opens.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The folder may not exist in a fresh environment; mkdirs returns false when it already
		// does, which is ignored.
		downloads.mkdirs();

		final MLasProMainActivity main = open(MLasProMainActivity.class, null);
		// Polls until both the map view reports it is initialized and the database instance
		// exists.
		LayerUiFixture.idleUntil(() -> ((MapViewBase) main.findViewById(pl.com.norveno.android.apps.mlaspro7.R.id.geo_main_mapView)).isInitialized()
				&& AMLDatabase.getInstance() != null);
		return main;
	}

	/** Opens the Dropbox picker from the measurement drawer's "add survey layer". */
	private static void openPickerFromTheMeasurementDrawer(MLasProMainActivity main) {
		main.findViewById(R.id.measuresAddFromFile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The drawer button shows an AlertDialog of ActionItem rows. The Dropbox row is found by
		// its title resource rather than its position; if none matches, nothing is clicked and
		// pickerFiles later finds no fragment.
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			if (((ActionItem) entries.getAdapter().getItem(i)).titleResource == R.string.load_from_dropbox)
				entries.performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The listing of the Dropbox picker the host shows. */
	private static ListView pickerFiles(Activity host) {
		// The picker is looked up by a tag equal to GetFromDropboxDialog's simple class name, and
		// its file list by R.id.files inside the fragment's view.
		DialogFragment picker = (DialogFragment) host.getFragmentManager().findFragmentByTag(GetFromDropboxDialog.class.getSimpleName());
		return (ListView) picker.getView().findViewById(R.id.files);
	}

	@Test(expected = IOException.class)
	public void byteThatCannotBeWrittenFailsTheDownload() throws Exception {
		// Every write to this stream throws, as a full disk would.
		OutputStream full = new OutputStream() {
			@Override
			public void write(int oneByte) throws IOException {
				throw new IOException("No space left on device");
			}
		};
		// A single byte with a total size of 1 and a listener that does nothing; the test passes
		// only if the IOException reaches the caller.
		new ProgressOutputStream(full, 1, (completed, totalSize) -> { }).write(7);
	}

	@Test
	public void pickedShapefileIsDownloadedAndGoesToTheVectorImport() throws Exception {
		// the user's Dropbox: a note at the top, the roads shapefile in folder "mapy"
		File dropbox = Files.createTempDirectory("dropbox").toFile();
		File maps = new File(dropbox, "mapy");
		maps.mkdirs();
		Files.write(new File(dropbox, "notatki.txt").toPath(), "las".getBytes("UTF-8"));
		// Writes the roads shapefile parts into maps; the loop at the end of the test compares
		// drogi.shp, .shx, .dbf and .prj with their downloads.
		VectorImportStartTest.roadsShapefile(Files.createTempDirectory("shp").toFile(), maps);
		final MLasProMainActivity main = signedInWith(dropbox);
		shadowOf(main).clickMenuItem(R.id.map_menu_layers);
		// Robolectric only records the started activity, so the layer screen is built from the
		// recorded intent.
		ShadowActivity.IntentForResult toLayers = shadowOf(main).getNextStartedActivityForResult();
		Activity layers = open(MapLayerConfigActivity.class, toLayers.intent);
		layers.findViewById(R.id.vectorsAdd).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the add-from-Dropbox item instead of
		// tapping the menu.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.vector_menu_add_from_dropbox));
		shadowOf(Looper.getMainLooper()).idle();

		final ListView files = pickerFiles(layers);
		// the top folder lists the folder; the note is no vector file
		LayerUiFixture.idleUntil(() -> files.getAdapter().getCount() == 1);
		assertEquals("mapy", ((Metadata) files.getAdapter().getItem(0)).getName());
		// Clicking the folder loads its listing; the wait below holds only once the list shows
		// drogi.shp as its single row, with the companions folded into it.
		shadowOf(files).performItemClick(0);
		LayerUiFixture.idleUntil(() -> files.getAdapter().getCount() == 1
				&& "drogi.shp".equals(((Metadata) files.getAdapter().getItem(0)).getName()));
		// Clicking the .shp starts the download, and the wait holds until the layer screen has
		// started the next screen.
		shadowOf(files).performItemClick(0);
		LayerUiFixture.idleUntil(() -> shadowOf(layers).peekNextStartedActivityForResult() != null);

		ShadowActivity.IntentForResult toImport = shadowOf(layers).getNextStartedActivityForResult();
		assertNotNull(toImport);
		assertEquals(AddVectorFromFileActivity.class.getName(), toImport.intent.getComponent().getClassName());
		assertEquals(new File(downloads, "drogi.shp").getPath(), toImport.intent.getStringExtra("selected_File_Name"));
		assertTrue(toImport.intent.getBooleanExtra("isFileImportedFromDropbox", false));
		// Every part, not just the .shp, must arrive byte for byte.
		for (String part : new String[]{"drogi.shp", "drogi.shx", "drogi.dbf", "drogi.prj"})
			assertArrayEquals(part, Files.readAllBytes(new File(maps, part).toPath()),
					Files.readAllBytes(new File(downloads, part).toPath()));
	}

	@Test
	public void shapefilePickedFromTheMeasurementDrawerGoesToTheVectorImportAsFromDropbox() throws Exception {
		File dropbox = Files.createTempDirectory("dropbox").toFile();
		VectorImportStartTest.roadsShapefile(Files.createTempDirectory("shp").toFile(), dropbox);
		MLasProMainActivity main = signedInWith(dropbox);
		openPickerFromTheMeasurementDrawer(main);

		final ListView files = pickerFiles(main);
		// The top folder holds only the shapefile parts, which the picker shows as one row.
		LayerUiFixture.idleUntil(() -> files.getAdapter().getCount() == 1);
		shadowOf(files).performItemClick(0);
		LayerUiFixture.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);

		ShadowActivity.IntentForResult toImport = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AddVectorFromFileActivity.class.getName(), toImport.intent.getComponent().getClassName());
		// Unlike the layer-screen flow, this one also checks the request code the drawer uses.
		assertEquals(1339, toImport.requestCode);
		assertEquals(new File(downloads, "drogi.shp").getPath(), toImport.intent.getStringExtra("selected_File_Name"));
		assertTrue(toImport.intent.getBooleanExtra("isFileImportedFromDropbox", false));
	}

	@Test
	public void expiredSignInIsToldAndItsTokenForgotten() throws Exception {
		// The server accepts a different token from the saved TOKEN, so the picker's first request
		// is refused.
		MLasProMainActivity main = signedInWith(Files.createTempDirectory("dropbox").toFile(), "token-of-a-later-sign-in");
		openPickerFromTheMeasurementDrawer(main);
		final String told = main.getString(R.string.dropbox_sign_in_expired);
		LayerUiFixture.idleUntil(() -> told.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(told, ShadowToast.getTextOfLatestToast());
		// After the toast, the saved token has been removed from the picker's preferences.
		assertNull(app.getSharedPreferences("dropbox_shared_preferences", 0).getString("dropbox_access_token", null));
	}

	@Test
	public void unreachableDropboxIsTold() throws Exception {
		MLasProMainActivity main = signedInWith(Files.createTempDirectory("dropbox").toFile());
		// Stopped after sign-in but before the picker opens, so the client's requests cannot
		// connect.
		server.stop();
		openPickerFromTheMeasurementDrawer(main);
		final String told = main.getString(R.string.error_connecting_msg);
		LayerUiFixture.idleUntil(() -> told.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(told, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zipPickedFromTheDataDialogOfTheSettingsGoesToTheDataImport() throws Exception {
		// the user's Dropbox: a forest data package at the top
		File dropbox = Files.createTempDirectory("dropbox").toFile();
		// The package is built in its own temporary folder and zipped into the Dropbox root, which
		// then lists one row.
		File pkg = new File(Files.createTempDirectory("pakiet").toFile(), "n0123prod");
		SilpPackageBuilder.buildPackage(pkg, "n0123prod", 2020, 2022, false, Collections.singletonList("plany"),
				Collections.singletonList("01"));
		SilpPackageBuilder.zip(pkg, new File(dropbox, "n0123prod.zip"));
		MLasProMainActivity main = signedInWith(dropbox);
		shadowOf(main).clickMenuItem(R.id.map_menu_settings);
		Activity settings = open(ExtendedSettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		ListView rows = (ListView) settings.findViewById(R.id.settings_list);
		// The settings row is found by its DATA id; the data dialog option below is found by
		// rendering each row and comparing its title text.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((SettingsAdapterItem) rows.getAdapter().getItem(i)).getId() == SettingsActivity.SettingsAdapterItemId.DATA)
				shadowOf(rows).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment data = (DialogFragment) settings.getFragmentManager().findFragmentByTag(DataDialog.TAG);
		ListView options = (ListView) data.getDialog().findViewById(R.id.data_dialog_list);
		for (int i = 0; i < options.getAdapter().getCount(); i++)
			if (((TextView) options.getAdapter().getView(i, null, options).findViewById(R.id.data_dialog_list_row_title))
					.getText().toString().equals(settings.getString(R.string.data_import_dropbox_title)))
				shadowOf(options).performItemClick(i);
		shadowOf(Looper.getMainLooper()).idle();

		final ListView files = pickerFiles(settings);
		LayerUiFixture.idleUntil(() -> files.getAdapter().getCount() == 1);
		shadowOf(files).performItemClick(0);
		LayerUiFixture.idleUntil(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);

		// the data import opens as the local import row opens it, with the downloaded package picked
		ShadowActivity.IntentForResult toImport = shadowOf(settings).getNextStartedActivityForResult();
		assertNotNull(toImport);
		assertEquals(ExtendedImportDataActivity.class.getName(), toImport.intent.getComponent().getClassName());
		assertEquals(DataDialog.IMPORT_DATA_TASK_CODE, toImport.requestCode);
		String downloaded = new File(downloads, "n0123prod.zip").getPath();
		assertEquals(downloaded, toImport.intent.getStringExtra("dropbox_picked_file"));
		// and imports that package into a new database
		Activity screen = open(ExtendedImportDataActivity.class, toImport.intent);
		((RadioButton) screen.findViewById(R.id.new_base)).setChecked(true);
		screen.findViewById(R.id.ok).performClick();
		// Confirms the alert that the OK button raises.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Services started earlier in the run are skipped until the vector import service turns
		// up.
		do {
			service = shadowOf(app).getNextStartedService();
		} while (!ImportVectorDataService.class.getName().equals(service.getComponent().getClassName()));
		assertEquals(downloaded, service.getStringExtra("filePathParam"));
		// Runs the import synchronously on the test thread; its result is read from the service's
		// static getImportResult.
		Robolectric.buildIntentService(ImportVectorDataService.class, service).create().handleIntent().destroy();
		assertEquals(AMLDatabaseImportResult.SUCCESS, ImportVectorDataService.getImportResult());
	}

	/**
	 * Set by serverSsl and read when the client is built in signedInWith.
	 */
	private SSLContext clientSsl;
	private X509TrustManager trust;

	/**
	 * A certificate for 127.0.0.1 made now with the JDK's keytool: the server's key, and the
	 * client's trust in it (clientSsl, trust).
	 */
	private SSLContext serverSsl() throws Exception {
		// A new keystore in a new temporary folder on every call.
		File dir = Files.createTempDirectory("dropbox-cert").toFile();
		File store = new File(dir, "standin.p12");
		char[] password = "standin".toCharArray();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
				.redirectErrorStream(true).start();
		// The merged output is drained before waitFor, so keytool cannot block on a full pipe.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext server = SSLContext.getInstance("TLS");
		// The server context has only key managers; the null trust managers and null random take
		// the defaults.
		server.init(keyManagers.getKeyManagers(), null, null);

		// The client's keystore starts empty and gets only the generated certificate, so the
		// client accepts this server's certificate alone.
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		// OkHttp's sslSocketFactory takes both the socket factory and an X509TrustManager, so the
		// first manager is kept alongside clientSsl.
		trust = (X509TrustManager) trustManagers.getTrustManagers()[0];
		clientSsl = SSLContext.getInstance("TLS");
		clientSsl.init(null, trustManagers.getTrustManagers(), null);
		return server;
	}
}
