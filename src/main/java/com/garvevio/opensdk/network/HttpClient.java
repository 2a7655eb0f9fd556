/*
 * Runs blocking GET requests for the SDK, each holding one permit of a shared Semaphore for its
 * whole duration, so setMaxRequests caps how many run at once across all instances. The body is
 * read whole, from the input stream or, for a status of 400 or more, from the error stream, and
 * returned as UTF-8 text with the status.
 */
package com.garvevio.opensdk.network;

import com.garvevio.opensdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Semaphore;

/**
 * Sends GET requests over HttpURLConnection, at most maxRequests at a time.
 */
public class HttpClient {
    /**
     * Shared by every client; when set, each answered URL is logged with its status and body.
     */
    private static boolean debug;
    /**
     * Integer.MAX_VALUE permits means no practical cap until setMaxRequests is called.
     */
    private static Semaphore requests = new Semaphore(Integer.MAX_VALUE);

    /**
     * Used for both connect and read; HttpURLConnection takes 0 as no timeout.
     */
    private final int timeout;

    private HttpClient(int timeout) {
        this.timeout = timeout;
    }

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public static HttpClient create(int timeout) {
        return new HttpClient(timeout);
    }

    public static void setDebug(boolean debug) {
        HttpClient.debug = debug;
    }

    public static void setMaxRequests(int maxRequests) {
        // Replaces the semaphore rather than changing its permits, so requests already running
        // still release permits of the old one.
        requests = new Semaphore(maxRequests);
    }

    /**
     * Blocks until answered. The body of an error status is read as well.
     *
     * @param token sent as a Bearer Authorization header when not null
     */
    public Response get(String url, String token) throws IOException {
        // This local copy makes release go to the same semaphore that was acquired, even if
        // setMaxRequests swaps it meanwhile.
        Semaphore permits = requests;
        permits.acquireUninterruptibly();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream can return null, for example for an error without a body; the body
            // then stays empty.
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                in.close();
            }
            Response response = new Response(status, body.toString("UTF-8"));
            if (debug) Logger.debug(url + " -> " + status + " " + response.body);
            return response;
        } finally {
            // Released on every path, including an IOException from connecting or reading.
            permits.release();
        }
    }

    public static class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
