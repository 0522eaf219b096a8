package com.solrino.desktop.apiclient.utils;

import java.io.IOException;

/**
 * Signals a non-200 HTTP status. Because it extends IOException, it fits the throws clauses of
 * ResponseHandler and the execute methods.
 */
public class WrongResponseStatusCodeException extends IOException {

    /**
     * Stays 0 until setStatusCode is called.
     */
    private int statusCode = 0;
    private String reasonPhrase;

    public WrongResponseStatusCodeException() {
    }

    public WrongResponseStatusCodeException(String message) {
        super(message);
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }
}
