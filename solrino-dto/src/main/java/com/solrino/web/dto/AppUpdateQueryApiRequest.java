/*
 * Carries the platform and current version that a client sends when it asks for the newest app
 * version. It is a plain bean that Jackson fills through setters, ignoring extra properties.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Asks the server for the newest version of the app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppUpdateQueryApiRequest
        implements Serializable {

    /**
     * Both values are free strings: no check on format or null is made here.
     */
    private String platform;
    private String currentVersion;

    public AppUpdateQueryApiRequest() {
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }
}
