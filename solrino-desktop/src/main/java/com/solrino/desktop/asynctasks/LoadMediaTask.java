package com.solrino.desktop.asynctasks;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.models.MediaModel;
import com.solrino.wave.Factory;
import com.solrino.wave.model.ReadOnlyWaveFileModel;

import java.io.File;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the audio file of a media model and, if enabled,
 * renders its waveform.
 *
 * Dispatch the work to other async task: {@link OpenMediaFileTask}, {@link RenderAudioWaveformTask}
 *
 * @see OpenMediaFileTask
 * @see RenderAudioWaveformTask
 * @see AppAsyncTasksMonitor
 */
public class LoadMediaTask extends Task {

    private static final Logger logger = LoggerFactory.getLogger(LoadMediaTask.class);

    private final MediaModel model;

    private boolean originalQuality = false;
    private boolean renderWaveform = false;

    private OpenMediaFileTask openTask;
    private RenderAudioWaveformTask renderTask;

    /**
     * Download fills the first half of the progress range; rendering fills the rest.
     */
    private final double downloadWeight = .5;
    private double renderWeight;
    private double renderProgressMax;
    private final String downloadMessage = "Downloading audio file",
            renderMessage = "Rendering audio waveform",
            skipRenderMessage = "Skipped rendering audio waveform";

    private double waveformWidth = 2048;
    private double waveformHeight = 200;


    public LoadMediaTask(MediaModel model) {
        this.model = model;
        initProgressWeights();
    }


    @Override
    protected Object call() throws Exception {
        return downloadAndRender();
    }
    /**
     * Blocks this worker on each sub-task in turn. A failed open throws; the model is returned on
     * cancellation and a failed render too, with whatever was loaded so far.
     */
    protected MediaModel downloadAndRender() throws Exception {
        // DOWNLOAD AUDIO FILE
        updateMessage(downloadMessage);
        openTask = new OpenMediaFileTask(model.getSource(), model.getAudioclip(),
                (byte) model.getChannelSelection().getChannel(),
                model.getChannels(),
                originalQuality ? SoundFileQuality.ORIGINAL: SoundFileQuality.PREVIEW_LOW);
        openTask.progressProperty().addListener((observable, oldValue, newValue) -> {
            updateProgress(newValue.doubleValue() * downloadWeight, renderProgressMax);
        });
        openTask.setOnFailed(event -> {
            setException(openTask.getException());
            failed();
        });
        // join holds this thread until the open task ends. Its listeners have already forwarded
        // progress and failure.
        AppAsyncTasksMonitor.getInstance()
                .startTask(openTask)
                .join();

        // No output file means nothing was opened, so no wave model can be loaded.
        if (openTask.getOutputFile() == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("OpenMediaFileTask has failed to load file!");
            }
            // Thrown, so the task ends FAILED and the viewer's onLoadFailed shows the error.
            throw new java.io.IOException("the audio file could not be downloaded or opened.");
        }
        // Cancellation is only seen once the download has finished.
        if (isCancelled()) {
            return model;
        }

        // Load the wave file model of the opened file
        ReadOnlyWaveFileModel wavFileModel = Factory.getInstance().loadWaveFileModel(openTask.getOutputFile());
        // The wave model is attached before the file is recorded and before any render task is
        // created from the model.
        model.attachWaveModel(wavFileModel, openTask.getResultQuality());
        model.setFile((byte) model.getChannelSelection().getChannel(), openTask.getOutputFile());

        // RENDER AUDIO WAVEFORM
        if (renderWaveform) {
            updateMessage(renderMessage);
            renderTask = new RenderAudioWaveformTask(model, waveformWidth, waveformHeight);
            renderTask.progressProperty().addListener((observable, oldValue, newValue) -> {
                updateProgress(newValue.doubleValue() * renderWeight + downloadWeight, renderProgressMax);
            });
            renderTask.setOnFailed(event -> {
                setException(renderTask.getException());
                failed();
            });
            AppAsyncTasksMonitor.getInstance()
                    .startTask(renderTask)
                    .join();

        } else {
            updateMessage(skipRenderMessage);
        }
        return model;
    }


    /**
     * Null until downloadAndRender has created the open task.
     */
    public File getOutputFile() {
        return (openTask != null)? openTask.getOutputFile() : null;
    }

    public void setRenderWaveform(boolean renderWaveform) {
        this.renderWaveform = renderWaveform;
    }

    public void setOriginalQuality(boolean originalQuality) {
        this.originalQuality = originalQuality;
    }

    /**
     * Runs from the constructor, before any setter, so renderWaveform is false here. renderWeight
     * is 0 and renderProgressMax is 0.5, so a download at 0.5 reads as 0.25 of 0.5.
     */
    private void initProgressWeights() {
        renderWeight = renderWaveform ? downloadWeight : 0;
        renderProgressMax = downloadWeight + renderWeight;
    }
}
