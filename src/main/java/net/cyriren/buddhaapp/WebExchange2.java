/*
 * Performs one HTTP exchange with the server in two ways. As a task, it stores the body in loaded
 * before calling the listener. Through the static load, other background tasks call it directly. A
 * failed task yields an empty string, not an exception, so callers must treat "" as no data.
 */
package net.cyriren.buddhaapp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the web service: a GET when params is "", else a form POST of params as given.
 * The answer's body lands in loaded, then the listener is called on the main thread.
 */
public class WebExchange2 extends AsyncTask<Void, Void, String> {

    String url, params;
    /**
     * Starts empty, so reading it before onPostExecute gives "".
     */
    String loaded = "";
    OnUpdateListener listener;

    WebExchange2(String url, String params) {
        this.url = url;
        this.params = params;
    }

    public void setUpdateListener(OnUpdateListener listener) { this.listener = listener; }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return load(url, params);
        } catch (IOException e) {
            Log.d("mylog2", "exchange failed " + url + " " + e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        loaded = result;
        // The listener is optional. Without one, the result is only kept in loaded.
        if (listener != null) listener.onUpdate();
    }

    /**
     * The body of the answer to url; params, when not "", are posted as a form.
     */
    static String load(String url, String params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // An empty params string selects GET. Any other value turns the request into a POST
            // and is sent byte for byte, so it must already be form-encoded.
            if (!params.equals("")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops when read returns -1 at end of stream. With a non-empty buffer,
            // InputStream.read does not return 0 before the end.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } finally {
            // The connection is closed even when reading throws, and the IOException still reaches
            // the caller.
            connection.disconnect();
        }
    }
}
