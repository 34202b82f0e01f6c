/*
 * Stores the chosen language code in its own preferences file and builds contexts whose
 * configuration uses the matching Locale. getLanguage and persistLanguage share one key; onAttach
 * reads that key and passes the code through setLocale, which maps it with toLocale.
 */
package com.mitevel.intensify.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the app's language: the saved language code, and contexts whose resources are in it.
 */
public class LocaleManager {

    private static final String PREFS_NAME = "intensify_locale";
    private static final String LANGUAGE_KEY = "language";

    /**
     * Wraps the context in the saved language, or in defaultLanguage while none is saved.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        return setLocale(context, getLanguage(context, defaultLanguage));
    }

    public static Context setLocale(Context context, String language) {
        Locale locale = toLocale(language);
        // Changes the process-wide default too, so locale-dependent formatting outside resources
        // also follows the chosen language.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // The given context is left unchanged; only the returned one resolves resources in the new
        // locale, so callers must use it.
        return context.createConfigurationContext(configuration);
    }

    public static String getLanguage(Context context, String defaultLanguage) {
        return prefs(context).getString(LANGUAGE_KEY, defaultLanguage);
    }

    public static void persistLanguage(Context context, String language) {
        // apply updates the in-memory value at once and writes to disk in the background.
        prefs(context).edit().putString(LANGUAGE_KEY, language).apply();
    }

    /**
     * The backend's codes "rs" and "sr" are Serbian in Cyrillic and in Latin script.
     */
    public static Locale toLocale(String language) {
        if (language.equalsIgnoreCase("rs")) {
            return new Locale.Builder().setLanguage("sr").setRegion("RS").setScript("Cyrl").build();
        } else if (language.equalsIgnoreCase("sr")) {
            return new Locale.Builder().setLanguage("sr").setRegion("RS").setScript("Latn").build();
        }
        // Any other code, for example "en", becomes a plain language-only Locale with no region or
        // script.
        return new Locale(language);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
