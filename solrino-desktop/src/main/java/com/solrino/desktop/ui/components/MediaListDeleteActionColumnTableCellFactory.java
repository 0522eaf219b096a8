/*
 * Builds table cells holding a round delete button for an audio clip column. The button is visible
 * only on filled rows whose controller source is editable. A click passes the row's clip, wrapped
 * in a one-element list, to the events handler set through setEventsHandler.
 */
package com.solrino.desktop.ui.components;

import com.google.common.collect.Lists;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.ui.controllers.MediaListController;
import com.solrino.desktop.ui.helpers.IMediaListEventsHandler;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

public class MediaListDeleteActionColumnTableCellFactory implements Callback<TableColumn<LDAudioclip, String>, TableCell<LDAudioclip, String>> {
    private final MediaListController controller;

    /**
     * Stays null until setEventsHandler is called; clicks before then are ignored.
     */
    private IMediaListEventsHandler eventsHandler = null;

    public MediaListDeleteActionColumnTableCellFactory(MediaListController controller) {
        this.controller = controller;
    }

    @Override
    public TableCell<LDAudioclip, String> call(TableColumn<LDAudioclip, String> column) {
        return new DeleteActionTableCell();
    }

    public void setEventsHandler(IMediaListEventsHandler eventsHandler) {
        this.eventsHandler = eventsHandler;
    }

    private class DeleteActionTableCell extends TableCell<LDAudioclip, String> {
        private Button deleteButton;

        private DeleteActionTableCell() {
            this.deleteButton = new Button();
            Tooltip tooltip = new Tooltip("Delete");

            Tooltip.install(deleteButton, tooltip);
            deleteButton.getStyleClass().addAll("iconButton", "roundButton", "deleteButton");
            deleteButton.setOnAction(event -> {
                // Hidden buttons on empty or read-only rows ignore clicks.
                if(deleteButton.isVisible()) {
                    fireDelete();
                }
            });

            setGraphic(deleteButton);
        }

        protected void refresh(String value, boolean empty) {
            // Recomputed on every update because cells are reused across rows.
            deleteButton.setVisible(controller.getLibSource().isEditable() && !empty);
        }

        private void fireDelete() {
            // The clip comes from the table row, not the cell's String value, and is null on an
            // empty row.
            final LDAudioclip audioclip = (LDAudioclip) this.getTableRow().getItem();
            if(audioclip != null && eventsHandler != null) {
                eventsHandler.onDeleteAudioclips(controller.getLibSource(), Lists.newArrayList(audioclip));
            }
        }

        @Override
        protected void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);
            refresh(value, empty);
        }
    }
}
