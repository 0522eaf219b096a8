/*
 * Decodes a clip's WAV stream into waveform images of a given width and height on a background
 * task. The constructor sets up a ChannelExtractorSubchunkProcessor with the model's stream
 * provider and the drawing size. loadWaveform feeds the model's stream through a WavAudioLoader
 * with format, bext and channel-extractor processors, stores the collected format, signal and
 * description metadata on the model, and returns the extractor's images.
 */
package com.solrino.desktop.asynctasks;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.models.MediaFileMetaData;
import com.solrino.desktop.models.MediaModel;
import com.solrino.media.IAudioStreamProvider;
import com.solrino.media.util.CanvasProxy;
import com.solrino.media.wav.WavAudioLoader;
import com.solrino.media.wav.chunks.BextSubchunkProcessor;
import com.solrino.media.wav.chunks.ChannelExtractorSubchunkProcessor;
import com.solrino.media.wav.chunks.GenericFmtSubchunkProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderAudioWaveformTask extends Task<List<CanvasProxy>> {
    private static final Logger logger = LoggerFactory.getLogger(RenderAudioWaveformTask.class);
    private final MediaModel model;
    /**
     * Created in the constructor so the drawing size is set before loading; it holds the rendered
     * images afterwards.
     */
    private final ChannelExtractorSubchunkProcessor channelExtractor;

    public RenderAudioWaveformTask(MediaModel model, double width, double height) {
        this.model = model;
        this.channelExtractor = new ChannelExtractorSubchunkProcessor(model.asStreamProvider(), SolrinoAppSettings.getInstance());
        this.channelExtractor.setWaveformWidth(width);
        this.channelExtractor.setWaveformHeight(height);
    }

    protected List<CanvasProxy> loadWaveform() throws Exception {
        try {
            long tstart = System.nanoTime();

            IAudioStreamProvider streamProvider = model.asStreamProvider();
            if (streamProvider == null) {
                // The task is marked failed before the exception, and no loader is built.
                this.failed();
                throw new Exception("StreamProvider of media is null");
            }

            GenericFmtSubchunkProcessor formatProcessor = new GenericFmtSubchunkProcessor();
            BextSubchunkProcessor bextProcessor = new BextSubchunkProcessor();
            WavAudioLoader loader = new WavAudioLoader();
            loader.addProcessor(formatProcessor);
            loader.addProcessor(bextProcessor);
            loader.addProcessor(channelExtractor);
            // Progress is the loader's position over the chunk length, e.g. 500 of 2000 shows as
            // 0.25.
            loader.progressProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    updateProgress(newValue.intValue(), loader.getChunkLength());
                }
            });

            // try-with-resources closes the stream even when parsing throws.
            try (InputStream bis = streamProvider.getSourceAsStream()) {
                loader.load(bis);
            }

            if (logger.isDebugEnabled()) {
                long tend = System.nanoTime();
                // Converts nanoseconds to milliseconds by two divisions, dropping fractions, e.g.
                // 3,400,000 ns gives 3 ms.
                long millis = ((tend - tstart) / 1000) / 1000;
                logger.debug("Audio load time: {} ms", millis);
            }

            // record file meta data
            MediaFileMetaData metaData = new MediaFileMetaData(
                    formatProcessor.getAudioFormat(),
                    channelExtractor.getSignalInfo(),
                    bextProcessor.getDescription());
            // The same metadata object is stored both as clip metadata and as file metadata.
            model.setAudioclipMetaData(metaData);
            model.setFileMetaData(metaData);

        } catch (IOException ex) {
            // Only IO failures are logged here; other exceptions pass through without a log entry.
            logger.error("Exception in RenderAudioWaveformTask", ex);
            throw ex;
        }

        return channelExtractor.getImages();
    }

    @Override
    protected List<CanvasProxy> call() throws Exception {
        return loadWaveform();
    }
}
