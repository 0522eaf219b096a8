/*
 * Carries the success flag and the message that API responses share; AppUpdateQueryApiResponse
 * extends it with its own fields. Jackson fills it through the no-argument constructor and setters
 * and skips unknown properties.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Success flag and message shared by the API responses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApiResponseBase
        implements Serializable {

    private boolean success;
    private String msg;

    public ApiResponseBase() {
    }

    /**
     * Lets server code build a finished response in one step; the message may be null.
     */
    public ApiResponseBase(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
