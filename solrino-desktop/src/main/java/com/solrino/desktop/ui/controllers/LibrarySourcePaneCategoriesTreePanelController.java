/*
 * Shows a library source's categories as a lazily loaded tree and turns the selected category into
 * search criteria for the app model. setLibrarySource stores the source once and calls buildView,
 * which installs a root item, an expand handler and the cell and edit handling, then
 * refreshCategoriesTreeView fetches top-level categories off the UI thread and replaces the root's
 * children on the JavaFX thread. Unloaded nodes carry a placeholder child so they can expand, and
 * expanding one calls loadChildCategories, which swaps the placeholder for fetched subcategories
 * up to the source's maximum depth. A listener on the selected-items list calls
 * applyCategorySearch on every selection change, and add, rename and delete save or delete through
 * the source and then reapply the search.
 */
package com.solrino.desktop.ui.controllers;

import com.google.common.base.Objects;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.ui.components.EditableLibTreeCell;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.desktop.ui.viewmodels.CategoryTreeItem;
import com.solrino.desktop.ui.viewmodels.DummyLibraryTreeItem;
import com.solrino.desktop.ui.viewmodels.LibTreeItem;
import com.solrino.desktop.ui.viewmodels.LibrarySelectionPath;
import com.solrino.desktop.ui.viewmodels.LibraryTreeItemLoadStatus;
import com.solrino.web.dto.MediaSearchCriteria;

