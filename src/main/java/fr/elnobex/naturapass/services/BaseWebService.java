/*
 * Sends HTTP requests with HttpURLConnection and wraps the status code and body text in a
 * WebResponse. Every public call goes through request, which builds the full url, sets timeouts,
 * the JSON Accept header and the cookie, writes a JSON body or a multipart form, then reads the
 * body or the error stream. getInstance makes a new object on each call holding only its timeout,
 * so instances share no state.
 */
package fr.elnobex.naturapass.services;

import android.content.Context;
import android.text.TextUtils;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Calls the API server, whose address is the api_server setting. Relative urls are joined to it;
 * the session saved at sign-in is sent as the "sid" cookie, except by the WithoutSession forms.
 * A server that can't be reached answers code 1000.
 */
public class BaseWebService {
    /**
     * Put into WebResponse when an IOException stops the request; it lies outside the range of
     * HTTP status codes, so callers can tell it from a server answer.
     */
    public static final int NO_CONNECTION = 1000;
    /**
     * Separates the parts of a multipart body; writeMultipart writes it before each part and in
     * the closing line.
     */
    private static final String BOUNDARY = "----npform7d91a";

    private final int timeoutMillis;

    private BaseWebService(int timeoutSeconds) {
        timeoutMillis = timeoutSeconds * 1000;
    }

    public static BaseWebService getInstance() {
        // Default of 30 s, used for connecting and for each read.
        return new BaseWebService(30);
    }

    /** @param timeoutSeconds connect and read timeout */
    public static BaseWebService getInstance(int timeoutSeconds) {
        return new BaseWebService(timeoutSeconds);
    }

    private static Context context() {
        return NaturapassApplication.getContext();
    }

    public static String getBaseImageUrl() {
        return context().getString(R.string.image_server);
    }

    public static String getBaseChatUrl() {
        return context().getString(R.string.chat_server);
    }

    /**
     * The boolean passed to request decides whether the session cookie is added.
     */
    public WebResponse get(String url) {
        return request("GET", url, null, true);
    }

    public WebResponse getWithoutSession(String url) {
        return request("GET", url, null, false);
    }

    /** An absolute url on another server, without the session. */
    public WebResponse getOtherServer(String url) {
        return request("GET", url, null, false);
    }

    public WebResponse delete(String url) {
        return request("DELETE", url, null, true);
    }

    /** @param body a JSON object or its text; null sends no body */
    public WebResponse post(String url, Object body) {
        return request("POST", url, body, true);
    }

    public WebResponse postWithoutSession(String url, Object body) {
        return request("POST", url, body, false);
    }

    public WebResponse put(String url, Object body) {
        return request("PUT", url, body, true);
    }

    public WebResponse putWithoutSession(String url, Object body) {
        return request("PUT", url, body, false);
    }

    /**
     * A multipart form. A value written "name--/path/of/file" (see
     * CommonMethods.getFileNameBaseOnTime) sends that file under the name; other values are fields.
     */
    public WebResponse postFile(String url, Map<String, String> values) {
        return request("POST", url, values, true);
    }

    public WebResponse postFileWithoutSession(String url, Map<String, String> values) {
        return request("POST", url, values, false);
    }

    private WebResponse request(String method, String url, Object body, boolean withSession) {
        HttpURLConnection connection = null;
        try {
            // Any url starting with "http" is used as is, https included; others are appended to
            // the api_server text, e.g. "v2/x" becomes api_server followed by "v2/x". Only spaces
            // are encoded.
            String fullUrl = url.startsWith("http") ? url : context().getString(R.string.api_server) + url;
            connection = (HttpURLConnection) new URL(fullUrl.replace(" ", "%20")).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestProperty("Accept", "application/json");
            String session = PreferenceManager.getSessionID(context());
            // An empty saved session sends no cookie even when withSession is true.
            if (withSession && !TextUtils.isEmpty(session)) {
                connection.setRequestProperty("Cookie", "sid=" + session);
            }
            // A Map is tested first, so a Map passed to post or put is sent as a form too; any
            // other non-null body is sent as the UTF-8 bytes of its toString.
            if (body instanceof Map) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                writeMultipart(connection, (Map<?, ?>) body);
            } else if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
            }
            // getResponseCode sends the request and waits for the answer.
            int code = connection.getResponseCode();
            // For codes of 400 and up the text is in the error stream, which can be null; the
            // content is then an empty string.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new WebResponse(code, in == null ? "" : read(in));
        } catch (IOException e) {
            Logger.d(BaseWebService.class.getName(), method + " " + url, e);
            return new WebResponse(NO_CONNECTION, context().getString(R.string.common_request_error));
        } finally {
            // Runs after the body has been fully read, on success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes each entry as one part opened by the boundary line and ended by CRLF, then the
     * closing boundary. The stream is flushed, not closed; getResponseCode in request completes
     * the upload.
     */
    private static void writeMultipart(HttpURLConnection connection, Map<?, ?> values) throws IOException {
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String value = String.valueOf(entry.getValue());
            // The first "--" splits name from path: "photo.jpg--/sdcard/a.jpg" gives filename
            // "photo.jpg" and file "/sdcard/a.jpg". cut > 0 skips a value that starts with "--".
            int cut = value.indexOf("--");
            File file = cut > 0 ? new File(value.substring(cut + 2)) : null;
            out.writeBytes("--" + BOUNDARY + "\r\n");
            // If the path is not an existing file, the whole value, separator included, is sent as
            // a text field.
            if (file != null && file.isFile()) {
                out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                        + value.substring(0, cut) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies the file in 8 KB chunks until read returns -1; the finally closes the
                    // file even when a write fails.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                out.write(value.getBytes("UTF-8"));
            }
            out.writeBytes("\r\n");
        }
        out.writeBytes("--" + BOUNDARY + "--\r\n");
        out.flush();
    }

    /**
     * Reads the whole stream into memory, closes it, then decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
