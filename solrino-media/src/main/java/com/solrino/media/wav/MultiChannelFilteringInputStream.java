package com.solrino.media.wav;

import com.solrino.media.AudioFormat;
import com.solrino.media.util.SizeLimitInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Throws away other channels
 *
 */
public class MultiChannelFilteringInputStream extends SizeLimitInputStream {
    
    /**
     * number of bytes (length of the mask)
     */
    private final short frameSize;

    /**
     * Bytes of one channel's sample, from bits per sample / 8.
     */
    private final short channelPortionSize;

    /**
     * bitmask (length is meaning) to indicate bytes getting ({@code true}) or not ({@code false})
     */
    private final boolean[] frameMask;

    /**
     * Current position within the frame mask
     */
    private int framePos = 0;

    /**
     * Total number of read bytes
     */
    private long totalBytesRead = 0l;

    /**
     *
     * 
     * @param in
     * @param maxBytesToRead
     * @param format
     * @param channels one based
     */
    public MultiChannelFilteringInputStream(InputStream in, long maxBytesToRead,
            AudioFormat format, Collection<Short> channels) {
        super(in, maxBytesToRead);
        this.frameSize = format.getBlockAlign();
        this.channelPortionSize = (short) (format.getBitsPerSample() / 8);
        // Multiplied as long. Every channel's bytes must fit inside the frame, or the mask indexes
        // below would overrun.
        if (frameSize <= 0 || (long) format.getChannelsNumber() * channelPortionSize > frameSize) {
            throw new IllegalArgumentException(String.format(
                    "Inconsistent audio format: block align %d, bits per sample %d, channels %d",
                    format.getBlockAlign(), format.getBitsPerSample(), format.getChannelsNumber()));
        }
        // Bytes past channels * portion stay false and are always skipped.
        this.frameMask = new boolean[frameSize];
        for (short channel = 1; channel <= format.getChannelsNumber(); channel++) {
            // channel is autoboxed to Short, so it matches the Short elements of channels.
            boolean accepted = channels.contains(channel);
            // check acceptance of bytes chunk for the current mask item
            for (int i = 0; i < channelPortionSize; i++) {
                // For example, 3 channels of 16 bits keeping {1, 3} gives the mask T T F F T T.
                frameMask[(channel - 1) * channelPortionSize + i] = accepted;
            }
        }
    }


    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // totalBytesRead counts skipped and kept bytes alike against maxBytesToRead.
        if (totalBytesRead == maxBytesToRead) {
            return -1;
        }

        int bufferTotalRead = 0; // read through this method

        // read portions of acceptable sound and skip rejected
        // stop when can't read more
        while (totalBytesRead < maxBytesToRead && bufferTotalRead < len) {
            //skip rejected portion in the frameMask
            int toSkip = 0;
            // With no true entries in the mask, this loop stops only at maxBytesToRead.
            while (! frameMask[framePos] && totalBytesRead + toSkip < maxBytesToRead) {
                toSkip++;
                moveFramePos();
            }

            if (toSkip > 0) {
                super.skip(toSkip);
                totalBytesRead += toSkip;
            }

            // read accepted portion in the frameMask
            int toRead = 0;
            while (frameMask[framePos] && totalBytesRead + toRead < maxBytesToRead
                    && bufferTotalRead + toRead < len) {
                toRead++;
                moveFramePos();
            }

            if (toRead > 0) {
                int res = super.read(b, off + bufferTotalRead, toRead);
                if (res < 0) {
                    // end of stream
                    return bufferTotalRead > 0 ? bufferTotalRead : -1;
                }
                bufferTotalRead += res;
                totalBytesRead += res;
                // a partial read moves the mask back to where the stream really is
                framePos = (int) (totalBytesRead % frameSize);
            }
        }

        return totalBytesRead <= maxBytesToRead? bufferTotalRead: -1;
    }

    /**
     * framePos wraps at frameSize, so the mask position carries over between read calls.
     */
    private void moveFramePos() {
        framePos++;
        if (framePos == frameSize) {
            // end of mask array
            framePos = 0;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads are unsupported.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
