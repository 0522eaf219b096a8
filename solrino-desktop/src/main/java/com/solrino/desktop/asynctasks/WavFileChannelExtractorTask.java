/*
 * Splits a WAV file into one file per channel on a background task. The task serves as its own
 * stream provider: the ChannelExtractorSubchunkProcessor gets it in the constructor,
 * getSourceAsStream opens the source file, and getChannelStreamLink resolves each channel to that
 * channel's non-preview file from LocalAudioFilesManager. extractChannels runs a WavAudioLoader
 * with format, bext and extractor processors and keeps the extractor's channel-to-file map, which
 * getOutputFiles exposes once the task has finished.
 */
package com.solrino.desktop.asynctasks;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.MediaFileMetaData;
import com.solrino.desktop.models.MediaModel;
import com.solrino.desktop.services.LocalAudioFilesManager;
import com.solrino.media.IAudioStreamProvider;
import com.solrino.media.wav.WavAudioLoader;
import com.solrino.media.wav.chunks.BextSubchunkProcessor;
import com.solrino.media.wav.chunks.ChannelExtractorSubchunkProcessor;
import com.solrino.media.wav.chunks.GenericFmtSubchunkProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WavFileChannelExtractorTask extends Task<Map<Short, File>> implements IAudioStreamProvider {
    private static final Logger logger = LoggerFactory.getLogger(WavFileChannelExtractorTask.class);
    private MediaModel model;
    private ILibSource source;
    private LDAudioclip audioclip;
    private File sourceFile;
    /**
     * Null until extractChannels completes; it is assigned only on success.
     */
    private Map<Short, File> outputFiles;


    private final ChannelExtractorSubchunkProcessor channelExtractor;
    private final GenericFmtSubchunkProcessor fmtProcessor;
    private final BextSubchunkProcessor bextProcessor;

    public WavFileChannelExtractorTask(ILibSource source, LDAudioclip audioclip, File sourceFile) {
        this.source = source;
        this.audioclip = audioclip;
        this.sourceFile = sourceFile;
        // Passing this task as the stream provider means the extractor reads sourceFile and asks
        // this class for channel locations.
        channelExtractor = new ChannelExtractorSubchunkProcessor(this, false);
        fmtProcessor = new GenericFmtSubchunkProcessor();
        bextProcessor = new BextSubchunkProcessor();
    }

    protected Map<Short, File> extractChannels() throws Exception {
        try {
            long tstart = System.nanoTime();

            IAudioStreamProvider streamProvider = this;

            WavAudioLoader loader = new WavAudioLoader();
            loader.addProcessor(fmtProcessor);
            loader.addProcessor(bextProcessor);
            loader.addProcessor(channelExtractor);
            // Progress is the loader's position over the chunk length, e.g. 250 of 1000 shows as
            // 0.25.
            loader.progressProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    updateProgress(newValue.intValue(), loader.getChunkLength());
                }
            });

            // The stream from getSourceAsStream is closed here even when loading throws.
            try (InputStream bis = streamProvider.getSourceAsStream()) {
                loader.load(bis);
            }

            if (logger.isDebugEnabled()) {
                long tend = System.nanoTime();
                long millis = ((tend - tstart) / 1000) / 1000;
                logger.debug("Audio load time: {} ms", millis);
            }

            // record file meta data
            MediaFileMetaData metaData = new MediaFileMetaData(
                    fmtProcessor.getAudioFormat(),
                    channelExtractor.getSignalInfo(),
                    bextProcessor.getDescription());

            // Metadata is stored only when a model is present.
            if (model != null) {
                model.setAudioclipMetaData(metaData);
                model.setFileMetaData(metaData);
            }

        } catch (IOException ex) {
            logger.error("Exception in WavFileChannelExtractorTask", ex);
            throw ex;
        }
        // An IOException is rethrown above before this line, so outputFiles then stays null.
        outputFiles = channelExtractor.getOutputFiles();
        return outputFiles;
    }

    public boolean isLocal() {
        return true;
    }

    @Override
    public InputStream getSourceAsStream() throws Exception {
        // Opens a new stream on every call; the caller must close it, as extractChannels does.
        return new FileInputStream(sourceFile);
    }

    @Override
    public URI getChannelStreamLink(Byte channel) throws Exception {
        // Returns the URI of this clip's cache file for the given channel with the preview flag
        // false.
        return LocalAudioFilesManager.getInstance().getAudioFile(source, audioclip, channel, false).toURI();
    }

    public Map<Short, File> getOutputFiles() {
        return outputFiles;
    }

	@Override
	protected Map<Short, File> call() throws Exception {
		return extractChannels();
	}
}
