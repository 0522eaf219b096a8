/*
 * Collects a channel's min and max peaks into one bucket per pixel column and turns them into a
 * CanvasProxy of vertical spans. The constructor fixes the column count, the vertical scale and
 * the frames per peak; drawPeak is then called once per peak, and finish or getImage converts the
 * buckets to pixel rows. Each peak's column comes from its running index, so the order of calls
 * decides where it lands. Peaks added after the image exists only show once finish is called
 * again.
 */
package com.solrino.media;

import com.solrino.media.util.CanvasProxy;

import java.util.Arrays;

import javafx.scene.paint.Color;

/**
 * Renders one channel's peak envelope into a {@link CanvasProxy}. Works on plain arrays, so it may run off the FX
 * thread. Peaks arrive in order, one every {@code reductionBufferSize} frames.
 */
public class WaveformGenerator {

    private final int width;
    private final int height;
    private final boolean drawable;
    private final double amplitude;
    private final int sampleNumber;
    private final int reductionBufferSize;

    private final int[] columnMin;
    private final int[] columnMax;
    private final boolean[] filled;

    private Color waveColorMax = Color.web("#003066");
    /**
     * Counts every drawPeak call, even when nothing is drawn.
     */
    private long peakIndex;
    private CanvasProxy image;

    public WaveformGenerator(double width, double height, int peakMinimum, int peakMaximum, int sampleNumber,
            int reductionBufferSize) {
        // Judged on the raw width: a width of 0 still gets one column, but its peaks are ignored
        // and the image comes out empty.
        this.drawable = width > 0;
        this.width = Math.max(1, (int) Math.ceil(width));
        this.height = Math.max(1, (int) Math.round(height));
        // The larger absolute peak, at least 1 so y() never divides by zero; peaks -20000 and
        // 15000 give 20000.
        this.amplitude = Math.max(Math.max(Math.abs((double) peakMinimum), Math.abs((double) peakMaximum)), 1);
        this.sampleNumber = sampleNumber;
        this.reductionBufferSize = Math.max(1, reductionBufferSize);
        this.columnMin = new int[this.width];
        this.columnMax = new int[this.width];
        this.filled = new boolean[this.width];
    }

    public void setWaveColorMax(Color waveColorMax) {
        if (waveColorMax != null) {
            this.waveColorMax = waveColorMax;
        }
    }

    /**
     * Adds the peak of the next {@code reductionBufferSize} frames.
     */
    public void drawPeak(int min, int max) {
        long k = peakIndex++;
        if (!drawable) {
            return;
        }
        // Example: width 100, 48000 frames, 480 frames per peak; peak 10 covers frame 4800, which
        // gives column 4800 × 100 / 48000 = 10.
        int x = sampleNumber > 0 ? (int) (k * reductionBufferSize * (double) width / sampleNumber) : 0;
        // Clamps peaks past sampleNumber, and every peak when sampleNumber is 0, to an existing
        // column.
        x = Math.max(0, Math.min(width - 1, x));
        // The first peak of a column sets its range; later peaks only widen it.
        if (!filled[x]) {
            filled[x] = true;
            columnMin[x] = min;
            columnMax[x] = max;
        } else {
            columnMin[x] = Math.min(columnMin[x], min);
            columnMax[x] = Math.max(columnMax[x], max);
        }
    }

    /**
     * Builds the image; columns that got no peak take the values of their neighbours.
     */
    public void finish() {
        short[] top = new short[width];
        short[] bottom = new short[width];
        // Top 1 above bottom 0 marks an empty column for CanvasProxy, the result when no peak
        // arrived at all.
        Arrays.fill(top, (short) 1);
        Arrays.fill(bottom, (short) 0);
        int first = -1;
        for (int x = 0; x < width; x++) {
            if (filled[x]) {
                first = x;
                break;
            }
        }
        if (first >= 0) {
            // Columns before the first filled one copy it; later gaps copy the nearest filled
            // column to their left.
            int source = first;
            for (int x = 0; x < width; x++) {
                if (filled[x]) {
                    source = x;
                }
                // The max peak gives the top row because larger values map to smaller y.
                top[x] = (short) y(columnMax[source]);
                bottom[x] = (short) y(columnMin[source]);
            }
        }
        image = new CanvasProxy(width, height, CanvasProxy.toArgb(waveColorMax), top, bottom);
    }

    public CanvasProxy getImage() {
        // Builds the image only once; later peaks need an explicit finish.
        if (image == null) {
            finish();
        }
        return image;
    }

    private int y(double v) {
        double half = height / 2.0;
        // Height 100 and amplitude 20000: 20000 maps to row 0, 0 to row 50, and -20000 to 100,
        // which is clamped to 99.
        int y = (int) Math.round(half - v * half / amplitude);
        return Math.max(0, Math.min(height - 1, y));
    }
}
