/*
 * Pairs a SampleData block with the bit depth and channel count needed to interpret its
 * interleaved bytes. The constructor stores all three as given without checking them against each
 * other.
 */
package com.solrino.sampled;

/**
 * Interleaved sample bytes with their bit depth and channel count.
 */
public class Sample {

    private final int nBitsPerSample;
    private final int nChannels;
    private final SampleData data;

    public Sample(int nBitsPerSample, int nChannels, SampleData data) {
        this.nBitsPerSample = nBitsPerSample;
        this.nChannels = nChannels;
        this.data = data;
    }

    public int getNBitsPerSample() {
        return nBitsPerSample;
    }

    public int getNChannels() {
        return nChannels;
    }

    public SampleData getData() {
        return data;
    }
}
