/*
 * Shows string values as text wrapped to the column width, in a cell of fixed height. When the
 * wrapped text is taller than the cell, it goes into a scroll pane that has no scroll bars. Two
 * Text nodes hold the same string. measureText sits in the scroll pane and is measured to choose
 * the graphic; wrappedText sits in a centered box. The column constructor binds both wrapping
 * widths, and a change in width chooses the graphic again. Editing swaps in a text field.
 */
package com.solrino.desktop.ui.components;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.Border;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class WrappedTextTableCell<T> extends TableCell<T, String> {

	private double lineHeightFactor = 3d;

	private double cellHeight;
	private final Text wrappedText;
	private final Text measureText;
	private final VBox textContainer;
	private final ScrollPane scrollPane;

	private final BooleanProperty wrapText = new SimpleBooleanProperty(true);

	public WrappedTextTableCell() {
		this.wrappedText = new Text();
		this.textContainer = new VBox(wrappedText);
		textContainer.setAlignment(Pos.CENTER);

		this.measureText = new Text();

		this.scrollPane = new ScrollPane(measureText);
		scrollPane.setPadding(Insets.EMPTY);
		scrollPane.setFitToWidth(true);
		scrollPane.setVbarPolicy(ScrollBarPolicy.NEVER);
		scrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
		scrollPane.setBorder(Border.EMPTY);
		scrollPane.setBackground(Background.EMPTY);

		// The height allowed before scrolling is the font size times lineHeightFactor plus 10; a
		// 12-point font gives 12 * 3 + 10 = 46.
		cellHeight = measureText.getFont().getSize() * lineHeightFactor + 10;

		scrollPane.setPrefHeight(cellHeight);
		scrollPane.setMaxHeight(cellHeight);
	}

	public WrappedTextTableCell(TableColumn<T, String> col) {
		this();
		// Double.MAX_VALUE in effect turns wrapping off, so each line of the string stays on a
		// single row.
		measureText.wrappingWidthProperty().bind(Bindings.createDoubleBinding(
				() -> wrapText.get() ? col.getWidth() : Double.MAX_VALUE,
				col.widthProperty(), wrapText));

		wrappedText.wrappingWidthProperty().bind(Bindings.createDoubleBinding(
				() -> wrapText.get() ? col.getWidth() : Double.MAX_VALUE,
				col.widthProperty(), wrapText));

		// Resizing the column changes the wrapped height, so the graphic is chosen again.
		measureText.wrappingWidthProperty().addListener((obs, oldValue, newValue) -> {
			updateGraphic();
		});
	}

	public void setCellText(String textContent, boolean empty) {

		super.updateItem(textContent, empty);

		// An empty row or a null value clears both Text nodes, so a reused cell shows nothing of
		// its previous item.
		if (isEmpty() || (textContent == null)) {
			setGraphic(null);
			setText("");
			measureText.setText("");
			wrappedText.setText("");
		} else {
			setText(textContent);

			measureText.setText(textContent);
			wrappedText.setText(textContent);
			updateGraphic();
			// The cell text is set as well, but only the graphic is shown.
			this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		}
	}

	// Text taller than the cell goes into the scroll pane, shorter text into the centered box
	private void updateGraphic() {
		// Checks before setting, so an unchanged choice doesn't reset the graphic.
		if (measureText.getLayoutBounds().getHeight() > cellHeight) {
			if (getGraphic() != scrollPane) {
				setGraphic(scrollPane);
			}
		} else {
			if (getGraphic() != textContainer)
				setGraphic(textContainer);
		}
	}

	public BooleanProperty cellWrapTextProperty() {
		return this.wrapText;
	}

	@Override
	public void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		setCellText(item, empty);
	}

	/** A text field in place of the text; Enter commits through the column's edit-commit handler. */
	@Override
	public void startEdit() {
		super.startEdit();
		if (isEditing()) {
			// The field starts with the current item, and only Enter, through the field's action,
			// commits the text.
			TextField textField = new TextField(getItem());
			textField.setOnAction(event -> commitEdit(textField.getText()));
			setGraphic(textField);
			textField.requestFocus();
		}
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		// Rebuilds the text graphic that the text field replaced.
		setCellText(getItem(), isEmpty());
	}

}
