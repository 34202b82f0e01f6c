/*
 * Reply of getUserSettings: the BaseResponse fields plus the object under "settingsData".
 */
package com.mitevel.intensify.model.settings;

import com.mitevel.intensify.model.BaseResponse;

public class SettingsResponse extends BaseResponse {
    private SettingsData settingsData;

    public SettingsData getSettingsData() { return settingsData; }
}
