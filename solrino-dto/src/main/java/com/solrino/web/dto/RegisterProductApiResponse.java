/*
 * Carries the result of a product registration call: the success flag and message kept by the base
 * class, plus an issued token. The constants give the fixed texts for welcome, trial and
 * trial-extension successes and for the error outcomes.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Registration API response
 * Issued token or error message
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterProductApiResponse
        extends ApiResponseBase
        implements Serializable {

    public static final String MESSAGE_SUCCESS_WELCOME = "Successfully Registered!";
    public static final String MESSAGE_SUCCESS_TRIAL = "Successfully registered for a trial!";
    public static final String MESSAGE_SUCCESS_TRIALEXT = "Successfully extended the trial period with trial extension key!";
    public static final String MESSAGE_ERROR_INVALID_REQUEST = "Invalid Product Registration Request!";
    public static final String MESSAGE_ERROR_INVALID_REQUEST_TRIALEXT = "Invalid trial extension request!";
    public static final String MESSAGE_ERROR_LICENSE_ISSUE = "We have found some issues with your license. Please enquire Acme Audio's support for details.";
    public static final String MESSAGE_ERROR_TRIAL_NOT_ALLOWED = "Not authorized to use a trial!";

    /**
     * Null unless supplied through the three-argument constructor or setToken.
     */
    private String token;

    /**
     * Lets Jackson create an empty instance and then fill it through the setters.
     */
    public RegisterProductApiResponse() {
    }

    public RegisterProductApiResponse(boolean success, String msg, String token) {
        super(success, msg);
        this.token = token;
    }

    /**
     * For responses that carry no token, such as the error outcomes.
     */
    public RegisterProductApiResponse(boolean success, String msg) {
        super(success, msg);
        this.token = null;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
