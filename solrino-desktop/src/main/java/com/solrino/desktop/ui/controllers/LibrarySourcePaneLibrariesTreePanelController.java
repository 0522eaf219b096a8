/*
 * Shows the libraries of one library source as a JavaFX tree and turns tree actions into searches
 * and library changes. attachSource binds the source once and starts an asynchronous library load,
 * and reloadTree builds the dummy root and configures the cells. When results arrive,
 * searchResultConsumer replaces the root's children. Selecting one library builds a by-library
 * search and hands it to the shared AppModel, unless that same library search is already applied.
 * Editable sources also get inline rename (which saves the library), deletion behind a
 * confirmation dialog, and drops of media-list rows, which cells report back to the tree view as
 * an AudioclipsDroppedEvent. rootItem is shared by reloadTree, the consumer, refresh and add, so
 * reloadTree must set it before the others touch it.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.dto.LDAudioLibrarySearchResult;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.ui.components.EditableLibTreeCell;
import com.solrino.desktop.ui.helpers.KeyCombinations;
import com.solrino.desktop.ui.helpers.NodeUtils;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.desktop.ui.viewmodels.DummyLibraryTreeItem;
import com.solrino.desktop.ui.viewmodels.LibTreeItem;
import com.solrino.desktop.ui.viewmodels.LibrarySelectionPath;
import com.solrino.desktop.ui.viewmodels.LibraryTreeItem;
import com.solrino.web.dto.MediaSearchCriteria;

import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibrarySourcePaneLibrariesTreePanelController implements Initializable {
    
    private static final Logger logger = LoggerFactory.getLogger(LibrarySourcePaneLibrariesTreePanelController.class);
    
    @FXML
    private TitledPane librariesPanel;
    
    @FXML
    private Button newLibraryButton;

    @FXML
    private HBox librariesPaneTitleHBox;

    @FXML
    private TreeView<LibTreeItem> librariesTreeView;
    
    @FXML
    private ContextMenu librariesTreeViewContextMenu;
    
    @FXML
    private MenuItem librariesTreeRefreshMenuItem;

    @FXML
    private MenuItem librariesTreeRenameMenuItem;

    @FXML
    private MenuItem librariesTreeDeleteMenuItem;
    
    private final int rowHeight = 25;

    /**
     * Null until attachSource sets it, after which attachSource ignores later calls, so each
     * controller serves a single source.
     */
    private ILibSource libSource ;
    /**
     * Holds the criteria last built by applySelection; it starts as an empty criteria object.
     */
    private MediaSearchCriteria searchCriteria;
    /**
     * Dummy root built by reloadTree. Its children are replaced wholesale by the consumer, cleared
     * by refresh and appended to by add.
     */
    private TreeItem<LibTreeItem> rootItem;
    
    
    public LibrarySourcePaneLibrariesTreePanelController() {
        this.libSource = null;
        this.searchCriteria = new MediaSearchCriteria();
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The listener runs on panel width changes but measures the left split pane to push the
        // new-library button right. For example, a divider at 0.3 of a 1000 px split gives 300 px,
        // so the margin is 300 - 190 = 110 px.
        this.librariesPanel.widthProperty().addListener((observable, oldValue, newValue) -> {
            SplitPane splitPane = NodeUtils.findAncestor(this.librariesPanel, SplitPane.class);
            // Returns quietly when the panel is not yet inside a SplitPane, for example before the
            // scene graph is assembled.
            if (splitPane == null || splitPane.getDividerPositions() == null) {
                return;
            }
            int offset = 0;
            int leftPaneWidth = (int) (splitPane.getDividerPositions()[0] * splitPane.getWidth());
            // At or below 200 px the offset stays 0. Above it the offset is always at least 11, so
            // the later clamp to zero only guards the arithmetic.
            if (leftPaneWidth > 200) {
                offset = leftPaneWidth - 190;
            }
            if (offset < 0) {
                offset = 0;
            }
            HBox.setMargin(this.newLibraryButton, new Insets(0, 0, 0, offset));
        });
        // Selection, drop and key handlers are bound once here, before any source is attached, so
        // they must tolerate an empty tree.
        bindSelectionListeners(); 
    }
    
    /**
     * attach the library source to the panel
     * @param source 
     */
    public void attachSource(ILibSource source) {
        // A second call is a no-op, so switching sources requires a new controller.
        if (this.libSource != null) {
            return;
        }
        this.libSource = source;
        
        // Loads on the io scheduler and delivers on the JavaFX thread, because the consumer
        // rebuilds tree nodes. The error path still resets the title, replacing the "(Loading...)"
        // text that refresh sets.
        this.libSource.loadLibraries(true)
                .subscribeOn(Schedulers.io()) 
                .observeOn(JavaFxScheduler.platform())
                .subscribe(searchResultConsumer, error -> {
                    this.librariesPanel.setText("Browse by Libraries");
                    NotificationFactory.createNotification("There was an error encountered while fetching libraries.")
                            .showError();
                });

        // init the library treeview components
        this.reloadTree();
    }
    
    public void reloadTree() {
        // Only sources that support libraries get a new root and a visible-or-hidden new button.
        // Otherwise the root is left as it was, and configureTreeView and refresh also return
        // early for such sources.
        if (this.libSource.supportsLibraries()) {
            LibTreeItem dummyRootItem = new DummyLibraryTreeItem(this.libSource);
            this.rootItem = new TreeItem(dummyRootItem);
            this.rootItem.setExpanded(true);
            this.librariesTreeView.setRoot(this.rootItem);

            this.newLibraryButton.setVisible(this.libSource.isEditable());
        }
        
        configureTreeView(this.libSource.isEditable());
        
        // refresh libraries tree view
        refreshLibrariesTreeView();
        
        // init the AppModels
        initAppModels();
    }

    /**
     * get the titlepane of this panel
     *
     * @return
     */
    public TitledPane getLibrariesPanel() {
        return this.librariesPanel;
    }    

    public TreeView<LibTreeItem> getTreeView() {
        return this.librariesTreeView;
    }
    
    /**
     * Rebuilds every child of the root in one setAll: the null library always comes first, then
     * each library in result order. It also remembers which library the applied by-library search
     * points at, so that library can be reselected.
     */
    private final Consumer<? super LDAudioLibrarySearchResult> searchResultConsumer = searchResult -> {
        if (this.librariesTreeView.getEditingItem() != null) { return; }   // a rebuild would end the open edit; its commit reloads
        List<TreeItem<LibTreeItem>> actualRootChildLibraries = new ArrayList();

        // The null library entry is a pseudo-library; the cell shows it with the source's total
        // clip count, and the selection listener blocks rename and delete for it.
        LibraryTreeItem nullLibraryTreeItem = new LibraryTreeItem(LDAudioLibrary.NULL_LIBRARY);
        nullLibraryTreeItem.setExpanded(false);
        TreeItem nullLibraryItem = new TreeItem(nullLibraryTreeItem);
        actualRootChildLibraries.add(nullLibraryItem);

        TreeItem selectTreeItem = null;
        // A null applied search, or one of another type, disables reselection, so the tree comes
        // back with nothing selected.
        MediaSearchCriteria appliedSearch = AppModel.getInstance().getAppliedSearch(libSource);
        //Get the currently applied search type, either keywords or libraries
        boolean prevSearchTypesIsLibraries = (null != appliedSearch) ? (appliedSearch.getSearchType() == MediaSearchCriteria.SearchTypes.ByLibrary) : false;

        for (LDAudioLibrary library : searchResult.getItems()) {
            LibraryTreeItem itemData = new LibraryTreeItem(library);
            // The expanded flag is reused by the cell: with editing enabled, an expanded item
            // writes its text to the cell's label instead of setText.
            itemData.setExpanded(this.librariesTreeView.isEditable());
            TreeItem libraryItem = new TreeItem(itemData);
            actualRootChildLibraries.add(libraryItem);

            //Remember the library that is used by the applied search so it can be selected again
            if (prevSearchTypesIsLibraries) {
                // Objects.equals also matches two null ids. If several libraries match, the last
                // one wins.
                if (Objects.equals(library.getId(), appliedSearch.getLibraryId())) {
                    selectTreeItem = libraryItem;
                }
            }
        } // for(LDAudioLibrary library : searchResult.getItems())

        this.librariesPanel.setText("Browse by Libraries");

        // set the root item with the actal children libraries
        this.rootItem.getChildren().setAll(actualRootChildLibraries);

        // auto-select the selected prev. library
        if (selectTreeItem != null) {
            // Selecting fires the selection listener and so applySelection. That call finds the
            // same library search already applied and returns without searching again.
            this.librariesTreeView.getSelectionModel().select(selectTreeItem);
        }
        this.librariesPanel.layout();
    }; // private final Consumer<? super LDAudioLibrarySearchResult> searchResultConsumer = ( searchResult ) -> {
    
    
    /**
     * Editable trees get editable cells plus a commit handler that renames and saves. Read-only
     * trees lose the rename and delete menu items; this method never adds them back.
     */
    private void configureTreeView(boolean editable) {
        if (this.libSource.supportsLibraries()) {
            this.librariesTreeView.setEditable(editable);
            if (editable) {
                librariesTreeView.setCellFactory(view -> new EditableLibraryTreeCell(true));
                this.librariesTreeView.setOnEditCommit((TreeView.EditEvent<LibTreeItem> t) -> {
                    // Only commits on library rows are handled. The new value is used only for its
                    // toString, which becomes the library's new name.
                    if (t.getOldValue() instanceof LibraryTreeItem) {
                        LibraryTreeItem libraryTreeItem = (LibraryTreeItem) t.getOldValue();
                        libraryTreeItem.getItem().setName(t.getNewValue().toString());
                        // Puts the original wrapper back as the tree item's value, so the row
                        // keeps the same LibraryTreeItem holding the now-renamed library before it
                        // is saved.
                        t.getTreeItem().setValue(t.getOldValue());
                        persistLibrary(t.getTreeItem().getValue());
                        t.consume();
                    }
                });
            } else {
                librariesTreeView.setCellFactory(view -> new EditableLibraryTreeCell(false));
                this.librariesTreeViewContextMenu.getItems().remove(this.librariesTreeRenameMenuItem);
                this.librariesTreeViewContextMenu.getItems().remove(this.librariesTreeDeleteMenuItem);
            }
        }
    }
    
    /**
     * preserveHits is passed straight to AppModel.applySearchCriteria. Nothing happens unless a
     * row is selected and this pane's source is the one AppModel has selected.
     */
    private void applySelection(boolean preserveHits) {
        if (this.librariesTreeView.getSelectionModel().isEmpty() ) return;
        if ( AppModel.getInstance().getSelectedLibSource() != this.libSource) return;
                
        // The path starts as a by-library selection with no library. It is filled in only when the
        // selected row wraps an LDAudioLibrary.
        LibrarySelectionPath selPath = new LibrarySelectionPath(libSource, LibrarySelectionPath.SelectionTypes.ByLibrary);
        // the selected items list, which fired the listener: getSelectedItem() still holds the previous item then
        TreeItem<LibTreeItem> selectedTreeItem = this.librariesTreeView.getSelectionModel().getSelectedItems().get(0);
        if ( selectedTreeItem.getValue() == null || selectedTreeItem.getValue().getItem() == null ) {
        } else {
            if ( selectedTreeItem.getValue().getItem() instanceof LDAudioLibrary ) {
                selPath.setLibrary( (LDAudioLibrary) (selectedTreeItem.getValue().getItem()) );
            }
        }
        MediaSearchCriteria prev = AppModel.getInstance().getAppliedSearch(libSource);
        // Skips the search when the applied search already targets this library id, for example
        // after the consumer reselects the previous library.
        if ( (prev != null) && (prev.getSearchType() == MediaSearchCriteria.SearchTypes.ByLibrary)  
                && Objects.equals(prev.getLibraryId(), selPath.getLibrary().getId())) {
            return;
        }
        // The new criteria is stored before it is applied, so searchCriteria always mirrors the
        // last search this pane issued.
        this.searchCriteria = selPath.buildCriteria();
        AppModel.getInstance().applySearchCriteria(libSource, this.searchCriteria, preserveHits);
    }
    
    private void bindSelectionListeners() {
        // library selection change listener
        this.librariesTreeView.getSelectionModel().getSelectedItems().addListener((InvalidationListener) observable -> {
                
                if (this.librariesTreeView.getSelectionModel().isEmpty()) {
                    // disable edit and delete menuitems as there are no selected rows
                    this.librariesTreeRenameMenuItem.setDisable(true);
                    this.librariesTreeDeleteMenuItem.setDisable(true);
                } // if ( this.librariesTreeView.getSelectionModel().isEmpty() )
                else if (this.librariesTreeView.getSelectionModel().getSelectedItems().size() == 1) {
                    // Single selection is the only case that issues a search.
                    applySelection(true);
                    
                    // disable edit and delete menuitems when the null library is the selected row
                    if ( LDAudioLibrary.NULL_LIBRARY.equals(this.librariesTreeView.getSelectionModel().getSelectedItems().get(0).getValue().getItem())) {
                        this.librariesTreeRenameMenuItem.setDisable(true);
                        this.librariesTreeDeleteMenuItem.setDisable(true);
                    } else {
                        // enable the edit and delete menuitems as the selected library is not the null library
                        this.librariesTreeRenameMenuItem.setDisable(false);
                        this.librariesTreeDeleteMenuItem.setDisable(false);
                    }
                } // else if ( this.librariesTreeView.getSelectionModel().getSelectedItems().size() == 1 )
                else {
                    // enable edit and delete menuitems as there are more than one selected row
                    this.librariesTreeRenameMenuItem.setDisable(false);
                    this.librariesTreeDeleteMenuItem.setDisable(false);
                } // else
            });
        
        
        //Bind the drag n drop operations on the libraries treeview
        this.librariesTreeView.addEventHandler(AudioclipsDroppedEvent.eventType, event -> {
            if (this.libSource.isEditable()) {
                if (event.isMultiple()) {
                    for (LDAudioclip clip : event.getAudioclips()) {
                        this.libSource.addAudioclipToLibrary(event.getLibrary(), clip);
                    }
                }else {
                    this.libSource.addAudioclipToLibrary(event.getLibrary(), event.getAudioclip());
                }
                this.refreshLibrariesTreeView();
            }
            event.consume();
        });
        // Backspace or Delete on an editable source opens the same delete flow as the context
        // menu; events already consumed elsewhere are ignored.
        this.librariesTreeView.setOnKeyPressed(event -> {
            if (event.isConsumed()) {
                return;
            }
            if (this.libSource.isEditable() && KeyCombinations.getInstance().isBackspaceOrDelete(event)) {
                deleteSelectedLibraryItems();
                event.consume();
            }
        });
    }
    
    /**
     * Shows a loading title and empties the root. The consumer's rebuild, or the error handler in
     * attachSource, is what later resets the title.
     */
    @FXML
    void refreshLibrariesTreeView() {
        if (this.libSource == null || !this.libSource.supportsLibraries()) {
            return;
        }
        
        this.librariesPanel.setText("Browse by Libraries (Loading...)");
        
        // clear the root item
        this.rootItem.getChildren().clear();
        
            //@FIXME do reactive call to update list.
        this.libSource.loadLibraries(true);
    }  
    
    /**
     * Appends the source's default library at the end of the root, expands the panel if it is
     * collapsed, selects the new row and opens it for editing. The commit handler then renames and
     * saves it.
     */
    @FXML
    private void handleAddLibraryItem() {
        if (this.libSource == null || !this.libSource.isEditable() || !this.libSource.supportsLibraries()) {
            return;
        }
        LDAudioLibrary library = this.libSource.getDefaultLibrary(); 
        
        TreeItem newLibraryItem = new TreeItem(new LibraryTreeItem(library));
        this.rootItem.getChildren().add(newLibraryItem);
        
        if (!this.librariesPanel.isExpanded()) {
            this.librariesPanel.setExpanded(true);
        }
        // Selecting fires the selection listener, which applies a search for the new library
        // before it is named.
        this.librariesTreeView.getSelectionModel().select(newLibraryItem);
        // Lays out first so the new row has a cell before edit is called on it.
        this.librariesTreeView.layout();
        this.librariesTreeView.edit(newLibraryItem);
    } // private void handleAddLibraryItem()
    

    @FXML
    private void renameSelectedLibraryItem() {
        // Rename works on exactly one selected row that is not the null library; any other
        // selection is ignored.
        if ((this.librariesTreeView.getSelectionModel().getSelectedItems().size() != 1) || (isNullLibrarySelected())) {
            return;
        }
        // edit the selected library
        TreeItem selectedTreeItem = this.librariesTreeView.getSelectionModel().getSelectedItem();
        this.librariesTreeView.edit(selectedTreeItem);

    } // private void renameSelectedLibraryItem()    
    

    @FXML
    private void deleteSelectedLibraryItems() {
        if (this.librariesTreeView.getSelectionModel().isEmpty()) {
            return;
        }
        
        if (isNullLibrarySelected()) {
            return;
        }
        
        Alert alert = new Alert(Alert.AlertType.WARNING, null, ButtonType.OK, ButtonType.CANCEL);
        // The wording switches on the selection count: one row gives "library", more than one
        // gives "libraries".
        boolean deletingMultipleLibraries = this.librariesTreeView.getSelectionModel().getSelectedItems().size() > 1;
        String librariesWord = deletingMultipleLibraries ? "libraries" : "library";
        alert.setTitle(String.format("Confirm to delete the selected %s", librariesWord));
        alert.setHeaderText(String.format("Deleting %s.", librariesWord));
        alert.setContentText(String.format("The records under the %s will be deleted too. Are you sure you want to delete the %s?", librariesWord, librariesWord));

        // showAndWait blocks until the dialog closes, and only the OK button proceeds. Even with
        // several rows selected, only getSelectedItem is then processed.
        boolean deletingLibrary = (alert.showAndWait().get() == ButtonType.OK);
        if (deletingLibrary) {                    
            TreeItem selectedTreeItem = this.librariesTreeView.getSelectionModel().getSelectedItem();
            if (selectedTreeItem != null) {
                TreeItem parentTreeItem = selectedTreeItem.getParent();
                // A selected item without a parent is the root itself, which this method refuses
                // with an exception.
                if (parentTreeItem == null) {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
                
                // persist the deletion of the library
                if ((selectedTreeItem.getValue() instanceof LibraryTreeItem)) {
                    if (this.libSource.isEditable()) {
                        LibraryTreeItem libTreeItem = (LibraryTreeItem) selectedTreeItem.getValue();
                        this.libSource.deleteLibrary(libTreeItem.getItem());
                    }
                }
                // remove it from the parent tree-node
                parentTreeItem.getChildren().remove(selectedTreeItem);

                // re-apply the library selection
                applySelection(true);

            } // if( selectedTreeItem != null )
        } // if (alert.showAndWait().get() == ButtonType.OK)
    }
    
    /**
     * True only for a single selection whose item equals NULL_LIBRARY. With two or more rows this
     * returns false even if the null library is among them.
     */
    private boolean isNullLibrarySelected() {
        return (this.librariesTreeView.getSelectionModel().getSelectedItems().size() == 1) && LDAudioLibrary.NULL_LIBRARY.equals((this.librariesTreeView.getSelectionModel().getSelectedItem().getValue().getItem()));
    }           
    
    /**
     * Saves only LibraryTreeItem values of an editable source, then reapplies the selection so the
     * applied search follows the saved library.
     */
    private void persistLibrary(LibTreeItem selectedTreeItem) {
        if ((selectedTreeItem instanceof LibraryTreeItem) &&  this.libSource.isEditable()) {
            LDAudioLibrary library = (LDAudioLibrary) selectedTreeItem.getItem();
            this.libSource.saveLibrary(library);
            
            // re-apply the library selection
            this.applySelection(true);

        }
    }


    /**
     * Touches both singletons so they exist; the returned instances are discarded.
     */
    private void initAppModels() {
        AppModel.getInstance();
        PersistedAppStatus.getInstance();
    }    
    
    /**
     * Library cell that writes "name (count)" text, accepts clip drops from media-list rows and
     * routes its delete action to the controller.
     */
    private class EditableLibraryTreeCell extends EditableLibTreeCell {

        public EditableLibraryTreeCell(boolean editable) {
            super(editable);
            setupDragAndDrop();
        }

        @Override
        public void refreshItem(LibTreeItem item, boolean empty) {
            super.refreshItem(item, empty);
            if (!empty && item != null) {
                if (LDAudioLibrary.NULL_LIBRARY.equals(item.getItem())) {

                    // The null library's count comes from the first value observeTotalAudioclipCount
                    // emits, or 0 if it completes without emitting.
                    libSource.observeTotalAudioclipCount()
                    .first(0L)
                    .subscribe(count -> {
                        // Runs when the count arrives, which may be after the cell has been reused
                        // for another row.
                        String text = String.format("%s (%d)", ((LDAudioLibrary) item.getItem()).getName(), count);
                        // Expanded items in editable trees write to the cell's label; all others
                        // use the cell's own text.
                        if (isEditableEnabled() && item.isExpanded()) {
                            this.label.setText(text);
                        } else {
                            this.setText(text);
                        }
                    });
                } else {
                    // Regular libraries use their stored clip count instead of querying the
                    // source.
                    long cnt = ((LDAudioLibrary) item.getItem()).getAudioclipCount();
                    String text = String.format("%s (%d)", ((LDAudioLibrary) item.getItem()).getName(), cnt);
                    if (isEditableEnabled() && item.isExpanded()) {
                        this.label.setText(text);
                    } else {
                        this.setText(text);
                    }
                }
            }
        }

        @Override
        protected void buildGraphic() {
            super.buildGraphic();
            // Replaces the base tooltip text after the base graphic is built.
            this.deleteTooltip.setText("Delete this library");
        }

        private void setupDragAndDrop() {
            // Accepts a drag only when it comes from a table row other than this cell and the
            // current media-list dragboard belongs to a remote source.
            setOnDragOver(event -> {
                if (event.getGestureSource() != this
                    && event.getGestureSource() instanceof TableRow
                    &&( MediaListController.MediaListRowsDragboard.getCurrent() != null 
                        && MediaListController.MediaListRowsDragboard.getCurrent().getLibSource().isRemote() ) ) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                    event.consume();
                }
            });
            setOnDragDropped(event -> {
                Object srcObject;

                Dragboard db = event.getDragboard();
                // Drops without files on the dragboard are consumed and ignored.
                if (!db.hasFiles()) {
                    event.consume();
                    return;
                }

                // Falls back to the event source when the drag has no gesture source.
                srcObject = event.getGestureSource();
                if (srcObject == null) {
                    srcObject = event.getSource();
                }

                // Repeats the drag-over checks but accepts any node inside a TableRow, walking up
                // from the source node.
                if (srcObject == this
                    || !(srcObject instanceof Node)
                    || NodeUtils.findAncestor((Node) srcObject, TableRow.class) == null
                    || !( MediaListController.MediaListRowsDragboard.getCurrent() != null && MediaListController.MediaListRowsDragboard.getCurrent().getLibSource().isRemote() )) {
                    return;
                }

                MediaListController.MediaListRowsDragboard dragboard = MediaListController.MediaListRowsDragboard.getCurrent();
                TableRow row = NodeUtils.findAncestor((Node) srcObject, TableRow.class);
                
                // For a remote dragboard whose row holds an LDAudioclip, all dragged clips are
                // sent in a single event aimed at this cell's library. The drop is marked complete
                // even when no event fires.
                if (dragboard.getLibSource().isRemote()) {
                    if ((row.getItem() instanceof LDAudioclip)) {

                        // Fires only when this cell's tree item wraps an LDAudioLibrary, so drops
                        // onto empty rows do nothing.
                        if (this.getTreeItem() != null && this.getTreeItem().getValue() != null
                            && this.getTreeItem().getValue().getItem() != null
                            && this.getTreeItem().getValue().getItem() instanceof LDAudioLibrary ) {
                            this.getTreeView().fireEvent(AudioclipsDroppedEvent.createDropEvent(dragboard.getAudioclips(), (LDAudioLibrary) this.getTreeItem().getValue().getItem()) );
                        }
                    }
                    event.setDropCompleted(true);
                    event.consume();
                } else if (dragboard.getLibSource().isLocal()) {
                }
            });
        }

        @Override
        public void delete() {
            LibrarySourcePaneLibrariesTreePanelController.this.deleteSelectedLibraryItems();
        }

        @Override
        public void updateItem(LibTreeItem item, boolean empty) {
            refreshItem(item, empty);
        }

    }
    
    /**
     * Carries dropped clips and their target library from a cell to the tree view handler bound in
     * bindSelectionListeners.
     */
    public static class AudioclipsDroppedEvent extends Event {

        public static final EventType<AudioclipsDroppedEvent> eventType = new EventType("AUDIOCLIP_DROPPED_TO_LIBRARY_EVENT");
        private LDAudioclip audioclip;
        private List<LDAudioclip> audioclips;
        private boolean multiple;
        private LDAudioLibrary library;

        /**
         * The only way to build the event. It always sets multiple to true and leaves audioclip
         * null, so the handler takes the list branch.
         */
        public static AudioclipsDroppedEvent createDropEvent(List<LDAudioclip> audioclips, LDAudioLibrary library) {
            AudioclipsDroppedEvent event = new AudioclipsDroppedEvent(eventType);
            event.audioclips = audioclips;
            event.library = library;
            event.multiple = true;
            return event;
        }

        /**
         * Private, so instances come only from createDropEvent.
         */
        private AudioclipsDroppedEvent(EventType<AudioclipsDroppedEvent> eventType) {
            super(eventType);
        }

        public LDAudioclip getAudioclip() {
            return this.audioclip;
        }

        public LDAudioLibrary getLibrary() {
            return this.library;
        }

        public List<LDAudioclip> getAudioclips() {
            return this.audioclips;
        }

        public boolean isMultiple() {
            return this.multiple;
        }
    }

}
