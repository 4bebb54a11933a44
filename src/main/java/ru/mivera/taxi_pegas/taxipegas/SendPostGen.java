/*
 * Sends one POST off the main thread. The first argument is the URL and the second is the body,
 * sent as UTF-8; the whole reply body is read and decoded as UTF-8.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Отсылка POST запроса: execute(url, body); ответ сервера при HTTP 200, иначе null */
public class SendPostGen extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            byte[] data = params[1].getBytes("UTF-8");
            // The length counts encoded bytes, not characters: "é" is one character but two bytes.
            connection.setRequestProperty("Content-Length", Integer.toString(data.length));
            OutputStream os = connection.getOutputStream();
            os.write(data);
            connection.connect();
            // Any code other than 200, including 201 or 204, yields null, just as a network
            // failure does.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            return new String(baos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            // Malformed URLs and I/O failures both end here with null; fewer than two arguments
            // throw instead.
            return null;
        } finally {
            if (connection != null) {
                // Runs on every return path, including the early null for a non-200 code.
                connection.disconnect();
            }
        }
    }
}
