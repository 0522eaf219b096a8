package com.solrino.desktop.ui.viewmodels;

/** Wrapper class for the top-level root item of the Library Tree.
 * The value of this item is the text to display above the Libraries on screen.
 */
public class DummyLibraryTreeItem extends LibTreeItem<Object> {
    public DummyLibraryTreeItem() {
        super();
    }

    public DummyLibraryTreeItem(Object o) {
        super(o);
    }

    @Override
    public String toString() {
        // Requires an item from the one-argument constructor; the value's own toString is shown as
        // it is.
        return getItem().toString();
    }

}
