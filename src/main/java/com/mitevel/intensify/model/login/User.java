/*
 * User profile in which every field has a getter and pos_identity is the only field with a setter.
 */
package com.mitevel.intensify.model.login;

/**
 * The logged-in user (user_data of login, register, profile and save-profile replies). auth_token is
 * issued by the server at login/registration and sent back in every request's auth (see LoginAuthData).
 */
public class User {
    private int app_user_id;
    private String email;
    private String firstName;
    private String surname;
    private String birthday;
    private String phone;
    private String gender;
    private String language_code;
    private String barcode;
    /**
     * money and points arrive as strings, so parse them before any arithmetic.
     */
    private String money;
    private String points;
    /**
     * An int that defaults to 0 and is the only value the app can change after parsing.
     */
    private int pos_identity;
    private String auth_token;

    public int getApp_user_id() { return app_user_id; }
    public String getEmail() { return email; }
    public String getFirstName() { return firstName; }
    public String getSurname() { return surname; }
    public String getBirthday() { return birthday; }
    public String getPhone() { return phone; }
    public String getGender() { return gender; }
    public String getLanguage_code() { return language_code; }
    public String getBarcode() { return barcode; }
    public String getMoney() { return money; }
    public String getPoints() { return points; }
    public int getPos_identity() { return pos_identity; }
    public void setPos_identity(int pos_identity) { this.pos_identity = pos_identity; }
    public String getAuth_token() { return auth_token; }

    /**
     * Joins the two names with one space. A null part appears as the text null: firstName "A" with
     * a null surname gives "A null".
     */
    public String getFullName() { return firstName + " " + surname; }
}
