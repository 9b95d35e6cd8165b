package pl.com.norveno.android.libs.commons.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Applies the language stored in the application preferences to a context. The language is read
 * straight from the preferences file, because the application's base context is wrapped before
 * AppProperties exists.
 */
public class LocaleManager {

    /** Preferences file and key shared with AppProperties. */
    public static final String PREFERENCES_NAME = "mLas-android";
    public static final String LANGUAGE_KEY = "language";
    /** The application's own language, used while no other is stored. */
    public static final String DEFAULT_LANGUAGE = "pl";

    protected LocaleManager() {
    }

    /**
     * Returns a context whose resources use the stored language.
     */
    public static Context updateResources(Context base) {
        Locale locale = getLocale(base);
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            return base.createConfigurationContext(config);
        }
        config.locale = locale;
        base.getResources().updateConfiguration(config, base.getResources().getDisplayMetrics());
        return base;
    }

    /**
     * Puts the stored language back into the context's resources, e.g. after a configuration
     * change replaced it with the system one.
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(Context context) {
        Locale locale = getLocale(context);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString(LANGUAGE_KEY, DEFAULT_LANGUAGE);
    }

    private static Locale getLocale(Context context) {
        return new Locale(getLanguage(context));
    }
}
