/*
 * Wraps an LDAudioCategory as a library tree node and derives its display label from the category
 * name and load status.
 */
package com.solrino.desktop.ui.viewmodels;

import com.solrino.desktop.jpa.LDAudioCategory;

public class CategoryTreeItem extends LibTreeItem<LDAudioCategory> {
    public CategoryTreeItem() {
        super();
    }
    public CategoryTreeItem(LDAudioCategory category) {
        super(category);
    }

    @Override
    public String toString() {
        if (getLoadStatus()==LibraryTreeItemLoadStatus.Loading) {
            // Requires the wrapped category to be set.
            return getItem().getName()+"(Loading...)";
        } else {
            return getItem().getName();
        }
    }
}
