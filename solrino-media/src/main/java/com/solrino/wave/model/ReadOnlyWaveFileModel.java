/*
 * Represents one decoded audio file as a waveform model. The constructor takes only the frame
 * count, channel count and sample rate from an AudioFileReader. fill streams the file in chunks
 * into three parallel per-block arrays and fires a partial-change event per chunk, then the
 * changed and ready events. Until ready is set, getSummaries reduces frames read straight from the
 * file.
 */
package com.solrino.wave.model;

import com.solrino.wave.AudioFileReader;
import com.solrino.wave.base.FixedSampleRateTimeConverter;
import com.solrino.wave.base.Range;
import com.solrino.wave.base.RangeBlockSummary;
import com.solrino.wave.base.TimeConverter;
import com.solrino.wave.base.ZoomConstraint;

import java.io.File;
import java.io.IOException;

import javafx.event.Event;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.commons.lang3.StringUtils;

/**
 * The waveform model of an audio file. Metadata is read on construction; {@link #fill()} reads the file once and
 * caches min, max and mean absolute value of every {@value #CACHE_BLOCK} frames per channel (plus the mix of the
 * channels). Wider summaries are built from the cache, narrower ones straight from the file.
 */
public class ReadOnlyWaveFileModel extends RangeSummarisableTimeValueModel {

    /** frames per cached block */
    public static final int CACHE_BLOCK = 256;
    /**
     * 65536 frames per read during fill, a whole number of cache blocks.
     */
    private static final int READ_CHUNK = CACHE_BLOCK * 256;

    private final AudioFileReader reader;
    private final File waveFile;
    private final long frameCount;
    private final int channelCount;
    private final double sampleRate;
    private final TimeConverter timeConverter;

    /** [channel or mix][block]; the mix row is the last one when there is more than one channel */
    private float[][] cacheMin;
    private float[][] cacheMax;
    private float[][] cacheAbsmean;
    /**
     * Volatile so that getCompletion and isReady called on another thread see the progress of the
     * thread running fill.
     */
    private volatile long filledUpTo;
    private volatile boolean ready;

    public ReadOnlyWaveFileModel(File file) throws UnsupportedAudioFileException, IOException {
        this(new AudioFileReader(file));
    }

    public ReadOnlyWaveFileModel(AudioFileReader reader) {
        this.reader = reader;
        this.waveFile = reader.getFile();
        this.frameCount = reader.getFrameCount();
        this.channelCount = reader.getChannelCount();
        this.sampleRate = reader.getDecodedAudioFormat().getSampleRate();
        this.timeConverter = new FixedSampleRateTimeConverter(sampleRate);
    }

    /**
     * Reads the whole file into the summary cache (on the calling thread), then fires the change and ready events.
     */
    public void fill() throws IOException {
        if (ready) {
            return;
        }
        // Rounds up, so 1000 frames make 4 blocks and the last one holds 232 frames.
        int blocks = (int) ((frameCount + CACHE_BLOCK - 1) / CACHE_BLOCK);
        // Mono needs one row; stereo gets three, with rows 0 and 1 for the channels and row 2 for
        // their average.
        int rows = channelCount > 1 ? channelCount + 1 : channelCount;
        float[][] min = new float[rows][blocks];
        float[][] max = new float[rows][blocks];
        float[][] absmean = new float[rows][blocks];
        cacheMin = min;
        cacheMax = max;
        cacheAbsmean = absmean;
        try {
            long pos = 0;
            while (pos < frameCount) {
                int count = (int) Math.min(READ_CHUNK, frameCount - pos);
                float[][] frames = reader.getDeInterleavedFrames(pos, count);
                int read = frames.length > 0 ? frames[0].length : 0;
                // A chunk that returns no frames ends the loop; blocks it never reached stay 0,
                // and the model is still marked ready.
                if (read == 0) {
                    break;
                }
                for (int off = 0; off < read; off += CACHE_BLOCK) {
                    int n = Math.min(CACHE_BLOCK, read - off);
                    int block = (int) ((pos + off) / CACHE_BLOCK);
                    for (int row = 0; row < rows; row++) {
                        Range r = reduce(frames, row, off, n);
                        min[row][block] = r.getMin();
                        max[row][block] = r.getMax();
                        absmean[row][block] = r.getAbsmean();
                    }
                }
                long from = pos;
                pos += read;
                filledUpTo = pos;
                // Listeners can redraw [from, pos) as soon as each chunk is summarised.
                fireEvent(new ModelPartialChangedEvent(from, pos));
            }
        } finally {
            // Runs on success and on an IOException; a thrown exception skips the lines below, so
            // ready stays false and no ready event is fired.
            reader.close();
        }
        filledUpTo = frameCount;
        ready = true;
        fireEvent(new Event(ModelChangedEventType));
        fireEvent(new Event(ModelReadyEventType));
    }

    public File getWaveFile() {
        return waveFile;
    }

    public String getTitle() {
        String title = reader.getTitle();
        // A blank or null title falls back to the file name.
        return StringUtils.isBlank(title) ? waveFile.getName() : title;
    }

