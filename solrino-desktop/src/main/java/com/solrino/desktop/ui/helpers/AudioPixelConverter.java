/*
 * Maps linearly between a pixel position and a position within a length, using the two spans set
 * through the setters.
 */
package com.solrino.desktop.ui.helpers;

public class AudioPixelConverter {

    private long length;
    private double pixelWidth;

    /**
     * Linear mapping, rounded: x 125 of 500 pixels over length 10000 gives 2500.
     */
    public long toLength(double x) {
        final double ratio = x / pixelWidth;
        return Math.round(length * ratio);
    }

    /**
     * Inverse of toLength, unrounded: 2500 gives 125.0 at 500 pixels over 10000.
     */
    public double toPixels(long length) {
        return pixelWidth * length / this.length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public double getPixelWidth() {
        return pixelWidth;
    }

    public void setPixelWidth(double pixelWidth) {
        this.pixelWidth = pixelWidth;
    }
}
