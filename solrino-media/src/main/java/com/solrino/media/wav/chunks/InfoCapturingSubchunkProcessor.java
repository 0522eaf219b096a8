/*
 * Keeps the header of a subchunk whose id matches the given one, ignoring case, without reading
 * its content. A later match replaces the earlier one, and the getter returns null until a match
 * has been processed.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;

import java.io.IOException;

/**
 * Records the info of the subchunk with the given id without reading its content
 */
public class InfoCapturingSubchunkProcessor implements SubchunkProcessor {

    private final String subchunkId;

    private SubchunkInfo subchunkInfo;

    public InfoCapturingSubchunkProcessor(String subchunkId) {
        this.subchunkId = subchunkId;
    }

    @Override
    public boolean canProcess(String subchunkId) {
        return this.subchunkId.equalsIgnoreCase(subchunkId);
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        this.subchunkInfo = subchunkInfo;
    }

    public SubchunkInfo getSubchunkInfo() {
        return this.subchunkInfo;
    }

}
