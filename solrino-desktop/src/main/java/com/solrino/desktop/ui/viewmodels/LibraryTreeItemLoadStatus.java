package com.solrino.desktop.ui.viewmodels;

/** Tracks the loading of children for a Library or Category item in the LibraryTreeView.
 *
 */
public enum LibraryTreeItemLoadStatus {
    /**
     * The starting state for every LibTreeItem, which is what isNotLoaded checks for.
     */
    NotLoaded,
    Loading,
    Loaded
    ;
}
