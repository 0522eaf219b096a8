/*
 * Builds a TextFormatter from a converter given the same width, min and max, with an initial value
 * of 0; the constructor also keeps all three in fields.
 */
package com.solrino.desktop.ui.helpers;

import javafx.scene.control.TextFormatter;

/**
 * Text formatter holding a Long that starts at 0.
 */
public class PaddedLimittedIntegerTextFormatter
        extends TextFormatter<Long> {

    private final long max;
    private final long min;
    private final int width;

    public PaddedLimittedIntegerTextFormatter(int width, long min, long max) {
        super(new PaddedLimittedIntegerStringConverter(width, min, max), 0l);
        this.width = width;
        this.max = max;
        this.min = min;
    }

}
