/*
 * Forwards drawing calls to the GraphicsContext of one JavaFX Canvas, which is fetched once in the
 * constructor. Rectangle and line coordinates are shifted by a half-pixel correction before
 * forwarding, while image drawing and the transform calls pass their values through unchanged.
 */
package com.solrino.wave.gui;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Paint;
import javafx.scene.shape.StrokeLineCap;

/**
 * Wrapper to simplify common operations with JavaFX Canvas
 */
class CanvasGraphicsContextWrapper {
    private final Canvas canvas;

    private final GraphicsContext gc;

    /**
     * Half-pixel offset so that thin lines align with the pixel grid.
     */
    private final double correction = 0.5;

    public CanvasGraphicsContextWrapper(Canvas canvas) {
        this.canvas = canvas;
        this.gc = canvas.getGraphicsContext2D();
    }

    public void setFill(Paint p) {
        gc.setFill(p);
    }

    public void fillRect(double x, double y, double w, double h) {
        // Only the origin is shifted; width and height pass through unchanged, so the rectangle
        // keeps its size.
        gc.fillRect(x + correction, y + correction, w, h);
    }

    public void setLineCap(StrokeLineCap lineCap) {
        gc.setLineCap(lineCap);
    }

    public void drawImage(Image img, double x, double y) {
        gc.drawImage(img, x, y);
    }

    public void setStroke(Paint p) {
        gc.setStroke(p);
    }

    public void setLineWidth(double lineWidth) {
        gc.setLineWidth(lineWidth);
    }

    public void strokeRect(double x, double y, double w, double h) {
        gc.strokeRect(x + correction, y + correction, w, h);
    }

    public void strokeLine(double x1, double y1, double x2, double y2) {
        // Both endpoints are shifted, so a one-pixel line at an integer coordinate runs along
        // pixel centres instead of straddling two pixels.
        gc.strokeLine(x1 + correction, y1 + correction, x2 + correction, y2 + correction);
    }

    public void save() {
        gc.save();
    }

    public void restore() {
        gc.restore();
    }

    public void translate(double x, double y) {
        // The transform calls are not corrected. After a scale the half-unit offset applies in the
        // new space, so at a scale of 2 it shifts by a whole device pixel.
        gc.translate(x, y);
    }

    public void scale(double x, double y) {
        gc.scale(x, y);
    }
}
