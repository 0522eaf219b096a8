/*
 * Imports local sound files into an audio library one at a time. Each file is read as a wav stream
 * to collect format, frame-count and bext description data, wrapped in a MediaModel, and saved as
 * a new audioclip through the library source. loadFiles drives the loop and progress,
 * readMediaFile builds the model and its metadata, and saveAudioclip turns that metadata into the
 * stored clip. The result is the number of files that loaded and were saved, which
 * getProcessedCount also returns.
 */
package com.solrino.desktop.asynctasks;

import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.MediaFileMetaData;
import com.solrino.desktop.models.MediaModel;
import com.solrino.media.IAudioStreamProvider;
import com.solrino.media.wav.WavAudioLoader;
import com.solrino.media.wav.chunks.BextSubchunkProcessor;
import com.solrino.media.wav.chunks.GenericFmtSubchunkProcessor;
import com.solrino.media.wav.chunks.SignalSubchunkExtractTotalFrameCountProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadLocalMediaFilesTask extends Task<Integer> {

    private static final Logger logger = LoggerFactory.getLogger(LoadLocalMediaFilesTask.class);

    private final Collection<File> files;
    private final ILibSource libSource;
    private final LDAudioLibrary library;
    /**
     * Counts files that loaded without throwing, including those that saveAudioclip did not store
     * because no source or library was given.
     */
    private int processedCount = 0;

    public LoadLocalMediaFilesTask(ILibSource libSource, LDAudioLibrary library, Collection<File> files) {
        this.libSource = libSource;
        this.library = library;
        this.files = files;
    }

    @Override
    protected Integer call() throws Exception {
        return loadFiles();
    }

    /**
     * A file that throws is logged and skipped, and the loop goes on. Only the last failure's
     * exception is kept. Any failure outranks cancellation in the final message. Progress counts
     * only successes, so 10 files with 2 failures stop at 8/10.
     */
    protected Integer loadFiles() throws Exception {
        MediaModel model = null;
        int total = files.size();
        LoadLocalMediaFilesTaskException exception = null;
        int failedTaskCount = 0;

        for (File file : files) {
            // Checked before each file, so clips saved earlier stay in the library when the task
            // is cancelled.
            if (isCancelled()) {
                break;
            }
            try {
                updateMessage("Loading " + file.getAbsolutePath());
                model = readMediaFile(file);
                LDAudioclip clip = saveAudioclip(model);
                model.setAudioclip(clip);
                ++processedCount;
                updateProgress(processedCount, total);
            } catch (Exception e) {
                logger.error("Error in LoadLocalMediaFilesTask", e);
                exception = new LoadLocalMediaFilesTaskException(file.getName(), e);
                updateMessage("Failed to load '" + file.getAbsolutePath() + "'");
                ++failedTaskCount;
            }
        }

        if (failedTaskCount > 0) {
            updateMessage("Completed with error!");
            setException(exception);
            failed();
            // Thrown, so the task ends failed and its failure handler shows the error.
            throw exception;
        } else if (isCancelled()) {
            updateMessage("Task has been cancelled!");
            cancelled();
        } else {
            updateMessage("Successfully loaded files!");
            succeeded();
        }
        return processedCount;
    }

    /**
     * Runs all three chunk processors in a single pass over the file's stream. It then combines
     * their results into one metadata object, used both as clip metadata and as file metadata.
     */
    private MediaModel readMediaFile(File file) throws IOException, Exception {
        long start = System.nanoTime();
        MediaModel model = new MediaModel(libSource, file);
        IAudioStreamProvider streamProvider = model.asStreamProvider();


        GenericFmtSubchunkProcessor fmtSubchunkProcessor = new GenericFmtSubchunkProcessor();
        BextSubchunkProcessor bextSubchunkProcessor = new BextSubchunkProcessor();
        SignalSubchunkExtractTotalFrameCountProcessor signalSubchunkProcessor = new SignalSubchunkExtractTotalFrameCountProcessor();
        // get extra data
        WavAudioLoader waveLoader = new WavAudioLoader();
        waveLoader.addProcessor(fmtSubchunkProcessor);
        waveLoader.addProcessor(bextSubchunkProcessor);
        waveLoader.addProcessor(signalSubchunkProcessor);
        // The stream is closed even if load throws; the exception then reaches loadFiles, which
        // logs it and skips the file.
        try (InputStream wavFileInputStream = streamProvider.getSourceAsStream()) {
            waveLoader.load(wavFileInputStream);
        }
        if (logger.isDebugEnabled()) {
            long end = System.nanoTime();
            // Integer division truncates, so 2,700,000 ns gives 2 ms.
            final long durationMillis = ((end - start) / 1000L / 1000L);
            logger.debug("Audio load time: {} ms", durationMillis);
        }
        MediaFileMetaData metaData = new MediaFileMetaData(fmtSubchunkProcessor.getAudioFormat(),
                signalSubchunkProcessor.getSignalInfo(), bextSubchunkProcessor.getDescription());
        logger.debug(metaData.getDescription());
        // isBlank also covers null and whitespace-only descriptions.
        if (StringUtils.isBlank(metaData.getDescription())) {
            // set display name to file name because description (bext chunk) was empty
            metaData.setDescription(file.getName());
        }
        model.setAudioclipMetaData(metaData);
        model.setFileMetaData(metaData);

        return model;
    }

    /**
     * Returns null without saving when no source or library was given; loadFiles still stores that
     * null on the model and counts the file.
     */
    private LDAudioclip saveAudioclip(MediaModel model) {
        if (libSource == null || library == null) {
            return null;
        }
        LDAudioclip audioclip = new LDAudioclip();
        MediaFileMetaData metaData = model.getAudioclipMetaData();
        if (metaData != null) {
            // Path and name come from the file the model returns for index 0.
            File lqFile = model.getFile((byte) 0);
            audioclip.setLocalFileUri(lqFile.getAbsolutePath());
            audioclip.setFilename(lqFile.getName());
            audioclip.setDescription(model.getDisplayName());
            audioclip.setBitDepth((int) metaData.getBitDepth());
            audioclip.setDuration(metaData.getDuration());
            audioclip.setSampleRate(metaData.getSampleRate());
            // The channel count is narrowed to a byte.
            audioclip.setChannels((byte) metaData.getChannels());
        }

        libSource.addAudioclipToLibrary(library, audioclip);

        return audioclip;
    }

    /**
     * Also updated while the task runs, so reading it mid-run gives the count so far.
     */
    public int getProcessedCount() {
        return processedCount;
    }


    /**
     * Carries the failing file's name and its original exception. The message joins them, so a.wav
     * failing with bad header reads: An error occured while importing a.wav. bad header
     */
    public static class LoadLocalMediaFilesTaskException extends Exception {

        String fileName;
        Exception cause;

        public LoadLocalMediaFilesTaskException(String fileName, Exception cause) {
            super("An error occured while importing " + fileName + ". " + cause.getMessage());
            this.fileName = fileName;
            this.cause = cause;
        }
    }

}
