/*
 * Shows each audioclip's library id as that library's name, and lets the user pick another library
 * from a combo box while editing. The factory returns a new cell on each call. Each cell looks
 * names up through the controller's library source. The combo box's choices and its first
 * selection come from the map that setLibraries fills, so the map must be filled before editing
 * for the combo box to list anything.
 */
package com.solrino.desktop.ui.components;

import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.ui.controllers.MediaListController;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Class which creates a table cell factory responsible of formatting the content of a cell showing an {@link LDAudioLibrary} name.
 */
public class MediaListLibraryTableCellFactory implements Callback<TableColumn<LDAudioclip, Integer>, TableCell<LDAudioclip, Integer>> {

	/**
	 * Filled by setLibraries and read by each cell's combo box; when two libraries share an id,
	 * the last one given is kept.
	 */
	private final Map<Integer, LDAudioLibrary> libraryById = new HashMap<Integer, LDAudioLibrary>();
	private final MediaListController controller;

	public MediaListLibraryTableCellFactory(MediaListController controller) {
		this.controller = controller;
	}

	/**
	 * Replaces all entries instead of merging them; a null collection leaves the map empty, so
	 * later edits offer no choices.
	 */
	public final void setLibraries(Collection<LDAudioLibrary> libraries) {
		this.libraryById.clear();
		if (libraries != null) {
			for (LDAudioLibrary library : libraries) {
				this.libraryById.put(library.getId(), library);
			}
		}
	}

	public TableCell<LDAudioclip, Integer> createCell(TableColumn<LDAudioclip, Integer> col) {
		return new LibraryTableCell();
	}

	@Override
	public TableCell<LDAudioclip, Integer> call(TableColumn<LDAudioclip, Integer> col) {
		return this.createCell(col);
	}

	private class LibraryTableCell extends TableCell<LDAudioclip, Integer> {

		private void clearCell() {
			this.setText("");
			this.setGraphic(null);
			this.setContentDisplay(ContentDisplay.TEXT_ONLY);

		}

		private void showLibraryName(Integer libraryId) {

			// When the library source cannot resolve the id, the cell is left blank instead of
			// showing the raw id.
			LDAudioLibrary itemObj = controller.getLibSource().getLibraryById(libraryId);

			if (itemObj != null) {
				this.setText(itemObj.getName());
				this.setGraphic(null);
				this.setContentDisplay(ContentDisplay.TEXT_ONLY);
			} else
				clearCell();
		}

		public void updateCell(Integer libraryId, boolean isEmpty) {
			// Empty rows and null ids both clear the cell, so a reused cell doesn't keep a
			// previous row's name.
			if (isEmpty || libraryId == null)
				clearCell();
			else
				showLibraryName(libraryId);
		}

		/*
		 * (non-Javadoc)
		 * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
		 */
		@Override
		public void updateItem(Integer item, boolean empty) {
			super.updateItem(item, empty);   // the cell's item and empty state, which editing needs
			this.updateCell(item, empty);
		}

		/** A choice of the loaded libraries; picking one commits its id through the column's edit-commit handler. */
		@Override
		public void startEdit() {
			super.startEdit();
			// super.startEdit can leave the cell not editing, for example when the table is not
			// editable, so the combo box is built only once editing has really started.
			if (isEditing()) {
				ComboBox<LDAudioLibrary> comboBox = new ComboBox<>(FXCollections.observableArrayList(libraryById.values()));
				// When the item is null or its id is not in the map, nothing is selected.
				comboBox.getSelectionModel().select(libraryById.get(getItem()));
				comboBox.setOnAction(event -> commitEdit(comboBox.getValue().getId()));
				this.setText(null);
				this.setGraphic(comboBox);
				this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
			}
		}

		@Override
		public void cancelEdit() {
			super.cancelEdit();
			// Restores the plain name display that the combo box replaced.
			this.updateCell(getItem(), isEmpty());
		}

	}
}
