/*
 * Shows each available library source as a tab holding a source pane loaded from FXML, and keeps
 * the app model's selected source in step with the selected tab. refreshSources rebuilds the tab
 * list from the factory's current sources, reusing the cached tab and pane controller for sources
 * seen before and dropping cache entries for sources that are gone. The two maps keyed by source
 * hold that cache, while paneControllers lists the controllers of the tabs now shown. showSource
 * and getPaneController only find sources that an earlier refreshSources added.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.LibSourceFactory;
import com.solrino.desktop.ui.helpers.NotificationFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibrariesNavigatorController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(LibrariesNavigatorController.class);

    @FXML
    private TabPane tabPane;

    private final Collection<LibrarySourcePaneController> paneControllers = new ArrayList<>();
    private final Map<ILibSource, Tab> tabsBySource = new HashMap<>();
    private final Map<ILibSource, LibrarySourcePaneController> paneControllersBySource = new HashMap<>();

    /**
     * Scans the cached tabs for the newly selected one and makes its source the model's selected
     * source; a tab missing from the map leaves the model unchanged.
     */
    private final ChangeListener<? super Tab> selectionListener = (ov, oldValue, newValue) -> {
        for (ILibSource key : tabsBySource.keySet()) {
            if (tabsBySource.get(key) == newValue) {
                AppModel.getInstance().setSelectedLibSource(key);
            }
        }
    };

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    /**
     * Does nothing for a source not yet added by refreshSources; otherwise refreshes its pane and
     * selects its tab when another tab is showing.
     */
    public void showSource(ILibSource source) {
        if (paneControllersBySource.containsKey(source)) {
            LibrarySourcePaneController paneController = paneControllersBySource.get(source);
            paneController.refresh();
            Tab tab = tabsBySource.get(source);
            if (tab != tabPane.getSelectionModel().getSelectedItem()) {
                tabPane.getSelectionModel().select(tab);
            }
        }
    }

    public void refreshSources() {
        // Detached while the tabs are rebuilt, so the rebuild does not change the model's source.
        tabPane.getSelectionModel().selectedItemProperty().removeListener(selectionListener);
        tabPane.getTabs().clear();
        paneControllers.clear();
        Collection<ILibSource> newSources = LibSourceFactory.listAvailableSources();
        // An explicit iterator is used so entries can be removed while walking; removing through
        // the key set's iterator drops the entry from paneControllersBySource itself.
        Iterator<ILibSource> knownSources = paneControllersBySource.keySet().iterator();
        while (knownSources.hasNext()) {
            ILibSource source = knownSources.next();
            if (!newSources.contains(source)) {
                knownSources.remove();
                tabsBySource.remove(source);
            }
        }

        List<Tab> newTabs = new ArrayList<>();
        Tab selectedTab = null;
        SolrinoAppSettings solrinoAppSettings = SolrinoAppSettings.getInstance();

        for (ILibSource source : newSources) {
            // For a cached source, the tab and controller are reused.
            if (tabsBySource.containsKey(source)) {
                newTabs.add(tabsBySource.get(source));
                paneControllers.add(paneControllersBySource.get(source));
                paneControllersBySource.get(source).refresh();
                // Identity comparison with the model's selected source decides which tab gets
                // reselected after the rebuild.
                if (source == AppModel.getInstance().getSelectedLibSource()) {
                    selectedTab = tabsBySource.get(source);
                }
                continue;
            }
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/ui/fxml/LibrarySourcePane.fxml"));
                // The pane's resource bundle follows the locale stored in the settings.
                fxmlLoader.setResources(ResourceBundle.getBundle("bundles/lang", solrinoAppSettings.getLocale()));
                Node librarySourcePane = fxmlLoader.load();
                LibrarySourcePaneController controller = fxmlLoader.getController();
                controller.setLibrarySource(source);
                LibrariesNavigatorTab tab = new LibrariesNavigatorTab(source, librarySourcePane);
                newTabs.add(tab);
                paneControllers.add(controller);
                tabsBySource.put(source, tab);
                paneControllersBySource.put(source, controller);
                if (source == AppModel.getInstance().getSelectedLibSource()) {
                    selectedTab = tab;
                }
                // The pane's tabSelected flag follows the tab's selected state.
                controller.getTabSelected().bind(tab.selectedProperty());
            } catch (IOException e) {
                // A source whose pane fails to load is logged, reported and skipped, so it gets no
                // tab and no cache entry and is tried again on the next refresh.
                logger.error(null, e);
                NotificationFactory.createNotification("Could not initialize the Library Navigator").showError();
            }
        }

        tabPane.getTabs().addAll(newTabs);
        // Reselecting happens before the listener is reattached, so the model keeps its current
        // source even if this selection fires a change.
        if (selectedTab != null) {
            tabPane.getSelectionModel().select(selectedTab);
        }
        tabPane.getSelectionModel().selectedItemProperty().addListener(selectionListener);
    }

    /**
     * Returns null for a source that refreshSources has not cached.
     */
    public LibrarySourcePaneController getPaneController(ILibSource source) {
        if (paneControllersBySource.containsKey(source)) {
            return paneControllersBySource.get(source);
        }
        return null;
    }

    /**
     * Tab whose header is a label graphic rather than tab text, so it can show a live clip count
     * and react to drags; it cannot be closed.
     */
    private class LibrariesNavigatorTab extends Tab {
        Label label;
        ILibSource source;

        public LibrariesNavigatorTab(ILibSource source, Node pane) {
            super("", pane);
            this.source = source;
            this.label = new Label();
            this.label.setText(source.getName());
            // Label updates are posted to the FX application thread. For example, a source named
            // "Local" with 7 clips shows "Local(7)", and a null count shows just "Local".
            this.source.observeTotalAudioclipCount().subscribe(count -> Platform.runLater(() -> {
                if (count != null) {
                    label.setText(source.getName() + "(" + count.toString() + ")");
                } else {
                    label.setText(source.getName());
                }
            }));
            this.setClosable(false);
            this.setGraphic(this.label);

            // Switch to this tab when files are dragged over its header
            this.label.setOnDragEntered(event -> {
                // Only drags that carry files switch tabs; other drag content over the header is
                // ignored.
                if (event.getDragboard().hasFiles()) {
                    if (this != tabPane.getSelectionModel().getSelectedItem()) {
                        tabPane.getSelectionModel().select(this);
                    }
                }
            });
        }
    }
}
