package com.solrino.wave.model;

import com.solrino.wave.base.Range;
import com.solrino.wave.base.RangeBlockSummary;
import com.solrino.wave.base.ZoomConstraint;

/**
 * A model that summarises its values over blocks of frames. Channels are 0-based; any channel out of range means
 * the mix of all channels.
 */
public abstract class RangeSummarisableTimeValueModel extends Model {

    public abstract int getChannelCount();

    /**
     * @return ranges of consecutive blocks from {@code start}; the summary's block size is the one actually used
     * (0 when there is no data)
     */
    public abstract RangeBlockSummary getSummaries(int channel, long start, long count, int blockSize);

    /** @return one range over [start, start + count) */
    public abstract Range getSummary(int channel, long start, long count);

    public abstract int getSummaryBlockSize(int desired);

    public ZoomConstraint getZoomConstraint() {
        return new ZoomConstraint();
    }
}
