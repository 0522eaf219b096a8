/*
 * Writes the fmt subchunk through the inherited copy logic and replaces only the channel count
 * with the one given at construction.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;
import com.solrino.media.wav.AudioFormatTranslator;
import com.solrino.media.wav.WavAudioBuilder;

/**
 * This SubchunkProcessor writes the fmt subchunk with the number of channels changed
 */
public class AdjustFmtSubchunkProcessor extends CopyFmtSubchunkProcessor {

    private final short channelNumber;

    public AdjustFmtSubchunkProcessor(WavAudioBuilder audioBuilder, short channelNumber) {
        super(audioBuilder);
        this.channelNumber = channelNumber;
    }

    @Override
    public AudioFormat getTargetAudioFormat() {
        // This depends on process having parsed the input fmt subchunk first.
        AudioFormat audioFormat = getAudioFormat();
        return AudioFormatTranslator.changeChannelNumber(audioFormat, channelNumber);
    }

}
