/*
 * Base for library tree nodes that holds the wrapped value, a depth and an expanded flag, and
 * exposes the load status as a JavaFX property. The status starts as NotLoaded and the expanded
 * flag starts true.
 */
package com.solrino.desktop.ui.viewmodels;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public abstract class LibTreeItem<T> {
    private T item;
    /**
     * This is a property, so listeners see each setLoadStatus change, and subclasses read it to
     * add a loading suffix to their labels.
     */
    private ObjectProperty<LibraryTreeItemLoadStatus> loadStatus = new SimpleObjectProperty<>(LibraryTreeItemLoadStatus.NotLoaded);
    /**
     * Depth of the node in the category tree: top-level categories are 1. Stays 0 until a caller
     * sets it; it is not derived from any child list here.
     */
    private int depth = 0;
    private boolean expanded = true;


    public LibTreeItem() {
        super();
    }

    public LibTreeItem(T item) {
        this();
        this.item = item;
        this.expanded = true;
    }

    // Methods
    // =======

    public ObjectProperty<LibraryTreeItemLoadStatus> loadStatusProperty() {
        return loadStatus;
    }

    public LibraryTreeItemLoadStatus getLoadStatus() {
        return loadStatus.get();
    }

    public void setLoadStatus(LibraryTreeItemLoadStatus loadStatus) {
        this.loadStatus.set(loadStatus);
    }

    /**
     * This is true only for NotLoaded, and both Loading and Loaded give false.
     */
    public boolean isNotLoaded() {
        return getLoadStatus()==LibraryTreeItemLoadStatus.NotLoaded;
    }

    public T getItem() {
        return item;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isExpanded() {
        return expanded;
    }


    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }


}
