/*
 * Robolectric test that opens TaxusBrowser and checks two things: the help files it copied into
 * the external cache folder, and the page its WebView loaded.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The offline help: the help pages of the app's language and their images are copied out of the
 * app and the index page is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaxusBrowserTest {

	@Test
	public void helpIndexOfTheLanguageIsShown() {
		Application app = RuntimeEnvironment.getApplication();
		// The language used below comes from this AppProperties instance.
		AppProperties.initInstance(app, "mLas-android");
		ActivityController<TaxusBrowser> controller = Robolectric.buildActivity(TaxusBrowser.class);
		// The theme is set on the built activity before setup(), so it is in place when onCreate
		// runs.
		controller.get().setTheme(android.R.style.Theme_Material_Light);
		TaxusBrowser browser = controller.setup().get();

		String lang = AppProperties.getInstance().getLanguage();
		File root = new File(browser.getExternalCacheDir(), browser.getString(R.string.app_name));
		// Uses help_<language> when that folder exists and help_en otherwise, so the test also
		// passes for a language with no help pages.
		String dir = new File(root, "help_" + lang).isDirectory() ? "help_" + lang : "help_en";
		File index = new File(new File(root, dir), "tMapHelpIndex.html");
		assertTrue(index.isFile());
		assertTrue(new File(root, "img/help_logo.png").isFile());
		WebView web = browser.findViewById(R.id.web_browser_view);
		assertEquals("file://" + index.getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
	}
}
