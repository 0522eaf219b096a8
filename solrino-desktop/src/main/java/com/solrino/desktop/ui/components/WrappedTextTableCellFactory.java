package com.solrino.desktop.ui.components;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Class which creates a table cell factory producing {@link WrappedTextTableCell}s. While wrapping is enabled, the cell text is wrapped to the
 * column width.
 * 
 */
public class WrappedTextTableCellFactory<T> implements Callback<TableColumn<T, String>, TableCell<T, String>> {

	/**
	 * Shared by every cell this factory creates, so toggling it rewraps them all.
	 */
	private final BooleanProperty wrapText = new SimpleBooleanProperty(true);

	public TableCell<T, String> createCell(TableColumn<T, String> col) {
		final WrappedTextTableCell<T> cell = new WrappedTextTableCell<>(col);
		// Once bound, the cell's property cannot be set directly. Change wrapping through this
		// factory.
		cell.cellWrapTextProperty().bind(wrapText);
		return cell;
	}

	@Override
	public TableCell<T, String> call(TableColumn<T, String> col) {
		return this.createCell(col);
	}

}
