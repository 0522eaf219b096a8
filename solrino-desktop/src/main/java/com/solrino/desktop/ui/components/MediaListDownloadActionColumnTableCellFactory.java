/*
 * Builds table cells with a save-as button that writes an audio clip's original-quality file to a
 * path the user picks. A click opens a save dialog filtered to .wav and named after the clip. It
 * then disables the button, stacks a spinning progress indicator over it and starts an
 * OpenMediaFileTask through the app-wide task monitor. Success or failure shows a notification,
 * re-enables the button and removes the indicator. Only the tooltip wording depends on whether the
 * source is remote.
 */
package com.solrino.desktop.ui.components;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.asynctasks.OpenMediaFileTask;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.ui.controllers.MediaListController;
import com.solrino.desktop.ui.helpers.NotificationFactory;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;

public class MediaListDownloadActionColumnTableCellFactory implements Callback<TableColumn<LDAudioclip, String>, TableCell<LDAudioclip, String>> {
    private final MediaListController controller;

    public MediaListDownloadActionColumnTableCellFactory(MediaListController controller) {
        this.controller = controller;
    }

    @Override
    public TableCell<LDAudioclip, String> call(TableColumn<LDAudioclip, String> column) {
        return new DownloadActionTableCell();
    }

    private class DownloadActionTableCell extends TableCell<LDAudioclip, String> {
        private final StackPane container;
        private final Button downloadButton;
        /**
         * Non-null only while a save started from this cell is running.
         */
        private ProgressIndicator progressIndicator = null;
        private final Tooltip tooltip;

        private DownloadActionTableCell() {
            downloadButton = new Button();
            tooltip = new Tooltip("Save File As");

            Tooltip.install(downloadButton, tooltip);
            downloadButton.getStyleClass().addAll("iconButton", "roundButton", "downloadButton");
            downloadButton.setOnAction(event -> {
                if(downloadButton.isVisible()) {
                    startDownload();
                }
            });

            container = new StackPane(downloadButton);

            setGraphic(container);
        }

        protected void refresh(String value, boolean empty) {
            if(!empty) {
                container.setVisible(true);
                if(controller.getLibSource().isRemote()) {
                    tooltip.setText("Save Wav File As");
                } else {
                    tooltip.setText("Download Original Wav and Save As");
                }
            } else {
                container.setVisible(false);
            }
        }

        private void startDownload() {
            final LDAudioclip audioclip = (LDAudioclip) this.getTableRow().getItem();

            // No dialog opens when the row is empty or the source gives no URL for the clip.
            if(audioclip != null && controller.getLibSource().getAudioclipUrl(audioclip) != null) {
                FileChooser fileChooser = new FileChooser();
                FileChooser.ExtensionFilter wavFilter =
                        new FileChooser.ExtensionFilter("Wav File", "*.wav");
                fileChooser.getExtensionFilters().add(wavFilter);
                fileChooser.setInitialFileName(audioclip.getFilename());
                fileChooser.setTitle("Save File");
                File file = fileChooser.showSaveDialog(controller.getRootNode().getScene().getWindow());
                // Null means the dialog was cancelled; nothing starts and the button stays
                // enabled.
                if(file == null) {
                    return;
                }

                // Kept disabled until the task ends so this cell cannot start a second save
                // meanwhile.
                downloadButton.setDisable(true);

                // A negative progress value makes the indicator indeterminate.
                progressIndicator = new ProgressIndicator(-1.0f);
                progressIndicator.setPrefHeight(25.0);
                progressIndicator.setPrefWidth(25.0);
                container.getChildren().add(progressIndicator);

                final OpenMediaFileTask task = new OpenMediaFileTask(controller.getLibSource(), audioclip, SoundFileQuality.ORIGINAL);
                task.setDestination(file);
                task.setMoveToDestination(true);

                task.setOnFailed(event -> {
                    Throwable exception = task.getException();
                    // Uses a generic message when the exception message is null or blank.
                    NotificationFactory.createNotification(StringUtils.isBlank(exception.getMessage()) ? "There was an error encountered while saving file." : exception.getMessage()).showError();
                    downloadButton.setDisable(false);
                    // Both handlers reset the indicator and button, so either outcome leaves the
                    // cell ready for another save.
                    if(progressIndicator != null) {
                        container.getChildren().remove(progressIndicator);
                        progressIndicator = null;
                    }
                });

                task.setOnSucceeded(event -> {
                    NotificationFactory.createNotification("Wav file has been successfully downloaded to " + file.toString())
                            .hideAfter(new Duration(1500)).showInformation();

                    downloadButton.setDisable(false);
                    if(progressIndicator != null) {
                        container.getChildren().remove(progressIndicator);
                        progressIndicator = null;
                    }
                });

                // Handlers are attached before the task starts, so no completion event is missed.
                AppAsyncTasksMonitor.getInstance().startTask(task);
            }
        }

        @Override
        protected void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);
            refresh(value, empty);
        }
    }
}
