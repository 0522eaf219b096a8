package com.solrino.desktop.utils;

import java.io.File;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.asynctasks.OpenMediaFileTask;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.ui.helpers.NotificationFactory;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

/**
 * Saves a clip's original-quality file to a chosen path in the background, as the list's download cell and the bulk
 * download do: OpenMediaFileTask(ORIGINAL) fetches or copies it and moves it to the destination.
 */
public final class MediaUtil {

    private MediaUtil() {
    }

    /** From the media list (a row's Download). onSucceeded may be null. */
    public static Task<File> saveAudioclipToFile(ILibSource source, LDAudioclip audioclip, File destination,
            EventHandler<WorkerStateEvent> onSucceeded, EventHandler<WorkerStateEvent> onFailed) {
        return startOriginalDownload(source, audioclip, destination, onSucceeded, onFailed);
    }

    /** From the audio viewer (the whole clip, no selection). onSucceeded may be null. */
    public static Task<File> downloadAudioclip(ILibSource source, LDAudioclip audioclip, File destination,
            EventHandler<WorkerStateEvent> onSucceeded, EventHandler<WorkerStateEvent> onFailed) {
        return startOriginalDownload(source, audioclip, destination, onSucceeded, onFailed);
    }

    private static Task<File> startOriginalDownload(ILibSource source, LDAudioclip audioclip, File destination,
            EventHandler<WorkerStateEvent> onSucceeded, EventHandler<WorkerStateEvent> onFailed) {
        final OpenMediaFileTask task = new OpenMediaFileTask(source, audioclip, SoundFileQuality.ORIGINAL);
        task.setDestination(destination);
        task.setMoveToDestination(true);

        task.setOnSucceeded(event -> {
            NotificationFactory.createNotification("Wav file has been successfully downloaded to " + destination)
                    .hideAfter(new Duration(1500)).showInformation();
            if (onSucceeded != null) {
                onSucceeded.handle(event);
            }
        });
        if (onFailed != null) {
            task.setOnFailed(onFailed);
        }

        AppAsyncTasksMonitor.getInstance().startTask(task);
        return task;
    }
}