import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibrarySourcePaneCategoriesTreePanelController implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(LibrarySourcePaneCategoriesTreePanelController.class);

    private final int pageSize = 25;

    @FXML
    private TitledPane categoriesPanel;

    @FXML
    private Button newCategoryButton;

    @FXML
    private HBox categoriesPaneTitleHBox;

    @FXML
    private TreeView<LibTreeItem> categoriesTreeView;
    @FXML
    private ContextMenu categoriesTreeViewContextMenu;
    @FXML
    private MenuItem categoriesTreeRefreshMenuItem;
    @FXML
    private MenuItem categoriesTreeRenameMenuItem;
    @FXML
    private MenuItem categoriesTreeDeleteMenuItem;

    /**
     * Root holding a DummyLibraryTreeItem for the source; only buildView sets it, and only when
     * the source supports categories, while refreshCategoriesTreeView and handleAddCategoryItem
     * add nodes under it.
     */
    private TreeItem<LibTreeItem> rootItem;

    /**
     * Null until setLibrarySource runs; once it holds a source, later calls to setLibrarySource
     * leave it unchanged.
     */
    private ILibSource librarySource = null;
    /**
     * Replaced by applyCategorySearch each time a selection is applied.
     */
    private MediaSearchCriteria searchCriteria = new MediaSearchCriteria();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The selection listener needs only the injected tree view, so it is attached here, before
        // any source is set.
        bindSelectionListener();
    }

    /**
     * If a source is already held the call returns without rebuilding, so the first source stays;
     * buildView is the way to rebuild for that same source.
     */
    public void setLibrarySource(ILibSource librarySource) {
        if (this.librarySource != null) {
            return;
        }
        this.librarySource = librarySource;

        buildView();
    }

    /**
     * Builds or rebuilds the tree and needs librarySource to be set. For a source without
     * categories no root or handler is installed, and configureEditing and
     * refreshCategoriesTreeView both return early, so the tree stays empty.
     */
    public void buildView() {
        if (librarySource.supportsCategories()) {
            rootItem = new TreeItem(new DummyLibraryTreeItem(librarySource));
            rootItem.setExpanded(true);
            categoriesTreeView.setRoot(rootItem);
            // TreeItem events bubble up to ancestor items, so this one handler on the root
            // receives the expand event of every descendant and loads that node's children.
            rootItem.addEventHandler(TreeItem.branchExpandedEvent(), new EventHandler<TreeItem.TreeModificationEvent<Object>>() {
                @Override
                public void handle(TreeItem.TreeModificationEvent<Object> event) {
                    loadChildCategories((TreeItem) event.getTreeItem());
                    event.consume();
                }
            });

            newCategoryButton.setVisible(librarySource.isEditable());
         }

        configureEditing(librarySource.isEditable());

        refreshCategoriesTreeView();

        initAppState();
    }

    public TitledPane getCategoriesPanel() {
        return categoriesPanel;
    }

    /**
     * Chooses an editable or a read-only cell; in read-only mode the rename and delete menu items
     * leave the context menu, while refresh stays.
     */
    private void configureEditing(boolean editing) {
        if (!librarySource.supportsCategories()) {
            return;
        }

        categoriesTreeView.setEditable(editing);

        if (editing) {
            categoriesTreeView.setCellFactory((TreeView<LibTreeItem> p) -> {
                return new EditableCategoryTreeCell();
            });
            // The new value holds the edited text; it is copied into the name of the existing
            // category and the old CategoryTreeItem is put back on the node, so the node keeps its
            // CategoryTreeItem and category object instead of the value the cell produced, and
            // that category is then saved.
            categoriesTreeView.setOnEditCommit((TreeView.EditEvent<LibTreeItem> event) -> {
                if ((!(event.getOldValue() instanceof CategoryTreeItem))) {
                    return;
                }

                ((CategoryTreeItem)event.getOldValue()).getItem().setName(event.getNewValue().toString());
                event.getTreeItem().setValue(event.getOldValue());

                saveCategoryChange(event.getTreeItem().getValue());
                event.consume();
            });

        } else {
            categoriesTreeView.setCellFactory((TreeView<LibTreeItem> p) -> {
                return new EditableCategoryTreeCell(false);
            });

            // Removing an item already gone from the list has no effect, so a repeated buildView
            // leaves the menu as it is.
            categoriesTreeViewContextMenu.getItems().remove(categoriesTreeRenameMenuItem);
            categoriesTreeViewContextMenu.getItems().remove(categoriesTreeDeleteMenuItem);
        }
    }

    /**
     * Applies the currently selected category (and its parent category, if any)
     * as the search criteria of the library source.
     * @param clearLibraries passed on to the app model along with the criteria
     */
    private void applyCategorySearch(boolean clearLibraries) {
        LibrarySelectionPath selectionPath = new LibrarySelectionPath(librarySource, LibrarySelectionPath.SelectionTypes.ByCategory);

        // the selected items list, which fired the listener: getSelectedItem() still holds the previous item then
        TreeItem<LibTreeItem> itemTreeItem = categoriesTreeView.getSelectionModel().getSelectedItems().isEmpty() ? null : categoriesTreeView.getSelectionModel().getSelectedItems().get(0);
        if (itemTreeItem == null) {
            return;
        }
        TreeItem<LibTreeItem> parentTreeItem = itemTreeItem.getParent();

        // need to ensure that the children of the selected item are loaded already.
        loadChildCategories(itemTreeItem);

        // If the parent's item is an LDAudioCategory, the selection is a subcategory: the parent
        // becomes the category and the selection the subcategory; otherwise the selection is the
        // category with no subcategory. Example: selecting Drums under Music sets category Music
        // and subcategory Drums, while selecting Music under the root sets category Music only.
        if ((parentTreeItem.getValue() != null) && (parentTreeItem.getValue().getItem() != null)
                && (parentTreeItem.getValue().getItem() instanceof LDAudioCategory)) {
            selectionPath.setCategory((LDAudioCategory) parentTreeItem.getValue().getItem());
            selectionPath.setSubcategory((LDAudioCategory) itemTreeItem.getValue().getItem());
        } else if ((itemTreeItem.getValue() != null) && (itemTreeItem.getValue().getItem() != null)
                && (itemTreeItem.getValue().getItem() instanceof LDAudioCategory)) {
            selectionPath.setCategory((LDAudioCategory) itemTreeItem.getValue().getItem());
            selectionPath.setSubcategory(null);
        }

        // If neither branch matched, the criteria come from a path holding only the source and the
        // ByCategory type.
        searchCriteria = selectionPath.buildCriteria();

        // Every call in this class passes true for clearLibraries.
        AppModel.getInstance().applySearchCriteria(librarySource, searchCriteria, clearLibraries);
    }

    /*
     * Applies the category search whenever the tree selection changes.
     */
    private void bindSelectionListener() {

        // An InvalidationListener is enough because the handler reads the current selection itself
        // instead of the change details.
        InvalidationListener selectionListener = (Observable o) -> {
            applyCategorySearch(true);
        };

        categoriesTreeView.getSelectionModel().getSelectedItems().addListener(selectionListener);

    }

    /**
     * Loads a node's subcategories once. It returns early unless the node is a CategoryTreeItem
     * marked not loaded and not already Loading; the Loading status set before the async call
     * keeps a second expand from starting a duplicate request.
     */
    private void loadChildCategories(TreeItem<LibTreeItem> treeItem) {

        if (!(treeItem.getValue() instanceof CategoryTreeItem)) {
            return;
        }

        if (!((CategoryTreeItem) treeItem.getValue()).isNotLoaded()) {
            return;
        }

        CategoryTreeItem libItem = (CategoryTreeItem) treeItem.getValue();

        if (libItem.getLoadStatus() == LibraryTreeItemLoadStatus.Loading) {
            return;
        }

        libItem.setLoadStatus(LibraryTreeItemLoadStatus.Loading);

        // clear any dummy elements left over.
        treeItem.getChildren().clear();

        // The fetch runs on the io scheduler and results arrive on the JavaFX application thread,
        // which the callback needs because it changes tree items in the scene graph.
        librarySource.getSubcategories(libItem.getItem())
          .subscribeOn(Schedulers.io())
          .observeOn(JavaFxScheduler.platform())
          .subscribe((Collection<LDAudioCategory> response) -> {

              libItem.setLoadStatus(LibraryTreeItemLoadStatus.Loaded);

              if (response.size() > 0) {
                  ArrayList<TreeItem<LibTreeItem>> items = new ArrayList<>(response.size());
                  CategoryTreeItem cti;
                  TreeItem<LibTreeItem> i;
                  for (LDAudioCategory ac : response) {

                      cti = new CategoryTreeItem(ac);
                      // Top-level categories are depth 1 and each level adds 1. A node whose
                      // depth reaches getMaxCategoryDepth() is marked Loaded
                      // and gets no placeholder, so it cannot expand further. For example, with a
                      // value of 2, second-level items are final.
                      cti.setDepth(libItem.getDepth() + 1);
                      i  = new TreeItem<LibTreeItem>(cti);

                      if (cti.getDepth() >= librarySource.getMaxCategoryDepth()) {
                          cti.setLoadStatus(LibraryTreeItemLoadStatus.Loaded);
                      } else {
                          // Without a child a node shows no expand arrow, so this placeholder is
                          // what lets the user start the next load.
                          i.getChildren().add(new TreeItem<>(new DummyLibraryTreeItem("Loading...")));
                      }

                      items.add(i);
                  }

                  // gather all the items first and add them all at once.
                  treeItem.getChildren().addAll(items);
              } else {
                  // With no subcategories the value is set to null and back, which fires two value
                  // changes so cells redraw the node after its placeholder was cleared.
                  treeItem.setValue(null);
                  treeItem.setValue(libItem);
              }

              // assure the node is expanded.
              treeItem.setExpanded(true);
          }, error -> {
              // collapsed with its placeholder again, so the next expand tries again
              libItem.setLoadStatus(LibraryTreeItemLoadStatus.NotLoaded);
              treeItem.getChildren().setAll(new TreeItem<>(new DummyLibraryTreeItem("Loading...")));
              treeItem.setExpanded(false);
              NotificationFactory.createNotification("There was an error encountered while fetching categories.").showError();
          });

    }

    /**
     * Adds a node named New Category under the selected node, or at the top level with parent id 0
     * and depth 1 when nothing is selected, saves it, then expands and selects it. A selected
     * CategoryTreeItem already at maximum depth adds nothing; any other selected node gets the
     * child with the parent id and depth left as constructed. Example: with a maximum depth of 2
     * and a top-level node of depth 1 selected, the new node gets depth 2; selecting it and adding
     * again returns without change.
     */
    @FXML
    private void handleAddCategoryItem() {
        if ((librarySource == null) || (!librarySource.isEditable()) || (!librarySource.supportsCategories())) {
            return;
        }

        TreeItem<LibTreeItem> itemTreeItem = categoriesTreeView.getSelectionModel().getSelectedItem();

        LDAudioCategory ac = new LDAudioCategory("New Category");
        CategoryTreeItem ti = new CategoryTreeItem(ac);
        TreeItem<LibTreeItem> i  = new TreeItem<LibTreeItem>(ti);

        if (itemTreeItem == null) {
            itemTreeItem = rootItem;
            ac.setParentId(0);
            ti.setDepth(1);
        } else if (itemTreeItem.getValue() instanceof CategoryTreeItem) {
            if (((CategoryTreeItem)itemTreeItem.getValue()).getDepth() >= librarySource.getMaxCategoryDepth()) {
                return;
            }

            ac.setParentId(((CategoryTreeItem)itemTreeItem.getValue()).getItem().getId());
            ti.setDepth(((CategoryTreeItem)itemTreeItem.getValue()).getDepth() + 1);
        }

        if (librarySource.isEditable()) {
            librarySource.saveCategory(ac);
        }

        itemTreeItem.getChildren().add(i);

        if (!itemTreeItem.isExpanded()) {
            itemTreeItem.setExpanded(true);
        }
        if (!categoriesPanel.isExpanded()) {
            categoriesPanel.setExpanded(true);
        }

        // Selecting the new node fires the selection listener, so the search is applied for it.
        categoriesTreeView.getSelectionModel().select(i);
    }

    /**
     * Reloads the top-level categories: the title shows a loading suffix and the root's children
     * are cleared, then the categories are fetched on the io scheduler and the rebuilt list is set
     * on the JavaFX thread. On error the title is restored, a notification shown, and the root
     * stays empty.
     */
    @FXML
    void refreshCategoriesTreeView() {
        if (librarySource == null) {
            return;
        }

        if (!librarySource.supportsCategories()) {
            return;
        }

        categoriesPanel.setText("Browse by Categories (Loading...)");

        rootItem.getChildren().clear();

        librarySource.observeCategories()
              .subscribeOn(Schedulers.io())
              .observeOn(JavaFxScheduler.platform())
              .subscribe((Collection<LDAudioCategory> response) -> {
                  LDAudioCategory ac;
                  CategoryTreeItem ti;
                  TreeItem<LibTreeItem> i;
                  ArrayList<TreeItem<LibTreeItem>> items = new ArrayList<>();

                  // A node for NULL_CATEGORY always leads the list, ahead of the fetched
                  // categories, with no depth set and no placeholder.
                  ti = new CategoryTreeItem(LDAudioCategory.NULL_CATEGORY);
                  ti.setExpanded(false);
                  i = new TreeItem<>(ti);
                  items.add(i);

                  for (Iterator<LDAudioCategory> it = response.iterator(); it.hasNext();) {
                      ac = it.next();

                      ti = new CategoryTreeItem(ac);
                      ti.setDepth(1);
                      i = new TreeItem<LibTreeItem>(ti);
                      i.setExpanded(ac.isLeaf());
                      items.add(i);

                      // NO_CATEGORY is added as a node but skips both branches below, so it gets
                      // neither a placeholder nor the Loaded status.
                      if ((Objects.equal(ac, LDAudioCategory.NO_CATEGORY))) {
                          continue;
                      }

                      // Non-leaf categories get a placeholder so they can expand and load through
                      // the root's handler; leaves are marked Loaded so loadChildCategories never
                      // fetches for them.
                      if (!ac.isLeaf()) {
                          i.getChildren().add(new TreeItem<>(new DummyLibraryTreeItem("...Loading")));
                      } else {
                          ((CategoryTreeItem)i.getValue()).setLoadStatus(LibraryTreeItemLoadStatus.Loaded);
                      }
                  }

                  categoriesPanel.setText("Browse by Categories");
                  // gather all the new items first and replace the root's children at once.

                  rootItem.getChildren().setAll(items);

                  categoriesPanel.layout();
              }, (Throwable t) -> {
                    categoriesPanel.setText("Browse by Categories");
                    NotificationFactory.createNotification("There was an error encountered while fetching categories.")
                      .showError();
              });

    }

    /**
     * After confirmation, deletes the selected category through the source when the value is a
     * CategoryTreeItem and the source is editable, and removes the node from its parent in any
     * case. The search is then reapplied for whatever is selected afterwards.
     */
    private void confirmAndDeleteCategory() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

        alert.setTitle("Confirm to Delete a Category");
        alert.setHeaderText("Deleting a category.");
        alert.setContentText("This will affect audioclips under the category. Are you sure to delete this category?");

        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() != ButtonType.OK) {
            return;
        }

        TreeItem<LibTreeItem> libTreeItem = categoriesTreeView.getSelectionModel().getSelectedItem();
        if (libTreeItem == null) {
            return;
        }

        TreeItem<LibTreeItem> parentTreeItem = libTreeItem.getParent();
        if (parentTreeItem == null) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        if ((libTreeItem.getValue() instanceof CategoryTreeItem) && librarySource.isEditable()) {
            CategoryTreeItem ci = (CategoryTreeItem) libTreeItem.getValue();
            librarySource.deleteCategory(ci.getItem());
        }
        parentTreeItem.getChildren().remove(libTreeItem);

        applyCategorySearch(true);
    }

    /**
     * Persists a renamed category and reapplies the search; non-category nodes and read-only
     * sources are left unsaved.
     */
    private void saveCategoryChange(LibTreeItem treeItem) {
        if (!(treeItem instanceof CategoryTreeItem)) {
            return;
        }

        LDAudioCategory category;

        if (librarySource.isEditable()) {
            category = (LDAudioCategory)treeItem.getItem();

            librarySource.saveCategory(category);

            applyCategorySearch(true);
        }

    }

    @FXML
    private void renameSelectedCategoryItem() {

        if (categoriesTreeView.getSelectionModel().getSelectedItems().size() != 1) {
            return;
        }
    }

    @FXML
    private void deleteSelectedCategoryItems() {
    }

    private void initAppState() {
        AppModel.getInstance();
        PersistedAppStatus.getInstance();
    }

    /**
     * Tree cell whose delete action leads to the controller's confirm-and-delete flow; the
     * no-argument form serves editable trees and the form with false serves read-only ones.
     */
    private class EditableCategoryTreeCell extends EditableLibTreeCell {
        public EditableCategoryTreeCell() {
            super();
        }

        public EditableCategoryTreeCell(boolean editable) {
            super(editable);
        }

        @Override
        public void delete() {
            LibrarySourcePaneCategoriesTreePanelController.this.confirmAndDeleteCategory();
        }

    }
}
