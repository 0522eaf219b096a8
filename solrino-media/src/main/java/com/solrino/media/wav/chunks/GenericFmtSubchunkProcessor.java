/*
 * Reads the body of a fmt subchunk into an AudioFormat. Any bytes beyond the fixed 16 are kept as
 * extra format bytes for subclasses that rewrite the subchunk.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;
import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;

import java.io.IOException;

import org.apache.commons.io.EndianUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SubchunkProcessor extracts fmt subchunk into AudioFormat
 */
public class GenericFmtSubchunkProcessor implements FmtSubchunkProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericFmtSubchunkProcessor.class);

    private AudioFormat audioFormat;
    
    protected byte[] extraFormatBytes;

    @Override
    public boolean canProcess(String subchunkId) {
        return "fmt".equalsIgnoreCase(subchunkId);
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        // AudioFormat
        audioFormat = new AudioFormat();

        // Reads six little-endian fields, 16 bytes in total, in the order FmtSubchunk writes them.
        audioFormat.setFormatCode(EndianUtils.readSwappedShort(inputStream));
        audioFormat.setChannelsNumber(EndianUtils.readSwappedShort(inputStream));
        audioFormat.setSampleRate(EndianUtils.readSwappedInteger(inputStream));
        audioFormat.setByteRate(EndianUtils.readSwappedInteger(inputStream));
        audioFormat.setBlockAlign(EndianUtils.readSwappedShort(inputStream));
        audioFormat.setBitsPerSample(EndianUtils.readSwappedShort(inputStream));

        // Only lengths above 16 carry extra bytes; e.g. a length of 18 keeps 2 bytes.
        if (subchunkInfo.getLength() > 16) {
            int extraBytesCount = subchunkInfo.getLength() - 16;

            LOGGER.debug("Skipping Extra Format Bytes: {}", extraBytesCount);

            this.extraFormatBytes = new byte[extraBytesCount];
            inputStream.read(extraFormatBytes);
        }

        // Logs the parsed format at info level for each fmt subchunk.
        LOGGER.info(audioFormat.toString());

    }

    @Override
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

}
