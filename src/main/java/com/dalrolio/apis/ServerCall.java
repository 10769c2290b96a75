/*
 * Sends the app's requests to the backend, each action appended to Constants.SERVER_URL. getURL
 * puts the JSON into the query string, while postURL and Register build a request body and hand it
 * to post, which streams that body with a fixed length. Every path ends in read, which turns the
 * response or error body into a UTF-8 string and closes the connection. getURL and Register print
 * an IOException and return "", but postURL passes it to the caller. Each call blocks on the
 * network, so it has to run off the Android main thread.
 */
package com.dalrolio.apis;

import android.graphics.Bitmap;

import com.dalrolio.common.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** The backend's HTTP calls: each action is a path under Constants.SERVER_URL. */
public class ServerCall {

    /**
     * Separates the multipart parts: each part opens with "--" plus this text, and the body closes
     * with "--" plus this text plus "--".
     */
    private static final String BOUNDARY = "----dalrolioFormBoundary";

    /** GETs the action with the json as query parameter "json"; "" when the call fails. */
    public static String getURL(String action, String json) {
        try {
            // URLEncoder form-encodes the JSON, so a space becomes "+" and braces become "%7B" and
            // "%7D". The action is appended exactly as given.
            URL url = new URL(Constants.SERVER_URL + action + "?json="
                    + URLEncoder.encode(json, "UTF-8"));
            // The request goes out when read asks for the response code. Nothing is sent before
            // that point.
            return read((HttpURLConnection) url.openConnection());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** POSTs the json as the request body. */
    public static String postURL(String action, String json) throws IOException {
        // Unlike getURL and Register, a network failure here reaches the caller as IOException. A
        // null json throws NullPointerException.
        return post(action, "application/json; charset=UTF-8", json.getBytes("UTF-8"));
    }

    /**
     * POSTs multipart/form-data: a "json" part and, when image is not null, an "image" part
     * in mimeType; "" when the call fails.
     */
    public static String Register(String action, String json, Bitmap image, String mimeType) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The JSON part comes first. Multipart headers end in CRLF, and an empty line divides
            // a part's headers from its content.
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"json\"\r\n"
                    + "Content-Type: application/json; charset=UTF-8\r\n\r\n" + json + "\r\n")
                    .getBytes("UTF-8"));
            if (image != null) {
                // A null mimeType is sent as image/jpeg.
                String type = mimeType == null ? "image/jpeg" : mimeType;
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"image\";"
                        + " filename=\"image\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes("UTF-8"));
                // Only the exact text "image/png" selects PNG. Any other type string is encoded as
                // JPEG at quality 90, and PNG ignores the quality value.
                image.compress(type.equals("image/png") ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG, 90, body);
                // This CRLF ends the image bytes so the next boundary starts on its own line.
                body.write("\r\n".getBytes("UTF-8"));
            }
            // The closing delimiter ends the form. Without it the server cannot tell where the
            // last part stops.
            body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            // The header has to name the same BOUNDARY that divides the body.
            return post(action, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String post(String action, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.SERVER_URL + action)
                .openConnection();
        // setDoOutput must be called before getOutputStream, or the connection refuses to take a
        // body.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        // The declared length is body.length, and exactly that many bytes are written next.
        // Because the length is fixed, the connection can stream the body without buffering it
        // first.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        // Closing the stream completes the body before read asks for the response.
        out.close();
        return read(connection);
    }

    /** The response body, also for an error status. */
    private static String read(HttpURLConnection connection) throws IOException {
        // For a status of 400 or more, getInputStream would throw, so the error stream is read
        // instead and the caller receives the server's error text. getErrorStream may be null, and
        // the result is then "".
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
                : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // Disconnecting after the body has been drained frees the connection on every path that
        // reaches this line.
        connection.disconnect();
        return body.toString("UTF-8");
    }
}
