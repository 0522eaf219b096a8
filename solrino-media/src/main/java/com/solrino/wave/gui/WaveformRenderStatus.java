/*
 * Holds one set of waveform painting parameters (canvas size, channel, frame range, pixel range
 * and two zoom levels) as a plain mutable value. Two instances are equal exactly when all nine
 * fields match, and the hash is built from the same nine fields. A changed set of inputs therefore
 * shows up as a different value. Because every field has a setter, changing an instance after it
 * has been stored in a hash-based collection leaves it under its old hash bucket.
 */
package com.solrino.wave.gui;

class WaveformRenderStatus {

    private int channel;
    private int w;
    private int h;
    private long frame0;
    private long frame1;
    private int x0;
    private int x1;
    private int zoomLevel;
    private int modelZoomLevel;

    public WaveformRenderStatus(int w, int h, int channel,
            long frame0, long frame1, int x0, int x1, int zoomLevel, int modelZoomLevel) {

        this.w = w;
        this.h = h;
        this.channel = channel;
        this.frame0 = frame0;
        this.frame1 = frame1;
        this.x0 = x0;
        this.x1 = x1;
        this.zoomLevel = zoomLevel;
        this.modelZoomLevel = modelZoomLevel;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WaveformRenderStatus) {
            WaveformRenderStatus o = (WaveformRenderStatus)obj;
            // Every field takes part here, including channel, which toString leaves out of its
            // text.
            return w == o.w && h == o.h && channel == o.channel &&
                    frame0 == o.frame0 && frame1 == o.frame1 &&
                    x0 == o.x0 && x1 == o.x1 && zoomLevel == o.zoomLevel &&
                    modelZoomLevel == o.modelZoomLevel;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-style accumulation with multiplier 47 and seed 7, so field order
        // matters: swapping w and h generally yields a different hash.
        int hash = 7;
        hash = 47 * hash + w;
        hash = 47 * hash + h;
        hash = 47 * hash + channel;
        // Folds the 64-bit frame number into 32 bits by XOR-ing its high half onto its low half,
        // matching how Long.hashCode spreads a long.
        hash = 47 * hash + (int)(frame0 ^ (frame0 >>> 32));
        hash = 47 * hash + (int)(frame1 ^ (frame1 >>> 32));
        hash = 47 * hash + x0;
        hash = 47 * hash + x1;
        hash = 47 * hash + zoomLevel;
        hash = 47 * hash + modelZoomLevel;
        return hash;
    }

    @Override
    public String toString() {
        // The pixel count treats x0..x1 as an inclusive range, so x0 = 10 and x1 = 19 report 10
        // pixels.
        return String.format("Painting waveform(w: %d, h: %d) from %d to %d (%d pixels at zoom %d and model zoom %d)",
                w, h, frame0, frame1, x1 - x0 + 1, zoomLevel, modelZoomLevel);
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;   
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public long getFrame0() {
        return frame0;
    }

    public void setFrame0(long frame0) {
        this.frame0 = frame0;
    }

    public long getFrame1() {
        return frame1;
    }

    public void setFrame1(long frame1) {
        this.frame1 = frame1;
    }

    public int getX0() {
        return x0;
    }

    public void setX0(int x0) {
        this.x0 = x0;
    }

    public int getX1() {
        return x1;
    }

    public void setX1(int x1) {
        this.x1 = x1;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getModelZoomLevel() {
        return modelZoomLevel;
    }

    public void setModelZoomLevel(int modelZoomLevel) {
        this.modelZoomLevel = modelZoomLevel;
    }
}
