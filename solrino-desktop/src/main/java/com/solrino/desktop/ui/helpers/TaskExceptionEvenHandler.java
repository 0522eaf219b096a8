/*
 * Reacts to a worker-state event by turning the task's exception into an error notification and a
 * log entry; handle only forwards to handleFailure.
 */
package com.solrino.desktop.ui.helpers;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskExceptionEvenHandler implements EventHandler<WorkerStateEvent> {

    private static final Logger logger = LoggerFactory.getLogger(TaskExceptionEvenHandler.class);
    private Task<?> task;

    /**
     * Shows the task's exception message and logs it; does nothing when the task holds no
     * exception.
     */
    public void handleFailure(WorkerStateEvent event) {
        // The event's source is the Worker that fired it, whose exception stays null unless it
        // failed, so other events pass silently.
        final Throwable ex = event.getSource().getException();
        if (ex != null) {
            final Notifications notification = NotificationFactory.createNotification(ex.getMessage());
            notification.showError();
            logger.error(null, ex);
        }
    }

    @Override
    public void handle(WorkerStateEvent event) {
        handleFailure(event);
    }

}
