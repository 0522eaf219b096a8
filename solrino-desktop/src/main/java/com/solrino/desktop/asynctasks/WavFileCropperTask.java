/*
 * Writes a cropped WAV copy of a media model's audio, between startOffset and endOffset and
 * limited to the listed channels, through WavAudioCropper on a background task. When no output
 * file is given, crop takes a cut file from LocalAudioFilesManager. The task returns the written
 * file.
 */
package com.solrino.desktop.asynctasks;

import com.solrino.desktop.exceptions.SolrinoAppException;
import com.solrino.desktop.models.MediaModel;
import com.solrino.desktop.services.LocalAudioFilesManager;
import com.solrino.media.wav.WavAudioCropper;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WavFileCropperTask extends Task<File> {
    private static final Logger logger = LoggerFactory.getLogger(WavFileCropperTask.class);
	static private int counter = 1;
    private final MediaModel model;
    private final File sourceFile;
    private final long startOffset;
    private final long endOffset;
    private final List<Short> channels;
	private File outputFile;

	public WavFileCropperTask(MediaModel media, long startOffset, long endOffset, List<Short> channels, File outputFile) {
	    this.model = media;
	    this.sourceFile = null;
	    this.startOffset = startOffset;
        this.endOffset = endOffset;
		this.channels = channels;
		this.outputFile = outputFile;
	}

	protected File crop() throws Exception {
		// An explicit output file is used as given; a null one is replaced by the manager's cut
		// file for the model.
		if (outputFile == null) {
			if (sourceFile != null) {
				outputFile = LocalAudioFilesManager.getInstance().getCutFileFor(sourceFile);
			} else if (model != null) {
				outputFile = LocalAudioFilesManager.getInstance().getCutFileForMedia(model);
			} else {
				// Throws before any file work when neither a source file nor a model is present.
				throw new SolrinoAppException("No source indicated for wav audio cropping task.");
			}
		}

		logger.debug("Wave file cropper task {}, {}, {}, {}, {}", sourceFile, outputFile, startOffset, endOffset, channels);

        if (sourceFile != null) {
            WavAudioCropper.crop(sourceFile, outputFile, startOffset, endOffset, channels);

        } else if (model != null) {
            // The model's stream is closed after cropping, even if cropping throws.
            try (InputStream stream = model.getSourceAsStream()) {
                WavAudioCropper.crop(stream, outputFile, startOffset, endOffset, channels);
            }

        } else {
            throw new SolrinoAppException("No source indicated for wav audio cropping task.");
        }
        logger.debug("Wave file cropper task completed: {}", outputFile);
		// The returned file is the one also kept in outputFile.
		return outputFile;
	}

	@Override
	protected File call() throws Exception {
    	return crop();
	}
}
