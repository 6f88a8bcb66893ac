package tv.yixia.component.third.net.request;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import tv.yixia.component.third.net.callback.StringCallback;
import tv.yixia.component.third.net.model.NetException;
import tv.yixia.component.third.net.model.NetResponse;

/**
 * Stand-in for the yixia network library's POST request: the params go out as a JSON body on a
 * background thread, and the callback comes on the main thread.
 */
public class PostRequest {

    private final String url;
    private final Map<String, Object> params = new HashMap<>();
    private String submitType = "application/json; charset=utf-8";
    private Object tag;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest addObjectParams(Map<String, Object> map) {
        params.putAll(map);
        return this;
    }

    public PostRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostRequest submitType(String submitType) {
        this.submitType = submitType;
        return this;
    }

    public void enqueue(StringCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String body = execute();
                main.post(() -> callback.onSuccess(new NetResponse<>(body)));
            } catch (IOException e) {
                main.post(() -> callback.onFailure(new NetException(e.toString())));
            }
        }, "NetGo " + tag).start();
    }

    private String execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", submitType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
