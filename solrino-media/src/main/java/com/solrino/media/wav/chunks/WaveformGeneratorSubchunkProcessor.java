/*
 * Turns the data subchunk into per-channel waveform images by reducing runs of frames to their
 * minimum and maximum and drawing one peak pair per run. process sets value limits from the bit
 * depth, derives the run length from the frame count and the waveform width, creates one
 * WaveformGenerator per channel in draw mode, lets the parent feed frames to processPeaks, then
 * finishes each generator. Width, height and the audio format must be set before process;
 * getImages and getSignalInfo read the results afterwards.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.IWaveformRenderingSettings;
import com.solrino.media.SignalInfo;
import com.solrino.media.WaveformGenerator;
import com.solrino.media.util.CanvasProxy;
import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaveformGeneratorSubchunkProcessor extends SignalSubchunkProcessor {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(WaveformGeneratorSubchunkProcessor.class);
    
    /**
     * Filled by process, one generator per channel in channel order; later code indexes it by
     * channel number.
     */
    private final List<WaveformGenerator> generators = new LinkedList<>();

    private double waveformWidth;
    private double waveformHeight;

    private int peakMinimum;
    private int peakMaximum;
    
    private int reductionBufferSize;
    private int[] bufferPeakMinimums;
    private int[] bufferPeakMaximums;
    private int bufferPosition;
    private int totalFrameCount;
    
    private boolean drawMode;
    private IWaveformRenderingSettings waveRenderingSettings;

    public WaveformGeneratorSubchunkProcessor(boolean drawMode) {
        this.drawMode = drawMode;
    }

    public WaveformGeneratorSubchunkProcessor(IWaveformRenderingSettings waveRenderingSettings) {
        this(true);
        
        this.waveRenderingSettings = waveRenderingSettings;
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        
        // Preparing the rendering engine
        
        setupSignalPeakLimits();
        
        // Bytes per sample are truncated here; the parent's check, which rounds up, runs again
        // inside super.process.
        int frameSize = audioFormat.getChannelsNumber() * (audioFormat.getBitsPerSample() / 8);
        if (audioFormat.getBlockAlign() <= 0 || audioFormat.getBlockAlign() < frameSize) {
            throw new IOException(String.format("Block alignment (%d) is not supported", audioFormat.getBlockAlign()));
        }
        
        int sampleNumber = subchunkInfo.getLength() / audioFormat.getBlockAlign();
        
        // Aims at about two peak pairs per pixel: 441000 frames at width 1000 give runs of 220
        // frames, capped at 1024; a signal no longer than the width uses runs of one frame.
        reductionBufferSize = (int) (sampleNumber > waveformWidth ? 
                (sampleNumber / (2d * waveformWidth)) : 1);
        reductionBufferSize = Math.min(reductionBufferSize, 1024);
        LOGGER.debug("Reduction buffer size: {}", reductionBufferSize);
        bufferPeakMinimums = new int[audioFormat.getChannelsNumber()];
        bufferPeakMaximums = new int[audioFormat.getChannelsNumber()];

        if (drawMode) {

            for (int c = 1; c <= audioFormat.getChannelsNumber(); c++) {
                WaveformGenerator generator = new WaveformGenerator(waveformWidth, waveformHeight,
                        peakMinimum, peakMaximum,
                        sampleNumber, reductionBufferSize);
                if (waveRenderingSettings != null) {
                    generator.setWaveColorMax(waveRenderingSettings.getAudioTrackColor(c));
                }
                generators.add(generator);
            }
        }
        
        // Starting at the run length makes the first processPeaks call draw at once.
        bufferPosition = reductionBufferSize;
        
        super.process(subchunkInfo, inputStream);
        
        // Finishing with the rendering engine
        
        if (drawMode) {

            for (int c = 0; c < audioFormat.getChannelsNumber(); c++) {
                WaveformGenerator generator = generators.get(c);
                generator.finish();
            }
        }
    }
    
    @Override
    public void processPeaks(int[] channelData) throws IOException {
        // Each draw covers the frames since the previous draw, the current one included: with a
        // run length of 3, draws happen on frames 1, 4, 7 and so on.
        boolean renderRequired = drawMode && bufferPosition == reductionBufferSize;
        if (renderRequired) {
            bufferPosition = 0;
        }

        // channelData must hold at least one value per channel.
        for (int c = 0; c < audioFormat.getChannelsNumber(); c++) {
            final int peakValue = channelData[c]; 

            if (peakValue < bufferPeakMinimums[c]) {
                bufferPeakMinimums[c] = peakValue;
            }

            if (peakValue > bufferPeakMaximums[c]) {
                bufferPeakMaximums[c] = peakValue;
            }

            if (renderRequired) {
                WaveformGenerator generator = generators.get(c);
                generator.drawPeak(bufferPeakMinimums[c], bufferPeakMaximums[c]);

                // Resetting the buffer
                bufferPeakMinimums[c] = Integer.MAX_VALUE; 
                bufferPeakMaximums[c] = Integer.MIN_VALUE;
            }
        }

        bufferPosition++;
        // Counts every frame, drawn or not, for getSignalInfo.
        totalFrameCount++;
    }
    
    public void setWaveformWidth(double waveformWidth) {
        this.waveformWidth = waveformWidth;
    }

    public void setWaveformHeight(double waveformHeight) {
        this.waveformHeight = waveformHeight;
    }

    public List<CanvasProxy> getImages() {
        if (generators == null || generators.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<CanvasProxy> images = new LinkedList<>();
            for (int c = 0; c < audioFormat.getChannelsNumber(); c++) {
                WaveformGenerator generator = generators.get(c);
                images.add(generator.getImage());
            }
            return images;
        }
    }

    public SignalInfo getSignalInfo() {
        // These limits are the nominal ones set from the bit depth, not values measured from the
        // signal.
        return new SignalInfo(peakMinimum, peakMaximum, totalFrameCount);
    }
    
    public final void setDrawMode(boolean drawMode) {
        this.drawMode = drawMode;
    }
    
    public final void setWaveformRenderingSettings(IWaveformRenderingSettings waveRenderingSettings) {
        this.waveRenderingSettings = waveRenderingSettings;
    }
    
    /**
     * peakMinimum is always zero and peakMaximum is half the full unsigned range, e.g. 65535 >> 1
     * = 32767 at 16 bits; any other depth aborts processing.
     */
    private void setupSignalPeakLimits() throws IOException {
        
        peakMinimum = 0;
        short bitsPerSample = audioFormat.getBitsPerSample();
        switch (bitsPerSample) {
            case 8:
                peakMaximum = 255 >> 1; // Range: 0-127
                break;

            case 16:
                peakMaximum = 65535 >> 1; // Range: 0-32767
                break;

            case 24:
                peakMaximum = 16777215 >> 1; // Range: 0-8388607
                break;

            case 32:
                peakMaximum = Integer.MAX_VALUE; // Range: 0-2147483647
                break;

            default:
                throw new IOException(String.format("Bit depth (%d) is not supported", bitsPerSample));
        }
    }
    
}
