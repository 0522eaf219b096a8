/*
 * Holds the three statistics of one block of samples as mutable floats, which block summaries
 * store and the waveform model builds.
 */
package com.solrino.wave.base;

/**
 * Minimum, maximum and mean absolute value of a block of samples, each in [-1, 1].
 */
public class Range {

    private float min;
    private float max;
    private float absmean;

    /**
     * All three values start at 0, and callers use this as the empty range.
     */
    public Range() {
    }

    public Range(float min, float max, float absmean) {
        this.min = min;
        this.max = max;
        this.absmean = absmean;
    }

    public Range(Range other) {
        // Copies the three values, so later setters on either object do not affect the other.
        this(other.min, other.max, other.absmean);
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getAbsmean() {
        return absmean;
    }

    public void setAbsmean(float absmean) {
        this.absmean = absmean;
    }

    @Override
    public String toString() {
        return "Range{min=" + min + ", max=" + max + ", absmean=" + absmean + '}';
    }
}
