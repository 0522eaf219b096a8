package com.solrino.web.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One channel of an online clip: id names that channel's preview file, channel is 1-based.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoundChannel
        implements Serializable {

    private int id;
    private Byte channel;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Byte getChannel() {
        return channel;
    }

    public void setChannel(Byte channel) {
        this.channel = channel;
    }
}
