/*
 * Splits a multichannel WAV data subchunk into one mono WAV file per channel while the inherited
 * waveform processing runs. With a local stream provider, process first prepares a file and
 * builder for each channel, holding a mono fmt subchunk and a data header, and then hands the data
 * to the superclass. parsePeaks copies each channel's sample bytes from a frame buffer into that
 * channel's builder before delegating, and the finally block pads and builds every builder. With a
 * non-local provider no builders are made, so only the waveform processing happens.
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

public class ChannelExtractorSubchunkProcessor extends WaveformGeneratorSubchunkProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelExtractorSubchunkProcessor.class);

    private final IAudioStreamProvider streamProvider;

    private Map<Short, File> outputFiles;

    private Map<Short, WavAudioBuilder> builderMap;

    public ChannelExtractorSubchunkProcessor(IAudioStreamProvider streamProvider, boolean drawMode) {
        super(drawMode);
        this.streamProvider = streamProvider;
    }

    public ChannelExtractorSubchunkProcessor(IAudioStreamProvider streamProvider, IWaveformRenderingSettings waveRenderingSettings) {
        super(waveRenderingSettings);
        this.streamProvider = streamProvider;
    }


    @Override
    public void process(SubchunkInfo subchunkInfo, SubchunkInputStream inputStream) throws IOException {

        // The maps are new on each call, so getOutputFiles no longer returns files from an earlier
        // call.
        outputFiles = new HashMap<Short, File>();
        builderMap = new HashMap<Short, WavAudioBuilder>();

        Map<Short, Integer> lengthMap = new HashMap<Short, Integer>();

        if (streamProvider.isLocal()) {

            AudioFormat targetAudioFormat = AudioFormatTranslator.changeChannelNumber(audioFormat, (short) 1);

            for (short c = 1; c <= audioFormat.getChannelsNumber(); c++) {
                try {
                    // Channel numbers are 1-based, and the provider maps each one to the path of
                    // its output file.
                    File outputFile = new File(streamProvider.getChannelStreamLink((byte) c));
                    if (!outputFile.exists()) {
                        outputFile.getParentFile().mkdirs();
                        outputFile.createNewFile();
                    }

                    outputFiles.put(c, outputFile);

                    WavAudioBuilder audioBuilder = new WavAudioBuilder(outputFile);
                    builderMap.put(c, audioBuilder);

                    FmtSubchunk fmtSubchunk = new FmtSubchunk(targetAudioFormat, null);
                    byte[] subchunkContent = fmtSubchunk.getContent();

                    SubchunkInfo fmtSubchunkInfo = new SubchunkInfo();
                    fmtSubchunkInfo.setId("fmt ");
                    fmtSubchunkInfo.setLength(subchunkContent.length);

                    audioBuilder.addSubchunk(fmtSubchunkInfo, subchunkContent);

                    SubchunkInfo dataSubchunkInfo = new SubchunkInfo();
                    dataSubchunkInfo.setId("data");

                    // Each channel gets an equal share of the data bytes; e.g. 4000 bytes of
                    // stereo give 2000 per file, and integer division drops any remainder.
                    int channelDataLength = subchunkInfo.getLength() / audioFormat.getChannelsNumber();
                    lengthMap.put(c, channelDataLength);
                    dataSubchunkInfo.setLength(channelDataLength);

                    audioBuilder.addSubchunkInfo(dataSubchunkInfo);
                } catch (Exception ex) {
                    // A failing channel is logged and skipped while the other channels still get
                    // files; a builder already put in the map is still built in finally.
                    LOGGER.error(null, ex);
                }

            }
        }


        try {
            super.process(subchunkInfo, inputStream);
        } finally {
            for (Short c : builderMap.keySet()) {

                WavAudioBuilder audioBuilder = builderMap.get(c);

                // A builder whose setup failed before its length was recorded is built without
                // padding.
                if (lengthMap.containsKey(c)) {
                    audioBuilder.fixPadding(lengthMap.get(c).longValue());
                }

                audioBuilder.build();

            }
        }
    }

    @Override
    protected int[] parsePeaks(byte[] sampleBuffer, int startPos) throws IOException {

        short bytesPerSample = (short) (audioFormat.getBitsPerSample() / 8);

        for (short c = 1; c <= audioFormat.getChannelsNumber(); c++) {
            if (builderMap.containsKey(c)) {
                // Samples are taken as interleaved within the frame; e.g. 16-bit stereo puts
                // channel 2 at startPos + 2, with 2 bytes copied.
                int offset = (c - 1) * bytesPerSample;
                WavAudioBuilder audioBuilder = builderMap.get(c);
                audioBuilder.addRawContent(sampleBuffer, startPos + offset, bytesPerSample);
            }
        }

        return super.parsePeaks(sampleBuffer, startPos);
    }


    public Map<Short, File> getOutputFiles() {
        // Null until process has run; after that, a read-only view of the map from channel to
        // file.
        return outputFiles != null ? Collections.unmodifiableMap(outputFiles) : null;
    }

}
