/*
 * Static helper that wraps a request model, and optionally the login auth, into the envelope that
 * every ApiController call posts.
 */
package com.mitevel.intensify.server.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mitevel.intensify.model.login.LoginAuthData;

/**
 * Builds the JSON body of every ApiController call:
 * <pre>{"data": {...the request model...}, "auth": {"app_user_id": 12, "auth_token": "..."}}</pre>
 * "data" is the request model as Gson writes it (null fields left out; null data gives "data": null).
 * The boolean says whether the login auth goes in: true puts the given auth (what
 * StorageManager.prepareLoginAuthData() returns, null for a guest) under "auth"; false, or a null auth,
 * leaves "auth" out, as createRequest(data) does. The server takes the user of its private calls from "auth".
 */
public class RequestGenerator {

    /**
     * A single shared Gson with default settings, which is why null fields drop out of both data
     * and auth.
     */
    private static final Gson gson = new Gson();

    /**
     * For calls that need no login; the same as passing withAuth as false.
     */
    public static JsonObject createRequest(Object data) {
        return createRequest(data, null, false);
    }

    public static JsonObject createRequest(Object data, LoginAuthData auth, boolean withAuth) {
        // A new object for every call, because ApiController serializes it later on a worker
        // thread and two calls must not share one body.
        JsonObject request = new JsonObject();
        request.add("data", gson.toJsonTree(data));
        if (withAuth && auth != null) {
            request.add("auth", gson.toJsonTree(auth));
        }
        return request;
    }
}
