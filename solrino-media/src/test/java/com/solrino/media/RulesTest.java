/*
 * Unit checks of the small building blocks under the WAV jobs: the byte-limited stream view, the
 * channel filters, sample packing, time parsing and conversion, subchunk headers, the owner-bound
 * mutex, media intervals and level scaling. Two helpers build the sources. bytes gives a stream
 * whose byte values equal their positions, so a later read shows exactly how far something
 * consumed. trickle wraps that stream so it hands over one byte per bulk read and refuses to skip,
 * which forces the code under test to loop. Each test builds its own streams and objects.
 */
package com.solrino.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrino.media.util.MediaInterval;
import com.solrino.media.util.SizeLimitInputStream;
import com.solrino.media.wav.ChannelFilteringInputStream;
import com.solrino.media.wav.MultiChannelFilteringInputStream;
import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.WavAudioBuilder;
import com.solrino.sampled.Sample;
import com.solrino.sampled.SampleData;
import com.solrino.sampled.SamplePoint;
import com.solrino.wave.base.AudioLevel;
import com.solrino.wave.base.FixedSampleRateTimeConverter;
import com.solrino.wave.base.Mutex;
import com.solrino.wave.base.RealTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.util.Duration;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {

    /**
     * Each byte holds the low eight bits of its index, so for the first 256 bytes read() returns
     * the position itself: after 10 bytes are consumed, the next read() gives 10.
     */
    private static InputStream bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) i;
        }
        return new ByteArrayInputStream(b);
    }

    /** n bytes handed over one a call, and a skip that moves nothing */
    private static InputStream trickle(int n) {
        return new FilterInputStream(bytes(n)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Only the bulk read is narrowed; the single-byte read inherited from
                // FilterInputStream still goes straight to the wrapped stream.
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public long skip(long k) {
                return 0;
            }
        };
    }

    @Test
    void sizeLimitInputStreamStopsAtItsLimitAndSkipsAllItIsAsked() throws IOException {
        InputStream source = bytes(100);
        SizeLimitInputStream in = new SizeLimitInputStream(source, 10);
        // The source has 100 bytes, but the view reports only the 10 it may still hand out.
        assertEquals(10, in.available());
        assertEquals(0, in.read());
        byte[] buf = new byte[50];
        // read() already took one byte, so a 50-byte request gets the remaining 9.
        assertEquals(9, in.read(buf, 0, 50));
        assertEquals(-1, in.read(buf));
        assertEquals(-1, in.read());
        assertEquals(0, in.available());
        in.close();
        assertEquals(10, source.read(), "the view leaves the stream open and in place");

        // a source whose skip moves nothing: the skip falls back to reading
        InputStream stubborn = new FilterInputStream(bytes(100)) {
            @Override
            public long skip(long n) {
                return 0;
            }
        };
        in = new SizeLimitInputStream(stubborn, 40);
        // The source's skip returns 0, so these 30 bytes must be consumed by reading; the next
        // read returning 30 confirms the position.
        assertEquals(30, in.skip(30));
        assertEquals(30, in.read());
        // After 31 of the 40 bytes are gone (30 skipped, 1 read), a request for 1000 is cut to 9.
        assertEquals(9, in.skip(1000), "clamped to the bytes left");
        assertEquals(0, in.getBytesLeft());
        // A value of 40 shows the view drew exactly its limit from the source and read nothing
        // ahead.
        assertEquals(40, stubborn.read());

        assertEquals(5, new SizeLimitInputStream(bytes(5), 10).skip(10), "stops at the end of the source");
        assertEquals(-1, new SizeLimitInputStream(bytes(5), -3).read(), "a negative limit reads nothing");
    }

    @Test
    void channelFiltersKeepTheChannelsBytesUpToTheEndOfTheSource() throws IOException {
        AudioFormat stereo16 = new AudioFormat();
        stereo16.setChannelsNumber((short) 2);
        stereo16.setBitsPerSample((short) 16);
        stereo16.setBlockAlign((short) 4);
        // Three 4-byte frames of bytes 0..11; the second 2-byte channel is bytes 2-3 of each
        // frame, giving 2,3 then 6,7 then 10,11. The 5-second preemptive timeout turns a hang on
        // the one-byte-a-call source into a failure.
        byte[] right = {2, 3, 6, 7, 10, 11};
        // the sources end before the limit
        assertArrayEquals(right, assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
                () -> new ChannelFilteringInputStream(trickle(12), 16, (short) 2, stereo16).readAllBytes()));
        byte[] buf = new byte[16];
        // Ten bytes give two full frames plus the first two bytes of the third, which belong to
        // channel one, so only 4 bytes come out before end of stream.
        InputStream in = new ChannelFilteringInputStream(bytes(10), 16, (short) 2, stereo16);
        assertEquals(4, in.read(buf), "the source ends where the third frame's right channel starts");
        assertEquals(-1, in.read(buf));
        // The multi-channel filter given a one-item list must match the single-channel result,
        // again fed one byte per call.
        assertArrayEquals(right, new MultiChannelFilteringInputStream(trickle(12), 16, stereo16, List.of((short) 2)).readAllBytes());
    }

    @Test
    void samplesHeadersAndTimesKeepEveryDigit() throws IOException {
        SampleData data = new SampleData(new byte[12]); // two stereo 24-bit frames
        // Offsets are in bytes, three per sample: frame 1 starts at 6, so offset 6 is its channel
        // 1 and offset 9 its channel 2.
        data.put24bitPoint(6, 70000);
        data.put24bitPoint(9, -70000);
        // 70000 does not fit in 16 bits, so reading it back through the point at frame index 1,
        // with 1-based channels, checks that all three bytes and the sign survive.
        SamplePoint second = new SamplePoint(new Sample(24, 2, data), 1);
        assertEquals(70000, second.getValue(1));
        assertEquals(-70000, second.getValue(2));
        // Writing -1 at offset 4 after 7 at offset 8 would change the value at 8 if a 32-bit write
        // reached past four bytes.
        data.put32bitPoint(8, 7);
        data.put32bitPoint(4, -1);
        assertEquals(7, data.get32bitPoint(8), "a 32-bit sample takes four bytes");
        // 8-bit samples are unsigned with an offset: the raw byte 0x80, written here as (byte)
        // 128, reads back as zero.
        data.put8bitPoint(0, (byte) 128);
        assertEquals(0, data.get8bitPoint(0), "8-bit silence is 128");

        // There are ten fraction digits, but nanoseconds hold nine, so 123456789 is kept and the
        // tenth digit is dropped.
        RealTime t = RealTime.fromString("1.1234567891");
        assertEquals(1, t.getSec());
        assertEquals(123456789, t.getNanosec());

        // The three-letter id is padded with a space to four bytes, followed by the size as four
        // little-endian bytes.
        assertArrayEquals(new byte[] {'f', 'm', 't', ' ', 16, 0, 0, 0}, new SubchunkInfo("fmt", 16).createSubchunkHeader());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WavAudioBuilder builder = new WavAudioBuilder(out, 0);
        builder.addSubchunk(new SubchunkInfo("abcd", 5), new byte[4]);
        builder.addSubchunk(new SubchunkInfo("next", 0), new byte[0]);
        assertEquals("next", new String(out.toByteArray(), 26, 4, StandardCharsets.US_ASCII), "the odd body is padded");
    }

    @Test
    void mutexIsOwnedByTheLockingThread() throws Exception {
        // The mutex tracks its owning thread: an unlock from another thread and a repeated unlock
        // are ignored, and the holder cannot take it a second time.
        Mutex mutex = new Mutex();
        mutex.lock();
        CompletableFuture<Boolean> other = CompletableFuture.supplyAsync(() -> {
            mutex.unlock(); // not the owner: no effect
            return mutex.tryLock();
        });
        // The foreign unlock left the lock held, so the other thread's tryLock fails.
        assertFalse(other.get(5, TimeUnit.SECONDS));

        CompletableFuture<Void> waiter = CompletableFuture.runAsync(() -> {
            try {
                mutex.lock();
                mutex.unlock();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The 50 ms pause gives the waiter time to block in lock(); the check that it has not
        // finished relies on this timing.
        Thread.sleep(50);
        assertFalse(waiter.isDone(), "waits while the lock is held");
        mutex.unlock();
        mutex.unlock(); // a second unlock does nothing
        // Once the main thread releases the lock, the waiter takes it and releases it, so after
        // its future completes the lock is free again.
        waiter.get(5, TimeUnit.SECONDS);
        assertTrue(mutex.tryLock());
        assertFalse(mutex.tryLock(), "not reentrant");
        mutex.unlock();
    }

    @Test
    void intervalsAndFramesConvertToTime() {
        // At 44100 frames a second, frame 44100 is 1 s and frame 88200 is 2 s.
        MediaInterval interval = new MediaInterval(44100, 88200, 44100);
        assertEquals(Duration.seconds(1), interval.getBeginDuration());
        assertEquals(Duration.seconds(2), interval.getEndDuration());
        MediaInterval copy = new MediaInterval(interval);
        assertEquals(interval, copy);
        assertFalse(copy.isEmpty());
        // Resetting the copy must leave the original's frames as they were.
        copy.reset();
        assertTrue(copy.isEmpty());
        assertEquals(88200, interval.getEndFrame(), "the copy is independent");
        assertEquals(Duration.UNKNOWN, new MediaInterval().getEndDuration(), "no rate, no duration");

        FixedSampleRateTimeConverter converter = new FixedSampleRateTimeConverter(48000);
        // 72000 / 48000 = 1.5 s = 1500 ms; 3000000 / 48000 = 62.5 s, printed as 00:01:02.500.
        assertEquals(1500.0, converter.convertFrameToMillis(72000));
        assertEquals("00:01:02.500", converter.convertFrameToTimeStr(3000000));
        assertEquals(72000, converter.convertDurationToFrame(Duration.millis(1500)));
        // An unknown duration converts to frame 0 rather than failing.
        assertEquals(0, converter.convertDurationToFrame(Duration.UNKNOWN));
        assertEquals(Duration.millis(1500), converter.convertFrameToDuration(72000));

        // 0.1 maps to -10 dB, which matches 10·log10, and -10 dB maps back to 0.1.
        assertEquals(-10.0, AudioLevel.multiplier_to_dB(0.1), 1e-9);
        assertEquals(0.1, AudioLevel.dB_to_multiplier(-10), 1e-9);
        // The preview scale keeps the sign: full scale 1.0 gives the maximum 100, 0.01 gives half
        // of it, -0.01 gives -50, and preview_to_multiplier turns 50 back into 0.01.
        assertEquals(100, AudioLevel.multiplier_to_preview(1.0, 100));
        assertEquals(50, AudioLevel.multiplier_to_preview(0.01, 100));
        assertEquals(-50, AudioLevel.multiplier_to_preview(-0.01, 100));
        assertEquals(0.01, AudioLevel.preview_to_multiplier(50, 100), 1e-9);
    }
}
