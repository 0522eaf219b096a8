/*
 * Parses a response body as a JSON array into a List of the given element class, using Jackson.
 * The response status is not checked, so any body is parsed.
 */
package com.solrino.desktop.apiclient.utils;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

public class GenericJsonArrayResponseHandler<T> implements ResponseHandler<List<T>> {

    private final Class<T> elementType;

    public GenericJsonArrayResponseHandler(Class<T> elementType) {
        this.elementType = elementType;
    }

    public List<T> parseResponse(HttpResponse response) throws ClientProtocolException, IOException {
        HttpEntity entity =  response.getEntity();
        ObjectMapper mapper = new ObjectMapper();
        try (InputStream in = entity.getContent()) {
            // A collection type that names the element class is needed; reading into a plain
            // List.class would give maps instead of instances of T.
            JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, this.elementType);
            return mapper.readValue(in, type);
        }
    }

    public List<T> handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        return parseResponse(response);
    }
}
