/*
 * Checks LanguageManager against params cached in LocalCacheData. The offered list and the name
 * and code lookups come from the params' languages array. The default comes from the default_lang
 * param, or en without it. A saved language holds only while it is still offered. Each test clears
 * storage first, so a language saved by one test cannot carry into another.
 */
package com.mitevel.intensify.managers;

import com.google.gson.Gson;
import com.mitevel.intensify.cache.LocalCacheData;
import com.mitevel.intensify.model.appParameters.AppParamsCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    private final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Both update calls follow every cache change, in this order, so the manager's lists reflect
     * the new params before any assertion.
     */
    private void cacheParams(String json) {
        LocalCacheData.getInstance().setAppParamsCollection(new Gson().fromJson(json, AppParamsCollection.class));
        languageManager.updateLanguageList();
        languageManager.setLanguageListFromAppData();
    }

    @Before
    public void setUp() {
        StorageManager.getInstance().clearAll();
    }

    @Test
    public void languagesComeFromTheAppParams() {
        cacheParams("{\"languages\":[{\"language_code\":\"en\",\"language_name\":\"English\"},"
                + "{\"language_code\":\"sr\",\"language_name\":\"Srpski\"}]}");

        assertEquals(Arrays.asList("English", "Srpski"), languageManager.getLanguagesList());
        assertEquals("Srpski", languageManager.getLangNameByCode("sr"));
        assertEquals("sr", languageManager.getLangCodeByName("Srpski"));
        // A name that is not offered gives null, not a fallback code.
        assertNull(languageManager.getLangCodeByName("Deutsch"));
    }

    @Test
    public void defaultLanguageIsTheParamOrEnglish() {
        cacheParams("{}");
        assertEquals("en", languageManager.getDefaultLanguage());

        cacheParams("{\"app_params\":[{\"param_code\":\"default_lang\",\"param_value\":\"sr\"}]}");
        assertEquals("sr", languageManager.getDefaultLanguage());
    }

    @Test
    public void savedLanguageStaysWhileOfferedAndFallsBackToTheDefault() {
        String offered = "\"languages\":[{\"language_code\":\"en\",\"language_name\":\"English\"},"
                + "{\"language_code\":\"rs\",\"language_name\":\"Српски\"}]";
        cacheParams("{" + offered + "}");
        // With nothing saved and no default_lang, the current language is en.
        assertEquals("en", languageManager.getLanguage());

        languageManager.saveLanguage("rs");
        cacheParams("{" + offered + "}");
        assertEquals("rs", languageManager.getLanguage());

        // Once the saved rs is no longer offered, the language falls back to the default, en here
        // since no default_lang is set.
        cacheParams("{\"languages\":[{\"language_code\":\"en\",\"language_name\":\"English\"}]}");
        assertEquals("en", languageManager.getLanguage());
    }
}
