package pl.com.norveno.android.libs.commons.android;

/**
 * Identity of one release of the application: its code (e.g. "MLAS_PRO"), its full name, its
 * flavor and its build type. toString gives the code.
 */
public final class AppReleaseVersion {

    public final String code;
    public final String name;
    public final String flavor;
    public final String buildType;

    public AppReleaseVersion(String code, String name, String flavor, String buildType) {
        this.code = code;
        this.name = name;
        this.flavor = flavor;
        this.buildType = buildType;
    }

    @Override
    public String toString() {
        return code;
    }
}
