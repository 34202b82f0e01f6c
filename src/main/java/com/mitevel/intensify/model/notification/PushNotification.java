/*
 * Serializable push message that holds a MESSAGE_TYPE, message text, a string message_id, an int
 * id and a next_url. All fields are read-only.
 */
package com.mitevel.intensify.model.notification;

import java.io.Serializable;

public class PushNotification implements Serializable {
    private MESSAGE_TYPE message_type;
    private String message;
    private String message_id;
    private int id;
    private String next_url;

    public MESSAGE_TYPE getMessage_type() { return message_type; }
    public String getMessage() { return message; }
    public String getMessage_id() { return message_id; }
    public int getId() { return id; }
    public String getNext_url() { return next_url; }

    /** MainActivity switches on it: movie, event open the event id; gift the gift id; url next_url; profile the profile;
     * account the account. */
    public enum MESSAGE_TYPE {
        /**
         * The lowercase constant names are what name() and valueOf use, so renaming one changes
         * which text maps to it.
         */
        movie, event, general, gift, contest, url, text, points, money, profile, booking, news, beacon, account
    }
}
