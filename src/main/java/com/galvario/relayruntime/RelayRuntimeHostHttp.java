/*
 * Makes a blocking HTTP request and returns the result as a JSON string instead of throwing. The
 * request JSON supplies only the method, the whole body is read as UTF-8, and any I/O failure
 * becomes a status-0 result with an error message.
 */
package com.galvario.relayruntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronous HTTP fetch. Response JSON: ok, status, text (UTF-8 body), optional error.
 */
public final class RelayRuntimeHostHttp {
    private RelayRuntimeHostHttp() {}

    /**
     * Only "method" is read from reqJson, and a null, empty or unparsable value leaves GET; for
     * example, {"method":"post"} becomes POST.
     */
    public static String hostHttpFetchSync(String url, String reqJson) {
        String method = "GET";
        if (reqJson != null && !reqJson.isEmpty()) {
            try {
                JSONObject rj = new JSONObject(reqJson);
                if (rj.has("method")) method = rj.optString("method", "GET").toUpperCase();
            } catch (Exception ignored) {}
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // An unrecognized method name makes this throw a ProtocolException, which the
            // IOException handler below catches.
            conn.setRequestMethod(method);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Only 2xx counts as ok. For other codes the error stream is read so the body still
            // reaches the caller, and a null stream leaves text empty.
            boolean ok = (code >= 200 && code < 300);
            InputStream is = ok ? conn.getInputStream() : conn.getErrorStream();
            String body = "";
            if (is != null) {
                byte[] buf = new byte[8192];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int n;
                while ((n = is.read(buf)) >= 0) {
                    bytes.write(buf, 0, n);
                }
                body = bytes.toString("UTF-8");
            }
            JSONObject out = new JSONObject();
            try {
                out.put("ok", ok);
                out.put("status", code);
                out.put("text", body);
            } catch (JSONException jx) {
                // A fixed literal keeps the output valid JSON even when building the object fails.
                return "{\"ok\":false,\"status\":0,\"text\":\"\",\"error\":\"json\"}";
            }
            return out.toString();
        } catch (IOException e) {
            try {
                JSONObject err = new JSONObject();
                err.put("ok", false);
                err.put("status", 0);
                err.put("text", "");
                // Status 0 marks that no HTTP response was received, as with a malformed URL, a
                // timeout or a refused connection.
                err.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
                return err.toString();
            } catch (Exception ex) {
                return "{\"ok\":false,\"status\":0,\"text\":\"\",\"error\":\"fetch failed\"}";
            }
        } finally {
            // Runs on every path, including each early return.
            if (conn != null) conn.disconnect();
        }
    }
}
