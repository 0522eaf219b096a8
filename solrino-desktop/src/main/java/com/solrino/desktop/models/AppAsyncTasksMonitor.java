/*
 * Runs background JavaFX tasks on daemon threads and drives two recurring jobs: an auto-save of
 * the persisted app status every second, and an update check on request. The auto-save timer only
 * posts saveStatus to the JavaFX thread, which starts a SaveAppStatusTask when no save is running
 * and the status reports changes. The update check compares the server version with the local one
 * and either opens the update dialog or, unless silent, shows a notification.
 */
package com.solrino.desktop.models;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.asynctasks.CheckForUpdateTask;
import com.solrino.desktop.asynctasks.SaveAppStatusTask;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.desktop.ui.windows.ModalMonitor;
import com.solrino.web.dto.AppUpdateQueryApiResponse;

import java.lang.module.ModuleDescriptor;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppAsyncTasksMonitor {
	private static final Logger logger = LoggerFactory.getLogger(AppAsyncTasksMonitor.class);
	
	private static volatile AppAsyncTasksMonitor instance;
	
	/**
	 * Double-checked lazy creation: the volatile field and the local copy mean the fast path reads
	 * the field once, and the instance is built at most once.
	 */
	public static AppAsyncTasksMonitor getInstance() {
		AppAsyncTasksMonitor result = instance;
		if (result == null) {
			synchronized (AppAsyncTasksMonitor.class) {
				result = instance;
				if (result == null) {
					instance = result = new AppAsyncTasksMonitor();
				}
			}
		}
		return result;
	}

	public Thread startTask(Task task) {
		Thread th = new Thread(task);
		// Daemon threads do not keep the JVM alive, so a task still running never holds up
		// application exit.
		th.setDaemon(true);
		th.start();
		return th;
	}

	List<Task> pendingTasks = new LinkedList<>();

	SaveAppStatusTask saveTask;
	Timer autoSaveTimer;
	TimerTask autoSaveTask;

	/**
	 * Does nothing when no timer exists; clearing the field lets a later startAutoSave begin from
	 * scratch.
	 */
	public void stopAutoSave() {
		if (autoSaveTimer != null) {
			logger.debug("Stopping status auto-save task");
			autoSaveTask.cancel();
			autoSaveTimer.cancel();
			autoSaveTimer.purge();
			autoSaveTimer = null;
		}
	}
	public void startAutoSave() {
		// Stopping first keeps a single timer even when startAutoSave is called repeatedly.
		stopAutoSave();
		logger.debug("Starting status auto-save task");
		autoSaveTimer = new Timer();
		autoSaveTask = new TimerTask() {
			@Override
			public void run() {
				Platform.runLater(() -> saveStatus());
			}
		};
		autoSaveTimer.schedule(autoSaveTask, 0L, 1000L);
	}

	public void saveStatus() {
		// While the previous save is still running the tick is skipped, so saves never overlap; an
		// unmodified status starts no task.
		if(saveTask == null || !saveTask.isRunning())
			if(PersistedAppStatus.getInstance().isModified()) {
				logger.debug("Saving App Status");
				saveTask = new SaveAppStatusTask(PersistedAppStatus.getInstance());
				this.startTask(saveTask);
			}
	}

	public void checkForUpdates(boolean silent) {
		CheckForUpdateTask task = new CheckForUpdateTask(silent);
		task.setOnSucceeded(e -> {
			AppUpdateQueryApiResponse response = task.getResponse();
			// ModuleDescriptor.Version compares numeric parts as numbers, so 1.10.0 counts as
			// newer than 1.9.2; a null response takes the up-to-date branch.
			if(response != null && ModuleDescriptor.Version.parse(response.getVersion()).compareTo(ModuleDescriptor.Version.parse(SolrinoAppSettings.getInstance().getAppVersion())) > 0) {
				ModalMonitor.getInstance().showUpdateDialog(response, task.isSilent());
			}
			else {
				if(!task.isSilent()) {
					NotificationFactory.createNotification("The app is up-to-date.")
					.position(Pos.TOP_RIGHT).hideAfter(Duration.seconds(5)).show();
				}
			}
		});
		task.setOnFailed(e -> {
			logger.error("Update check failed", task.getException());
			if (!task.isSilent()) {
				NotificationFactory.createNotification("Could not check for updates. Please check your internet connection.")
				.position(Pos.TOP_RIGHT).hideAfter(Duration.seconds(5)).showError();
			}
		});

		AppAsyncTasksMonitor.getInstance().startTask(task);
	}

}
