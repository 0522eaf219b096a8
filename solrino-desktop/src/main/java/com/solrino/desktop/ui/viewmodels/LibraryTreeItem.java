/*
 * Wraps an LDAudioLibrary as a library tree node, labelled by the library's toString with a
 * "(Loading...)" suffix while its children load.
 */
package com.solrino.desktop.ui.viewmodels;

import com.solrino.desktop.jpa.LDAudioLibrary;

public class LibraryTreeItem extends LibTreeItem<LDAudioLibrary> {
    public LibraryTreeItem() {
        super();
    }
    public LibraryTreeItem(LDAudioLibrary library) {
        super(library);
    }

    @Override
    public String toString() {
        if (getLoadStatus()== LibraryTreeItemLoadStatus.Loading) {
            // Requires the wrapped library to be set.
            return getItem().toString() + "(Loading...)";
        } else {
            return getItem().toString();
        }
    }
}
