// Stand-in for the eWAY Rapid SDK (not served here): the messages RapidAPI.userMessage gives for error codes.
package com.eway.payment.sdk.android.entities;

import java.util.ArrayList;

public class UserMessageResponse {
    private final ArrayList<String> errorMessages;

    public UserMessageResponse(ArrayList<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public ArrayList<String> getErrorMessages() {
        return errorMessages;
    }
}
