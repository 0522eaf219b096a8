/*
 * Draws a time ruler: one-pixel vertical bars spaced at a regular time step, each with a label
 * giving its time. Callers first set the pixel width and the duration in milliseconds through the
 * setters and then call rebuildTicks. That method gets the step from computeTickInterval, removes
 * every existing child and lays out all the bars and labels again. The pane keeps no state between
 * rebuilds beyond the three setter values.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.wave.gui.TextMeasure;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

public class TimelinePane extends AnchorPane {

    private final Map<Integer, Rectangle> bars = new HashMap<Integer, Rectangle>();
    private final Map<Integer, Label> labels = new HashMap<Integer, Label>();

    /**
     * One font object is used both to measure label text and to render it, so the measured width
     * matches what is drawn.
     */
    private final Font labelFont = new Font(10);

    /**
     * Width of the ruler in pixels; together with duration it sets the pixel-per-millisecond
     * scale.
     */
    private double width;
    private double duration;
    private double start;

    public void rebuildTicks() {
        // Without a positive duration there is nothing to scale against, and the tick spacing
        // divides by it.
        if (duration <= 0.0) {
            return;
        }
        final int tickInterval = computeTickInterval();
        // Pixels between two ticks, e.g. a step of 15000 on width 1000 and duration 60000 gives
        // 250.
        final double tickShift = tickInterval * (width / duration);
        // Clears all children, not only the previous ticks, so anything else added to this pane is
        // lost on rebuild.
        getChildren().clear();
        // Draws ticks while i is below duration / step, e.g. 60000 / 15000 = 4 gives ticks at 0 to
        // 3, so no tick sits on the exact end; 61000 would add a fifth.
        for (int i = 0; i < duration / tickInterval; i++) {
            double position = i * tickShift;
            position += 0.5;
            Rectangle rect = new Rectangle();
            rect.setWidth(1);
            // Binding makes each bar follow the pane's height when it is resized.
            rect.heightProperty().bind(this.heightProperty());
            rect.getStyleClass().add("timeline-bar");
            getChildren().add(rect);
            AnchorPane.setLeftAnchor(rect, position);

            // The label time i * tickInterval, e.g. i=3 at 500 gives 1500.
            float tickTime = i * tickInterval;
            String tickLabel;
            // Times of a second or more print as float seconds through %s, e.g. 1500 gives "1.5s"
            // and 15000 gives "15.0s"; shorter ones print as whole ms, e.g. "500ms".
            if (tickTime >= 1000) {
                tickLabel = String.format("%ss", tickTime / 1000);
            } else {
                tickLabel = String.format("%dms", (int) tickTime);
            }
            float w = (float) TextMeasure.textWidth(tickLabel, labelFont);
            Label label = new Label(tickLabel);
            label.setFont(labelFont);
            label.getStyleClass().add("timeline-label");
            getChildren().add(label);
            // Centers the label on its bar but never lets it start before 1 pixel, e.g. the first
            // tick at 0.5 with a 20-pixel label gives -9.5, clamped to 1.
            AnchorPane.setLeftAnchor(label, Math.max(1, position - w / 2));
            AnchorPane.setBottomAnchor(label, 5d);
        }
    }

    /**
     * Rounds 150 * duration / width up to the next step in a fixed list, e.g. width 1000 and
     * duration 60000 give 9000, so 15000; anything above 60000 becomes 300000.
     */
    protected int computeTickInterval() {
        int tickInterval;
        // minimum pixel between ticks for readibility
        final int pixelChunk = 150;
        // determine tick interval in milliseconds
        final int rawInterval = (int) ((pixelChunk * duration) / width);

        // Picks the smallest listed step not below the raw value, e.g. a raw value of 300 gives
        // 500.
        if (rawInterval <= 50) {
            tickInterval = 50;
        } else if (rawInterval <= 100) {
            tickInterval = 100;
        } else if (rawInterval <= 250) {
            tickInterval = 250;
        } else if (rawInterval <= 500) {
            tickInterval = 500;
        } else if (rawInterval <= 1000) {
            tickInterval = 1000;
        } else if (rawInterval <= 5000) {
            tickInterval = 5000;
        } else if (rawInterval <= 15000) {
            tickInterval = 15000;
        } else if (rawInterval <= 60000) {
            tickInterval = 60000;
        } else {
            tickInterval = 5 * 60000; // five minutes!
        }
        return tickInterval;
    }

    public void setPixelWidth(double width) {
        this.width = width;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setStart(double start) {
        this.start = start;
    }

}
