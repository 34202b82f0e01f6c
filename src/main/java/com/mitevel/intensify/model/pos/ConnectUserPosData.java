/*
 * Body that links an app user, by string app_user_id, to the POS account described by the
 * ConnectUserPosRequest in pos_user.
 */
package com.mitevel.intensify.model.pos;

public class ConnectUserPosData {
    private String app_user_id;
    private ConnectUserPosRequest pos_user;

    public void setApp_user_id(String app_user_id) { this.app_user_id = app_user_id; }
    public void setPos_user(ConnectUserPosRequest pos_user) { this.pos_user = pos_user; }
}
