/*
 * Downloads the original-quality sound file of each given audio clip into one destination
 * directory. It builds one OpenMediaFileTask per clip and starts them through
 * AppAsyncTasksMonitor, a limited number at a time. The worker thread polls every 100 ms and
 * starts more sub-tasks while the running count allows. It stops once every sub-task has reported
 * back or this task is cancelled. Finish events go to onTaskFinished, which tallies outcomes in
 * atomic counters shared with the polling loop. The returned list holds each downloaded file at
 * its clip's index, with null where no success was reported, and one entry per started sub-task.
 */
package com.solrino.desktop.asynctasks;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.models.ILibSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import org.apache.commons.io.FilenameUtils;

/**
 * Executes multiple {@link OpenMediaFileTask} according to a limit.
 *
 * @see OpenMediaFileTask
 * @see AppAsyncTasksMonitor
 */
public class BulkDownloadOriginalQualitySoundFilesTask extends Task<List<File>> implements EventHandler<WorkerStateEvent> {

    private final ILibSource libSource;
    private final List<LDAudioclip> audioclips;
    private List<File> outputFiles;
    private final int maxConcurrent;
    private final File destinationDir;

    /**
     * Sub-tasks currently running: raised by each sub-task's running event, lowered in
     * onTaskFinished, and read by the polling loop to decide how many more to start.
     */
    private final AtomicInteger startedCount;
    /**
     * Sub-tasks that have reported any outcome; the polling loop ends once this reaches the number
     * of clips.
     */
    private final AtomicInteger completedCount;
    private final AtomicInteger succeededCount;
    private final AtomicInteger failedCount;
    private final AtomicInteger cancelledCount;

    /**
     * One sub-task per clip, in clip order, built at the start of downloadFiles; onTaskFinished
     * uses its size as the total.
     */
    private List<OpenMediaFileTask> tasks;


    public BulkDownloadOriginalQualitySoundFilesTask(ILibSource libSource, List<LDAudioclip> audioclips, File destinationDir, int concurrentTaskLimit) {
        this.libSource = libSource;
        this.audioclips = audioclips;
        this.maxConcurrent = concurrentTaskLimit;
        this.destinationDir = destinationDir;

        startedCount = new AtomicInteger(0);
        completedCount = new AtomicInteger(0);
        succeededCount = new AtomicInteger(0);
        failedCount = new AtomicInteger(0);
        cancelledCount = new AtomicInteger(0);
    }

    @Override
    protected List<File> call() throws Exception {
        return downloadFiles();
    }

    /**
     * Builds every sub-task first, then starts them in batches from a polling loop. With no clips
     * it returns an empty list after one 100 ms sleep, because zero completed already reaches zero
     * tasks.
     */
    protected List<File> downloadFiles() throws Exception {
        int i = 0;
        tasks = new ArrayList<>(audioclips.size());
        outputFiles = new ArrayList<>(audioclips.size());

        for (LDAudioclip audioclip : this.audioclips) {
            final OpenMediaFileTask task = new OpenMediaFileTask(libSource, audioclip, SoundFileQuality.ORIGINAL);
            // Only the last path segment is kept, so every file lands directly in destinationDir,
            // and two clips with the same file name get the same destination file.
            final String filename = FilenameUtils.getName(audioclip.getFilename());
            task.setDestination(new File(destinationDir, filename));
            task.setMoveToDestination(true);
            tasks.add(task);
        }
        updateProgress(0, tasks.size());
        updateMessage("Starting download...");

        while (true) {
            int started = startedCount.get();
            // i persists across passes, so each pass resumes at the first unstarted task; started
            // is a local copy that this loop raises as it starts tasks.
            for (; started <= maxConcurrent && i < tasks.size(); ++i, ++started) {
                final int taskIndex = i;
                // Tasks start in index order, so this add makes position taskIndex exist before
                // that sub-task's success handler writes into it.
                outputFiles.add(null); // keep task order by creating a placeholder
                final OpenMediaFileTask task = tasks.get(taskIndex);
                task.setOnSucceeded(onSucceededEvent -> {
                    outputFiles.set(taskIndex, task.getOutputFile());
                    onTaskFinished(onSucceededEvent);
                });
                task.setOnCancelled(this);
                task.setOnFailed(this);
                task.setOnRunning(onRunningEvent -> startedCount.incrementAndGet());
                AppAsyncTasksMonitor.getInstance().startTask(tasks.get(taskIndex));
                if (isCancelled()) {
                    break;
                }
            }
            // Gives sub-tasks time to reach running or finish before the next pass recounts them.
            Thread.sleep(100);
            if (completedCount.get() >= tasks.size() || isCancelled()) {
                break;
            }
        }
        // The hooks onTaskFinished calls leave this task's state as it is, so it ends failed or
        // cancelled here when no sub-task succeeded.
        if (succeededCount.get() == 0 && failedCount.get() > 0) {
            // Only reached when nothing succeeded, so a partial download still returns normally,
            // with nulls for the missing files.
            throw new IOException("Failed to download original wav file(s)!");
        } else if (succeededCount.get() == 0 && cancelledCount.get() > 0) {
            cancel(false);
        }
        return outputFiles;
    }


    @Override
    public void handle(WorkerStateEvent event) {
        onTaskFinished(event);
    }

    /**
     * Tallies each sub-task outcome and updates progress. When the last one finishes, it reports
     * the overall outcome, which downloadFiles then gives this task: any success means succeeded,
     * otherwise a failure means failed, otherwise cancelled.
     */
    public synchronized void onTaskFinished(WorkerStateEvent event) {
        if (WorkerStateEvent.WORKER_STATE_SUCCEEDED.equals(event.getEventType())) {
            succeededCount.incrementAndGet();
        } else if (WorkerStateEvent.WORKER_STATE_FAILED.equals(event.getEventType())) {
            failedCount.incrementAndGet();
        } else if (WorkerStateEvent.WORKER_STATE_CANCELLED.equals(event.getEventType())) {
            cancelledCount.incrementAndGet();
        }

        startedCount.decrementAndGet();
        int completed = completedCount.incrementAndGet();
        updateProgress(completed, tasks.size());
        // Worked example: with 3 of 4 sub-tasks finished, progress is 0.75 and the message reads
        // 75% Completed.
        updateMessage(String.format("%.0f%% Completed", getProgress() * 100));

        if (completedCount.get() == tasks.size()) {
            // All task has been finished
            if (failedCount.get() == 0 && cancelledCount.get() == 0) {
                updateMessage("Successfully downloaded original wav file(s)!");
                succeeded();

            } else if (succeededCount.get() > 0) {
                updateMessage("Finished downloading original wav file(s)! Some files has ended with error.");
                succeeded();

            // else: one or more of the the tasks has failed
            } else if (failedCount.get() > 0) {
                updateMessage("Failed to download original wav file(s)!");
                failed();
            }
            // else: one or more of the the tasks has cancelled
            else if (cancelledCount.get() > 0) {
                updateMessage("Downloading original wav file(s) has been cancelled!");
                cancelled();
            }
        }
    }

}
