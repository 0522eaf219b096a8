/*
 * Holds a registration request and decides whether it is complete enough to send. isValid combines
 * the email check with a key check that only non-trial types need. The three checks are
 * @JsonIgnore, so the derived flags never appear in the JSON.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Registration API request; reqType is one of the licence types of CommonConsts
 * (1 = trial, 2 = trial extension, 100 = single licence).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterProductApiRequest
        implements Serializable {

    /**
     * Type 1 is the only type exempt from the key check.
     */
    private static final int REQ_TYPE_TRIAL = 1;
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private int reqType;
    private String email;
    private String firstName;
    private String lastName;
    private String prodKey;
    private String licVer;
    private String appVer;

    public RegisterProductApiRequest() {
    }

    /**
     * Sets only the type; email and key stay null, so a new request is invalid until they are
     * filled.
     */
    public RegisterProductApiRequest(int reqType) {
        this.reqType = reqType;
    }

    /**
     * A trial needs only a valid email; the other types need a product or trial extension key too.
     */
    @JsonIgnore
    public boolean isValid() {
        // Example: type 2 with a valid email and key "ABCD-1234" passes, but the same request with
        // key "  " fails.
        return isEmailValid() && (reqType == REQ_TYPE_TRIAL || isProdKeyValid());
    }

    @JsonIgnore
    public boolean isEmailValid() {
        // Spaces around the address are trimmed before matching; a null email is invalid.
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    @JsonIgnore
    public boolean isProdKeyValid() {
        // A key of only whitespace counts as missing.
        return prodKey != null && !prodKey.trim().isEmpty();
    }

    public int getReqType() {
        return reqType;
    }

    public void setReqType(int reqType) {
        this.reqType = reqType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getProdKey() {
        return prodKey;
    }

    public void setProdKey(String prodKey) {
        this.prodKey = prodKey;
    }

    public String getLicVer() {
        return licVer;
    }

    public void setLicVer(String licVer) {
        this.licVer = licVer;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }
}
