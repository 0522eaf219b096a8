/*
 * Keeps one snapshot of a rendered waveform region and tells a renderer how much of a new render
 * request that snapshot can cover. Until cacheWaveform has run, checkCache always reports a miss.
 * A request matches only if channel, both zoom levels, width and height are all equal. The covered
 * part is then the overlap of the two frame ranges and x ranges.
 */
package com.solrino.wave.gui;

import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.WritableImage;

class WaveformCache {

	public enum CacheHitStatus {
		HIT, PARTIAL_HIT, MISS
	};

	/**
	 * Stays false until the first cacheWaveform call, so checkCache reads status only once it
	 * exists.
	 */
	private boolean valid = false;
	private WaveformRenderStatus status;

	private WritableImage image;

	private CacheHitStatus lastHitStatus;
	private WaveformRenderStatus lastHitResult;

	public WaveformCache() {
	}

	public void cacheWaveform(WaveformRenderStatus status, Canvas canvas) {

		// Copies canvas columns x0 to x0 + w into a new image the size of the region.
		image = new WritableImage(status.getW(), status.getH());

		SnapshotParameters snapParams = new SnapshotParameters();
		snapParams.setViewport(new Rectangle2D(status.getX0(), 0, status.getW(), status.getH()));

		canvas.snapshot(snapParams, image);
		this.status = status;
		valid = true;
	}

	public WaveformRenderStatus checkCache(WaveformRenderStatus newState) {

		if (valid == false || status.getChannel() != newState.getChannel()
				|| status.getZoomLevel() != newState.getZoomLevel()
				|| status.getModelZoomLevel() != newState.getModelZoomLevel()
				|| status.getW() != newState.getW() || status.getH() != newState.getH()) {
			lastHitStatus = CacheHitStatus.MISS;
			return null;
		}

		WaveformRenderStatus cacheResult = new WaveformRenderStatus(status.getW(), status.getH(),
				status.getChannel(), status.getFrame0(), status.getFrame1(), status.getX0(), status.getX1(),
				status.getZoomLevel(), status.getModelZoomLevel());
		// For example, cached x 0..800 and requested 200..1000 give x 200..800, width 600: a
		// partial hit. Equal ranges give a full hit; no overlap gives width of zero or less and a
		// miss.
		cacheResult.setFrame0(Math.max(status.getFrame0(), newState.getFrame0()));
		cacheResult.setX0(Math.max(status.getX0(), newState.getX0()));
		cacheResult.setFrame1(Math.min(status.getFrame1(), newState.getFrame1()));
		cacheResult.setX1(Math.min(status.getX1(), newState.getX1()));
		cacheResult.setW(cacheResult.getX1() - cacheResult.getX0());

		if (cacheResult.getW() == status.getW()) {
			lastHitStatus = CacheHitStatus.HIT;
		} else if (cacheResult.getW() > 0) {
			lastHitStatus = CacheHitStatus.PARTIAL_HIT;
		} else {
			lastHitStatus = CacheHitStatus.MISS;
			return null;
		}

		return cacheResult;

	}

	public void resetCacheHitStatus() {
		lastHitStatus = null;
		lastHitResult = null;
	}

}
