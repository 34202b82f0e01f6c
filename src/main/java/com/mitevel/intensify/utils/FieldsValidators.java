/*
 * Static checks for an email field and its confirmation; both trim surrounding spaces and treat a
 * null as invalid or unequal.
 */
package com.mitevel.intensify.utils;

import android.util.Patterns;

public class FieldsValidators {

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean areEmailsSame(String email, String emailConfirm) {
        return email != null && emailConfirm != null && email.trim().equalsIgnoreCase(emailConfirm.trim());
    }
}
