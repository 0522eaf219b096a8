/*
 * Adds first, fast-back, fast-forward and last page buttons around the default skin's previous and
 * next buttons, and puts key hints as tooltips on those two. Setup runs once from the constructor,
 * after the base skin has built its control box. If no HBox control box is found, the skin stays
 * as it is. A listener on the control box's children adds the extra buttons again each time the
 * base skin re-adds its next button.
 */
package com.solrino.desktop.ui.components;

import javafx.scene.control.skin.PaginationSkin;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class MediaListPaginationSkin extends PaginationSkin {

	private HBox controlBox;
	private Button previousButton, nextButton, firstPageButton, lastPageButton, fastBackButton, fastForwardButton;

	private void setupButtons() {
		Pagination pagination = getSkinnable();

		Node n = pagination.lookup(".control-box");

		// Without the control box there is nowhere to put the buttons, and the button fields stay
		// null.
		if (!(n instanceof HBox)) {
			return;
		}

		controlBox = (HBox) n;

		// Relies on the base skin keeping the previous button as the first child and the next
		// button as the last.
		previousButton = (Button) controlBox.getChildren().get(0);
		nextButton = (Button) controlBox.getChildren().get(controlBox.getChildren().size() - 1);
		Tooltip.install(nextButton, new Tooltip("Next Page(Key: \u2192)"));
		Tooltip.install(previousButton, new Tooltip("Previous Page (Key: \u2190)"));

		firstPageButton = new Button("|<");
		fastBackButton = new Button("<<");

		fastForwardButton = new Button(">>");
		lastPageButton = new Button(">|");

		// The two backward buttons are disabled on page 0, and the two forward ones on index
		// pageCount - 1, for example index 7 of 8 pages.
		firstPageButton.disableProperty().bind(pagination.currentPageIndexProperty().isEqualTo(0));

		fastBackButton.disableProperty().bind(pagination.currentPageIndexProperty().isEqualTo(0));

		fastForwardButton.disableProperty().bind(pagination.currentPageIndexProperty().isEqualTo(pagination.pageCountProperty().subtract(1)));

		lastPageButton.disableProperty().bind(pagination.currentPageIndexProperty().isEqualTo(pagination.pageCountProperty().subtract(1)));

		firstPageButton.setOnAction(event -> pagination.setCurrentPageIndex(0));

		lastPageButton.setOnAction(event -> pagination.setCurrentPageIndex(pagination.getPageCount()));

		fastBackButton.setOnAction(event -> {
			// Jumps back by the indicator count and stops at 0: index 12 with 10 indicators goes
			// to 2, and index 5 goes to 0.
			int backPageNumber = pagination.getCurrentPageIndex() - pagination.getMaxPageIndicatorCount();

			pagination.setCurrentPageIndex(backPageNumber >= 0 ? backPageNumber : 0);
		});

		fastForwardButton.setOnAction(event -> {
			int forwardPageNumber = pagination.getCurrentPageIndex() + pagination.getMaxPageIndicatorCount();

			// With 8 pages and 10 indicators, index 5 would become 15 and is capped at 7; a page
			// count of 0 caps it at 0.
			int totalPageNumber = pagination.getPageCount() - 1;

			int maxPageNumb = totalPageNumber >= 0 ? totalPageNumber : 0;

			pagination.setCurrentPageIndex(forwardPageNumber <= maxPageNumb ? forwardPageNumber : maxPageNumb);
		});

		// The skin rebuilds the control box; re-add the extra buttons when the next button comes back
		ListChangeListener<Node> listener = c -> {
			while (c.next()) {
				// Only a single addition of the next button triggers this, so adding the extra
				// buttons here does not call back into itself.
				if (c.wasAdded() && !c.wasRemoved() && c.getAddedSize() == 1) {
					if (c.getAddedSubList().get(0) == nextButton) {
						addNavigationButtons();
					}
				}
			}
		};

		controlBox.getChildren().addListener(listener);

		addNavigationButtons();
	}

	protected void addNavigationButtons() {
		// JavaFX rejects a node added twice to the same children list, so this returns early when
		// the buttons are already in place.
		if (firstPageButton.getParent() == controlBox)
			return;

		controlBox.getChildren().add(0, firstPageButton);
		controlBox.getChildren().add(1, fastBackButton);

		controlBox.getChildren().add(fastForwardButton);
		controlBox.getChildren().add(lastPageButton);

	}


	public MediaListPaginationSkin(Pagination control) {
		super(control);
		setupButtons();
	}
}
