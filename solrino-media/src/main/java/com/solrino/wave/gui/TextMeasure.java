package com.solrino.wave.gui;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Text measuring that replaces the FontMetrics/FontLoader.computeStringWidth of JavaFX 8.
 */
public final class TextMeasure {

    private TextMeasure() {
    }

    /** @return the width of {@code s} laid out in font {@code f} */
    public static double textWidth(String s, Font f) {
        Text text = new Text(s);
        if (f != null) {
            text.setFont(f);
        }
        return text.getLayoutBounds().getWidth();
    }
}
