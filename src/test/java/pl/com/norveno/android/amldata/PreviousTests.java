package pl.com.norveno.android.amldata;

import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;

/**
 * What earlier tests in the same JVM leave behind (AppStart.freshStart() clears it too): the meta database
 * helper of the previous application and the receivers of its screens that were never destroyed.
 */
public final class PreviousTests {

    private PreviousTests() {
    }

    public static void forget() throws Exception {
        OpenHelperManager.setHelper(null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }
}
