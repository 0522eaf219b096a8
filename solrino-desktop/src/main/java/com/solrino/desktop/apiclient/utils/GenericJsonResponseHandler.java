package com.solrino.desktop.apiclient.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * Parses the whole response body as JSON into one object of the given class with Jackson, without
 * checking the status code.
 */
public class GenericJsonResponseHandler<R> implements ResponseHandler<R> {

    private final Class<R> type;

    public GenericJsonResponseHandler(Class<R> type) {
        this.type = type;
    }

    public R handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        HttpEntity entity =  response.getEntity();
        ObjectMapper mapper = new ObjectMapper();
        // The try block closes the content stream even when Jackson throws on JSON that is
        // malformed or does not match.
        try (InputStream in = entity.getContent()) {
            return mapper.readValue(in, this.type);
        }
    }
}
