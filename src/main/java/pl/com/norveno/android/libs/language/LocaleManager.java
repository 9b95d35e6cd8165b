package pl.com.norveno.android.libs.language;

/**
 * The same locale manager under the package name the settings screen imports; all of its work is
 * in {@link pl.com.norveno.android.libs.commons.language.LocaleManager}.
 */
public final class LocaleManager extends pl.com.norveno.android.libs.commons.language.LocaleManager {

    private LocaleManager() {
    }
}
