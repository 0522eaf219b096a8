package com.solrino.media;

import javafx.scene.paint.Color;

/**
 * Colours of the waveform tracks, channels one-based.
 */
public interface IWaveformRenderingSettings {

    Color getAudioTrackColor(int channelIndex);

    void setAudioTrackColor(int channelIndex, Color color);
}
