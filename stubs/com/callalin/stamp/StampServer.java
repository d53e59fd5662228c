package com.callalin.stamp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the payment ("stamp") server: HTTP on 127.0.0.1 at a free port, stamps kept in
 * memory. It serves stamp, verify, finish and restore, and refuses what does not fit: an empty user
 * or product (400), an unknown token (404), a receipt whose payload or product does not match
 * (400), an unpaid stamp (402) and a finished one (409).
 */
public class StampServer {
    private final HttpServer server;
    private final Map<String, Stamp> stamps = new LinkedHashMap<String, Stamp>();

    public StampServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                JSONObject answer;
                try {
                    answer = answer(exchange.getRequestURI().getPath().substring(1), new JSONObject(read(exchange.getRequestBody())));
                } catch (Refusal e) {
                    status = e.status;
                    answer = new JSONObject();
                    try {
                        answer.put("message", e.getMessage());
                    } catch (Exception ignored) {
                    }
                } catch (Exception e) {
                    status = 400;
                    answer = new JSONObject();
                }
                byte[] body = answer.toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    /** host:port, for NexonStore.setServerDomain. */
    public String getDomain() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject answer(String api, JSONObject in) throws Exception {
        if ("stamp".equals(api)) {
            String token = UUID.randomUUID().toString();
            stamps.put(token, new Stamp(need(in, "userId"), need(in, "productId")));
            return new JSONObject().put("stampToken", token);
        }
        if ("restore".equals(api)) {
            String userId = need(in, "userId");
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Stamp> entry : stamps.entrySet()) {
                Stamp stamp = entry.getValue();
                if (stamp.userId.equals(userId) && stamp.receipt != null && !stamp.finished) {
                    list.put(new JSONObject().put("stampToken", entry.getKey()).put("productId", stamp.productId));
                }
            }
            return new JSONObject().put("stamps", list);
        }

        String token = need(in, "stampToken");
        Stamp stamp = stamps.get(token);
        if (stamp == null) {
            throw new Refusal(404, "unknown stamp token");
        }
        if (stamp.finished) {
            throw new Refusal(409, "stamp is finished");
        }
        if ("verify".equals(api)) {
            if (!stamp.productId.equals(in.optString("productId"))) {
                throw new Refusal(400, "productId does not match the stamp");
            }
            if (in.has("receipt")) {
                JSONObject receipt = new JSONObject(in.getString("receipt"));
                if (!token.equals(receipt.optString("developerPayload")) || !stamp.productId.equals(receipt.optString("productId"))) {
                    throw new Refusal(400, "receipt does not match the stamp");
                }
                stamp.receipt = in.getString("receipt");
            }
        } else if (!"finish".equals(api)) {
            throw new Refusal(404, "unknown api " + api);
        }
        if (stamp.receipt == null) {
            throw new Refusal(402, "stamp is not paid");
        }
        stamp.finished = "finish".equals(api);
        return new JSONObject().put("receipt", stamp.receipt);
    }

    private static String need(JSONObject in, String name) throws Refusal {
        String value = in.optString(name);
        if (value.isEmpty()) {
            throw new Refusal(400, name + " is empty");
        }
        return value;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static class Stamp {
        final String userId;
        final String productId;
        String receipt;
        boolean finished;

        Stamp(String userId, String productId) {
            this.userId = userId;
            this.productId = productId;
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
