/*
 * Adds the newest version and its download URL to the success flag and message inherited from
 * ApiResponseBase, so one JSON object carries both the outcome and the update details.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Newest version of the app and where to download it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppUpdateQueryApiResponse
        extends ApiResponseBase
        implements Serializable {

    /**
     * Stays null when the JSON omits it.
     */
    private String version;
    private String downloadUrl;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
