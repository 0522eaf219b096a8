/*
 * Holds the lowest and highest sample peaks of a signal and its frame count as an immutable value.
 * Its fields match the peak and frame arguments of WaveformGenerator's constructor, and toString
 * lists all three.
 */
package com.solrino.media;

/**
 * Peak limits and frame count of a signal.
 */
public final class SignalInfo {

    /**
     * Final fields set once in the constructor, so an instance can be shared between threads
     * without locking.
     */
    private final int peakMinimum;
    private final int peakMaximum;
    private final int totalFrameCount;

    public SignalInfo(int peakMinimum, int peakMaximum, int totalFrameCount) {
        this.peakMinimum = peakMinimum;
        this.peakMaximum = peakMaximum;
        this.totalFrameCount = totalFrameCount;
    }

    public int getPeakMinimum() {
        return peakMinimum;
    }

    public int getPeakMaximum() {
        return peakMaximum;
    }

    public int getTotalFrameCount() {
        return totalFrameCount;
    }

    @Override
    public String toString() {
        return "SignalInfo{peakMinimum=" + peakMinimum + ", peakMaximum=" + peakMaximum
                + ", totalFrameCount=" + totalFrameCount + '}';
    }
}
