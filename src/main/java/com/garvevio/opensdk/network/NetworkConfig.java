package com.garvevio.opensdk.network;

/**
 * Holds the HttpClient that ApiService sends its requests with.
 */
public class NetworkConfig {
    private static HttpClient httpClient;

    public static void setHttpClient(HttpClient client) {
        httpClient = client;
    }

    public static HttpClient getHttpClient() {
        return httpClient;
    }
}
