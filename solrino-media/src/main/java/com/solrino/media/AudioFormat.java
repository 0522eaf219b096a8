/*
 * Holds the six values of a RIFF "fmt " subchunk as plain fields, with value equality, a matching
 * hash and a readable toString. Nothing is derived or checked: each value is stored exactly as
 * set, so its consistency is up to the caller.
 */
package com.solrino.media;

import java.io.Serializable;
import java.util.Objects;

/**
 * Values of a RIFF "fmt " subchunk (not javax.sound's AudioFormat).
 */
public class AudioFormat implements Serializable {

    /**
     * A fixed id keeps serialized forms readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private short formatCode;
    private short channelsNumber;
    private int sampleRate;
    /**
     * Stored, not computed; by the RIFF layout it is sampleRate times blockAlign, for example
     * 48000 × 6 = 288000 for stereo 24-bit.
     */
    private int byteRate;
    /**
     * By the RIFF layout this is channels times bytes per sample, for example 2 × 3 = 6 for stereo
     * 24-bit.
     */
    private short blockAlign;
    private short bitsPerSample;

    public AudioFormat() {
    }

    public short getFormatCode() {
        return formatCode;
    }

    public void setFormatCode(short formatCode) {
        this.formatCode = formatCode;
    }

    public short getChannelsNumber() {
        return channelsNumber;
    }

    public void setChannelsNumber(short channelsNumber) {
        this.channelsNumber = channelsNumber;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getByteRate() {
        return byteRate;
    }

    public void setByteRate(int byteRate) {
        this.byteRate = byteRate;
    }

    public short getBlockAlign() {
        return blockAlign;
    }

    public void setBlockAlign(short blockAlign) {
        this.blockAlign = blockAlign;
    }

    public short getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(short bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioFormat)) {
            return false;
        }
        AudioFormat f = (AudioFormat) o;
        // All six fields count, so two formats that differ only in a byteRate that does not fit
        // the other values are not equal; instanceof also lets subclasses compare equal.
        return formatCode == f.formatCode && channelsNumber == f.channelsNumber && sampleRate == f.sampleRate
                && byteRate == f.byteRate && blockAlign == f.blockAlign && bitsPerSample == f.bitsPerSample;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal formats hash alike and can
        // serve as map keys.
        return Objects.hash(formatCode, channelsNumber, sampleRate, byteRate, blockAlign, bitsPerSample);
    }

    @Override
    public String toString() {
        return "AudioFormat{formatCode=" + formatCode + ", channels=" + channelsNumber + ", sampleRate=" + sampleRate
                + ", byteRate=" + byteRate + ", blockAlign=" + blockAlign + ", bitsPerSample=" + bitsPerSample + '}';
    }
}
