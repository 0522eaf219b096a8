package com.solrino.wave.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranges of consecutive blocks of {@code blockSize} frames; a block size of 0 means no data.
 */
public class RangeBlockSummary {

    private int blockSize;
    private final List<Range> ranges = new ArrayList<>();

    public RangeBlockSummary(int blockSize) {
        this.blockSize = blockSize;
    }

    public void add(Range range) {
        ranges.add(range);
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getRangeCount() {
        return ranges.size();
    }

    public Range getRange(int i) {
        return ranges.get(i);
    }
}
