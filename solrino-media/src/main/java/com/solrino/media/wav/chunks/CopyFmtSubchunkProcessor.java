/*
 * Parses the input fmt subchunk with the inherited reader, then writes a rebuilt fmt subchunk,
 * with any extra format bytes, to the audio builder. Subclasses change the written format through
 * getTargetAudioFormat.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;
import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;
import com.solrino.media.wav.WavAudioBuilder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SubchunkProcessor copies input to build a fmt subchunk
 */
public class CopyFmtSubchunkProcessor extends GenericFmtSubchunkProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CopyFmtSubchunkProcessor.class);

    private final WavAudioBuilder audioBuilder;

    public CopyFmtSubchunkProcessor(WavAudioBuilder audioBuilder) {
        this.audioBuilder = audioBuilder;
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        super.process(subchunkInfo, inputStream);

        AudioFormat targetAudioFormat = getTargetAudioFormat();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Writing fmt subchunk: {}", targetAudioFormat.toString());
        }

        FmtSubchunk fmtSubchunk = new FmtSubchunk(targetAudioFormat, extraFormatBytes);
        SubchunkInfo subchunkInfoCopy = fmtSubchunk.getSubchunkInfo();
        // Keeps the length from the input header instead of the rebuilt content's length, which is
        // 16 plus the extra bytes.
        subchunkInfoCopy.setLength(subchunkInfo.getLength());

        audioBuilder.addSubchunk(subchunkInfoCopy, fmtSubchunk.getContent());

    }

    /**
     * This is a hook for subclasses; by default the format is written unchanged.
     */
    protected AudioFormat getTargetAudioFormat() {
        return getAudioFormat();
    }

}
