/*
 * Gets the frame count of the data subchunk from its header alone, without reading samples.
 * setAudioFormat must come first, because the block align divides the length.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;
import com.solrino.media.SignalInfo;
import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;

import java.io.IOException;

/**
 * The Data subchunk processor implementation that computes the total frame count from the data subchunk length
 */
public class SignalSubchunkExtractTotalFrameCountProcessor extends InfoCapturingSubchunkProcessor implements DataSubchunkProcessor {

    private int totalFrameCount;

    protected AudioFormat audioFormat;

    public SignalSubchunkExtractTotalFrameCountProcessor() {
        super("data");
    }

    @Override
    public void setAudioFormat(AudioFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        super.process(subchunkInfo, inputStream);

        // Integer division drops a partial frame; e.g. 176402 bytes at block align 4 give 44100
        // frames.
        totalFrameCount = subchunkInfo.getLength() / audioFormat.getBlockAlign();

    }

    public SignalInfo getSignalInfo() {
        // Peak values are reported as 0 because no samples are read.
        return new SignalInfo(0, 0, totalFrameCount);
    }

}
