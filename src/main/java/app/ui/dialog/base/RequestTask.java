package app.ui.dialog.base;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * A request to the content server: the params are posted form-encoded to url, and the reply body
 * goes to the host activity's onAuthResult on the main thread. Positional requests
 * (request(funcid, args...)) go to the server's request endpoint with a tag that the reply echoes.
 */
public class RequestTask extends AsyncTask<String, Integer, String> {
    public static final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    /** Endpoint of the positional requests. */
    public static final String REQUEST_URL = "https://api.readingapp.example/v3/Serve/request";

    public final AuthListener listener;
    public HashMap params = new HashMap();
    public String url = REQUEST_URL;
    /** 1 = POST the params form-encoded. */
    public int method = 1;
    public String token = "";
    /** The requests started and not yet answered, which prepareNavigation cancels. */
    public static final Set<RequestTask> running = Collections.synchronizedSet(new HashSet<>());

    public RequestTask(AuthListener listener) {
        this.listener = listener;
    }

    public void setParams(HashMap params) {
        this.params = params;
    }

    /** Sends funcid with its arguments as a1, a2, ... and returns the tag the reply carries. */
    public String request(String funcid, String... args) {
        String[] all = new String[args.length + 1];
        all[0] = funcid;
        System.arraycopy(args, 0, all, 1, args.length);
        String tag = UUID.randomUUID().toString();
        params.put("tag", tag);
        executeOnExecutor(executor, all);
        return tag;
    }

    /** The URL with its scheme and host replaced by the "gzyydct.server" setting, when set. */
    public static String serverUrl(String url) {
        String server = System.getProperty("gzyydct.server");
        if (server == null || server.isEmpty()) return url;
        int start = url.indexOf("://");
        int path = start < 0 ? -1 : url.indexOf('/', start + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    @Override
    public void onPreExecute() {
        running.add(this);
    }

    /** Cancels every running request; their replies are dropped. */
    public static void cancelAll() {
        synchronized (running) {
            for (RequestTask task : running) task.cancel(true);
            running.clear();
        }
    }

    @Override
    public void onCancelled(String body) {
        running.remove(this);
    }

    /** A connection to the URL, through the server setting, with the app's timeouts. */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    @Override
    public String doInBackground(String... args) {
        if (args.length > 0) {
            params.put("funcid", args[0]);
            for (int i = 1; i < args.length; i++) params.put("a" + i, args[i]);
        }
        try {
            StringBuilder body = new StringBuilder();
            for (Object o : params.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            HttpURLConnection conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try (InputStream in = conn.getInputStream()) {
                return readAll(in);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buffer.write(b, 0, n);
        return buffer.toByteArray();
    }

    @Override
    public void onPostExecute(String body) {
        running.remove(this);
        listener.onAuthResult(this, new AuthResult(body, token));
    }

    public interface AuthListener {
        void onAuthResult(RequestTask task, AuthResult result);

        void onMessage(String message);

        void onAuthMessage(String message);

        void onStatusChanged(String status, int first, int second);
    }

    /** The raw reply body, and the token handed to the callback ("" = none). */
    public static class AuthResult {
        public final String data;
        public String token;

        public AuthResult(String data, String token) {
            this.data = data;
            this.token = token;
        }
    }
}
