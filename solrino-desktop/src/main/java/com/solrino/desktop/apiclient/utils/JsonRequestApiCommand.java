package com.solrino.desktop.apiclient.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Base for commands that send a JSON body, and it marks the request as JSON in the constructor.
 */
public abstract class JsonRequestApiCommand<R> extends AbstractApiCommand<R> {

    public JsonRequestApiCommand(HttpRequestBase request, ResponseHandler<R> responseHandler) {
        super(request, responseHandler);
        request.setHeader("Content-type", ContentType.APPLICATION_JSON.getMimeType());
    }

    /**
     * Jackson serialises the object to text, and the StringEntity also carries the JSON content
     * type; a failure to serialise raises JsonProcessingException before the request changes.
     */
    public void setJsonBody(Object bodyObj) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        String bodyText = mapper.writeValueAsString(bodyObj);
        this.setEntity(new StringEntity(bodyText, ContentType.APPLICATION_JSON));
    }
}
