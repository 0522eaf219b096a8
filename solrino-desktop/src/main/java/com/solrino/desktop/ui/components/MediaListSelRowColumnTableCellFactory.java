package com.solrino.desktop.ui.components;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.VolatileAppStatus;
import com.solrino.desktop.ui.controllers.MediaListController;
import com.solrino.desktop.ui.helpers.IMediaListEventsHandler;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Class which creates a table cell and associated factory responsible of formatting the content of a cell displaying a check box to toggle the
 * selection a media on the table. The cell contents should be a check box.
 * 
 * 
 */
public class MediaListSelRowColumnTableCellFactory implements Callback<TableColumn<LDAudioclip, String>, TableCell<LDAudioclip, String>> {

	private final MediaListController controller;
	private IMediaListEventsHandler eventsHandler = null;
	/**
	 * Anchor row for shift-click ranges, shared by every cell of this factory. It starts at 0, so
	 * a first shift-click spans from row 0.
	 */
	private int lastClickedIndex = 0;

	public MediaListSelRowColumnTableCellFactory(MediaListController controller) {
		this.controller = controller;
	}

	public TableCell<LDAudioclip, String> createCell(TableColumn<LDAudioclip, String> col) {
		return new SelectionCheckBoxTableCell();
	}

	@Override
	public TableCell<LDAudioclip, String> call(TableColumn<LDAudioclip, String> col) {
		return this.createCell(col);
	}

	/*
	 * Each table row cell contains a check box to toggle the selection.
	 */
	private class SelectionCheckBoxTableCell extends TableCell<LDAudioclip, String> {

		/**
		 * A check box used to toggle the selection state of the associated row.
		 */
		private CheckBox checkBox;

		/**
		 * Creates the check box on first use, installs it as the graphic for this table cell and sets the listeners.
		 */

		private void ensureCheckBox() {

			if (checkBox == null) {

				checkBox = new CheckBox();

				// Mirrors the check box into the observed audioclips of VolatileAppStatus for the
				// row's item. Changes on empty rows are ignored.
				checkBox.selectedProperty().addListener((observable, oldvalue, newValue) -> {
					if (!getTableRow().isEmpty()) {
						if (newValue)
							VolatileAppStatus.getInstance().addObservableAudioclip(controller.getLibSource(), (LDAudioclip) this.getTableRow().getItem());
						else
							VolatileAppStatus.getInstance().removeObservableAudioclip(controller.getLibSource(), (LDAudioclip) this.getTableRow().getItem());
					}
				});

				// Shift-click toggles the whole range between the last clicked row and this one
				checkBox.setOnMouseClicked(ev -> {
					int idx = this.getTableRow().getIndex();

					if (ev.isShiftDown()) {
						boolean select = true;
						// Orders the range whatever the click direction. With anchor 7 and a click
						// on row 3, rows 3 to 7 are covered.
						int first = idx <= lastClickedIndex ? idx : lastClickedIndex;
						int last = idx <= lastClickedIndex ? lastClickedIndex : idx;
						for (int i = first; i <= last; i++) {
							LDAudioclip audioclip = getTableView().getItems().get(i);
							// select stays true only if every call returns true. A range that is
							// entirely checked is then unchecked, otherwise the whole range is
							// checked.
							if (audioclip != null)
								select &= VolatileAppStatus.getInstance().updateObservableAudioclip(controller.getLibSource(), audioclip);
						}
						for (int i = first; i <= last; i++) {
							LDAudioclip audioclip = getTableView().getItems().get(i);
							if (!select)
								VolatileAppStatus.getInstance().addObservableAudioclip(controller.getLibSource(), audioclip);
							else
								VolatileAppStatus.getInstance().removeObservableAudioclip(controller.getLibSource(), audioclip);
						}
						// Deferred refresh re-runs updateItem on the visible cells so their check
						// boxes show the new range state.
						Platform.runLater(() -> getTableView().refresh());
					}

					// Every click moves the anchor, with or without shift.
					lastClickedIndex = idx;
				});

				setGraphic(checkBox);
			}
		}

		/**
		 * Set the check box selected status.
		 * 
		 * @param item
		 *            The item to evaluate for the selection of the check box.
		 * @param empty
		 *            Indicates whether this table cell actually corresponds to a data element or if it should be empty.
		 */
		protected void updateCheckBox(String item, boolean empty) {

			ensureCheckBox();

			if (empty)
				checkBox.setVisible(false);
			else {
				checkBox.setVisible(true);
				// When this changes the selection, the listener above writes the same state back
				// to VolatileAppStatus.
				checkBox.setSelected(VolatileAppStatus.getInstance().updateObservableAudioclip(controller.getLibSource(), (LDAudioclip) this.getTableRow().getItem()));
			}

		}

		/*
		 * (non-Javadoc)
		 * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
		 */
		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			updateCheckBox(item, empty);
		}
	}
}
