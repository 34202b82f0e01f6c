/*
 * Write-only body of performUserAction: three strings, each left out of the JSON when it stays
 * null.
 */
package com.mitevel.intensify.model.profile;

public class UserActionRequest {
    private String action;
    private String id;
    private String soc_net_type;

    public void setAction(String action) { this.action = action; }
    public void setId(String id) { this.id = id; }
    public void setSoc_net_type(String soc_net_type) { this.soc_net_type = soc_net_type; }
}
