package pl.com.norveno.android.apps.mlaspro7;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

/** The build's resource package and manifest, as the app's share actions use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildResourcesTest {

	@Test
	public void sharedFileGetsContentUriFromManifestProvider() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File zip = new File(context.getExternalFilesDir(null), "export.zip");
		zip.getParentFile().mkdirs();
		zip.createNewFile();

		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", zip);

		assertEquals("content", uri.getScheme());
		assertEquals("pl.com.norveno.android.apps.mlaspro7.provider", uri.getAuthority());
		assertEquals("mLas Inżynier Pro", context.getString(R.string.app_name));
	}
}
