/*
 * Consumes a subchunk without using it, skipping as many bytes as the stream reports available.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;

import java.io.IOException;

/**
 * A SubchunkProcessor which skips input
 */
public class DefaultSubchunkProcessor implements SubchunkProcessor {

    @Override
    public boolean canProcess(String subchunkId) {
        // Asking whether it handles an id always throws, so it cannot be chosen by id.
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Skips input
     * 
     * @param subchunkInfo
     * @param inputStream
     * @throws IOException 
     */
    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        inputStream.skip(inputStream.available());
    }
    
}
