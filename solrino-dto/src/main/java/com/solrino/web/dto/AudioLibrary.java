/*
 * Names one library of the online source and counts its clips; a plain bean that Jackson reads,
 * skipping unknown properties.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Library of the online source with the number of its clips.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioLibrary
        implements Serializable {

    private Integer id;
    private String name;
    /**
     * Null when the JSON omits the count, which is different from an empty library with 0.
     */
    private Integer audioclipCount;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAudioclipCount() {
        return audioclipCount;
    }

    public void setAudioclipCount(Integer audioclipCount) {
        this.audioclipCount = audioclipCount;
    }
}
