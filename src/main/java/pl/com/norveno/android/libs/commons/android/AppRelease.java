package pl.com.norveno.android.libs.commons.android;

/**
 * Holds the release version the application registered at start. The first registration stays;
 * getVersion throws IllegalStateException while none is registered.
 */
public final class AppRelease {

    private static AppReleaseVersion version;

    private AppRelease() {
    }

    public static synchronized void registerVersion(AppReleaseVersion releaseVersion) {
        if (version == null) {
            version = releaseVersion;
        }
    }

    public static synchronized AppReleaseVersion getVersion() {
        if (version == null) {
            throw new IllegalStateException("No application release version registered");
        }
        return version;
    }
}
