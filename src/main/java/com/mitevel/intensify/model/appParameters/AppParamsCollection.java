/*
 * Extends BaseResponse, so result and msg come along with the data.
 * LanguageManager.updateLanguageList reads languages in list order and, when that list is null,
 * offers no languages at all.
 */
package com.mitevel.intensify.model.appParameters;

import com.mitevel.intensify.model.BaseResponse;
import java.util.List;
import java.util.Map;

/**
 * Reply of getAppParams for the requested location: the locations, the app params (general ones have
 * no location_id, the others carry the requested location's id), the app texts by key, and the languages.
 */
public class AppParamsCollection extends BaseResponse {
    private List<Location> locations;
    private List<AppParams> app_params;
    private Map<String, String> texts;
    private List<Language> languages;

    public List<Location> getLocations() { return locations; }
    public List<AppParams> getApp_params() { return app_params; }
    public Map<String, String> getTexts() { return texts; }
    public List<Language> getLanguages() { return languages; }
}
