/*
 * Holds the colors for drawing a waveform of up to eight channels on a given background. Each
 * channel takes its color from the rendering settings, or the base color when there are none, plus
 * a mid color that is darker on a dark background and brighter on a light one. Setting the
 * background, base color, channel count or settings rebuilds both arrays; the border color does
 * not affect them.
 */
package com.solrino.wave.gui;

import com.solrino.media.IWaveformRenderingSettings;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * A waveform color scheme provides colors for a multichannel waveform
 * in different requirements for light or dark bg
 */
class WaveformColorScheme {

	/**
	 * Both arrays always hold this many entries, whatever channelCount is; the getters return the
	 * base color for higher channel indexes.
	 */
	final int MAX_CHANNEL_COUNT = 8;

	Color[] channelColors;
	Color[] channelMidColors;
	Color baseColor;
	Color bgColor;
	Color borderColor;
	int channelCount;
	IWaveformRenderingSettings waveformRenderingSettings;

	public WaveformColorScheme() {
		baseColor = Color.BLUE;
		bgColor = Color.WHITE;
		borderColor = Color.LIGHTSLATEGREY;
		this.channelCount = 1;

		updateColorScheme();
	}

	public WaveformColorScheme(int channelCount, Color baseColor, Color bgColor,
			IWaveformRenderingSettings waveformRenderingSettings) {
		super();
		this.channelCount = channelCount;
		this.baseColor = baseColor;
		this.bgColor = bgColor;
		this.waveformRenderingSettings = waveformRenderingSettings;
		updateColorScheme();
	}

	private void updateColorScheme() {
		calculateChannelColors();
	}

	private void calculateChannelColors() {
		channelColors = new Color[MAX_CHANNEL_COUNT];
		channelMidColors = new Color[MAX_CHANNEL_COUNT];

		for (int ch = 0; ch < MAX_CHANNEL_COUNT; ch++) {
			// Settings are asked with channel numbers starting at 1, so index 0 maps to channel 1.
			channelColors[ch] = (waveformRenderingSettings == null) ? baseColor : waveformRenderingSettings.getAudioTrackColor(ch + 1);
			// A channel colored exactly Color.BLACK gets GRAY as its mid color instead of a
			// shifted shade.
			if (channelColors[ch] == Color.BLACK) {
				channelMidColors[ch] = Color.GRAY;
			} else {
				if (hasLightBackground() == false) {
					channelMidColors[ch] = channelColors[ch].darker();
				} else {
					channelMidColors[ch] = channelColors[ch].brighter();
				}
			}
		}
	}

	public Color getScaleColor() {
		return Color.rgb(240, 240, 240);
	}

	public boolean hasLightBackground() {
		// Brightness is the HSB value in 0..1: white (1.0) counts as light, black (0.0) as dark,
		// and exactly 0.5 as dark.
		if (bgColor.getBrightness() > 0.5) {
			return true;
		}

		return false;
	}

	public Color getBgColor() {
		return bgColor;
	}

	public void setBgColor(Color bgColor) {
		this.bgColor = bgColor;
		updateColorScheme();
	}

	public Color getBaseColor() {
		return baseColor;
	}

	public void setBaseColor(Color baseColor) {
		this.baseColor = baseColor;
		updateColorScheme();
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void setChannelCount(int channelCount) {
		// Counts below 1 are ignored and leave the scheme unchanged.
		if (channelCount >= 1) {
			this.channelCount = channelCount;
			updateColorScheme();
		}
	}

	public void setWaveformRenderingSettings(IWaveformRenderingSettings waveformRenderingSettings) {
		this.waveformRenderingSettings = waveformRenderingSettings;
		updateColorScheme();
	}

	public Color getChannelColor(int ch) {
		return (ch < channelColors.length) ? channelColors[ch] : baseColor;
	}

	public Color getChannelMidColor(int ch) {
		return (ch < channelMidColors.length) ? channelMidColors[ch] : baseColor;
	}

	/**
	 * Returns three blends from the channel color toward the background, at 1/4, 2/4 and 3/4 of
	 * the way. For example, blue on white gives rgb(63,63,255), (127,127,255) and (191,191,255).
	 */
	public List<Color> getBaseColorPartialShades(int ch) {
		List<Color> greys = new ArrayList<Color>();

		Color c = getChannelColor(ch);
		for (int i = 0; i < 3; i++) {
			int red = (int) ((c.getRed() + (bgColor.getRed() - c.getRed()) * (i + 1.0) / 4.0) * 255.0);
			int green = (int) ((c.getGreen() + (bgColor.getGreen() - c.getGreen()) * (i + 1.0) / 4.0) * 255.0);
			int blue = (int) ((c.getBlue() + (bgColor.getBlue() - c.getBlue()) * (i + 1.0) / 4.0) * 255.0);
			greys.add(Color.rgb((red > 255) ? 255 : red, (green > 255) ? 255 : green, (blue > 255) ? 255 : blue));
		}

		return greys;
	}
}
