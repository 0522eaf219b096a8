/*
 * Builds an always-on-top window titled Equalizer around a centered grid with 10-pixel column
 * gaps; the slider list starts empty.
 */
package com.solrino.desktop.ui.controllers;

import java.util.LinkedList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

class EqualizerWindow extends Stage {

    private final GridPane grid;
    private final List<Slider> sliders = new LinkedList<>();

    public EqualizerWindow() {
        grid = new GridPane();
        grid.setAlignment(Pos.CENTER);
        grid.setHgap(10);

        Scene scene = new Scene(grid);
        setTitle("Equalizer");
        setAlwaysOnTop(true);
        setScene(scene);
    }
}
