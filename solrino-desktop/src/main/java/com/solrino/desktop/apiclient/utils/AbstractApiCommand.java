/*
 * Wraps one Apache HttpClient request and its response handler so that subclasses can build a
 * request and callers can run it. Callers first change the stored request with setHeader,
 * setEntity, setParameter or addParameter, then run it with execute or executeForEntity. execute
 * returns whatever the handler makes of the response. executeForEntity instead keeps the raw
 * response in a field, which getResponse later returns.
 */
package com.solrino.desktop.apiclient.utils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractApiCommand<R> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractApiCommand.class);

    /**
     * The same request object is changed in place by every setter and sent by both execute
     * methods, so any changes must come before execution.
     */
    private final HttpRequestBase request;
    /**
     * Only executeForEntity sets this field; until it runs, and after any execute call, it is
     * null.
     */
    private HttpResponse response;
    private final ResponseHandler<R> responseHandler;

    public AbstractApiCommand(HttpRequestBase request, ResponseHandler<R> responseHandler) {
        this.request = request;
        this.responseHandler = responseHandler;
    }

    /**
     * The client hands the response to the handler, so the result type and any status checks come
     * from the handler.
     */
    public R execute(HttpClient client, HttpContext context) throws IOException {
        logger.debug("Executing API Request: {}", this.request.getURI().toString());
        return client.execute(this.request, responseHandler, context);
    }

    /**
     * The handler is skipped here, so the caller must check the status through getResponse and
     * read the entity itself.
     */
    public HttpEntity executeForEntity(HttpClient client, HttpContext context) throws IOException {
        logger.debug("Executing API Request: {}, and response entity", this.request.getURI().toString());
        response = client.execute(this.request, context);
        return response.getEntity();
    }

    public void setHeader(String headerName, String headerValue) {
        this.request.setHeader(headerName, headerValue);
    }

    /**
     * The entity is only stored when the request can carry a body, such as POST or PUT; for GET or
     * DELETE the call is ignored.
     */
    public void setEntity(HttpEntity entity) {
        if (this.request instanceof HttpEntityEnclosingRequestBase) {
            HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) this.request;
            entityRequest.setEntity(entity);
        }
    }

    /**
     * Rebuilds the URI and replaces any existing values of the name; for a URI ending in ?q=1,
     * setting q=2 gives ?q=2.
     */
    public void setParameter(String parameterName, String parameterValue) throws  URISyntaxException {
        URIBuilder builder = new URIBuilder(this.request.getURI());
        builder.setParameter(parameterName, parameterValue);
        this.request.setURI(builder.build());
    }

    /**
     * Appends without removing earlier values, so for a URI ending in ?q=1, adding q=2 gives
     * ?q=1&q=2.
     */
    public void addParameter(String parameterName, String parameterValue) throws URISyntaxException {
        URIBuilder builder = new URIBuilder(this.request.getURI());
        builder.addParameter(parameterName, parameterValue);
        this.request.setURI(builder.build());
    }

    public HttpResponse getResponse() {
        return response;
    }
}
