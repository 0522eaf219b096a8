package com.solrino.media.wav;

import org.apache.commons.io.EndianUtils;

/**
 * Id and declared body length of one RIFF subchunk.
 */
public class SubchunkInfo {
    /** identifier of the subchunk */
    private String id;
    /** length of the subchunk's data part */
    private int length;

    /**
     * Position within the audio-stream where subchunk starts
     */
    private long startPosition;

    public SubchunkInfo() {
    }

    public SubchunkInfo(String id, int length) {
        this.id = id;
        this.length = length;
    }

    /**
     * Creates the header of the subchunk: 4 bytes of id and little-endian length
     * @return array of the header bytes
     */
    public byte[] createSubchunkHeader() {
        // Uses the platform charset. An id shorter than 4 bytes is padded with spaces, and bytes
        // beyond 4 are dropped.
        byte[] nameBytes = id.getBytes();
        byte[] bytes = {' ', ' ', ' ', ' ', 0, 0, 0, 0};
        System.arraycopy(nameBytes, 0, bytes, 0, Math.min(nameBytes.length, 4));
        // Length is little-endian at offset 4.
        EndianUtils.writeSwappedInteger(bytes, 4, length);
        return bytes;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return "SubchunkInfo{id=" + id + ", length=" + length + '}';
    }


    /**
     * Set by the loader to the byte count at the start of the body, counted from the first
     * subchunk header.
     */
    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }
}
