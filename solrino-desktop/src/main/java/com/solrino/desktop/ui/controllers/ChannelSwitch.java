/*
 * Vertical box of channel labels whose highlight and height follow a shared list of selected
 * channels and the per-channel heights reported by a waveform canvas.
 */
package com.solrino.desktop.ui.controllers;

import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

class ChannelSwitch extends VBox {

    private ObservableList<Short> selectedChannels;
    private WaveformCanvasController canvas;
    private short channelCount;

    /**
     * Child i-1 must be a Label whose text parses as a short, for i from 1 to channelCount; a
     * non-numeric label text throws NumberFormatException.
     */
    void refreshLabels(){
        for (short i = 1; i <= channelCount; i++) {
            double height = canvas.getChannelHeight(i);
            Label label = (Label) this.getChildren().get(i - 1);
            Short channel = Short.valueOf(label.getText());
            if (selectedChannels.contains(channel)) {
                // Checked first so the style class is never added twice.
                if (!label.getStyleClass().contains("selected")) {
                    label.getStyleClass().add("selected");
                }
            } else {
                label.getStyleClass().remove("selected");
            }
            label.setPrefHeight(height);
            label.applyCss();
        }
    }

    public ObservableList<Short> getSelectedChannels() {
        return this.selectedChannels;
    }
}
