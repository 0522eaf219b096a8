package com.solrino.wave.gui;

import javafx.scene.image.Image;

/**
 * Receives drags that start inside a selection without Alt. Returning true makes the view treat
 * the gesture as drag-and-drop and stop selecting until the next press.
 */
public interface WaveformDndProvider extends SelectAndExtractFileProvider {

	/**
	 * Called when a drag is detected on the waveform selection.
	 *
	 * @param image
	 *            An image of the selected waveform part, may be null
	 * @return true if the provider handles this gesture as DnD, false otherwise
	 */
	public boolean onWaveformDragDetected(Image image);
}
