/*
 * Sends one JSON POST to a named stamp server endpoint on the shared executor and hands the
 * outcome back on the main thread through Callback, exactly once. The request body is the caller's
 * params plus the client ID and the ticket. The reply becomes either a parsed JSON object, for a
 * 2xx status with a valid body, or a StampApiError for everything else.
 */
package com.callalin.platform.store.billing.api;

import android.os.Handler;
import android.os.Looper;

import com.callalin.platform.store.NexonStore;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/** POSTs to the stamp server's api off the main thread; answers on it, an HTTP status as error code. */
public class StampApiRequest {
    public static void request(final String api, final JSONObject params, final Callback callback) {
        // Read on the calling thread, whereas the ticket and the server address are read later on
        // the worker thread.
        final String clientId = NexonStore.getClientId();
        // Created here so the answer is posted to the main thread, whichever thread runs the
        // request.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        NexonStore.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the connection fails before any status arrives.
                int code = -1;
                String body;
                try {
                    // Adds to the caller's own JSONObject, so the params object passed in is
                    // changed by the call.
                    params.put("clientId", clientId).put("ticket", NexonStore.getTicket());
                    URL url = new URL(NexonStore.getServerScheme() + "://" + NexonStore.getServerDomain() + "/" + api);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(params.toString().getBytes("UTF-8"));
                    out.close();

                    code = connection.getResponseCode();
                    // Non-2xx replies are read from the error stream; the \A delimiter makes
                    // next() return the whole body, and an empty body gives the empty string.
                    Scanner in = new Scanner(code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8");
                    body = in.useDelimiter("\\A").hasNext() ? in.next() : "";
                } catch (Exception e) {
                    // The exception text takes the body's place so that it reaches the error
                    // description.
                    body = e.toString();
                }

                final int status = code;
                final String text = body;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject response = null;
                        try {
                            // A non-2xx status, or a 2xx body that is not a JSON object, leaves
                            // response null; for example, 200 with a plain-text body becomes an
                            // error with code 200.
                            response = status / 100 == 2 ? new JSONObject(text) : null;
                        } catch (JSONException e) {
                        }
                        if (response != null) {
                            callback.onResponse(response);
                        } else {
                            callback.onError(new StampApiError(status, api + " failed", text));
                        }
                    }
                });
            }
        });
    }

    public interface Callback {
        void onResponse(JSONObject response);

        void onError(StampApiError error);
    }
}
