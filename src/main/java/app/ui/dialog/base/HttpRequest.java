package app.ui.dialog.base;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A call to an outside HTTP service (not the content server): the body is sent with the given
 * headers (method 4 = POST, otherwise GET), and the reply body goes to the callback's onFetched on
 * the main thread, or the error text to onFailed. The "gzyydct.server" setting redirects it like
 * the content server's requests.
 */
public class HttpRequest extends AsyncTask<String, Integer, HttpRequest.Response> {
    public final String url;
    public final int method;
    public final HashMap<String, String> headers;
    public final String body;
    public final ResponseCallback callback;

    public HttpRequest(String url, int method, HashMap<String, String> headers, String body, ResponseCallback callback) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.callback = callback;
    }

    @Override
    public Response doInBackground(String... args) {
        Response response = new Response();
        try {
            HttpURLConnection conn = RequestTask.open(url);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    // The body is sent plain, so a declared content encoding would be wrong.
                    if (!"Content-Encoding".equalsIgnoreCase(e.getKey())) conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (method == 4) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
                }
            }
            response.code = conn.getResponseCode();
            try (InputStream in = response.code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                response.body = in == null ? "" : RequestTask.readAll(in);
            } finally {
                conn.disconnect();
            }
            if (response.code >= 400) response.error = "HTTP " + response.code;
        } catch (IOException e) {
            e.printStackTrace();
            response.error = e.toString();
        }
        return response;
    }

    @Override
    public void onPostExecute(Response response) {
        if (callback == null) return;
        if (response.error != null) callback.onFailed(response.error);
        else callback.onFetched(this, response);
    }

    public interface ResponseCallback {
        void onUrlStart(URL url);

        void onProgressUpdate(URL url, int downloaded, int total);

        void onFailed(String errMsg);

        void onFetched(HttpRequest task, Response response);
    }

    public static class Response {
        public int code;
        public String body = "";
        public String error;
    }
}
