/*
 * Describes one entry of a channel selector: a channel number, the waveform channel mode to draw
 * with, and the label shown. Two items are equal when channel and mode match, ignoring the label,
 * but against a String only the label is compared.
 */
package com.solrino.desktop.ui.viewmodels;

import com.solrino.wave.gui.WaveformCanvas;

public class ChannelSelectorItem {
    /**
     * Both presets use channel 0 and differ only in mode, so they are not equal to each other.
     */
    public static final ChannelSelectorItem allMixed = new ChannelSelectorItem(0, WaveformCanvas.ChannelMode.MixChannels, "All(mixed)");
    public static final ChannelSelectorItem allSeparate = new ChannelSelectorItem(0, WaveformCanvas.ChannelMode.SeparateChannels, "All(separate)");


    private final int channel;
    private final WaveformCanvas.ChannelMode channelMode;
    private final String label;

    public ChannelSelectorItem(int channel, WaveformCanvas.ChannelMode channelMode, String label) {
        this.channel = channel;
        this.channelMode = channelMode;
        this.label = label;
    }

    public int getChannel() {
        return channel;
    }

    public int getChannelIndex() {
        // Turns the 1-based channel into a 0-based index: channel 2 gives 1, while channel 0 and
        // any negative give -1.
        return channel >= 0 ? channel - 1 : -1;
    }

    public WaveformCanvas.ChannelMode getChannelMode() {
        return channelMode;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof ChannelSelectorItem) {
            ChannelSelectorItem rhs = (ChannelSelectorItem) obj;
            return rhs.channel == channel && rhs.channelMode == channelMode;
        } else if (obj instanceof String) {
            return toString().equals(obj);
        }
        return false;
    }
}
