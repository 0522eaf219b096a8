/*
 * Serialises an audio format into the body of a fmt subchunk, made of 16 bytes of little-endian
 * fields followed by optional extra format bytes, and supplies a matching header.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;
import com.solrino.media.wav.SubchunkInfo;

import org.apache.commons.io.EndianUtils;

public class FmtSubchunk {

    private final byte[] subchunkContent;

    public FmtSubchunk(AudioFormat audioFormat, byte[] extraBytes) {
        // The fixed part is 16 bytes; e.g. 2 extra bytes make the content 18 bytes long.
        int contentLength = 16;

        if (extraBytes != null) {
            contentLength += extraBytes.length;
        }

        this.subchunkContent = new byte[contentLength];

        // Field order and offsets match what GenericFmtSubchunkProcessor reads: format code,
        // channels, sample rate, byte rate, block align, bits per sample.
        EndianUtils.writeSwappedShort(subchunkContent, 0, audioFormat.getFormatCode());
        EndianUtils.writeSwappedShort(subchunkContent, 2, audioFormat.getChannelsNumber());
        EndianUtils.writeSwappedInteger(subchunkContent, 4, audioFormat.getSampleRate());
        EndianUtils.writeSwappedInteger(subchunkContent, 8, audioFormat.getByteRate());
        EndianUtils.writeSwappedShort(subchunkContent, 12, audioFormat.getBlockAlign());
        EndianUtils.writeSwappedShort(subchunkContent, 14, audioFormat.getBitsPerSample());

        if (extraBytes != null) {
            System.arraycopy(extraBytes, 0, subchunkContent, 16, extraBytes.length);
        }
    }

    public SubchunkInfo getSubchunkInfo() {
        return new SubchunkInfo("fmt ", subchunkContent.length);
    }

    public byte[] getContent() {
        // Returns the internal array, not a copy.
        return this.subchunkContent;
    }

}
