/*
 * Performs one blocking HTTP GET against baseUrl and reports the outcome through a three-way
 * callback, invoked on the calling thread.
 */
package com.zennotec.voicecalculator.Utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the app-data server. callGet blocks, so callers run it on a thread of their own.
 */
public class CallAPI {
    /** The app-data server; a setting, so that a run can point it at another host. */
    public static String baseUrl = "http://appdata.example/";

    public interface ResultCallBack {
        void onSuccess(int code, String response);

        void onFailure(int code, String response);

        void onCancelled();
    }

    /**
     * GETs baseUrl + path, with "?" + query when query is not empty. A 2xx answer goes to
     * onSuccess, any other code or an I/O error (code -1) to onFailure, and an interrupted thread
     * to onCancelled.
     */
    public static void callGet(String query, String path, boolean useCaches, ResultCallBack callBack) {
        int code;
        String response;
        try {
            // An empty or null query adds no "?". path is appended as given, so baseUrl must end
            // with its own slash.
            URL url = new URL(baseUrl + path + (TextUtils.isEmpty(query) ? "" : "?" + query));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(useCaches);
            code = connection.getResponseCode();
            // Non-2xx answers carry their body on the error stream, which may be null; the
            // response is then "".
            InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            response = in == null ? "" : read(in);
            connection.disconnect();
        } catch (IOException e) {
            code = -1;
            // String.valueOf turns a null message into the text "null".
            response = String.valueOf(e.getMessage());
        }
        // This is checked only after the request finishes, so an interrupt does not cut the
        // request short; Thread.interrupted also clears the flag.
        if (Thread.interrupted()) {
            callBack.onCancelled();
        } else if (code / 100 == 2) {
            callBack.onSuccess(code, response);
        } else {
            callBack.onFailure(code, response);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The body is decoded as UTF-8, whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
