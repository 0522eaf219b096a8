/*
 * Abstract tree cell for library and category items. When editable it shows the item name in a
 * label with a delete button beside it; otherwise it shows plain text with a loading suffix. Every
 * updateItem call goes through refreshItem, which moves the load-status listener to the new item,
 * decides whether editing is allowed, and builds the label-and-button graphic once. The delete
 * button appears only on the selected cell, and layoutButton positions it against the enclosing
 * split pane's first divider. Edited text becomes a tree item through the nested converter, which
 * is handed this cell so it can read the edited item's kind.
 */
package com.solrino.desktop.ui.components;

import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.ui.helpers.NodeUtils;
import com.solrino.desktop.ui.viewmodels.CategoryTreeItem;
import com.solrino.desktop.ui.viewmodels.DummyLibraryTreeItem;
import com.solrino.desktop.ui.viewmodels.LibTreeItem;
import com.solrino.desktop.ui.viewmodels.LibraryTreeItem;
import com.solrino.desktop.ui.viewmodels.LibraryTreeItemLoadStatus;
import com.solrino.wave.gui.TextMeasure;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

public abstract class EditableLibTreeCell extends TextFieldTreeCell<LibTreeItem> {

    protected HBox container;

    protected Label label;

    protected Button deleteButton;

    protected Tooltip deleteTooltip;

    /**
     * Set true by the no-arg constructor and lowered only by the other one; refreshItem combines
     * it with row state to decide whether editing is allowed.
     */
    protected boolean editable;

    /**
     * Item last passed to refreshItem, possibly null; the load-status listener writes the cell
     * text from this field.
     */
    protected LibTreeItem item;

    // One listener per cell, moved to each item the cell shows, so an item the cell no longer
    // shows cannot change its text.
    private final ChangeListener<LibraryTreeItemLoadStatus> loadStatusListener = (value, oldValue, newValue) -> {
        // Appends the loading suffix only while the status is Loading; any other status restores
        // the bare name.
        if (newValue == LibraryTreeItemLoadStatus.Loading) {
            setText(item.toString() + " (Loading...)");
        } else {
            setText(item.toString());
        }
    };

    public EditableLibTreeCell() {
        super(new EditableLibraryTreeCellConverter());
        ((EditableLibraryTreeCellConverter) getConverter()).setTreeCell(this);
        this.selectedProperty().addListener((value, oldValue, newValue) -> {
            // The button is built lazily by buildGraphic, so selection changes before then find it
            // null. Disabling, hiding and zeroing opacity together keep an unselected row's button
            // from being seen or clicked.
            if (deleteButton != null) {
                deleteButton.setDisable(!newValue);
                deleteButton.setVisible(newValue);
                deleteButton.setOpacity((newValue ? 1.0 : 0.0));
            }
        });
        this.editable = true;
    }

    public EditableLibTreeCell(boolean editable) {
        this();
        this.editable = editable;
    }

    public abstract void delete();

    public void refreshItem(LibTreeItem treeItem, boolean emptyRow) {
        // Detaching from the previous item first stops a reused cell from being rewritten by an
        // item it no longer shows.
        if (this.item != null) {
            this.item.loadStatusProperty().removeListener(loadStatusListener);
        }
        this.item = treeItem;
        // Editing needs a cell created editable, a non-empty row and an expanded item; a collapsed
        // item skips both branches below and keeps the superclass text.
        setEditable(editable && !emptyRow && treeItem != null && treeItem.isExpanded());
        super.updateItem(treeItem, emptyRow);
        if ((!emptyRow) && (treeItem != null)) {
            if (!editable) {
                setText(item.toString());
                this.item.loadStatusProperty().addListener(loadStatusListener);
            } else if (treeItem.isExpanded()) {
                buildGraphic();
                // Replacing the graphic while a text field is shown would drop the edit, so the
                // label is only installed when not editing.
                if (!isEditing()) {
                    setText(null);
                    label.setText(treeItem.toString());
                    setGraphic(container);
                }
            }
        }
        // Runs on every refresh so the margin follows label text changes; it does nothing until
        // the graphic exists.
        layoutButton();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Clearing the text and restoring the label graphic makes a cancelled cell look like the
        // other editable cells.
        setText(null);
        setGraphic(container);
    }

