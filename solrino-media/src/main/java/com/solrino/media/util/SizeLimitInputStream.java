/*
 * Caps how many bytes can be taken from the wrapped stream, counting every byte read or skipped
 * against a fixed budget. read, skip and available all measure against getBytesLeft(), so once the
 * budget is spent reads report end of stream even if the wrapped stream has more data.
 */
package com.solrino.media.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A view of at most {@code maxBytesToRead} bytes of the wrapped stream. Closing it leaves the wrapped stream open.
 */
public class SizeLimitInputStream extends InputStream {

    protected InputStream in;
    protected long maxBytesToRead;
    protected long bytesRead;

    public SizeLimitInputStream(InputStream in, long maxBytesToRead) {
        this.in = in;
        // A negative limit is clamped to 0, making the view empty from the start.
        this.maxBytesToRead = Math.max(0, maxBytesToRead);
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public long getBytesLeft() {
        return maxBytesToRead - bytesRead;
    }

    public long getMaxBytesToRead() {
        return maxBytesToRead;
    }

    @Override
    public int read() throws IOException {
        if (getBytesLeft() <= 0) {
            return -1;
        }
        int b = in.read();
        // End of stream (-1) passes through without changing the count.
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long left = getBytesLeft();
        if (left <= 0) {
            return -1;
        }
        // A zero-length request returns 0 only while budget remains; with none left the check
        // above has already returned -1.
        if (len == 0) {
            return 0;
        }
        // The request is cut to the budget, e.g. len 4096 with 100 left reads at most 100; the int
        // cast holds because the minimum never exceeds len.
        int n = in.read(b, off, (int) Math.min(len, left));
        if (n > 0) {
            bytesRead += n;
        }
        return n;
    }

    /**
     * Skips all it is asked (up to the bytes left) unless the wrapped stream ends first.
     */
    @Override
    public long skip(long n) throws IOException {
        long toSkip = Math.min(n, getBytesLeft());
        long skipped = 0;
        byte[] buffer = null;
        while (skipped < toSkip) {
            long s = in.skip(toSkip - skipped);
            // When the wrapped skip makes no progress, bytes are read into a scratch buffer of at
            // most 8192 bytes instead, and a read of -1 ends the loop with a short count.
            if (s <= 0) {
                if (buffer == null) {
                    buffer = new byte[(int) Math.min(8192, toSkip - skipped)];
                }
                int r = in.read(buffer, 0, (int) Math.min(buffer.length, toSkip - skipped));
                if (r < 0) {
                    break;
                }
                s = r;
            }
            skipped += s;
            bytesRead += s;
        }
        return skipped;
    }

    @Override
    public int available() {
        // Reports the remaining budget, not what the wrapped stream can deliver without blocking.
        return (int) Math.min(getBytesLeft(), Integer.MAX_VALUE);
    }

    @Override
    public void close() {
        // a view over a shared stream: the wrapped stream stays open
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
