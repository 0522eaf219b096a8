package com.solrino.desktop.apiclient.utils;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class HttpClientFactory {

    public static CloseableHttpClient create() {
        HttpClientBuilder builder = HttpClients.custom();

        CloseableHttpClient httpClient = builder.build();

        return httpClient;
    }
}