    protected void buildGraphic() {
        // Built once per cell; later refreshes reuse the same label and button.
        if (container != null) {
            return;
        }
        deleteButton = new Button(null);
        deleteButton.getStyleClass().addAll("iconButton", "deleteButton");
        deleteButton.setOnAction(event -> {
            // Rechecks selection and visibility so a click reaching a hidden button does nothing.
            if (isSelected() && deleteButton.isVisible()) {
                delete();
            }
        });
        deleteTooltip = new Tooltip("Remove the item");
        deleteButton.setTooltip(deleteTooltip);
        label = new Label();
        label.setMinWidth(150);
        container = new HBox(2, label, deleteButton);
        container.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(label, Priority.ALWAYS);
        HBox.setHgrow(deleteButton, Priority.NEVER);
        // Resizing the tree or ending an edit changes the available space, so both rerun the
        // margin calculation.
        getTreeView().widthProperty().addListener(observable -> layoutButton());
        layoutButton();
        editingProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                layoutButton();
            }
        });
    }

    /**
     * Sets the delete button's left margin near the split pane's first divider, using the measured
     * text width raised to the label's 150 minimum. Example: divider 0.3 of a 1000 wide pane gives
     * 300; text measuring 80 is raised to 150, leaving 150, so the margin is 300 - 150 - 62 = 88.
     * Text measuring 290 leaves 10, under 30, so the label is capped at 270 with margin 0. A
     * negative margin is clamped to 0.
     */
    private void layoutButton() {
        if (getTreeView() != null && label != null && deleteButton != null) {
            SplitPane splitPane = NodeUtils.findAncestor(this, SplitPane.class);
            if (splitPane != null && splitPane.getDividerPositions() != null) {
                double dividerPos = splitPane.getDividerPositions()[0] * splitPane.getWidth();
                double labelWidth = TextMeasure.textWidth(label.getText(), label.getFont());
                labelWidth = labelWidth < label.getMinWidth() ? label.getMinWidth() : labelWidth;
                double spaceLeft = dividerPos - labelWidth;
                int inset = 0;
                if (spaceLeft < 30) {
                    label.setMaxWidth(dividerPos - 30);
                } else {
                    // -1.0 is Region.USE_COMPUTED_SIZE, so the label returns to its preferred
                    // width.
                    label.setMaxWidth(-1.0);
                    inset = (int) dividerPos - (int) labelWidth - 62; //text box inset
                    inset = (inset < 0) ? 0 : inset;
                }
                HBox.setMargin(deleteButton, new Insets(0, 0, 0, inset));
            }
        }
    }

    protected boolean isEditableEnabled() {
        return this.editable;
    }

    @Override
    public void updateItem(LibTreeItem treeItem, boolean emptyRow) {
        refreshItem(treeItem, emptyRow);
    }


    /**
     * fromString builds a new item of the same kind as the one being edited, carrying the typed
     * name.
     */
    private static class EditableLibraryTreeCellConverter extends StringConverter<LibTreeItem> {
        private TreeCell<LibTreeItem> treeCell;

        public String itemToString(LibTreeItem item) {
            return item.toString();
        }

        public LibTreeItem stringToItem(String string) {
            try {
                if (treeCell.getTreeItem().getValue() instanceof CategoryTreeItem) {
                    // The entity's clone() result is renamed and wrapped in a new tree item of the
                    // matching kind.
                    LDAudioCategory category = (LDAudioCategory) ((CategoryTreeItem) treeCell.getTreeItem().getValue()).getItem().clone();
                    category.setName(string);
                    return new CategoryTreeItem(category);
                } else if (treeCell.getTreeItem().getValue() instanceof LibraryTreeItem) {
                    LDAudioLibrary library = (LDAudioLibrary) ((LibraryTreeItem) treeCell.getTreeItem().getValue()).getItem().clone();
                    library.setName(string);
                    return new LibraryTreeItem(library);
                } else {
                    // Items that are neither categories nor libraries, and entities that refuse
                    // cloning, become dummy items holding only the text.
                    return new DummyLibraryTreeItem(string);
                }
            } catch (CloneNotSupportedException e) {
                return new DummyLibraryTreeItem(string);
            }
        }

        public void setTreeCell(TreeCell<LibTreeItem> treeCell) {
            this.treeCell = treeCell;
        }

        @Override
        public LibTreeItem fromString(String string) {
            return stringToItem(string);
        }

        @Override
        public String toString(LibTreeItem item) {
            return itemToString(item);
        }
    }
}
