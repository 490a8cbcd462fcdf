// Stand-in for com.bravotra.sdk.networking.BravoTraRequest of the bundled BravoTra SDK (not served):
// POSTs a JSON body to a URL with HttpURLConnection on a background thread and reports the answer
// to an AsyncCallback (called on that thread).
package com.bravotra.sdk.networking;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BravoTraRequest {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private JSONObject data;

    /**
     * The context is not needed to send the request.
     */
    public BravoTraRequest(Context context, String url) {
        this.url = url;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void post(final AsyncCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    byte[] body = (data != null ? data.toString() : "").getBytes(UTF_8);
                    connection.setFixedLengthStreamingMode(body.length);
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    String content = "";
                    if (in != null) {
                        try {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] chunk = new byte[4096];
                            for (int n; (n = in.read(chunk)) != -1; ) {
                                buffer.write(chunk, 0, n);
                            }
                            content = new String(buffer.toByteArray(), UTF_8);
                        } finally {
                            in.close();
                        }
                    }
                    if (callback != null) {
                        callback.onComplete(code, content, connection.getHeaderFields());
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "BravoTraRequest");
        thread.start();
    }
}
