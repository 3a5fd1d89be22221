/*
 * One OkHttpClient with default settings, created when the class loads.
 */
package net;

import okhttp3.OkHttpClient;

/**
 * The app's one HTTP client, shared by its downloads.
 */
public class HttpClients {
    public static final OkHttpClient client = new OkHttpClient();
}
