package com.solrino.media.wav.chunks;

import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;
import com.solrino.media.wav.WavAudioBuilder;

import java.io.IOException;

/**
 * A SubchunkProcessor which copies input data into a WAV subchunk
 */
public abstract class AudioBuilderSubchunkProcessor implements SubchunkProcessor {

    protected final WavAudioBuilder audioBuilder;

    public AudioBuilderSubchunkProcessor(WavAudioBuilder audioBuilder) {
        this.audioBuilder = audioBuilder;
    }

    /**
     * Processes input data into a WAV subchunk
     * 
     * @param subchunkInfo
     * @param inputStream
     * @throws IOException 
     */
    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {

        audioBuilder.addSubchunk(subchunkInfo, inputStream);

    }

}
