/*
 * Answers JSON posted to /stamp, /verify, /finish and /restore. Stamp issues a token for a user
 * and a product, verify stores a receipt whose developerPayload and productId match the stamp,
 * finish closes a paid stamp, and restore lists a user's paid, unfinished stamps. A Refusal sets
 * the HTTP status, any other error gives 400, and in both cases the body is the error message as a
 * JSON string.
 */
package com.callalin.stamp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in for the payment ("stamp") server: HTTP on 127.0.0.1 at a free port, stamps in memory. */
public class StampServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, JSONObject> stamps = new LinkedHashMap<String, JSONObject>();

    public StampServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getDomain() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            answer = answer(exchange.getRequestURI().getPath().substring(1), new JSONObject(body)).toString();
        } catch (Exception e) {
            status = e instanceof Refusal ? ((Refusal) e).status : 400;
            answer = JSONObject.quote(e.getMessage());
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JSONObject answer(String api, JSONObject in) throws Exception {
        if (api.equals("stamp")) {
            String token = UUID.randomUUID().toString();
            stamps.put(token, new JSONObject().put("userId", need(in, "userId")).put("productId", need(in, "productId")));
            return new JSONObject().put("stampToken", token);
        }
        if (api.equals("restore")) {
            String userId = need(in, "userId");
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONObject> stamp : stamps.entrySet()) {
                JSONObject s = stamp.getValue();
                if (s.getString("userId").equals(userId) && s.has("receipt") && !s.has("finished")) {
                    list.put(new JSONObject().put("stampToken", stamp.getKey()).put("productId", s.getString("productId")));
                }
            }
            return new JSONObject().put("stamps", list);
        }
        String token = need(in, "stampToken");
        JSONObject stamp = stamps.get(token);
        refuse(stamp == null || !api.matches("verify|finish"), 404, "unknown stamp token or api");
        refuse(stamp.has("finished"), 409, "stamp is finished");
        String productId = stamp.getString("productId");
        if (api.equals("verify")) {
            refuse(!productId.equals(in.optString("productId")), 400, "productId does not match the stamp");
            if (in.has("receipt")) {
                JSONObject receipt = new JSONObject(in.getString("receipt"));
                refuse(!token.equals(receipt.optString("developerPayload")) || !productId.equals(receipt.optString("productId")),
                        400, "receipt does not match the stamp");
                stamp.put("receipt", in.getString("receipt"));
            }
        }
        refuse(!stamp.has("receipt"), 402, "stamp is not paid");
        if (api.equals("finish")) {
            stamp.put("finished", true);
        }
        return new JSONObject().put("receipt", stamp.getString("receipt"));
    }

    private static String need(JSONObject in, String name) throws Refusal {
        refuse(in.optString(name).isEmpty(), 400, name + " is empty");
        return in.optString(name);
    }

    private static void refuse(boolean refused, int status, String message) throws Refusal {
        if (refused) {
            throw new Refusal(status, message);
        }
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
