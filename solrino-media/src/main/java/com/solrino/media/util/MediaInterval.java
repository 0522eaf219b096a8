/*
 * Holds a half-open frame range and the sample rate used to turn frame positions into JavaFX
 * durations. All three fields are mutable through setters, and equality and hashing cover begin,
 * end and rate together, so equal frames with different rates are not equal.
 */
package com.solrino.media.util;

import java.util.Objects;

import javafx.util.Duration;

/**
 * An interval of frames [begin, end) that also answers in durations.
 */
public class MediaInterval {

    private long beginFrame;
    private long endFrame;
    private double sampleRate;

    public MediaInterval() {
    }

    public MediaInterval(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public MediaInterval(long beginFrame, long endFrame, double sampleRate) {
        this.beginFrame = beginFrame;
        this.endFrame = endFrame;
        this.sampleRate = sampleRate;
    }

    public MediaInterval(MediaInterval other) {
        this(other.beginFrame, other.endFrame, other.sampleRate);
    }

    public long getBeginFrame() {
        return beginFrame;
    }

    public void setBeginFrame(long beginFrame) {
        this.beginFrame = beginFrame;
    }

    public long getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(long endFrame) {
        this.endFrame = endFrame;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
    }

    public boolean isEmpty() {
        // A reversed interval such as 500..200 also counts as empty.
        return endFrame <= beginFrame;
    }

    /**
     * Clears only the frames; the sample rate is kept.
     */
    public void reset() {
        beginFrame = 0;
        endFrame = 0;
    }

    public Duration getBeginDuration() {
        return toDuration(beginFrame);
    }

    public Duration getEndDuration() {
        return toDuration(endFrame);
    }

    private Duration toDuration(long frame) {
        // Milliseconds = frame × 1000 / rate, e.g. frame 22050 at 44100 Hz gives 500 ms; a zero or
        // negative rate, including the default 0 from the no-arg constructor, gives
        // Duration.UNKNOWN.
        return sampleRate > 0 ? Duration.millis(frame * 1000.0 / sampleRate) : Duration.UNKNOWN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaInterval)) {
            return false;
        }
        MediaInterval other = (MediaInterval) o;
        return beginFrame == other.beginFrame && endFrame == other.endFrame
                && Double.compare(sampleRate, other.sampleRate) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(beginFrame, endFrame, sampleRate);
    }

    @Override
    public String toString() {
        return "MediaInterval{" + beginFrame + ".." + endFrame + " @ " + sampleRate + " Hz}";
    }
}
