/*
 * Turns an HLCard and a public key into a JSON token request and posts it on a new background
 * thread. The reply is parsed with Gson into an HLToken and passed to the caller's callback
 * through a main-looper Handler. getToken reads the URL and builds the body on the calling thread;
 * post then does the blocking HTTP work and returns the raw reply body or null. Calls share only
 * the final public key, so concurrent getToken calls each get their own thread and connection.
 */
package com.mitevel.intensify.heartland;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.R;
import com.mitevel.intensify.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Exchanges a card for a single-use token at the card token service whose URL is the string
 * resource heartland_token_url. This is a billing stand-in: the service named there is the
 * project's local stand-in backend, and no money moves.
 *
 * <p>Request: {@code POST <heartland_token_url>} with {@code Content-Type: application/json}:
 * <pre>
 * {"api_key": "&lt;public key&gt;", "object": "token", "token_type": "supt",
 *  "card": {"number": "4111111111111111", "exp_month": "12", "exp_year": "2030", "cvc": "123"}}
 * </pre>
 * Reply to an accepted card (HTTP 200):
 * <pre>
 * {"token_value": "supt_...", "token_type": "supt", "token_expire": "2030-01-01T00:00:00Z",
 *  "card": {"number": "411111******1111"}}
 * </pre>
 * Reply to a rejected card (any HTTP status): {@code {"error": {"code": "2", "message": "...",
 * "param": "card.number"}}}. Either reply becomes the HLToken handed to the callback; the callback
 * gets null when the service cannot be reached or does not answer with JSON. The callback runs on
 * the main thread.
 */
public class HeartlandToken {

    public static final String TAG = HeartlandToken.class.getSimpleName();
    /**
     * The limit applies to connecting and to reading separately. A silent service therefore fails
     * after about 15 s in either phase, and the callback then gets null.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface TokenCallback {
        void onComplete(HLToken token);
    }

    private final String publicKey;

    public HeartlandToken(String publicKey) {
        this.publicKey = publicKey;
    }

    public void getToken(final HLCard card, final TokenCallback callback) {
        // The URL and the body are built before the thread starts, so the resource lookup and the
        // card reads happen on the caller's thread.
        final String url = IntensifyApp.getInstance().getString(R.string.heartland_token_url);
        final String body = requestBody(card);
        // The Handler is created here but bound to the main looper, so getToken may be called from
        // any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HLToken token = null;
                try {
                    // A null reply string makes Gson return null, so a reply with no body also
                    // reaches the callback as null. A body that is not JSON throws and is only
                    // logged.
                    token = new Gson().fromJson(post(url, body), HLToken.class);
                } catch (Exception e) {
                    LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(Log.WARN, TAG, "getToken ", e);
                }
                // The result is copied into a final local because the inner Runnable can only
                // capture effectively final variables.
                final HLToken result = token;
                // The callback always runs, even after an exception, and on the main thread, so
                // onComplete may update views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(result);
                    }
                });
            }
        }).start();
    }

    private String requestBody(HLCard card) {
        JsonObject cardJson = new JsonObject();
        cardJson.addProperty("number", card.getNumber());
        // Month and year are sent as unpadded strings; month 3 becomes "3".
        cardJson.addProperty("exp_month", String.valueOf(card.getExpMonth()));
        cardJson.addProperty("exp_year", String.valueOf(card.getExpYear()));
        cardJson.addProperty("cvc", card.getCvv());
        JsonObject request = new JsonObject();
        request.addProperty("api_key", publicKey);
        request.addProperty("object", "token");
        request.addProperty("token_type", "supt");
        request.add("card", cardJson);
        return request.toString();
    }

    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Writing the body and closing the stream sends the request; getResponseCode below
            // then waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection throws from getInputStream for status 400 and above, so such
            // replies are read from the error stream. This is how a rejected card's JSON still
            // reaches Gson.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream returns null when the server sent no body, and post then returns
            // null.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The reply is read in 4 KB chunks until the end of the stream, so a body of any
            // length is collected whole.
            while ((read = in.read(buffer)) != -1) {
                reply.write(buffer, 0, read);
            }
            in.close();
            // The reply is decoded as UTF-8, whatever charset its headers name.
            return reply.toString("UTF-8");
        } finally {
            // disconnect sits in finally, so the connection is released even when writing or
            // reading throws.
            connection.disconnect();
        }
    }
}
