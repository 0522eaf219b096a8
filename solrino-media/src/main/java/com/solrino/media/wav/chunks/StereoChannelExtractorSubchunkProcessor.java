/*
 * Extends waveform generation so that, while the data subchunk is read, each source channel is
 * also written to its own WAV file at a path given by the stream provider. Stereo input is copied
 * whole into two files; any other channel count is split, each channel becoming a stereo file
 * whose left and right carry the same sample. process writes the fmt and data headers first,
 * streams raw frames through parsePeaks while the parent reads, and builds every registered file
 * even if reading fails.
 */
package com.solrino.media.wav.chunks;

import com.solrino.media.AudioFormat;
import com.solrino.media.IAudioStreamProvider;
import com.solrino.media.IWaveformRenderingSettings;
import com.solrino.media.wav.AudioFormatTranslator;
import com.solrino.media.wav.SubchunkInfo;
import com.solrino.media.wav.SubchunkInputStream;
import com.solrino.media.wav.WavAudioBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StereoChannelExtractorSubchunkProcessor extends WaveformGeneratorSubchunkProcessor {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(StereoChannelExtractorSubchunkProcessor.class);
    
    private final IAudioStreamProvider streamProvider;
    
    private Map<Short, File> outputFiles;
    private Map<Short, WavAudioBuilder> builderMap;
    /**
     * True when the source does not have exactly two channels; set by setAudioFormat, which must
     * run before process.
     */
    private boolean splitting;
    
    public StereoChannelExtractorSubchunkProcessor(IAudioStreamProvider streamProvider, boolean drawMode) {
        super(drawMode);
        
        this.streamProvider = streamProvider;
        
    }
    
    public StereoChannelExtractorSubchunkProcessor(IAudioStreamProvider streamProvider, IWaveformRenderingSettings waveRenderingSettings) {
        super(waveRenderingSettings);
        
        this.streamProvider = streamProvider;
        
    }

    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {
        
        this.outputFiles = new HashMap<>();
        this.builderMap = new HashMap<>();
        
        final Map<Short, Integer> lengthMap = new HashMap<>();
        
        File outputFile;
        
        // Files are written only for a local provider; otherwise builderMap stays empty and only
        // the waveform is produced.
        if (streamProvider.isLocal()) {

            short channelNumber = splitting ? (short) 2 : audioFormat.getChannelsNumber();
            AudioFormat targetAudioFormat = AudioFormatTranslator.changeChannelNumber(
                    audioFormat, channelNumber);

            WavAudioBuilder audioBuilder;

            for (short c = 1; c <= audioFormat.getChannelsNumber(); c++) {

                try {

                    outputFile = new File(streamProvider.getChannelStreamLink((byte) c));
                    if (!outputFile.exists()) {
                        outputFile.getParentFile().mkdirs();
                        outputFile.createNewFile();
                    }

                    this.outputFiles.put(c, outputFile);

                    audioBuilder = new WavAudioBuilder(outputFile);
                    builderMap.put(c, audioBuilder);

                    FmtSubchunk fmtSubchunk = new FmtSubchunk(targetAudioFormat, null);

                    // FMT
                    byte[] subchunkContent = fmtSubchunk.getContent();
                    SubchunkInfo fmtSubchunkInfo = new SubchunkInfo();
                    fmtSubchunkInfo.setId("fmt ");
                    fmtSubchunkInfo.setLength(subchunkContent.length);
                    audioBuilder.addSubchunk(fmtSubchunkInfo, subchunkContent);

                    // DATA
                    SubchunkInfo dataSubchunkInfo = new SubchunkInfo();
                    dataSubchunkInfo.setId("data");
                    // When splitting, each output frame holds one source sample twice, e.g. a
                    // 1000-byte 16-bit mono chunk gives 2000 bytes, and 6000 bytes of 6 channels
                    // give 2000 per file; otherwise each file declares the full source length.
                    int channelDataLength = splitting ? 2 * subchunkInfo.getLength() / audioFormat.getChannelsNumber() : subchunkInfo.getLength();
                    lengthMap.put(c, channelDataLength);
                    dataSubchunkInfo.setLength(channelDataLength);
                    audioBuilder.addSubchunkInfo(dataSubchunkInfo);

                } catch (Exception ex) {
                    LOGGER.error(null, ex);
                }
            }
        }

        try {
            super.process(subchunkInfo, inputStream);
        } finally {
            // Closing audio builders
            WavAudioBuilder audioBuilder;
            // Runs even when reading throws, so every header written above is completed by build.
            for (Short c : builderMap.keySet()) {
                audioBuilder = builderMap.get(c);
                if (lengthMap.containsKey(c)) {
                    audioBuilder.fixPadding(lengthMap.get(c));
                }
                audioBuilder.build();
            }
        }
    }
    
    @Override
    protected int[] parsePeaks(byte[] sampleBuffer, int startPos) throws IOException {
        // Truncating division, so channel c starts (c - 1) * bytesPerSample bytes into the frame,
        // e.g. byte 4 for channel 3 at 16 bits.
        short bytesPerSample = (short) (audioFormat.getBitsPerSample() / 8);
        int offset;

        short c;
        for (c = 1; c <= audioFormat.getChannelsNumber(); c++) {
            if (builderMap.containsKey(c)) {
                offset = (c - 1) * bytesPerSample;
                WavAudioBuilder audioBuilder = builderMap.get(c);
                if (splitting) {
                    // The same bytes twice, as left and right of the stereo output.
                    audioBuilder.addRawContent(sampleBuffer, startPos + offset, bytesPerSample);
                    audioBuilder.addRawContent(sampleBuffer, startPos + offset, bytesPerSample);
                } else {
                    // Unsplit stereo: the whole frame goes into each channel's file.
                    audioBuilder.addRawContent(sampleBuffer, startPos, audioFormat.getBlockAlign());
                }
            }
        }
        
        // The frame is then parsed as usual for the waveform.
        return super.parsePeaks(sampleBuffer, startPos);
    }
    
    @Override
    public void setAudioFormat(AudioFormat audioFormat) {
        super.setAudioFormat(audioFormat);
        
        splitting = audioFormat.getChannelsNumber() != 2;
    }

    public Map<Short, File> getOutputFiles() {
        // Null until process has run.
        return outputFiles != null ? Collections.unmodifiableMap(outputFiles) : null;
    }
}
