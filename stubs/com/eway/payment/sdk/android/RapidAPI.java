// Stand-in for the eWAY Rapid SDK (not served here): stores the key and endpoint it is given, contacts no host, and marks each value as encrypted by this stand-in (no real encryption).
package com.eway.payment.sdk.android;

import com.eway.payment.sdk.android.beans.NVPair;
import com.eway.payment.sdk.android.entities.EncryptItemsResponse;
import com.eway.payment.sdk.android.entities.UserMessageResponse;

import java.io.IOException;
import java.util.ArrayList;

public class RapidAPI {

    /** Prefix of every value encryptValues returns. */
    private static final String ENCRYPTED_PREFIX = "standin-encrypted:";

    public static String PublicAPIKey;
    public static String RapidEndpoint;

    /**
     * Each item comes back under its name with its value marked by ENCRYPTED_PREFIX. Without a
     * key or an endpoint the SDK is not configured.
     */
    public static EncryptItemsResponse encryptValues(ArrayList<NVPair> values) throws IOException, RapidConfigurationException {
        if (PublicAPIKey == null || PublicAPIKey.isEmpty() || RapidEndpoint == null || RapidEndpoint.isEmpty()) {
            throw new RapidConfigurationException("Public API key and endpoint must be set");
        }
        ArrayList<NVPair> items = new ArrayList<>();
        for (NVPair pair : values) {
            items.add(new NVPair(pair.getName(), ENCRYPTED_PREFIX + pair.getValue()));
        }
        return new EncryptItemsResponse(items, null);
    }

    /**
     * One message per comma-separated error code, naming the code.
     */
    public static UserMessageResponse userMessage(String language, String errorCodes) {
        // The SDK fetches readable messages from the Rapid server in the given language; here
        // language is ignored and each code gives only its own text.
        ArrayList<String> messages = new ArrayList<>();
        if (errorCodes != null) {
            for (String code : errorCodes.split(",")) {
                messages.add("eWAY error " + code.trim());
            }
        }
        return new UserMessageResponse(messages);
    }
}
