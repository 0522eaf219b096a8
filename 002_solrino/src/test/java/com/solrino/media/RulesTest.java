package com.solrino.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrino.media.util.MediaInterval;
import com.solrino.media.util.SizeLimitInputStream;
import com.solrino.wave.base.AudioLevel;
import com.solrino.wave.base.FixedSampleRateTimeConverter;
import com.solrino.wave.base.Mutex;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.util.Duration;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {

    private static InputStream bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) i;
        }
        return new ByteArrayInputStream(b);
    }

    @Test
    void sizeLimitInputStreamStopsAtItsLimitAndSkipsAllItIsAsked() throws IOException {
        InputStream source = bytes(100);
        SizeLimitInputStream in = new SizeLimitInputStream(source, 10);
        assertEquals(10, in.available());
        assertEquals(0, in.read());
        byte[] buf = new byte[50];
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
        assertEquals(30, in.skip(30));
        assertEquals(30, in.read());
        assertEquals(9, in.skip(1000), "clamped to the bytes left");
        assertEquals(0, in.getBytesLeft());
        assertEquals(40, stubborn.read());

        assertEquals(5, new SizeLimitInputStream(bytes(5), 10).skip(10), "stops at the end of the source");
        assertEquals(-1, new SizeLimitInputStream(bytes(5), -3).read(), "a negative limit reads nothing");
    }

    @Test
    void mutexIsOwnedByTheLockingThread() throws Exception {
        Mutex mutex = new Mutex();
        mutex.lock();
        CompletableFuture<Boolean> other = CompletableFuture.supplyAsync(() -> {
            mutex.unlock(); // not the owner: no effect
            return mutex.tryLock();
        });
        assertFalse(other.get(5, TimeUnit.SECONDS));

        CompletableFuture<Void> waiter = CompletableFuture.runAsync(() -> {
            try {
                mutex.lock();
                mutex.unlock();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        Thread.sleep(50);
        assertFalse(waiter.isDone(), "waits while the lock is held");
        mutex.unlock();
        mutex.unlock(); // a second unlock does nothing
        waiter.get(5, TimeUnit.SECONDS);
        assertTrue(mutex.tryLock());
        assertFalse(mutex.tryLock(), "not reentrant");
        mutex.unlock();
    }

    @Test
    void intervalsAndFramesConvertToTime() {
        MediaInterval interval = new MediaInterval(44100, 88200, 44100);
        assertEquals(Duration.seconds(1), interval.getBeginDuration());
        assertEquals(Duration.seconds(2), interval.getEndDuration());
        MediaInterval copy = new MediaInterval(interval);
        assertEquals(interval, copy);
        assertFalse(copy.isEmpty());
        copy.reset();
        assertTrue(copy.isEmpty());
        assertEquals(88200, interval.getEndFrame(), "the copy is independent");
        assertEquals(Duration.UNKNOWN, new MediaInterval().getEndDuration(), "no rate, no duration");

        FixedSampleRateTimeConverter converter = new FixedSampleRateTimeConverter(48000);
        assertEquals(1500.0, converter.convertFrameToMillis(72000));
        assertEquals("00:01:02.500", converter.convertFrameToTimeStr(3000000));
        assertEquals(72000, converter.convertDurationToFrame(Duration.millis(1500)));
        assertEquals(0, converter.convertDurationToFrame(Duration.UNKNOWN));
        assertEquals(Duration.millis(1500), converter.convertFrameToDuration(72000));

        assertEquals(-10.0, AudioLevel.multiplier_to_dB(0.1), 1e-9);
        assertEquals(0.1, AudioLevel.dB_to_multiplier(-10), 1e-9);
        assertEquals(100, AudioLevel.multiplier_to_preview(1.0, 100));
        assertEquals(50, AudioLevel.multiplier_to_preview(0.01, 100));
        assertEquals(-50, AudioLevel.multiplier_to_preview(-0.01, 100));
        assertEquals(0.01, AudioLevel.preview_to_multiplier(50, 100), 1e-9);
    }
}
