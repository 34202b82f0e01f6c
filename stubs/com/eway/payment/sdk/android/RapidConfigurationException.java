// Stand-in for the eWAY Rapid SDK (not served here): thrown when the key or endpoint is missing.
package com.eway.payment.sdk.android;

public class RapidConfigurationException extends Exception {
    public RapidConfigurationException(String message) {
        super(message);
    }
}
