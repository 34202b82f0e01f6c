/*
 * Write-only Gson body made only of strings; each request fills just the fields it needs, and the
 * ones left null are left out of the JSON, so one class serves both bodies.
 */
package com.mitevel.intensify.model.register;

/**
 * Body of registerUser (with email and password) and of saveUserProfile (with app_user_id).
 */
public class RegisterRequest {
    /**
     * Held as text here, while EventRequest holds app_user_id as an Integer.
     */
    private String app_user_id;
    private String email;
    private String password;
    private String firstname;
    private String surname;
    private String gender;
    /**
     * Sent as whatever text the caller sets; this class imposes no date format.
     */
    private String birthday;
    private String phone;
    private String android_id;
    private String language_code;

    public void setApp_user_id(String app_user_id) { this.app_user_id = app_user_id; }
    public void setEmail(String email) { this.email = email; }
    public void setPassword(String password) { this.password = password; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public void setSurname(String surname) { this.surname = surname; }
    public void setGender(String gender) { this.gender = gender; }
    public void setBirthday(String birthday) { this.birthday = birthday; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setAndroid_id(String android_id) { this.android_id = android_id; }
    public void setLanguage_code(String language_code) { this.language_code = language_code; }
}
