/*
 * Writes only part of the data subchunk to the audio builder. A byte range is worked out from
 * either a frame range or a millisecond range, and the input is skipped to its start. A stream
 * limited to that range, optionally filtered down to the selected channels, then becomes the new
 * data subchunk. setAudioFormat must be called before process, because the format supplies block
 * align, sample rate and channel count.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;
import com.solrino.media.util.SizeLimitInputStream;
import com.solrino.media.wav.MultiChannelFilteringInputStream;
import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;
import com.solrino.media.wav.WavAudioBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

/**
 * The SubchunkProcessor crops the data subchunk to a frame or time range, optionally keeping only the selected channels
 * 
 */
public class CropAudioSubchunkProcessor extends AudioBuilderSubchunkProcessor implements DataSubchunkProcessor {

    private AudioFormat audioFormat;

    private final long startFrame;
    private final long endFrame;

    private final double startMillis;
    private final double endMillis;

    /**
     * Chooses between the frame fields and the millisecond fields; the constructor that is not
     * used sets the other pair to MIN_VALUE.
     */
    private final boolean cropByFrame;

    private final Collection<Short> selectedChannels;

    public CropAudioSubchunkProcessor(WavAudioBuilder audioBuilder, long startFrame, long endFrame, Collection<Short> selectedChannels) {
        super(audioBuilder);
        this.startFrame = startFrame;
        this.endFrame = endFrame;

        this.cropByFrame = true;

        this.endMillis = Double.MIN_VALUE;
        this.startMillis = Double.MIN_VALUE;

        // null, like empty, keeps every channel
        this.selectedChannels = selectedChannels != null ? selectedChannels : Collections.<Short>emptyList();
    }

    public CropAudioSubchunkProcessor(WavAudioBuilder audioBuilder, Collection<Short> selectedChannels, double startMillis, double endMillis) {
        super(audioBuilder);

        this.endFrame = Long.MIN_VALUE;
        this.startFrame = Long.MIN_VALUE;

        this.cropByFrame = false;

        // null, like empty, keeps every channel
        this.selectedChannels = selectedChannels != null ? selectedChannels : Collections.<Short>emptyList();
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    @Override
    public void setAudioFormat(AudioFormat audioFormat) {
        this.audioFormat = audioFormat;
    }

    @Override
    public boolean canProcess(String subchunkId) {
        return "data".equalsIgnoreCase(subchunkId);
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {

        long startSkip;
        long croppedSize;

        final int dataSubchunkLength = subchunkInfo.getLength();

        if (cropByFrame) {
            startSkip = startFrame * audioFormat.getBlockAlign();
            // An end of Long.MAX_VALUE means up to the end of the subchunk; e.g. block align 4
            // with frames 100 to 300 gives a skip of 400 bytes and a size of 800.
            croppedSize = (endFrame == Long.MAX_VALUE) ? dataSubchunkLength - startSkip : (endFrame - startFrame) * audioFormat.getBlockAlign();

        } else {

            // Milliseconds become whole frames before the product with block align; e.g. 500 ms at
            // 44100 Hz is 22050 frames, or 88200 bytes at block align 4. An end of
            // Double.MAX_VALUE means up to the subchunk end.
            startSkip = (long) (startMillis * audioFormat.getSampleRate() / 1000) * audioFormat.getBlockAlign();
            croppedSize = (endMillis == Double.MAX_VALUE) ? dataSubchunkLength - startSkip : (long) ((endMillis - startMillis) * audioFormat.getSampleRate() / 1000)
                    * audioFormat.getBlockAlign();

        }

        inputStream.skip(startSkip);

        // The stream is built with the byte count for all channels, before the size below is
        // reduced.
        InputStream croppedStream = getCroppedInputStream(inputStream, croppedSize);

        if (!selectedChannels.isEmpty()) {
            // The header length counts only the kept channels; e.g. 800 bytes with 2 of 4 channels
            // kept give 400.
            croppedSize = croppedSize * selectedChannels.size() / audioFormat.getChannelsNumber();
        }

        subchunkInfo.setLength((int) croppedSize);

        audioBuilder.addSubchunk(subchunkInfo, croppedStream);

        inputStream.skip(dataSubchunkLength - startSkip - croppedSize);
    }

    protected InputStream getCroppedInputStream(SubchunkInputStream inputStream, long croppedSize) {
        // Channels are filtered only when there is a selection and more than one channel;
        // otherwise the stream just stops after croppedSize bytes.
        return (!selectedChannels.isEmpty() && audioFormat.getChannelsNumber() > 1) ? new MultiChannelFilteringInputStream(inputStream, croppedSize, audioFormat, selectedChannels)
                : new SizeLimitInputStream(inputStream, croppedSize);
    }

}
