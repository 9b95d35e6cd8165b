package android.support.v4.content;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.content.Context;
import android.net.Uri;

/**
 * Host stand-in: FileProvider keeps each authority's roots in a static cache, but Robolectric gives
 * each test new storage folders. The roots are read anew on each call, as in a new process.
 */
@Implements(value = FileProvider.class, isInAndroidSdk = false)
public class ShadowFileProvider {

	@Implementation
	public static Uri getUriForFile(Context context, String authority, File file) {
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			synchronized (cache.get(null)) {
				((Map<?, ?>) cache.get(null)).clear();
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return Shadow.directlyOn(FileProvider.class, "getUriForFile",
				ClassParameter.from(Context.class, context), ClassParameter.from(String.class, authority),
				ClassParameter.from(File.class, file));
	}
}
