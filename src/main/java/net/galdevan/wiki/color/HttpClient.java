/*
 * Builds the shared OkHttpClient lazily, with a 20-second connect timeout and a 30-second read
 * timeout, and starts request builders for a given address.
 */
package net.galdevan.wiki.color;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The app's one OkHttpClient, shared by all downloads.
 */
public class HttpClient {

    private static OkHttpClient client;

    /**
     * Synchronized so that concurrent first calls cannot build two clients; every later call gets
     * the same instance.
     */
    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static Request.Builder request(String url) {
        return new Request.Builder().url(url);
    }
}
