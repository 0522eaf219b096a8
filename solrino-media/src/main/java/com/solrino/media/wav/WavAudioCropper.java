package com.solrino.media.wav;

import com.solrino.media.IAudioStreamProvider;
import com.solrino.media.wav.chunks.AdjustFmtSubchunkProcessor;
import com.solrino.media.wav.chunks.CopyFmtSubchunkProcessor;
import com.solrino.media.wav.chunks.CopySubchunkProcessor;
import com.solrino.media.wav.chunks.CropAudioSubchunkProcessor;
import com.solrino.media.wav.chunks.FmtSubchunkProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;

/**
 * Builds a loader pipeline whose processors write the cropped result through one WavAudioBuilder.
 */
public class WavAudioCropper {

    /**
     * Crops audio from the provided stream using the specified crop boundaries
     *
     * @param src source stream to get audio from
     * @param out target file to write audio to
     * @param cropStartSample crop start in samples
     * @param cropEndSample crop end in samples
     * @param channels channels to keep, {@code null} or empty means all channels
     * @throws Exception if an exception thrown while processing
     */
    public static void crop(IAudioStreamProvider src, File out, final long cropStartSample, final long cropEndSample,
            Collection<Short> channels) throws Exception {
        // The source stream is closed after cropping, even when cropping throws.
        try (InputStream in = src.getSourceAsStream()) {
            crop(in, out, cropStartSample, cropEndSample, channels);
        }
    }

    /**
     * Crops audio from the provided file using the specified crop boundaries
     *
     * @param src source file to get audio from
     * @param out target file to write audio to
     * @param cropStartSample crop start in samples
     * @param cropEndSample crop end in samples
     * @param channels channels to keep, {@code null} or empty means all channels
     * 
     * @throws Exception if an exception thrown while processing
     */
    public static void crop(File src, File out, final long cropStartSample, final long cropEndSample,
            Collection<Short> channels) throws Exception {
        try (InputStream in = new FileInputStream(src)) {
            crop(in, out, cropStartSample, cropEndSample, channels);
        }
    }

    /**
     * Crops audio from the provided stream using the specified crop boundaries
     *
     * @param in source stream to get audio from
     * @param out target file to write audio to
     * @param cropStartSample crop start in samples
     * @param cropEndSample crop end in samples
     * @param channels channels to keep, {@code null} or empty means all channels
     * 
     * @throws Exception if an exception thrown while processing
     */
    public static void crop(InputStream in, File out, final long cropStartSample, final long cropEndSample,
            Collection<Short> channels) throws Exception {
        // Opens out at once and writes a zero RIFF length. If loading throws, build() is not
        // reached and the length stays 0.
        WavAudioBuilder audioBuilder = new WavAudioBuilder(out);

        WavAudioLoader audioLoader = new WavAudioLoader();
        // setup processors
        FmtSubchunkProcessor processor;
        // Null and empty both mean keep every channel.
        if (channels != null && !channels.isEmpty()) {
            // filter-out channels
            processor = new AdjustFmtSubchunkProcessor(audioBuilder, (short) channels.size());
        } else {
            processor = new CopyFmtSubchunkProcessor(audioBuilder);
        }
        // The loader uses the first registered processor that accepts an id. It also hands the
        // data processor the format of the first FmtSubchunkProcessor, so registration order
        // matters.
        audioLoader.addProcessor(processor);
        audioLoader.addProcessor(new CopySubchunkProcessor(audioBuilder));
        // Boundaries are in samples. channels is passed as given, possibly null.
        audioLoader.addProcessor(new CropAudioSubchunkProcessor(audioBuilder, cropStartSample, cropEndSample, channels));

        audioLoader.load(in);
        // Must follow load(), because the RIFF length is patched from the final byte count.
        audioBuilder.build();
    }

    /**
     * Creates an audio file by removing portions of the sound before {@code startMillis} and after {@code endMillis}, also
     * removes channels that do not appear in {@code channels}.
     *
     * @param src WAV audio to read
     * @param out destination to write the cropped audio to
     * @param channels channels to keep from the source & eliminates others, {@code null} value means do not filter channels
     * @param startMillis crop start in milliseconds
     * @param endMillis crop end in milliseconds
     * @throws Exception
     */
    public static void cropByTime(final InputStream src, final File out, Collection<Short> channels,
            final double startMillis, final double endMillis) throws Exception {
        // Same pipeline as crop(), but the boundaries are milliseconds. Note that channels comes
        // before the times here.
        WavAudioBuilder audioBuilder = new WavAudioBuilder(out);

        WavAudioLoader audioLoader = new WavAudioLoader();
        // setup processors
        FmtSubchunkProcessor processor;
        if (channels != null && !channels.isEmpty()) {
            // filter-out channels
            processor = new AdjustFmtSubchunkProcessor(audioBuilder, (short) channels.size());
        } else {
            processor = new CopyFmtSubchunkProcessor(audioBuilder);
        }
        audioLoader.addProcessor(processor);
        audioLoader.addProcessor(new CopySubchunkProcessor(audioBuilder));
        // This constructor takes channels first, then the times.
        audioLoader.addProcessor(new CropAudioSubchunkProcessor(audioBuilder, channels, startMillis, endMillis));

        audioLoader.load(src);
        audioBuilder.build();
    }
}
