/*
 * Only the JSON POST that GardenLogActivity sends its requests through.
 */
package com.lanvovel.online.recharge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class RechargeActivity {
    /**
     * Posts body as UTF-8 JSON and parses the reply as a JSONObject; a reply other than 2xx, an
     * I/O failure or a reply that is not a JSON object is thrown.
     */
    static JSONObject post(String url, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
            conn.setRequestMethod("POST"); conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream(); os.write(body.toString().getBytes("UTF-8")); os.close();
            int code = conn.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            InputStream is = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int n;
            while ((n = is.read(buffer)) > 0) out.write(buffer, 0, n);
            is.close();
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
