package com.solrino.desktop.apiclient.utils;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Each call builds a new client with default settings, which the caller must close.
 */
public class HttpClientFactory {

    public static CloseableHttpClient create() {
        return HttpClients.custom().build();
    }
}
