/*
 * Holds a signal as one signed int per frame and channel and writes it as a little-endian PCM
 * RIFF/WAVE file, so tests can compare processed output with exact expected bytes or sample
 * values. The constructor fills the samples from a function of frame and channel. data serialises
 * any frame range and channel subset in the same layout as the file's data chunk. write assembles
 * fmt, an optional bext chunk, extra odd-length chunks, data and a trailing LIST chunk through
 * chunk, which pads each one to an even length.
 */
package com.solrino.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.IntBinaryOperator;

/** Writes small PCM WAV files for the tests. */
final class TestWav {

    final int channels;
    final int bits;
    final int rate;
    final int frames;
    final int[][] samples; // [frame][channel]

    TestWav(int channels, int bits, int rate, int frames, IntBinaryOperator sample) {
        this.channels = channels;
        this.bits = bits;
        this.rate = rate;
        this.frames = frames;
        this.samples = new int[frames][channels];
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                samples[f][c] = sample.applyAsInt(f, c);
            }
        }
    }

    /** a distinct, loud-ish test signal per channel: a ramp that wraps, channel-dependent */
    static TestWav ramp(int channels, int bits, int frames) {
        // For 16 bits, max is 32767. The ramp steps 37 per frame and is offset 1001 per channel,
        // wraps within [-max, max) and is divided by channel + 1. For example, frame 1, channel 1
        // gives (1038 - 32767) / 2 = -15864.
        int max = (1 << (bits - 1)) - 1;
        return new TestWav(channels, bits, 8000, frames,
                (f, c) -> (int) ((long) (f * 37 + c * 1001) % (2L * max) - max) / (c + 1));
    }

    int max() {
        return (1 << (bits - 1)) - 1;
    }

    byte[] data(int fromFrame, int toFrame, int... keep) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int f = fromFrame; f < toFrame; f++) {
            for (int c = 0; c < channels; c++) {
                final int channel = c;
                // An empty keep keeps every channel; otherwise only the listed 0-based channels
                // are kept, in file order whatever the order of keep.
                if (keep.length > 0 && java.util.Arrays.stream(keep).noneMatch(k -> k == channel)) {
                    continue;
                }
                for (int b = 0; b < bits / 8; b++) {
                    // Bytes are written low byte first, and write keeps only the low eight bits,
                    // so negative samples come out in two's complement.
                    out.write(samples[f][c] >> (8 * b));
                }
            }
        }
        return out.toByteArray();
    }

    /** Writes fmt, an optional bext description, the given chunks before data, data, then a LIST chunk. */
    File write(File file, String bextDescription, String... chunksBeforeData) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        int blockAlign = channels * bits / 8;
        byte[] fmt = new byte[16];
        le(fmt, 0, 1, 2);
        le(fmt, 2, channels, 2);
        le(fmt, 4, rate, 4);
        // The byte rate is rate times block align, for example 8000 × 6 = 48000 for stereo 24-bit.
        le(fmt, 8, rate * blockAlign, 4);
        le(fmt, 12, blockAlign, 2);
        le(fmt, 14, bits, 2);
        chunk(body, "fmt ", fmt);
        if (bextDescription != null) {
            // The body is a fixed 602 bytes, with the ASCII description at its start and zeros
            // after; a description longer than 602 bytes makes arraycopy throw.
            byte[] bext = new byte[602];
            byte[] d = bextDescription.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(d, 0, bext, 0, d.length);
            chunk(body, "bext", bext);
        }
        for (String c : chunksBeforeData) {
            // The 19-byte payload is odd, so each such chunk also exercises the pad byte.
            chunk(body, c, "odd-length payload!".getBytes(StandardCharsets.US_ASCII));
        }
        chunk(body, "data", data(0, frames));
        chunk(body, "LIST", "INFOtrailing".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        riff.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        byte[] len = new byte[4];
        // The RIFF size counts everything after the size field, from WAVE to the last pad byte, so
        // the file is this size plus 8.
        le(len, 0, body.size(), 4);
        riff.write(len);
        body.writeTo(riff);
        Files.write(file.toPath(), riff.toByteArray());
        return file;
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] content) throws IOException {
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        byte[] len = new byte[4];
        // The size field holds the unpadded length. A pad byte follows odd content only, for
        // example a 24-bit mono data chunk with an odd frame count.
        le(len, 0, content.length, 4);
        out.write(len);
        out.write(content);
        if (content.length % 2 != 0) {
            out.write(0);
        }
    }

    private static void le(byte[] a, int off, int v, int n) {
        for (int i = 0; i < n; i++) {
            a[off + i] = (byte) (v >> (8 * i));
        }
    }
}
