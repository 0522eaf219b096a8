package com.solrino.media.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * A rendered waveform stored as one vertical span per column, drawn in one colour on a transparent background.
 * The images are built lazily and are not serialized.
 */
public class CanvasProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    /** widest image tile, below the usual texture limit */
    public static final int MAX_TILE_WIDTH = 4096;

    private final int width;
    private final int height;
    private final int argb;
    /** per column: first and last painted row; top > bottom means an empty column */
    private final short[] top;
    private final short[] bottom;

    private transient List<Image> imageCache;

    public CanvasProxy(int width, int height, int argb, short[] top, short[] bottom) {
        if (top.length != width || bottom.length != width) {
            throw new IllegalArgumentException("one span per column expected");
        }
        this.width = width;
        this.height = height;
        this.argb = argb;
        this.top = top;
        this.bottom = bottom;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /** @return ARGB colour of the column spans */
    public int getArgb() {
        return argb;
    }

    /** @return first painted row of column x, or -1 when the column is empty */
    public int getTop(int x) {
        return top[x] <= bottom[x] ? top[x] : -1;
    }

    /** @return last painted row of column x, or -1 when the column is empty */
    public int getBottom(int x) {
        return top[x] <= bottom[x] ? bottom[x] : -1;
    }

    /**
     * @return images of at most {@value #MAX_TILE_WIDTH} px width, left to right
     */
    public synchronized List<Image> getImageList() {
        if (imageCache == null) {
            List<Image> images = new ArrayList<>();
            for (int x0 = 0; x0 < width; x0 += MAX_TILE_WIDTH) {
                int w = Math.min(MAX_TILE_WIDTH, width - x0);
                WritableImage image = new WritableImage(w, height);
                drawSpans(image.getPixelWriter(), x0, w, 0, height, 0, 0);
                images.add(image);
            }
            imageCache = Collections.unmodifiableList(images);
        }
        return imageCache;
    }

    /**
     * Crops the viewport of {@code sp} (all when null) into a new image, filled with the snapshot fill (white when
     * none) under the spans. The transform is ignored.
     */
    public WritableImage snapshot(SnapshotParameters sp) {
        Rectangle2D vp = sp != null ? sp.getViewport() : null;
        int x0 = 0;
        int y0 = 0;
        int w = width;
        int h = height;
        if (vp != null) {
            x0 = (int) Math.floor(vp.getMinX());
            y0 = (int) Math.floor(vp.getMinY());
            w = (int) Math.ceil(vp.getWidth());
            h = (int) Math.ceil(vp.getHeight());
        }
        WritableImage image = new WritableImage(Math.max(1, w), Math.max(1, h));
        Paint fill = sp != null ? sp.getFill() : null;
        Color background = fill == null ? Color.WHITE : fill instanceof Color ? (Color) fill : Color.TRANSPARENT;
        if (!background.equals(Color.TRANSPARENT)) {
            PixelWriter pw = image.getPixelWriter();
            int bg = toArgb(background);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    pw.setArgb(x, y, bg);
                }
            }
        }
        int cx0 = Math.max(0, x0);
        int cx1 = Math.min(width, x0 + w);
        int cy0 = Math.max(0, y0);
        int cy1 = Math.min(height, y0 + h);
        if (cx1 > cx0 && cy1 > cy0) {
            drawSpans(image.getPixelWriter(), cx0, cx1 - cx0, cy0, cy1, cx0 - x0, cy0 - y0);
        }
        return image;
    }

    /** Draws the spans of columns [x0, x0+w) and rows [y0, y1) at (dx, dy) of the target. */
    private void drawSpans(PixelWriter pw, int x0, int w, int y0, int y1, int dx, int dy) {
        for (int i = 0; i < w; i++) {
            int x = x0 + i;
            int from = Math.max(top[x], y0);
            int to = Math.min(bottom[x], y1 - 1);
            for (int y = from; y <= to; y++) {
                pw.setArgb(dx + i, dy + y - y0, argb);
            }
        }
    }

    public static int toArgb(Color c) {
        return ((int) Math.round(c.getOpacity() * 255) << 24) | ((int) Math.round(c.getRed() * 255) << 16)
                | ((int) Math.round(c.getGreen() * 255) << 8) | (int) Math.round(c.getBlue() * 255);
    }
}
