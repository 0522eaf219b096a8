package com.solrino.desktop.apiclient.utils;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * Reads the response body as a UTF-8 string and returns it only when the status is 200.
 */
public class StringResponseHandler implements ResponseHandler<String> {

    public String parseResponse(HttpResponse response) throws ClientProtocolException, IOException {
        HttpEntity entity = response.getEntity();
        // The body is read before the status check, so an error response is also consumed in full
        // before the exception is thrown.
        String result = IOUtils.toString(entity.getContent(), "utf8");
        if(response.getStatusLine().getStatusCode() == 200) {
            return result;
        } else {
            WrongResponseStatusCodeException exception = new WrongResponseStatusCodeException("Response status is not OK");
            exception.setStatusCode(response.getStatusLine().getStatusCode());
            exception.setReasonPhrase(response.getStatusLine().getReasonPhrase());
            throw exception;
        }
    }

    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        return parseResponse(response);
    }
}
