/*
 * Handles one WAV subchunk: canProcess tells whether a chunk id is accepted, process consumes its
 * content.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;

import java.io.IOException;

public interface SubchunkProcessor {
    
    void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException;

    public boolean canProcess(String chunkId);
}
