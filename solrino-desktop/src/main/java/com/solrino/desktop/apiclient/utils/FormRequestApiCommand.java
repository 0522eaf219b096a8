/*
 * Base for commands that send an URL-encoded form body. The constructor sets the matching
 * Content-type header. Build the form with putFormParameter, then call setFormEntity.
 */
package com.solrino.desktop.apiclient.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;

public abstract class FormRequestApiCommand<R> extends AbstractApiCommand<R> {

    private List<NameValuePair> parameters;

    public FormRequestApiCommand(HttpRequestBase request, ResponseHandler<R> responseHandler) {
        super(request, responseHandler);
        request.setHeader("Content-type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
        parameters = new ArrayList<>();
    }

    /**
     * The entity is a snapshot of the pairs at the time of the call, so any parameters put
     * afterwards need another call.
     */
    public void setFormEntity() throws Exception {
        setEntity(new UrlEncodedFormEntity(parameters));
    }

    /**
     * Keeps each key once: putting a=1 and then a=2 leaves a single pair, a=2. The break stops the
     * loop right after removal, which avoids a ConcurrentModificationException from the for-each
     * iterator.
     */
    public void putFormParameter(String key, String value) {
        for (NameValuePair pair : parameters) {
            if (pair.getName().equals(key)) {
                parameters.remove(pair);
                break;
            }
        }

        parameters.add(new BasicNameValuePair(key, value));
    }
}
