/*
 * Turns the languages in the cached app parameters into an ordered code-to-name map and keeps the
 * user's saved language inside that set. Call updateLanguageList before
 * setLanguageListFromAppData, because the latter checks the saved code against the map and skips
 * that check while the map is empty. Saving and reading go through LocaleManager's preferences,
 * falling back to default_lang from the app parameters.
 */
package com.mitevel.intensify.managers;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.constants.AppData;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;
import com.mitevel.intensify.model.appParameters.Language;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The languages the backend offers (from the app parameters) and the one the user chose, which
 * LocaleManager applies to the screens.
 */
public class LanguageManager {

    /**
     * Created on the first getInstance call and kept for the life of the process, so the language
     * map survives from one screen to the next.
     */
    private static LanguageManager instance;

    /** Language code to name, in the backend's order. */
    private final Map<String, String> languages = new LinkedHashMap<>();

    public static LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    /** The app parameter default_lang, or AppData.DEFAULT_LANG when it is not set. */
    public String getDefaultLanguage() {
        String language = LocalCacheData.getInstance().getAppParamValueByCode(AppData.APP_PARAM_NAMES.DEFAULT_LANG.value());
        return language != null && !language.isEmpty() ? language : AppData.DEFAULT_LANG;
    }

    /** The saved language code, or the default language while none is saved. */
    public String getLanguage() {
        return LocaleManager.getLanguage(IntensifyApp.getInstance(), getDefaultLanguage());
    }

    public void saveLanguage(String code) {
        LocaleManager.persistLanguage(IntensifyApp.getInstance(), code);
    }

    /** Rebuilds the list of offered languages from the cached app parameters. */
    public void updateLanguageList() {
        // Clearing first makes a language the backend dropped disappear; a duplicate code keeps
        // its first position in the map but takes the last name given.
        languages.clear();
        AppParamsCollection appParams = LocalCacheData.getInstance().getAppParamsCollection();
        if (appParams != null && appParams.getLanguages() != null) {
            for (Language language : appParams.getLanguages()) {
                languages.put(language.getLanguage_code(), language.getLanguage_name());
            }
        }
    }

    /**
     * Keeps the saved language one the app data offers: when none is saved, or the saved one is
     * no longer offered, the default language is saved.
     */
    public void setLanguageListFromAppData() {
        String saved = LocaleManager.getLanguage(IntensifyApp.getInstance(), null);
        // For example, a saved "de" with offered {"en", "sr"} gets the default saved instead; with
        // an empty map, a saved "de" is kept as it is.
        if (saved == null || (!languages.isEmpty() && !languages.containsKey(saved))) {
            saveLanguage(getDefaultLanguage());
        }
    }

    /** The names of the offered languages, for the language picker. */
    public List<String> getLanguagesList() {
        // A copy, so changing the returned list does not change the offered languages.
        return new ArrayList<>(languages.values());
    }

    public String getLangNameByCode(String code) {
        return languages.get(code);
    }

    public String getLangCodeByName(String name) {
        // Linear scan in backend order: the first code whose name matches wins, and null comes
        // back when none does, including for a null name.
        for (Map.Entry<String, String> language : languages.entrySet()) {
            if (language.getValue().equals(name)) {
                return language.getKey();
            }
        }
        return null;
    }
}
