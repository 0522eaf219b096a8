package com.solrino.desktop.ui.components;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.ui.controllers.MediaListController;
import com.solrino.desktop.ui.helpers.IMediaListEventsHandler;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

/**
 * Class which creates a table cell and associated factory responsible of formatting the content of a cell playing the preview. The cell
 * contents are a play button.
 */
public class MediaListPlayActionColumnTableCellFactory implements Callback<TableColumn<LDAudioclip, String>, TableCell<LDAudioclip, String>> {

	/**
	 * While this is null, pressing play does nothing.
	 */
	private IMediaListEventsHandler eventsHandler;
	private MediaListController controller;

	public TableCell<LDAudioclip, String> createCell(TableColumn<LDAudioclip, String> col) {
		return new MediaListPreviewTableCell();
	}

	/*
	 * (non-Javadoc)
	 * @see javafx.util.Callback#call(java.lang.Object)
	 */
	@Override
	public TableCell<LDAudioclip, String> call(TableColumn<LDAudioclip, String> col) {
		return this.createCell(col);
	}


	/**
	 * Displays a button that plays the audioclip of its row.
	 */
	private class MediaListPreviewTableCell extends TableCell<LDAudioclip, String> {

		/**
		 * Created once per cell and kept across rows. Only its visibility follows the row.
		 */
		private final Button playButton;

		/**
		 * The constructor method is responsible for installing the play {@link Button} as the graphic.
		 */
		private MediaListPreviewTableCell() {
			super();
			playButton = new Button();
			Tooltip.install(playButton, new Tooltip("Play"));
			playButton.getStyleClass().addAll("iconButton", "roundButton", "previewButton");
			this.playButton.setOnAction((e) -> {
				// An empty row hides the button, and a hidden button ignores actions.
				if (playButton.isVisible()) {
					playCurrentItem();
				}
			});
			setGraphic(playButton);
		}

		protected void updatePlayButtonVisibility(String item, boolean empty) {
			playButton.setVisible(!empty);
		}

		/*
		 * Hands the audioclip of the row containing the button to the events handler.
		 */
		private void playCurrentItem() {
			// The cell value is a String, so the audioclip comes from the row item.
			LDAudioclip audioclip = (LDAudioclip) this.getTableRow().getItem();
			if (audioclip != null && eventsHandler != null) {
				eventsHandler.onOpenAudioclip(controller.getLibSource(), audioclip, true);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
		 */
		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			updatePlayButtonVisibility(item, empty);
		}
	}
}
