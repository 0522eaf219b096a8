/*
 * Builds table cells that show one status icon per audio clip and act on it. On each update,
 * refresh picks, in order: an open button when the source has the clip cached, a progress
 * indicator while VolatileAppStatus lists it, a cloud button when the source is local, and
 * otherwise a broken-link button. One tooltip object is reused, its text set per state and
 * installed on the node shown. The buttons pass the row to the controller to play, download or
 * relink it, or open the cached file in the system file manager.
 */
package com.solrino.desktop.ui.components;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.VolatileAppStatus;
import com.solrino.desktop.ui.controllers.MediaListController;
import com.solrino.desktop.utils.OSUtil;
import com.sun.javafx.PlatformUtil;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlendMode;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

public class MediaListExplorerActionColumnTableCellFactory implements Callback<TableColumn<LDAudioclip, String>, TableCell<LDAudioclip, String>> {
    private final MediaListController controller;

    public MediaListExplorerActionColumnTableCellFactory(MediaListController controller) {
        this.controller = controller;
    }

    @Override
    public TableCell<LDAudioclip, String> call(TableColumn<LDAudioclip, String> column) {
        return new FileStatusTableCell();
    }

    private class FileStatusTableCell extends TableCell<LDAudioclip, String> {

        /**
         * Holds at most one of the four nodes at a time; setAll replaces whatever was shown.
         */
        private StackPane container;
        private Tooltip tooltip;
        private Button openButton;
        private Button cloudButton;
        private Button brokenButton;
        private ProgressIndicator progressIndicator;

        public FileStatusTableCell() {
            setupControls();
        }

        private void setupControls() {
            tooltip = new Tooltip();
            openButton = new Button();
            openButton.getStyleClass().addAll("iconButton", "openInFileBrowserButton");
            openButton.setOnAction(event -> {
                if(openButton.isVisible()) {
                    revealInExplorer();
                }
            });

            cloudButton = new Button();
            cloudButton.getStyleClass().addAll("iconButton", "cloudButton");
            cloudButton.setOnAction(event -> {
                // Passes the whole row; the meaning of the false flag is the controller's.
                controller.playOrDownloadRow(getTableRow(), false);
            });

            // -1.0 makes the indicator indeterminate; MULTIPLY blends it with the row background.
            progressIndicator = new ProgressIndicator(-1.0);
            progressIndicator.setBlendMode(BlendMode.MULTIPLY);
            progressIndicator.setPrefHeight(20.0);
            progressIndicator.setPrefWidth(20.0);

            brokenButton = new Button();
            brokenButton.getStyleClass().addAll("iconButton", "brokenButton");
            brokenButton.setOnAction(event -> controller.relinkAudioclip(getTableRow()));

            container = new StackPane();
            setGraphic(container);
        }

        protected void refresh(String value, boolean empty) {
            if(empty) {
                // Empty rows show nothing.
                container.getChildren().clear();
                Tooltip.uninstall(container, tooltip);
                return;
            }
            // Order matters: a cached file wins even if a download is listed, and a local source
            // shows the cloud button for any clip neither cached nor downloading.
            if(isFileAvailable()) {
                // Only the tooltip wording varies by operating system; opening the file is left to
                // OSUtil.
                if(PlatformUtil.isWindows()) {
                    tooltip.setText("Wav file available. Reveal in Explorer");
                } else if(PlatformUtil.isMac()) {
                    tooltip.setText("Wav file available. Reveal in Finder");
                } else if(PlatformUtil.isLinux()) {
                    tooltip.setText("Wav File Available. Reveal in Nautilus file manager");
                } else {
                    tooltip.setText("Wav File Available. Reveal in a File manager");
                }
                Tooltip.install(openButton, tooltip);
                container.getChildren().setAll(openButton);
            } else if(isDownloading()) {
                tooltip.setText("Downloading");
                Tooltip.install(progressIndicator, tooltip);
                container.getChildren().setAll(progressIndicator);
            } else if(isPreviewAvailable()) {
                tooltip.setText("Not downloaded yet. Preview available.");
                Tooltip.install(cloudButton, tooltip);
                container.getChildren().setAll(cloudButton);
            } else {
                tooltip.setText("The file link seems to be broken! Click to relink missing file.");
                Tooltip.install(brokenButton, tooltip);
                container.getChildren().setAll(brokenButton);
            }
        }

        /**
         * Returns false on an empty row instead of passing null to the source; isDownloading does
         * the same.
         */
        private boolean isFileAvailable() {
            TableRow tableRow = this.getTableRow();
            if(tableRow.getItem() != null) {
                return controller.getLibSource().isCached((LDAudioclip) tableRow.getItem());
            } else {
                return false;
            }
        }

        private boolean isDownloading() {
            TableRow tableRow = this.getTableRow();
            if(tableRow.getItem() != null) {
                return VolatileAppStatus.getInstance().containsAudioclip(controller.getLibSource(), (LDAudioclip) tableRow.getItem());
            } else {
                return false;
            }
        }

        private boolean isPreviewAvailable() {
            return controller.getLibSource().isLocal();
        }

        private void revealInExplorer() {
            TableRow tableRow = this.getTableRow();

            // Does nothing when the row is empty, no source is set, or the cached file is missing
            // on disk.
            if(tableRow.getItem() != null && controller.getLibSource() != null) {
                File file = controller.getLibSource().getCachedFile((LDAudioclip) tableRow.getItem());

                if(file != null && file.exists()) {
                    OSUtil.openFile(file);
                }
            }
        }

        @Override
        protected void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);
            refresh(value, empty);
        }
    }
}
