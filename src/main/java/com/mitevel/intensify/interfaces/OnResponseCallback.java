/*
 * Callers cast data to the model type of their own call, as SoonFragment does with
 * EventsDatesResponse.
 */
package com.mitevel.intensify.interfaces;

/**
 * Answer of an ApiController call, on the main thread: onSuccess with the call's parsed response model,
 * onFailure when the server could not be reached or its reply was not a readable one.
 */
public interface OnResponseCallback {
    void onSuccess(Object data);

    void onFailure();
}
