/*
 * Write-only body of getUserSettings; fields left null are left out of the JSON, so a plain read
 * needs only save.
 */
package com.mitevel.intensify.model.settings;

/**
 * save "0" only reads the settings; "1" first sets is_active ("1"/"0") of msg_type_id.
 */
public class SettingsRequest {
    /**
     * All three fields are strings, the flags included.
     */
    private String save;
    private String msg_type_id;
    private String is_active;

    public void setSave(String save) { this.save = save; }
    public void setMsg_type_id(String msg_type_id) { this.msg_type_id = msg_type_id; }
    public void setIs_active(String is_active) { this.is_active = is_active; }
}
