/*
 * Write-only POS account details: a connect_type, email, username and password. create_new is kept
 * as a string rather than a boolean, so the caller chooses its exact text.
 */
package com.mitevel.intensify.model.pos;

public class ConnectUserPosRequest {
    private String connect_type;
    private String email;
    private String username;
    private String password;
    private String create_new;

    public void setConnect_type(String connect_type) { this.connect_type = connect_type; }
    public void setEmail(String email) { this.email = email; }
    public void setUsername(String username) { this.username = username; }
    public void setPassword(String password) { this.password = password; }
    public void setCreate_new(String create_new) { this.create_new = create_new; }
}
