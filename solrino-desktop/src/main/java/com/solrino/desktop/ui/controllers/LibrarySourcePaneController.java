/*
 * Hosts an accordion of advanced-search, categories and libraries panels for one library source
 * and wires them to it. setLibrarySource hands the source to each nested controller once, removes
 * the panes the source does not support and expands the pane matching the search type persisted
 * for that source; refresh repeats that rebuild for the same source. The tabSelected property is
 * bound one-way into the advanced-search panel.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.web.dto.MediaSearchCriteria;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class
 */
public class LibrarySourcePaneController implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(LibrarySourcePaneController.class);
    /**
     * An Accordion, so at most one of its panes is expanded at once; applyExpandedPane chooses
     * which.
     */
    @FXML
    Accordion rootVBox;

    /**
     * Nested controllers are injected by the FXML loader from the included views, whose ids carry
     * the Controller suffix.
     */
    @FXML
    LibrarySourcePaneAdvancedSearchPanelController advancedSearchPanelController;

    @FXML
    LibrarySourcePaneCategoriesTreePanelController categoriesTreePanelController;

    @FXML
    LibrarySourcePaneLibrariesTreePanelController librariesTreePanelController;

    private ILibSource librarySource = null;

    private final BooleanProperty tabSelected = new SimpleBooleanProperty(false);

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // One-way bind: the advanced panel's tabSelected follows this one and cannot be set
        // directly while bound.
        advancedSearchPanelController.getTabSelected().bind(tabSelected);

        initializeLayout();
    }

    /**
     * Sets the library source of this pane and its panels.
     * Only the first call takes effect; later calls are ignored.
     * @param source
     */
    public void setLibrarySource(ILibSource source) {
        if (this.librarySource != null) {
            return;
        }
        this.librarySource = source;

        advancedSearchPanelController.setLibrarySource(librarySource);
        categoriesTreePanelController.setLibrarySource(librarySource);
        librariesTreePanelController.attachSource(librarySource);

        // Panes for unsupported features leave the accordion, and the contains checks in
        // applyExpandedPane rely on that.
        if (!librarySource.supportsLibraries()) {
            rootVBox.getPanes().remove(librariesTreePanelController.getLibrariesPanel());
        }

        if (!librarySource.supportsCategories()) {
            rootVBox.getPanes().remove(categoriesTreePanelController.getCategoriesPanel());
        }
        applyExpandedPane();
    }

    /**
     * Rebuilds all three panels for the source already set, so setLibrarySource must have run
     * first. Removing a pane already gone has no effect, so the removals can repeat on every
     * refresh.
     */
    public void refresh() {

    	advancedSearchPanelController.refresh();

    	categoriesTreePanelController.buildView();

        librariesTreePanelController.reloadTree();

        if (!librarySource.supportsLibraries()) {
            rootVBox.getPanes().remove(librariesTreePanelController.getLibrariesPanel());
        }

        if (!librarySource.supportsCategories()) {
            rootVBox.getPanes().remove(categoriesTreePanelController.getCategoriesPanel());        	
        }

        applyExpandedPane();
    	
    }
    public Accordion getRootVBox() {
        return rootVBox;
    }

    public BooleanProperty getTabSelected() {
        return tabSelected;
    }

    private void initializeLayout() {


    }

    /**
     * Expands the pane for the search type stored for this source if that pane is still present,
     * otherwise the libraries pane. Example: a stored ByCategory type on a source without
     * categories falls through to the libraries pane; if that is gone too, the accordion is left
     * unchanged.
     */
    private void applyExpandedPane() {
        PersistedAppStatus status = PersistedAppStatus.getInstance();

        if (librarySource == null) {
            return;
        }

        MediaSearchCriteria.SearchTypes appliedSearchType = status.getAppliedSearchType(librarySource.getId());

        if ((appliedSearchType == MediaSearchCriteria.SearchTypes.Advanced)
                && rootVBox.getPanes().contains(advancedSearchPanelController.getAdvancedSearchPanel())) {
            rootVBox.setExpandedPane(advancedSearchPanelController.getAdvancedSearchPanel());
        } else if ((appliedSearchType == MediaSearchCriteria.SearchTypes.ByCategory) && rootVBox.getPanes().contains(categoriesTreePanelController.getCategoriesPanel())) {
            rootVBox.setExpandedPane(categoriesTreePanelController.getCategoriesPanel());
        } else if ((appliedSearchType == MediaSearchCriteria.SearchTypes.ByLibrary) && rootVBox.getPanes().contains(librariesTreePanelController.getLibrariesPanel())) {
            rootVBox.setExpandedPane(librariesTreePanelController.getLibrariesPanel());
        } else if (rootVBox.getPanes().contains(librariesTreePanelController.getLibrariesPanel())) {
            rootVBox.setExpandedPane(librariesTreePanelController.getLibrariesPanel());
        }
    }

    public LibrarySourcePaneLibrariesTreePanelController getLibrariesTreePanelController() {
        return librariesTreePanelController;
    }
}
