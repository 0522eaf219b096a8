/*
 * Holds the metadata of one clip of the online library as Jackson reads it from JSON. Unknown
 * properties are skipped, and every field is boxed, so any value the JSON leaves out stays null.
 */
package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Audio clip of the online library; duration is in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioClip
        implements Serializable {

    /**
     * Text id of the clip; the JSON round-trip test reads "u1" here.
     */
    private String uid;
    private Integer libraryId;
    /**
     * The category and subcategory come both as ids and as names in separate fields; nothing here
     * keeps the two in step.
     */
    private Integer categoryId;
    private Integer subcategoryId;
    private String category;
    private String subcategory;
    private String description;
    /**
     * Length in milliseconds, so 1500 is one and a half seconds.
     */
    private Integer duration;
    /**
     * A JSON number such as 2 binds to this Byte; values outside the byte range cannot be held.
     */
    private Byte channels;
    /**
     * Bits per sample and samples per second, for example 24 and 48000 as in the round-trip test.
     */
    private Integer bitDepth;
    private Integer sampleRate;
    /**
     * Name of the audio file, for example "rain.wav".
     */
    private String filename;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Integer getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(Integer libraryId) {
        this.libraryId = libraryId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getSubcategoryId() {
        return subcategoryId;
    }

    public void setSubcategoryId(Integer subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Byte getChannels() {
        return channels;
    }

    public void setChannels(Byte channels) {
        this.channels = channels;
    }

    public Integer getBitDepth() {
        return bitDepth;
    }

    public void setBitDepth(Integer bitDepth) {
        this.bitDepth = bitDepth;
    }

    public Integer getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(Integer sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
