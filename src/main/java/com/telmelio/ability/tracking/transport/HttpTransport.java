package com.telmelio.ability.tracking.transport;

import com.telmelio.ability.tracking.util.TrackingLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import kotlin.text.Charsets;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;
import kotlin.io.TextStreamsKt;

/**
 * After the null checks on its arguments, post() does not throw: any failure comes back as an
 * HttpResponse with status -1.
 */
public class HttpTransport {
    private final long timeoutMs;

    public HttpTransport(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    private final byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(baos);
        try {
            gz.write(bytes);
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                CloseableKt.closeFinally(gz, t);
            }
        }
        // Closing writes the gzip trailer, so the buffer is read only after close; reading it
        // earlier would give a truncated stream.
        gz.close();
        return baos.toByteArray();
    }

    public HttpResponse post(String endpoint, String token, byte[] body, boolean gzip) {
        endpoint.getClass();
        token.getClass();
        body.getClass();
        HttpURLConnection activeConnection = null;
        try {
            // The body is compressed before the connection opens, so the Content-Encoding header
            // set below matches the bytes written.
            if (gzip) {
                body = gzip(body);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            // Timeouts below 1 ms, including 0, which HttpURLConnection treats as no timeout, are
            // raised to 1 ms.
            int connectTimeout = (int) this.timeoutMs;
            connection.setConnectTimeout(connectTimeout < 1 ? 1 : connectTimeout);
            int readTimeout = (int) this.timeoutMs;
            connection.setReadTimeout(readTimeout < 1 ? 1 : readTimeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (gzip) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            connection.setRequestProperty("Accept", "application/json");
            // Only a fully configured connection is disconnected on failure.
            activeConnection = connection;
            OutputStream outputStream = connection.getOutputStream();
            try {
                outputStream.write(body);
            } catch (Throwable t) {
                try {
                    throw t;
                } catch (Throwable th) {
                    CloseableKt.closeFinally(outputStream, t);
                    throw th;
                }
            }
            outputStream.close();
            int statusCode = connection.getResponseCode();
            InputStream inputStream;
            // Non-2xx bodies come from the error stream, because getInputStream throws for 4xx and
            // 5xx responses.
            if (200 <= statusCode && statusCode < 300) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();
            }
            String text = "";
            // getErrorStream may return null when there is no body; text then stays empty and json
            // stays null.
            if (inputStream != null) {
                try {
                    text = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8)));
                } catch (Throwable t) {
                    try {
                        throw t;
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(inputStream, t);
                        throw th;
                    }
                }
                inputStream.close();
            }
            JSONObject json = null;
            try {
                if (!StringsKt.isBlank(text)) {
                    json = new JSONObject(text);
                }
            } catch (Exception e) {
                // A body that is not JSON is left out of the response.
            }
            // Retry-After is passed through as raw header text and is null when the header is
            // absent.
            return new HttpResponse(statusCode, json, connection.getHeaderField("Retry-After"), false, null);
        } catch (Throwable t) {
            TrackingLog.INSTANCE.e("http post failed", t);
            // Only the exception's simple class name is kept in the response; the full exception
            // is logged above.
            return new HttpResponse(-1, null, null, true, t.getClass().getSimpleName());
        } finally {
            // This runs on both success and failure, so the connection is never reused after a
            // call.
            if (activeConnection != null) {
                activeConnection.disconnect();
            }
        }
    }
}