    public long getFrameCount() {
        return frameCount;
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public double getSampleRate() {
        return sampleRate;
    }

    @Override
    public long getStartFrame() {
        return 0;
    }

    @Override
    public long getEndFrame() {
        return frameCount;
    }

    public TimeConverter getTimeConverter() {
        return timeConverter;
    }

    @Override
    public boolean isOK() {
        return frameCount > 0 && channelCount > 0;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getCompletion() {
        if (ready || frameCount <= 0) {
            return 100;
        }
        // Integer percentage of frames summarised so far: 65536 of 262144 gives 25.
        return (int) (filledUpTo * 100 / frameCount);
    }

    @Override
    public int getSummaryBlockSize(int desired) {
        return new ZoomConstraint().getNearestBlockSize(desired);
    }

    @Override
    public RangeBlockSummary getSummaries(int channel, long start, long count, int blockSize) {
        if (count <= 0 || blockSize <= 0) {
            return new RangeBlockSummary(0);
        }
        RangeBlockSummary summary = new RangeBlockSummary(blockSize);
        // Block count rounds up: count 1000 with blockSize 300 gives 4 blocks, and the last covers
        // 100 frames.
        long n = (count + blockSize - 1) / blockSize;
        // Blocks narrower than a cache block cannot be built from the cache, and before fill
        // finishes the cache may be incomplete, so both cases read the file.
        if (blockSize < CACHE_BLOCK || !ready) {
            // read the frames and reduce them
            long from = Math.max(0, start);
            // Clips to the file: start -100 with count 500 reads frames 0 to 400 of a file at
            // least that long.
            long to = Math.min(frameCount, start + count);
            float[][] frames = to > from ? readFrames(from, to - from) : new float[0][];
            int row = row(channel);
            int read = frames.length > 0 ? frames[0].length : 0;
            for (long i = 0; i < n; i++) {
                long s = Math.max(start + i * blockSize, from);
                long e = Math.min(start + (i + 1) * blockSize, from + read);
                // Blocks wholly outside the frames read, including every block when the read
                // failed, get an empty Range, so the summary always holds n entries.
                summary.add(e > s ? reduce(frames, row, (int) (s - from), (int) (e - s)) : new Range());
            }
        } else {
            for (long i = 0; i < n; i++) {
                long s = start + i * blockSize;
                // Whole cache blocks are aggregated, so edges widen to multiples of 256: a block
                // [100, 356) is summarised from frames 0 to 512.
                summary.add(fromCache(channel, s, Math.min(s + blockSize, start + count)));
            }
        }
        return summary;
    }

    @Override
    public Range getSummary(int channel, long start, long count) {
        // One block as wide as count, kept between 1 and Integer.MAX_VALUE, yields a single range;
        // count 0 gets the empty summary and so an empty Range.
        RangeBlockSummary summary = getSummaries(channel, start, count, (int) Math.min(Math.max(count, 1),
                Integer.MAX_VALUE));
        return summary.getRangeCount() > 0 ? summary.getRange(0) : new Range();
    }

    /** Only releases the reader's stream; the reader reopens it when needed. */
    @Override
    public void close() {
        reader.close();
    }

    private int row(int channel) {
        if (channelCount == 1) {
            return 0;
        }
        // Mono returns row 0 for any channel; otherwise an out-of-range channel such as -1 selects
        // the mix row at index channelCount.
        return channel >= 0 && channel < channelCount ? channel : channelCount;
    }

    private float[][] readFrames(long from, long count) {
        try {
            return reader.getDeInterleavedFrames(from, count);
        } catch (IOException ex) {
            // A read failure becomes an empty array, which getSummaries turns into empty ranges.
            return new float[0][];
        }
    }

    /** Aggregates the cached blocks that overlap [from, to), clipped to the file. */
    private Range fromCache(int channel, long from, long to) {
        from = Math.max(0, from);
        to = Math.min(frameCount, to);
        if (to <= from) {
            return new Range();
        }
        int row = row(channel);
        int b0 = (int) (from / CACHE_BLOCK);
        int b1 = (int) ((to - 1) / CACHE_BLOCK);
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        double sum = 0;
        long frames = 0;
        for (int b = b0; b <= b1; b++) {
            // The last block may be short (232 frames in a 1000-frame file), and the mean absolute
            // value is weighted by each block's length.
            long len = Math.min(CACHE_BLOCK, frameCount - (long) b * CACHE_BLOCK);
            min = Math.min(min, cacheMin[row][b]);
            max = Math.max(max, cacheMax[row][b]);
            sum += cacheAbsmean[row][b] * len;
            frames += len;
        }
        return new Range(min, max, (float) (sum / frames));
    }

    /**
     * Reduces frames [off, off + n) of one channel row (the mix when row is past the channels).
     */
    private Range reduce(float[][] frames, int row, int off, int n) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        double sum = 0;
        // A row past the stored channels means the mix, with each frame averaged over all
        // channels.
        boolean mix = row >= frames.length;
        for (int i = off; i < off + n; i++) {
            float v;
            if (mix) {
                float total = 0;
                for (float[] channelFrames : frames) {
                    total += channelFrames[i];
                }
                v = total / frames.length;
            } else {
                v = frames[row][i];
            }
            min = Math.min(min, v);
            max = Math.max(max, v);
            sum += Math.abs(v);
        }
        // With n 0 the loop never runs, so an empty Range is returned instead of the MAX_VALUE
        // sentinels.
        return n > 0 ? new Range(min, max, (float) (sum / n)) : new Range();
    }
}
