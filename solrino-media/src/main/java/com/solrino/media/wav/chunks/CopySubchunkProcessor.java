/*
 * Passes bext, LIST and iXML subchunks, matched without regard to case, to the audio builder along
 * with their original header.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;
import com.solrino.media.wav.WavAudioBuilder;

import java.io.IOException;

/**
 * The SubchunkProcessor copies bext, LIST and iXML subchunks into the destination wav file
 * 
 */
public class CopySubchunkProcessor implements SubchunkProcessor {

    private final WavAudioBuilder audioBuilder;

    public CopySubchunkProcessor(WavAudioBuilder audioBuilder) {
        this.audioBuilder = audioBuilder;
    }

    @Override
    public boolean canProcess(String subchunkId) {
        return "bext".equalsIgnoreCase(subchunkId) || "LIST".equalsIgnoreCase(subchunkId) || "iXML".equalsIgnoreCase(subchunkId);
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {

        // The header and the input stream go to the builder unchanged.
        audioBuilder.addSubchunk(subchunkInfo, inputStream);

    }

}
