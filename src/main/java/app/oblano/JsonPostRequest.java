/*
 * Sends one JSON POST on a new background thread and delivers the outcome to a ResponseCallback on
 * the main thread. Which constructor is used fixes whether the body is an object or an array.
 * executeInternal opens the connection, writes the body, and posts one of three outcomes: the
 * parsed body for HTTP 200, the status code for any other status, or code 0 with the exception
 * message for I/O and JSON errors.
 */
package app.oblano;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础 JSON POST 请求：在子线程中执行，结果回调到主线程
 */
public class JsonPostRequest {
    public final String url;
    /**
     * Each constructor sets the other body field to null, so at most one is non-null; a null
     * argument leaves both null and no body is written.
     */
    public final JSONObject jsonObjectParams;
    public final JSONArray jsonArrayParams;
    public final ResponseCallback callback;
    // 主线程Handler：用于在主线程回调结果
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 构造函数：传入请求信息和回调
     */
    public JsonPostRequest(String url, JSONArray jsonArrayParams, ResponseCallback callback) {
        this.url = url;
        this.jsonObjectParams = null;
        this.jsonArrayParams = jsonArrayParams;
        this.callback = callback;
    }

    /**
     * 构造函数：传入请求信息和回调
     */
    public JsonPostRequest(String url, JSONObject jsonObjectParams, ResponseCallback callback) {
        this.url = url;
        this.jsonObjectParams = jsonObjectParams;
        this.jsonArrayParams = null;
        this.callback = callback;
    }

    /**
     * Used for every status other than 200; for example, a 404 arrives as onError(404, "Network
     * Error").
     */
    private void dispatchError(int errorCode) {
        callback.onError(errorCode, "Network Error");
    }

    /**
     * Exceptions are reported with code 0, which is never an HTTP status, along with their
     * message, which can be null.
     */
    private void dispatchException(Exception e) {
        callback.onError(0, e.getMessage());
    }

    private void dispatchResponse(JSONObject jsonResponse) {
        callback.onResponse(jsonResponse);
    }

    /**
     * Runs the whole request synchronously. Android forbids network access on the main thread, so
     * callers go through start().
     */
    public final void executeInternal() {
        HttpURLConnection conn = null;
        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection) requestUrl.openConnection();

            // POST 核心
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("POST");
            // Connecting and reading can each wait up to 10000 ms; a timeout throws an
            // IOException, which ends in dispatchException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // ===== 请求头 =====
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Encoding", "identity");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");

            // 附加请求头（当前为空）
            Map<String, Object> params = new HashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                conn.setRequestProperty(entry.getKey(), (String) entry.getValue());
            }

            conn.connect();

            // ===== POST body =====
            if (jsonArrayParams != null) {
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                writer.write(jsonArrayParams.toString());
                writer.flush();
                writer.close();
                os.close();
            } else if (jsonObjectParams != null) {
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                writer.write(jsonObjectParams.toString());
                writer.flush();
                writer.close();
                os.close();
            }

            if (FunSdk.impl.isDebug()) {
                Log.e("OblaNoSdk", "=========JsonObjectRequest POST requestUrl = " + url + ", jsonArrayParams = " + jsonArrayParams);
                Log.e("OblaNoSdk", "=========JsonObjectRequest POST requestUrl = " + url + ", jsonObjectParams = " + jsonObjectParams);
            }
            // Blocks until the status line arrives.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = ReportPrefs.readStream(conn.getInputStream());
                if (FunSdk.impl.isDebug()) {
                    Log.e("OblaNoSdk", "=========JsonObjectRequest POST requestUrl = " + url + ", response = " + response);
                }

                // A 200 body that is not a JSON object throws JSONException here and is reported
                // as a code-0 error, not as a response.
                JSONObject jsonResponse = new JSONObject(response);
                // Every callback is posted to the main looper, so callback code can touch the UI.
                mainHandler.post(() -> dispatchResponse(jsonResponse));
            } else {
                mainHandler.post(() -> dispatchError(responseCode));
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            if (FunSdk.impl.isDebug()) {
                Log.e("OblaNoSdk", "=========JsonObjectRequest POST  requestUrl = " + url + ", error = " + e.getMessage());
            }
            mainHandler.post(() -> dispatchException(e));
        } finally {
            // Closes the streams and the socket whether the request succeeded or not.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 在子线程中执行请求
     */
    public void start() {
        // Each call starts a new thread, so calling start twice sends the request twice.
        new Thread(this::executeInternal).start();
    }

    /**
     * 响应回调接口
     */
    public interface ResponseCallback {
        void onResponse(JSONObject response);

        void onError(int errorCode, String errorMsg);
    }

}
