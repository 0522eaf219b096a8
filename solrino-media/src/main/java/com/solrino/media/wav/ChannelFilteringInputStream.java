package com.solrino.media.wav;

import com.solrino.media.AudioFormat;
import com.solrino.media.util.SizeLimitInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Throws away other channels
 *
 */
public class ChannelFilteringInputStream extends SizeLimitInputStream {

    /**
     * number of bytes in each frame
     */
    private final short frameSize;

    /**
     * offset in a frame for the channel of interest
     */
    private final int frameOffset;

    /**
     * Size of the channel of interest (acceptable) portion in the frame
     */
    private final short channelPortionSize;

    /**
     * Bytes of all other channels in a frame. They are skipped between two kept portions, so they
     * span the tail of one frame and the head of the next.
     */
    private final int rejectedPortionSize;

    /**
     * Current position within the audio-stream
     */
    private long currentPos;

    /**
     *
     * @param in
     * @param maxBytesToRead
     * @param channel one based
     * @param format
     */
    public ChannelFilteringInputStream(InputStream in, long maxBytesToRead, short channel, AudioFormat format) {
        super(in, maxBytesToRead);
        this.frameSize = format.getBlockAlign();
        this.channelPortionSize = (short) (format.getBitsPerSample() / 8);
        this.rejectedPortionSize = frameSize - channelPortionSize;
        // For example, stereo 16-bit with channel 2 gives frame 4, portion 2, offset 2 and
        // rejected 2.
        this.frameOffset = (channel - 1) * channelPortionSize; // add to calculate channel's portion
        this.currentPos = 0;
        // The check runs after the fields are set. A channel whose portion would reach past the
        // frame end is rejected.
        if (frameSize <= 0 || channelPortionSize <= 0 || channel < 1
                || frameOffset + channelPortionSize > frameSize) {
            throw new IllegalArgumentException(String.format(
                    "Inconsistent audio format: block align %d, bits per sample %d, channel %d",
                    format.getBlockAlign(), format.getBitsPerSample(), channel));
        }
    }


    /**
     * Reads at most leftToRead, clipped to the space left in the array. currentPos advances by the
     * bytes read.
     */
    private int readPortion(byte[] b, int off, int leftToRead) throws IOException {
        int toRead = leftToRead;

        int leftInArray = b.length - off;
        if (toRead > leftInArray) {
            toRead = leftInArray;
        }

        int res = super.read(b, off, toRead);
        currentPos += Math.max(res, 0);
        return res;
    }

    /**
     * Skips on the wrapped stream directly. currentPos advances by the count actually skipped,
     * which is less than asked only at the end of the stream.
     */
    private long skipRejected(long count) throws IOException {
        long skipped = IOUtils.skip(in, count);
        currentPos += skipped;
        return skipped;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int bufferTotalRead = 0; // read through this method
        // endPos is the end of the kept portion in the current frame. For example, with frame 4,
        // offset 2, portion 2 and currentPos 5: endPos = 4 + 4 * floor(5/4) = 8. One byte is
        // skipped, then bytes 6..7 are read.
        long endPos = frameOffset + channelPortionSize;
        if (currentPos != 0) {
            // we should skip to the nearest frame
            endPos += frameSize * Math.floor((double)currentPos/frameSize);
        }
        // When currentPos is already at or past the portion end, the loop below starts by skipping
        // rejected bytes.
        if (endPos > currentPos) {
            // read our sound to fill endPos
            if (endPos - currentPos > channelPortionSize) {
                // skip rejected bytes
                // currentPos will be incremented
                long toSkip = endPos - channelPortionSize - currentPos;
                long res = skipRejected(toSkip);
                if (res < toSkip) {
                    // end of the stream
                    return -1;
                }
            }

            if (endPos > currentPos) {
                // there is something to read
                int leftToRead = (int) (endPos - currentPos);
                // Clamped to the caller's len. A portion split across calls resumes next time
                // through currentPos.
                leftToRead = Math.min(leftToRead, len - bufferTotalRead);

                int res = readPortion(b, off + bufferTotalRead, leftToRead);
                // sure that current position will be incremented
                // currentPos is updated by readPortion() automatically
                bufferTotalRead += res;
                // A short read returns only the bytes of this read.
                if (res < leftToRead) {
                    // return immediately when reached end of stream
                    return res;
                }
            }
        }

        // len to read is not met

        // read portions of acceptable sound and skip rejected
        // stop when can't read more
        while (bufferTotalRead < len) {
            // At this point the position is always right after a kept portion, so skipping
            // rejectedPortionSize lands on the next kept portion.
            long res = skipRejected(rejectedPortionSize);
            if (res < rejectedPortionSize) {
                // reached end of stream
                break;
            }
            int leftToRead = channelPortionSize;
            leftToRead = Math.min(leftToRead, len - bufferTotalRead);

            res = readPortion(b, off + bufferTotalRead, leftToRead);
            // currentPos will be incremented by readPortion() method
            bufferTotalRead += Math.max(res, 0);
            // Also exits when the read was clamped by len. The loop would end then anyway.
            if (res < channelPortionSize) {
                // reached end of stream
                break;
            }
        }

        // nothing read and nothing more to read: the end of the stream
        return (bufferTotalRead == 0 && len > 0) ? -1 : bufferTotalRead;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads are unsupported, so callers must use the array reads.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
