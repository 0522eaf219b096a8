package com.solrino.wave.base;

public class ZoomConstraint {

    public enum RoundingDirection {
        RoundDown,
        RoundUp,
        RoundNearest
    }

    /**
     * Return the requested block size, capped at the maximum zoom level.
     * The rounding direction is currently not used.
     *
     * @param requestedBlockSize the requested block size
     * @param roundingDirection the rounding direction
     * @return the block size to use
     */
    public int getNearestBlockSize(int requestedBlockSize, RoundingDirection roundingDirection) {
        // Only requests above the maximum are capped. Smaller values, including zero or negative
        // ones, pass through unchanged, and roundingDirection is ignored.
        if (requestedBlockSize > getMaxZoomLevel()) {
            return getMaxZoomLevel();
        }
        return requestedBlockSize;
    }

    /**
     * Return getNearestBlockSize(requestedBlockSize, RoundNearest).
     */
    public int getNearestBlockSize(int requestedBlockSize) {
        return getNearestBlockSize(requestedBlockSize, RoundingDirection.RoundNearest);
    }

    public int getMaxZoomLevel() {
        // Equal to 2^22.
        return 4194304;
    }



}
