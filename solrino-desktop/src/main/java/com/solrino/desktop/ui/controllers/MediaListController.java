/*
 * Drives a paged, sortable table of audio clips for whichever library source the app model has
 * selected. Search results arrive through the search-cycle callbacks: the page count, page index
 * and table items are updated, and the items are replaced under a mutex that the clip-change
 * listener and the select-all check also take. Paging, sorting and keyword entry are passed back
 * to the app model as page numbers, ordering criteria and a keyword property. Multi-row checkbox
 * selection is kept per source in VolatileAppStatus, apart from the table's single-row selection,
 * and drives the bulk download, export and delete actions. Column order, visibility and widths are
 * read from and written to PersistedAppStatus per source.
 */
package com.solrino.desktop.ui.controllers;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.solrino.desktop.SolriNoDesktop;
import com.solrino.desktop.SolrinoAppLicenseHelper;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.asynctasks.BulkDownloadOriginalQualitySoundFilesTask;
import com.solrino.desktop.dto.LDMediaSearchResult;
import com.solrino.desktop.jpa.LDAudioCategory;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.models.AudioListColumnConfig;
import com.solrino.desktop.models.IAppModelMediaSearchCycleEventHandler;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.ILibSource.AudioclipChangedEventListener;
import com.solrino.desktop.models.ILibSource.ChangeMode;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.models.VolatileAppStatus;
import com.solrino.desktop.services.LocalDatastoreService;
import com.solrino.desktop.ui.components.MediaListDeleteActionColumnTableCellFactory;
import com.solrino.desktop.ui.components.MediaListExplorerActionColumnTableCellFactory;
import com.solrino.desktop.ui.components.MediaListLibraryIconTableCellFactory;
import com.solrino.desktop.ui.components.MediaListLibraryTableCellFactory;
import com.solrino.desktop.ui.components.MediaListPaginationSkin;
import com.solrino.desktop.ui.components.MediaListSelRowColumnTableCellFactory;
import com.solrino.desktop.ui.components.WrappedTextTableCellFactory;
import com.solrino.desktop.ui.helpers.IMediaListEventsHandler;
import com.solrino.desktop.ui.helpers.KeyCombinations;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.desktop.ui.windows.ModalMonitor;
import com.solrino.desktop.ui.windows.ProgressDialog;
import com.solrino.desktop.utils.MediaUtil;
import com.solrino.wave.base.Mutex;
import com.solrino.web.dto.MediaSearchCriteria;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableViewSkin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered with the app model for search-cycle events in setupListeners and with each selected
 * source for clip changes in switchLibrary; FXML injects the annotated fields before initialize
 * runs.
 */
public class MediaListController implements IAppModelMediaSearchCycleEventHandler, AudioclipChangedEventListener, Initializable {

    private final static Logger logger = LoggerFactory.getLogger(MediaListController.class);

    /**
     * Container the loading overlay is stacked onto; its scene window is also the owner for the
     * file choosers and the progress dialog.
     */
    @FXML
    private StackPane rootNode;

    @FXML
    private TextField searchText;
    @FXML
    private Button btnClearSearchKeyword;

    @FXML
    private Button btnBulkDownload;

    @FXML
    private Button btnBulkDelete;

    @FXML
    private ImageView btnBulkDownloadGraphicImageView;

    @FXML
    private Pagination paginator;

    @FXML
    private Label lblPagination;

    /**
     * Raw-typed table; its items are the audioclips list, bound once in initialize, so changes to
     * that list show up directly as rows.
     */
    @FXML
    private TableView mediaTableView;
    /**
     * Both library cell factories are kept as fields so that switchLibrary can hand them the
     * libraries loaded for each newly selected source.
     */
    private MediaListLibraryTableCellFactory libraryCellFactory;
    private MediaListLibraryIconTableCellFactory libraryIconCellFactory;

    @FXML
    private TableColumn selColumn;

    @FXML
    private TableColumn openInBrowserColumn;

    @FXML
    private TableColumn deleteColumn;

    @FXML
    private TableColumn libraryIconColumn;

    @FXML
    private TableColumn libraryColumn;

    @FXML
    private TableColumn categoryColumn;

    @FXML
    private TableColumn subcategoryColumn;

    @FXML
    private TableColumn descriptionColumn;

    @FXML
    private TableColumn filenameColumn;

    @FXML
    private TableColumn localFileUriColumn;

    @FXML
    private TableColumn durationColumn;

    @FXML
    private TableColumn bitDepthColumn;

    @FXML
    private TableColumn sampleRateColumn;

    @FXML
    private TableColumn channelsColumn;

    @FXML
    private TableColumn uidColumn;

    /**
     * Header graphic of the selection column; created in code in initialize rather than injected,
     * and kept in step with the page by syncSelectAllCheckBox.
     */
    private CheckBox selectAllCheckBox;

    /**
     * Set on Enter (null for empty text), set to null by the clear button and restored from the
     * applied search in sortColumnsByConfig; outside code observes it through
     * searchKeywordProperty.
     */
    private final ObjectProperty<String> searchKeyword = new SimpleObjectProperty<>();

    /**
     * Starts true and stays true when no source is selected; switchLibrary recomputes it from the
     * source's edit and delete permissions.
     */
    private final ObjectProperty<Boolean> readOnlyProperty = new SimpleObjectProperty<>(true);

    /**
     * Rows of the current page. onSearchResult replaces them and onAudioclipChanged edits them in
     * place, both while holding mutex.
     */
    private final ObservableList<LDAudioclip> audioclips = FXCollections.observableArrayList();

    private ResourceBundle resources;

    private ILibSource libSource;

    private ArrayList<LDAudioCategory> categories;

    /**
     * Set by onSearchStarting for a by-library search and not reset by other search types; when
     * non-null it decides read-only state and lets relinkAudioclip scan for other broken links.
     */
    private LDAudioLibrary library;

    private Image logoImage;

    private final SolrinoAppSettings settings = SolrinoAppSettings.getInstance();
    private final AppModel appModel = AppModel.getInstance();
    /**
     * Looked up from the Spring context in the constructor, so that context must be ready before
     * FXML creates this controller.
     */
    private final LocalDatastoreService datastoreService;

    /**
     * True while the overlay is shown; nextPage and previousPage do nothing while it is set, so
     * page requests cannot pile up during a search.
     */
    private boolean loading = false;

    /**
     * Created on first use and reused for later loads, so at most one overlay instance exists.
     */
    private VBox loadingOverlay;

    /**
     * Holds the source and clips of a row drag in one static slot, so code outside the table can
     * get the dragged clips as objects through getCurrent while the system dragboard carries only
     * files. createDragboard fills the slot when a drag starts and the drag-done handler empties
     * it.
     */
    public static class MediaListRowsDragboard {
        /**
         * The static accessors are synchronized so reads and writes of the single shared slot are
         * serialized across threads.
         */
        public static synchronized MediaListRowsDragboard getCurrent() {
            return currentDragboard;
        }

        public static synchronized void setCurrent(MediaListRowsDragboard currentDragboard) {
            MediaListRowsDragboard.currentDragboard = currentDragboard;
        }

        private static MediaListRowsDragboard currentDragboard;

        private final ILibSource libSource;
        /**
         * Stored as given; createDragboard passes the table's own selected-items list, which
         * JavaFX keeps live, so later selection changes show through it.
         */
        private final List<LDAudioclip> audioclips;

        public MediaListRowsDragboard(ILibSource libSource, List<LDAudioclip> audioclips) {
            this.libSource = libSource;
            this.audioclips = audioclips;
        }

        public ILibSource getLibSource() {
            return libSource;
        }

        public List<LDAudioclip> getAudioclips() {
            return audioclips;
        }
    }

    /**
     * Sits between the cells and row listeners and the outside handlers: deletions need a
     * confirmation dialog first, opening is passed on directly.
     */
    private class ForwardingEventsHandler implements IMediaListEventsHandler {

        @Override
        public void onDeleteAudioclips(ILibSource libSource, List<LDAudioclip> audioclips) {
            // Drops null entries from the caller's list in place, so the count shown in the header
            // and the list handed on contain only real clips.
            audioclips.removeIf(obj -> obj == null);

            Alert alert = new Alert(Alert.AlertType.WARNING);
            // The warning alert starts with OK only; adding Cancel gives the user a way out, and
            // only an OK result goes on to the deletion.
            alert.getButtonTypes().add(ButtonType.CANCEL);
            alert.setTitle("Confirm to delete an audioclip");
            alert.setContentText(
                    "Are you sure you want to remove this clip from the library? Note that this will not delete the actual file.");
            // Header example: one clip with filename "a/b/kick.wav" shows "Deleting kick.wav";
            // three clips show "Deleting 3 files from the library."
            if (audioclips.size() == 1) {
                alert.setHeaderText("Deleting " + FilenameUtils.getName(audioclips.get(0).getFilename()));
            } else {
                alert.setHeaderText("Deleting " + audioclips.size() + " files from the library.");
            }
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                // With no source the dialog is still shown but nothing is forwarded or cleared.
                if (libSource != null) {
                    // need to update the selection record
                    for (LDAudioclip item : audioclips) {
                        // Clears the table selection at each deleted clip's row so a removed row
                        // is not left selected; clips not on the current page give -1 and are
                        // skipped.
                        int index = MediaListController.this.mediaTableView.getItems().indexOf(item);
                        if (index >= 0) {
                            MediaListController.this.mediaTableView.getSelectionModel().clearSelection(index);
                        }
                    }
                    // Every registered handler gets the same filtered list, in registration order;
                    // null handlers are skipped.
                    MediaListController.this.eventHandlers.forEach(handler -> {
                        if (handler != null) {
                            handler.onDeleteAudioclips(libSource, audioclips);
                        }
                    });
                    // Empties the source's checked set after forwarding; the listener from
                    // switchLibrary then disables the bulk buttons.
                    VolatileAppStatus.getInstance().clearObservableAudioclips(libSource);
                }
            }
        }

        @Override
        public void onOpenAudioclip(ILibSource libSource, LDAudioclip audioclip, boolean autoplay) {
            MediaListController.this.eventHandlers.forEach(handler -> {
                if (handler != null) {
                    handler.onOpenAudioclip(libSource, audioclip, autoplay);
                }
            });
        }
    }

    /**
     * Single instance shared by the delete column's cell factory and the row selection listener,
     * so both paths go through the same confirmation.
     */
    private final ForwardingEventsHandler eventsHandler = new ForwardingEventsHandler();

    /**
     * Filled by addEventsHandler, which skips handlers already present, so each handler is called
     * once per event.
     */
    private final List<IMediaListEventsHandler> eventHandlers = new ArrayList<>();

    /**
     * Builds each table row with its open-on-select listener, its context menu and its
     * drag-and-drop handlers.
     */
    private class MediaListTableRowFactory implements Callback<TableView<LDAudioclip>, TableRow<LDAudioclip>> {
        private MediaListTableRowFactory() {
        }

        @Override
        public TableRow<LDAudioclip> call(TableView<LDAudioclip> view) {
            return createRow(view);
        }

        /**
         * Creates every possible item once per row; the onShowing handler then picks which items
         * appear and sets their labels each time the menu opens, based on the checked set and the
         * row's clip.
         */
        private ContextMenu createRowMenu(final TableRow<LDAudioclip> row) {
            ContextMenu rowMenu = new ContextMenu();
            final MenuItem btnBulkDownloadMenuItem = new MenuItem("_Bulk Download");
            // The bulk items bind their disabled state to the toolbar buttons, so they follow
            // updateBulkDownloadButton and the checked-set listener without their own logic.
            btnBulkDownloadMenuItem.disableProperty().bind(MediaListController.this.btnBulkDownload.disableProperty());
            btnBulkDownloadMenuItem.setOnAction((event) -> MediaListController.this.bulkDownload(false));
            final MenuItem btnBulkDownloadToMenuItem = new MenuItem("_Bulk Download To...");
            btnBulkDownloadToMenuItem.disableProperty().bind(MediaListController.this.btnBulkDownload.disableProperty());
            btnBulkDownloadToMenuItem.setOnAction((event) -> MediaListController.this.bulkDownload(true));

            final MenuItem mnpDownloadItem = new MenuItem("_Download");
            // The row is captured, not its item; playOrDownloadRow reads row.getItem() at click
            // time, so a reused row acts on whatever clip it shows then.
            mnpDownloadItem.setOnAction(event -> MediaListController.this.playOrDownloadRow(row, false));

            final MenuItem mnpDownloadToItem = new MenuItem("_Download To...");
            mnpDownloadToItem.setOnAction(event -> MediaListController.this.playOrDownloadRow(row, true));

            final MenuItem btnBulkDeleteMenuItem = new MenuItem("_Delete all selected");
            btnBulkDeleteMenuItem.disableProperty().bind(MediaListController.this.btnBulkDelete.disableProperty());
            btnBulkDeleteMenuItem.setOnAction((event) -> MediaListController.this.deleteAllSelected());

            final MenuItem mnpPinUnpinMenuItem = new MenuItem("Pin/Unpin Current Audio");
            mnpPinUnpinMenuItem.setOnAction(event -> {
                // getLibSource here is the controller's method, reached from the inner class;
                // toggling needs an open media view, so nothing happens without one.
                MediaViewWrapper found = VolatileAppStatus.getInstance().findMediaViewWrapper(getLibSource(), row.getItem());
                if (found != null) {
                    found.togglePin();
                }
            });

            final SeparatorMenuItem mnSep1 = new SeparatorMenuItem();
            final SeparatorMenuItem mnSep2 = new SeparatorMenuItem();
            final MenuItem mnSelectAllItem = new MenuItem("Select all records in this page");
            mnSelectAllItem.setOnAction(event -> {
                // Adds every clip of the current page to the source's checked set; refresh redraws
                // the checkbox cells, which do not observe that set themselves.
                VolatileAppStatus.getInstance().getObservableAudioclips(libSource).addAll(audioclips);
                row.getTableView().refresh();
            });
            final MenuItem mnClearSelectionItem = new MenuItem("Clear All Selection");
            mnClearSelectionItem.setOnAction(event -> {
                VolatileAppStatus.getInstance().clearObservableAudioclips(libSource);
                row.getTableView().refresh();
            });
            // the following handles the copy of a specific cell as plain text
            MenuItem mnCopyToClipboard = new MenuItem("Copy cell text");
            // Finds the cell under the point where the menu opened: each cell converts the menu's
            // screen anchor to its own coordinates and tests its bounds, and the index test keeps
            // only cells of this row. The first match found is copied.
            mnCopyToClipboard.setOnAction((event) -> {
                MediaListController.this.mediaTableView.lookupAll(".table-cell")
                        .stream().map(TableCell.class::cast)
                        .filter(cell -> {
                            Bounds bounds = cell.getBoundsInLocal();
                            return bounds.contains(cell.screenToLocal(rowMenu.getAnchorX(), rowMenu.getAnchorY()))
                                    && cell.getIndex() == row.getIndex();
                        }).findAny()
                        .ifPresent(cell -> {
                            final String text = cell.getText();
                            // Cells with no text, such as empty or graphic-only cells, leave the
                            // clipboard unchanged.
                            if(text != null) {
                                final ClipboardContent cc = new ClipboardContent();
                                cc.putString(text);
                                Clipboard.getSystemClipboard().setContent(cc);
                            }
                        });
            });
            // Initial item set only; onShowing replaces it every time before the menu appears.
            rowMenu.getItems().setAll(mnSep1, mnpPinUnpinMenuItem, mnCopyToClipboard, mnSep2, mnSelectAllItem, mnClearSelectionItem);
            rowMenu.setOnShowing(event -> {
                // With nothing checked the menu offers single-row download or export for this row;
                // otherwise it offers the bulk actions for the whole checked set.
                if (VolatileAppStatus.getInstance().isSourceEmpty(libSource)) {
                    if (row.isEmpty()) {
                        mnpDownloadItem.setDisable(true);
                        mnpDownloadToItem.setDisable(true);
                    } else {
                        mnpDownloadItem.setDisable(false);
                        mnpDownloadToItem.setDisable(false);
                        MediaViewWrapper found = VolatileAppStatus.getInstance().findMediaViewWrapper(getLibSource(), row.getItem());
                        // Label choice: an open view with a waveform selection gives the Selection
                        // wording, then a cached clip gives Export and an uncached one Download.
                        // Example: a cached clip with a selection shows "Export Selection".
                        if (found != null && found.getViewer().hasWaveformSelection()) {
                            if (libSource.isCached(row.getItem())) {
                                mnpDownloadItem.setText("_Export Selection");
                                mnpDownloadToItem.setText("_Export Selection To...");
                            } else {
                                mnpDownloadItem.setText("_Download Selection");
                                mnpDownloadToItem.setText("_Download Selection To...");
                            }
                        } else {
                            if (libSource.isCached(row.getItem())) {
                                mnpDownloadItem.setText("_Export");
                                mnpDownloadToItem.setText("_Export To...");
                            } else {
                                mnpDownloadItem.setText("_Download");
                                mnpDownloadToItem.setText("_Download To...");
                            }
                        }
                    }
                    rowMenu.getItems().setAll(mnpPinUnpinMenuItem, mnpDownloadItem, mnpDownloadToItem, mnSep1, mnCopyToClipboard, mnSep2, mnSelectAllItem, mnClearSelectionItem);
                } else {
                    // check if all selected are cached
                    if (libSource.isRemote() || libSource.areAllCached(VolatileAppStatus.getInstance().getObservableAudioclips(libSource))) {
                        // Reached for remote sources whatever their cache state, or for local
                        // sources when every checked clip is cached.
                        btnBulkDownloadMenuItem.setText("_Bulk Export");
                        btnBulkDownloadToMenuItem.setText("_Bulk Export To...");
                    } else {
                        btnBulkDownloadMenuItem.setText("_Bulk Download");
                        btnBulkDownloadToMenuItem.setText("_Bulk Download To...");
                    }
                    rowMenu.getItems().setAll(mnpPinUnpinMenuItem, btnBulkDownloadMenuItem, btnBulkDownloadToMenuItem,  btnBulkDeleteMenuItem, mnSep1, mnCopyToClipboard, mnSep2, mnSelectAllItem, mnClearSelectionItem);
                }
                // Copy and pin are disabled on empty rows; pin also needs the clip to be open in a
                // media view, and its label shows the action that a click will take.
                if (row.isEmpty()) {
                    mnCopyToClipboard.setDisable(true);
                    mnpPinUnpinMenuItem.setDisable(true);
                } else {
                    // check if cached
                    boolean cached = libSource.isCached(row.getItem());
                    mnCopyToClipboard.setDisable(false);
                    MediaViewWrapper found = VolatileAppStatus.getInstance().findMediaViewWrapper(getLibSource(), row.getItem());
                    if (found == null) {
                        mnpPinUnpinMenuItem.setDisable(true);
                        mnpPinUnpinMenuItem.setText("Pin/Unpin Current Audio");
                    } else {
                        mnpPinUnpinMenuItem.setDisable(false);
                        mnpPinUnpinMenuItem.setText(found.isPinned() ? "Unpin Current Audio" : "Pin Current Audio");
                    }
                }
            });
            return rowMenu;
        }

        /**
         * Each row gets its own context menu and listeners; rows are reused by the table, so
         * handlers read row.getItem() when they run rather than at creation.
         */
        public TableRow<LDAudioclip> createRow(final TableView<LDAudioclip> view) {
            final TableRow<LDAudioclip> row = new TableRow<>();
            row.selectedProperty().addListener((observable, oldValue, newValue) -> {
                // Opens the clip only when this row becomes selected and exactly one row is
                // selected; autoplay follows the persisted setting. In SINGLE mode each new
                // selection meets this test.
                if(newValue && view.getSelectionModel().getSelectedIndices().size() == 1) {
                    LDAudioclip audioclip = row.getItem();
                    // auto-play if enabled in the settings
                    if (audioclip != null) {
                        MediaListController.this.eventsHandler.onOpenAudioclip(libSource, audioclip, PersistedAppStatus.getInstance().isAutoplayWhenOpen());
                    }
                }
            });
            row.setContextMenu(createRowMenu(row));
            // startFullDrag lets other nodes receive mouse-drag events, while startDragAndDrop
            // begins the system copy drag; createDragboard puts the clip objects in the shared
            // slot before the content is set.
            row.setOnDragDetected(event -> {
                row.startFullDrag();
                final Dragboard dragboard = row.startDragAndDrop(TransferMode.COPY);

                createDragboard();

                // only the selected audios whose cache files exist are put on the clipboard
                final ClipboardContent cc = new ClipboardContent();
                // With an empty selection the content is still set, just without files.
                if (view.getSelectionModel().getSelectedItems().size() > 0) {
                    final List<File> files = view.getSelectionModel().getSelectedItems().stream()
                            .map(selected -> libSource.getCachedFile(selected))
                            .filter(found -> {
                                return (found != null && found.exists());
                            })
                            .collect(Collectors.toList());
                    cc.putFiles(files);
                }
                dragboard.setContent(cc);
                // Consuming keeps the table from handling the same press-drag gesture itself.
                event.setDragDetect(true);
                event.consume();
            });
            row.setOnDragDone(event -> {
                // Runs for every drag end, dropped or not, so the shared slot never keeps clips
                // from a finished drag.
                MediaListRowsDragboard.setCurrent(null);
            });
            return row;
        }
    }

    public MediaListController() {
        this.datastoreService = SolriNoDesktop.getSpringContext().getBean(LocalDatastoreService.class);
    }

    /**
     * Order matters: setupListeners runs before sortColumnsByConfig, so the column reorder done
     * there is persisted by the columns listener and the first source selection goes through
     * switchLibrary with all listeners in place.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        resources = rb;

        mediaTableView.setPlaceholder(new Label("No results."));
        mediaTableView.setContextMenu(createContextMenu());
        mediaTableView.setRowFactory(new MediaListTableRowFactory());
        // The table itself selects one row, the opened clip; multi-row selection is the checkbox
        // column, stored per source in VolatileAppStatus.
        mediaTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        MediaListSelRowColumnTableCellFactory selectedCellFactory = new MediaListSelRowColumnTableCellFactory(this);
        selColumn.setCellFactory(selectedCellFactory);
        selectAllCheckBox = new CheckBox();
        Tooltip.install(selectAllCheckBox, new Tooltip("Select all records in this page"));
        // Toggling adds or removes every clip of the current page from the checked set, then
        // refresh redraws the row checkboxes.
        selectAllCheckBox.setOnAction(event -> {
            if(selectAllCheckBox.isSelected()) {
                VolatileAppStatus.getInstance().getObservableAudioclips(libSource).addAll(audioclips);
            } else {
                VolatileAppStatus.getInstance().getObservableAudioclips(libSource).removeAll(audioclips);
            }
            mediaTableView.refresh();
        });
        // Any change to the checked set re-runs syncSelectAllCheckBox, so the header box follows
        // per-row checkbox clicks too.
        VolatileAppStatus.getInstance().getObservableAudioclips(libSource).addListener((Observable observable) -> {
            syncSelectAllCheckBox();
        });
        selColumn.setGraphic(selectAllCheckBox);

        MediaListExplorerActionColumnTableCellFactory openFileCellFactory = new MediaListExplorerActionColumnTableCellFactory(this);
        openInBrowserColumn.setCellFactory(openFileCellFactory);

        MediaListDeleteActionColumnTableCellFactory deleteActionCellFactory = new MediaListDeleteActionColumnTableCellFactory(this);
        // Delete cells report through eventsHandler so their deletions get the same confirmation
        // dialog as the Delete key and the menu item.
        deleteActionCellFactory.setEventsHandler(eventsHandler);
        deleteColumn.setCellFactory(deleteActionCellFactory);

        libraryCellFactory = new MediaListLibraryTableCellFactory(this);
        libraryColumn.setCellFactory(libraryCellFactory);

        // set cell factory for text columns that needs text wrapping
        WrappedTextTableCellFactory wrappedTextColumnCellFactory = new WrappedTextTableCellFactory();
        descriptionColumn.setCellFactory(wrappedTextColumnCellFactory);
        filenameColumn.setCellFactory(wrappedTextColumnCellFactory);
        localFileUriColumn.setCellFactory(wrappedTextColumnCellFactory);

        libraryIconCellFactory = new MediaListLibraryIconTableCellFactory(this);
        libraryIconColumn.setCellFactory(libraryIconCellFactory);

        // Listeners are attached before the items and sort order are set below, so the paginator
        // and sort listeners exist before those values change.
        setupListeners();

        logoImage =
                new Image(getClass().getClassLoader().getResource("ui/images/solrino.png").toExternalForm());

        mediaTableView.setItems(audioclips);
        // Starts with no sort column, so applySortCriteria sends no orderBy until the user clicks
        // a header.
        mediaTableView.getSortOrder().clear();
        // The paginator needs at least one page; setPageCount applies the same minimum later.
        paginator.setPageCount(1);
        paginator.setSkin(new MediaListPaginationSkin(paginator));

        sortColumnsByConfig();
    }

    /**
     * The header box is checked only when the page has clips and every clip passes the per-clip
     * call; the loop stops at the first failing clip. It holds mutex so the page cannot be
     * replaced mid-loop, and an interrupted wait leaves the box unchanged.
     */
    private void syncSelectAllCheckBox() {
        try {
            mutex.lock();
            try {
                boolean allSelected = true;
                for(LDAudioclip audioclip : audioclips) {
                    if(!VolatileAppStatus.getInstance().updateObservableAudioclip(libSource, audioclip)) {
                        allSelected = false;
                        break;
                    }
                }
                // Example: an empty page leaves allSelected true from the loop, yet the box is
                // unchecked because of the isEmpty test.
                selectAllCheckBox.setSelected(allSelected && !audioclips.isEmpty());
            } finally {
                mutex.unlock();
            }
        } catch (InterruptedException e) {
            // we can safely ignore the exception
        }
    }

    private void sortColumnsByConfig() {
        // Expects appModel to have a selected source. switchLibrary sets libSource from it, and
        // both the criteria lookup and the column comparator read libSource.
        // start with the current selected library source
        switchLibrary(appModel.getSelectedLibSource());

        // restore search criteria
        final MediaSearchCriteria criteria = appModel.getAppliedSearch(libSource);
        // With no applied search for the source the search field keeps its current text.
        if(criteria != null) {
            this.searchText.setText(criteria.getKeyword());
            // Setting the property as well as the text notifies keyword listeners, not just the
            // field.
            this.searchKeyword.set(criteria.getKeyword());
        }
        // sort the columns according to the assigned position config
        final List<TableColumn> columns = new ArrayList<>(mediaTableView.getColumns());
        // Lower stored position sorts first, for example pos 2 before pos 5; the comparator
        // expects a stored config for every column id. The setAll that follows fires the columns
        // listener, which writes the order back.
        columns.sort((TableColumn lhs, TableColumn rhs) -> {
            final AudioListColumnConfig lfound = PersistedAppStatus.getInstance()
                    .getAudioListColumnConfig(libSource.getId(), lhs.getId());
            final AudioListColumnConfig rfound = PersistedAppStatus.getInstance()
                    .getAudioListColumnConfig(libSource.getId(), rhs.getId());
            return Integer.compare(lfound.getPos(), rfound.getPos());
        });
        // reset the columns with the updated order
        mediaTableView.getColumns().setAll(columns);
    }

    public ObjectProperty<String> searchKeywordProperty() {
        return this.searchKeyword;
    }

    /**
     * Only a change of state touches the overlay, so two calls with true add it once and a later
     * false removes it. Without a source the call is ignored and the flag is left as it was.
     */
    public synchronized void setLoading(boolean loading) {
        if (libSource == null) {
            return;
        }
        if (this.loading != loading) {
            if (loading) {
                if (loadingOverlay == null) {
                    loadingOverlay = new VBox();
                    ProgressIndicator progressIndicator = new ProgressIndicator();
                    loadingOverlay.setAlignment(Pos.CENTER);
                    loadingOverlay.getChildren().add(progressIndicator);
                }
                rootNode.getChildren().add(loadingOverlay);
            } else {
                if (loadingOverlay != null) {
                    rootNode.getChildren().remove(loadingOverlay);
                }
            }
            this.loading = loading;
        }
    }

    /**
     * The first entry of the sort order is the primary sort column; null means the table is
     * unsorted.
     */
    public TableColumn getSortColumn() {
        TableColumn result = null;
        if (mediaTableView.getSortOrder().size() > 0) {
            result = (TableColumn)mediaTableView.getSortOrder().get(0);
        }
        return result;
    }

    /**
     * A non-negative index scrolls to that row; a negative one scrolls to the selected row, or to
     * the top when nothing is selected. An empty page does nothing.
     */
    public void scrollToRow(int index) {
        if (!audioclips.isEmpty()) {
            if (index >= 0) {
                mediaTableView.scrollTo(index);
            } else if (!mediaTableView.getSelectionModel().isEmpty()) {
                int currIndex = mediaTableView.getSelectionModel().getSelectedIndex();
                mediaTableView.scrollTo(currIndex);
            } else {
                mediaTableView.scrollTo(0);
            }
        }
    }

    private ContextMenu createContextMenu() {
        ContextMenu contextMenu = new ContextMenu();

        return contextMenu;
    }

    private void setupListeners() {
        // listen to search LDMediaSearchResult event
        appModel.addCycleEventHandler(this);

        // Only Enter applies the keyword. isEmpty treats "" as no keyword and sets null, while
        // whitespace such as "  " is applied as typed.
        searchText.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (StringUtils.isEmpty(searchText.getText())) {
                    searchKeyword.set(null);
                } else {
                    searchKeyword.set(searchText.getText());
                }
                event.consume();
            }
        });

        // The clear button shows only while the field has text.
        btnClearSearchKeyword.visibleProperty().bind(searchText.textProperty().isNotEmpty());

        paginator.currentPageIndexProperty()
                .addListener((ObservableValue<? extends Number> observable,
                        Number oldValue,
                        Number newValue) -> {
                    // The paginator index is zero-based; goToPage turns it into the app model's
                    // one-based page number.
                    goToPage(newValue.intValue());
                });

        appModel.selectedLibSourceProperty().addListener((observable, oldValue, newValue) -> {
            switchLibrary(newValue);
        });

        // Any change reported by VolatileAppStatus redraws the rows so checkbox and state cells
        // reflect it.
        VolatileAppStatus.getInstance().setChangeHandler(event -> {
            mediaTableView.refresh();
        });

        mediaTableView.setOnKeyPressed(event -> {
            // Presses already consumed, for example by a cell editor, do not trigger deletion.
            if(event.isConsumed()) return;

            KeyCombinations kc = KeyCombinations.getInstance();
            // Backspace or Delete deletes the checked clips of the source, through the
            // confirmation dialog, not just the highlighted row.
            if(kc.isBackspaceOrDelete(event)) {
                deleteAllSelected();
                event.consume();
            }

        });

        // Runs on any change to the column list, including user drags and the programmatic sorts,
        // and stores the full id order for the current source. Example: dragging the duration
        // column to the front stores its id first.
        mediaTableView.getColumns().addListener((ListChangeListener) change -> {
            final List<String> ids = new ArrayList();
            for(TableColumn column : (List<TableColumn>)mediaTableView.getColumns()) {
                ids.add(column.getId());
            }
            PersistedAppStatus.getInstance().setColumnsOrder(libSource, ids);
        });

        setupSortListeners();
        setupColumnWidthListeners();
    }

    /**
     * Called at startup and on every source change from the app model; a null source only forces
     * read-only mode.
     */
    private void switchLibrary(ILibSource source) {
        this.libSource = source;

        if (this.libSource != null) {
            clearTableSelection();

            // In library mode, read-only follows the library delete permission; otherwise the
            // first category's delete permission, and with no categories the list is read-only.
            if (library != null) {
                readOnlyProperty.set(
                        !libSource.isEditable() || !libSource.canDeleteLibrary(library));
            } else {
                if (categories != null && categories.size() >= 1) {
                    readOnlyProperty.set(
                            !libSource.isEditable() || !libSource.canDeleteCategory(categories.get(0)));
                } else {
                    readOnlyProperty.set(true);
                }
            }
            // Libraries load asynchronously; on error both factories get null.
            libSource.loadLibraries(false).subscribe(result -> {
                        libraryCellFactory.setLibraries(result.getItems());
                        libraryIconCellFactory.setLibraries(result.getItems());
                    },
                    e -> {
                        libraryCellFactory.setLibraries(null);
                        libraryIconCellFactory.setLibraries(null);
                    }
            );
            mediaTableView.getColumns().forEach(item -> {
                TableColumn column = (TableColumn) item;
                // Column visibility is stored per source and column id, so each source can show a
                // different set of columns.
                column.setVisible(PersistedAppStatus.getInstance().isMediaListColumnVisible(libSource, column.getId()));
            });
            // restore sort order by column positions
            mediaTableView.getColumns().sort((l, r) -> {
                final AudioListColumnConfig lfound = PersistedAppStatus.getInstance()
                        .getAudioListColumnConfig(libSource.getId(), ((TableColumn)l).getId());
                final AudioListColumnConfig rfound = PersistedAppStatus.getInstance()
                        .getAudioListColumnConfig(libSource.getId(), ((TableColumn)r).getId());
                return Integer.compare(lfound.getPos(), rfound.getPos());
            });
            // Editability is applied to the table and to the three editable text columns; the edit
            // handlers check it again before saving.
            mediaTableView.setEditable(libSource.isEditable());
            descriptionColumn.setEditable(libSource.isEditable());
            categoryColumn.setEditable(libSource.isEditable());
            subcategoryColumn.setEditable(libSource.isEditable());

            // onAudioclipChanged ignores any publisher other than the current source, so events
            // from sources selected earlier do not touch the rows.
            libSource.addAudioclipChangedListener(this);

            updateBulkDownloadButton();

            // Re-evaluates both bulk buttons whenever the checked set changes; bulk delete stays
            // disabled for local sources and when nothing is checked.
            VolatileAppStatus.getInstance().getObservableAudioclips(libSource).addListener((Observable observable) -> {
                updateBulkDownloadButton();
                btnBulkDelete.setDisable(this.libSource.isLocal() || VolatileAppStatus.getInstance().isSourceEmpty(libSource));
            });
        } else {
            readOnlyProperty.set(true);
        }
    }

    /**
     * Disabled when nothing is checked. Export wording applies to remote sources, or when enabled
     * and every checked clip is cached, since && binds before ||. Example: a local source with 3
     * checked clips, 2 cached, shows Bulk Download.
     */
    private void updateBulkDownloadButton() {
        btnBulkDownload.setDisable(VolatileAppStatus.getInstance().isSourceEmpty(libSource));
        if (libSource.isRemote() || !btnBulkDownload.isDisable() && libSource.areAllCached(VolatileAppStatus.getInstance().getObservableAudioclips(libSource))) {
            btnBulkDownloadGraphicImageView.setImage(new Image(getClass().getResourceAsStream("/ui/images/export.png")));
            btnBulkDownload.setText("Bulk Export");
            // The button's tooltip must already exist from FXML, since only its text is set here;
            // the texts come from the resource bundle passed to initialize.
            btnBulkDownload.getTooltip().setText(resources.getString("button.tooltip.bulk_export"));
        } else {
            btnBulkDownloadGraphicImageView.setImage(new Image(getClass().getResourceAsStream("/ui/images/download-dots.png")));
            btnBulkDownload.setText("Bulk Download");
            btnBulkDownload.getTooltip().setText(resources.getString("button.tooltip.bulk_download"));
        }
    }

    /**
     * Sort changes come from two places: the sort order list, for a new column, and the sort type
     * of a column, for the arrow direction. Both feed applySortCriteria.
     */
    private void setupSortListeners() {
        mediaTableView.getSortOrder().addListener((InvalidationListener)observable -> applySortCriteria());
        mediaTableView.getColumns().forEach(col -> {
            final TableColumn tc = (TableColumn)col;
            // Only columns that are sortable at setup time get a sort-type listener.
            if (tc.isSortable()) {
                tc.sortTypeProperty().addListener((InvalidationListener)observable -> applySortCriteria());
            }
        });
    }

    /**
     * Builds criteria carrying only ordering. Example: a descending duration column gives orderBy
     * "duration" and descending true; with no sort column orderBy is null and the order ascending.
     */
    private void applySortCriteria() {
        TableColumn column = getSortColumn();
        String orderBy = null;
        boolean ascending = true;
        if (column != null) {
            orderBy = column.getId();
            ascending = column.getSortType() == TableColumn.SortType.ASCENDING;
        }
        MediaSearchCriteria sortCriteria = new MediaSearchCriteria();
        sortCriteria.setOrderBy(orderBy);
        sortCriteria.setDescendingOrder(!ascending);

        appModel.setOrdering(sortCriteria);
    }

    /**
     * Every width change is stored per source and column, including those made by
     * restoreColumnWidths.
     */
    private void setupColumnWidthListeners() {
        mediaTableView.getColumns().forEach(col -> {
            final TableColumn tc = (TableColumn)col;
            tc.widthProperty().addListener((observable, oldValue, newValue) -> {
                PersistedAppStatus.getInstance().setMediaListColumnWidth(libSource.getId(), tc.getId(), newValue.doubleValue());
            });
        });
    }

    /**
     * Needs the table skin, which only exists once the table is shown; before that the call
     * returns without changes.
     */
    private void restoreColumnWidths() {
        final PersistedAppStatus persistedAppStatus = PersistedAppStatus.getInstance();
        final TableViewSkin skin = (TableViewSkin)mediaTableView.getSkin();
        if (skin == null) {
            return;
        }
        final int itemCount = audioclips.size();

        mediaTableView.getColumns().forEach(col -> {
            try {
                final TableColumn tc = (TableColumn)col;
                final AudioListColumnConfig found = persistedAppStatus.getAudioListColumnConfig(libSource.getId(), tc.getId());
                if (found == null) {
                    return;
                }

                // Fit-to-content applies only to columns configured for it and only when the page
                // has rows; other columns with a stored width above 0 get it as their preferred
                // width.
                if (found.isFitToContent() && itemCount > 0) {
                    // resizeColumnToFitContent is not public on the column's header, so it is reached
                    // by reflection. The item count tells it how many rows to measure. Fit-to-content
                    // is skipped on an empty page, and a stored width applies only when it is
                    // above 0.
                    final Method method = TableColumnHeader.class.getDeclaredMethod("resizeColumnToFitContent", int.class);
                    if (method != null) {
                        method.setAccessible(true);
                        // A hidden column has no header and keeps its width.
                        for (final Node header : mediaTableView.lookupAll(".column-header")) {
                            // Only the header belonging to this column is resized; resizing sets
                            // the width, which the width listener then stores.
                            if (header instanceof TableColumnHeader && ((TableColumnHeader) header).getTableColumn() == tc) {
                                method.invoke(header, itemCount);
                            }
                        }
                    }
                } else {
                    if (found.getWidth() > 0) {
                        tc.setPrefWidth(found.getWidth());
                    }
                }
            } catch (Throwable e) {
                logger.warn("Error while resizing columns!");
            }
        });
    }

    /**
     * The four edit handlers follow the same pattern: write the new value into the row's clip and
     * save it through the source, ignoring the edit when there is no source or it is not editable.
     */
    @FXML
    private void handleEditCommitLibrary(CellEditEvent<LDAudioclip, Integer> event) {
        if (libSource != null && this.libSource.isEditable()) {
            LDAudioclip existingobj = event.getRowValue();
            existingobj.setLibraryId(event.getNewValue());
            libSource.saveAudioclip(existingobj);
        }
    }

    @FXML
    private void handleEditCommitCategory(CellEditEvent<LDAudioclip, String> event) {
        if (libSource != null && this.libSource.isEditable()) {
            LDAudioclip existingobj = event.getRowValue();
            existingobj.setCategory(event.getNewValue());
            libSource.saveAudioclip(existingobj);
        }
    }

    @FXML
    private void handleEditCommitSubcategory(CellEditEvent<LDAudioclip, String> event) {
        if (libSource !=null && this.libSource.isEditable()) {
            LDAudioclip existingobj = event.getRowValue();
            existingobj.setSubcategory(event.getNewValue());
            libSource.saveAudioclip(existingobj);
        }
    }

    @FXML
    private void handleEditCommitDescription(CellEditEvent<LDAudioclip, String> event) {
        if (libSource != null && this.libSource.isEditable()) {
            LDAudioclip existingobj = event.getRowValue();
            existingobj.setDescription(event.getNewValue());
            libSource.saveAudioclip(existingobj);
        }
    }

    /**
     * Clears both the text and the keyword, so keyword listeners see null.
     */
    @FXML
    private void handleClearSearchKeyword(ActionEvent actionEvent) {
        searchText.clear();
        this.searchKeyword.set(null);
    }

    /**
     * A disabled button ignores clicks; Alt-click forces the destination chooser, and a null event
     * means no forcing.
     */
    @FXML
    public void bulkFileDownload(MouseEvent event) {
        if (btnBulkDownload.isDisable()) {
            return;
        }
        boolean forceLocation = event != null && event.isAltDown();
        bulkDownload(forceLocation);
    }

    /**
     * Trial mode shows the purchase prompt instead. The checked set is copied first because the
     * download task's end handler clears it.
     */
    public void bulkDownload(boolean forceLocation) {
        if(SolrinoAppLicenseHelper.getInstance().isTrialActive()) {
            ModalMonitor.getInstance().showPurchasePrompt();
            return;
        }
        final List<LDAudioclip> selections = Lists.newArrayList(VolatileAppStatus.getInstance().getObservableAudioclips(libSource));
        downloadAudioclips(selections, forceLocation);
    }

    /**
     * Expects a current source. It requires a highlighted table row, yet deletes the source's
     * whole checked set rather than the highlighted row.
     */
    @FXML
    public void deleteAllSelected() {
        if (!libSource.isEditable()) {
            return;
        }
        if (!mediaTableView.getSelectionModel().isEmpty()) {
            final List<LDAudioclip> selections = Lists.newArrayList(VolatileAppStatus.getInstance().getObservableAudioclips(libSource));
            eventsHandler.onDeleteAudioclips(libSource, selections);
        }
    }

    public int getPageCount() {
        return paginator.getPageCount();
    }

    /**
     * Keeps at least one page: a count of 0 or less becomes 1.
     */
    public void setPageCount(int count) {
        paginator.setPageCount(count > 0 ? count : 1);
    }

    public Node getRootNode() {
        return rootNode;
    }

    public ILibSource getLibSource() {
        return libSource;
    }

    /**
     * Duplicates by equals are ignored, so a handler registered twice is still called once.
     */
    public void addEventsHandler(IMediaListEventsHandler handler) {
        if(!eventHandlers.contains(handler)) {
            eventHandlers.add(handler);
        }
    }

    /**
     * Shows the overlay and mirrors the search keyword into the field; a null keyword shows an
     * empty field. By-library searches also set library, which read-only and auto-link depend on.
     * Returning true lets the search proceed.
     */
    @Override
    public boolean onSearchStarting(MediaSearchCriteria criteria) {
        setLoading(true);

        searchText.setText(criteria != null && criteria.getKeyword() != null ? criteria.getKeyword() : "");
        if (criteria.getSearchType() == MediaSearchCriteria.SearchTypes.ByLibrary) {
            library = libSource.getLibraryById(criteria.getLibraryId());
        }
        return true;
    }

    /**
     * Hides the overlay after reporting the error; the table keeps the previous page.
     */
    @Override
    public void onSearchError(Throwable e) {
        NotificationFactory.createNotification("There was an error encountered while fetching audioclips.")
                .showError();
        setLoading(false);
    }

    /**
     * Guards the audioclips list between onSearchResult, onAudioclipChanged and
     * syncSelectAllCheckBox; lock can be interrupted, which each caller catches.
     */
    private final Mutex mutex = new Mutex();

    @Override
    public synchronized void onSearchResult(final LDMediaSearchResult result) {
        // Page count is updated before the index so the new index is within range. Changing the
        // index also fires the paginator listener, which passes the page to the app model.
        if (getPageCount() != result.getTotalPages()) {
            setPageCount(result.getTotalPages());
        }
        if (result.getPageIndex() != paginator.getCurrentPageIndex()) {
            paginator.setCurrentPageIndex(result.getPageIndex());
        }

        try {
            mutex.lock();
            try {
                // The two-way containsAll compares membership only, so a page with the same clips
                // in a different order keeps the current list and its rows.
                if (!audioclips.containsAll(result.getItems()) || !result.getItems().containsAll(audioclips)) {
                    audioclips.setAll(result.getItems());
                }
            } finally {
                mutex.unlock();
            }
        } catch (InterruptedException e) {
            logger.error("Failed to acquire mutex lock within onSearchSuccess()", e);
        }

        // Widths are restored after the items are set because fit-to-content measures the current
        // row count.
        restoreColumnWidths();

        // Range is one-based. Example: page index 2, page size 50, 37 items, 137 total shows
        // "Showing 101~137 of 137".
        if (result.getTotalItems() > 0) {
            lblPagination.setText(String.format("Showing %d~%d of %d",
                    (result.getPageIndex() * result.getPageSize() + 1),
                    (result.getPageIndex() * result.getPageSize() + result.getItems().size()),
                    result.getTotalItems()));
        } else {
            lblPagination.setText("No result found");
        }

        // -1 keeps the selected row in view or goes to the top; the select-all box is then checked
        // against the new page.
        scrollToRow(-1);
        syncSelectAllCheckBox();
        setLoading(false);
    }

    /**
     * runLater defers the focus request to a later pulse of the FX thread, after events already
     * queued.
     */
    public void focusSearchText() {
        Platform.runLater(() -> {
            searchText.requestFocus();
        });
    }

    /**
     * Moves forward only below the last page; example: with 3 pages and index 2 nothing changes.
     * The index listener turns the move into a page request.
     */
    public void nextPage() {
        if (loading) {
            return;
        }
        int index = paginator.getCurrentPageIndex();
        if (index < (paginator.getPageCount() - 1)) {
            paginator.setCurrentPageIndex(++index);
        }
    }

    /**
     * Moves back only from index 1 or higher, so page 0 stays put.
     */
    public void previousPage() {
        if (loading) {
            return;
        }
        int index = paginator.getCurrentPageIndex();
        if (index >= 1) {
            paginator.setCurrentPageIndex(--index);
        }
    }

    public void clearTableSelection() {
        mediaTableView.getSelectionModel().clearSelection();
    }

    /**
     * A null index falls back to the current page; the app model is one-based, so index 0 requests
     * page 1.
     */
    private void goToPage(Integer newIndex) {
        if (newIndex == null) {
            newIndex = paginator.getCurrentPageIndex();
        }
        appModel.setPageNumber(newIndex + 1);
    }

    /**
     * Publishers are compared by reference, and only the current source's events touch the rows.
     */
    @Override
    public synchronized void onAudioclipChanged(ILibSource publisher,
                                                LDAudioclip audioclip,
                                                Byte channel,
                                                ChangeMode changeMode) {
        if (publisher != libSource) {
            return;
        }

        // Unboxes the channel, so it must not be null for a CACHE_FILE_CHANGED event. Cache
        // changes for any channel other than 0 never touch the rows.
        if (changeMode == ChangeMode.CACHE_FILE_CHANGED && channel.byteValue() != 0) {
            // only cache file changes with channel 0 are reflected here
            return;
        }

        // Remote sources match rows by lid and local ones by uid; a matching row gets only the new
        // local file URI, then all rows are redrawn.
        try {
            mutex.lock();
            try {
                audioclips.forEach(ac -> {
                    if(libSource.isRemote() && audioclip.getLid() == ac.getLid()
                            || libSource.isLocal() && Objects.equal(ac.getUid(), audioclip.getUid())) {
                        ac.setLocalFileUri(audioclip.getLocalFileUri());
                    }
                });
                mediaTableView.refresh();
            } finally {
                mutex.unlock();
            }
        } catch (InterruptedException e) {

            logger.error("Failed to acquire mutex lock within AudioclipChangedEventListener", e);
        }
    }

    /**
     * Trial mode shows the purchase dialog; a clip without a URL, or a cancelled chooser, stops
     * silently before anything is saved.
     */
    public void downloadAudioclip(LDAudioclip audioclip, boolean forceLocation) {
        if(SolrinoAppLicenseHelper.getInstance().isTrialActive()) {
            ModalMonitor.getInstance().showPurchaseDialog(audioclip.getUid());
            return;
        }

        if (libSource.getAudioclipUrl(audioclip) == null) {
            return;
        }

        final File dest = ModalMonitor.getInstance().chooseDownloadFile(
                rootNode.getScene().getWindow(), audioclip, forceLocation, false);
        if(dest == null) {
            return;
        }

        // The chosen file's parent becomes the default directory for the next download.
        PersistedAppStatus.getInstance().setLastWavDownloadDir(dest.getParentFile().getAbsolutePath());

        // now we can write a local copy...
        MediaUtil.saveAudioclipToFile(
                libSource,
                audioclip,
                dest,
                null,
                event -> {
                    // The failure handler shows the exception message, or a generic text when it
                    // is blank, and then clears the clip's channel-0 cache file.
                    final Throwable e = event.getSource().getException();
                    NotificationFactory.createNotification(StringUtils.isBlank(e.getMessage()) ?
                            "There was an error encountered while saving file."
                            : e.getMessage()).showError();
                    libSource.clearCacheFile(audioclip, (byte)0);
                }
        );
    }

    /**
     * An empty list returns before any dialog; a cancelled directory chooser returns too.
     */
    public void downloadAudioclips(List<LDAudioclip> selections, boolean forceLocation) {
        if(selections.size() <= 0) {
            return;
        }

        // choose the target directory
         final File dest = ModalMonitor.getInstance().chooseDownloadDirectory(rootNode.getScene().getWindow(), forceLocation);
        // From here the download runs as a task shown in a modal progress dialog; showAndWait
        // blocks until the dialog closes.
        if(dest == null) {
            return;
        }

        try {
            // Marks the clips as checked for the source while they download, so their rows show as
            // selected.
            VolatileAppStatus.getInstance().addAudioclips(libSource, selections);
            final BulkDownloadOriginalQualitySoundFilesTask task = new BulkDownloadOriginalQualitySoundFilesTask(
                    libSource,
                    selections,
                    dest,
                    4
            );
            // The same end handler covers success, failure and cancel, so the checked set is
            // always emptied and the rows redrawn when the task stops.
            EventHandler<WorkerStateEvent> taskEnd = event -> {
                VolatileAppStatus.getInstance().clearObservableAudioclips(libSource);
                mediaTableView.refresh();
            };
            task.setOnSucceeded(taskEnd);
            task.setOnFailed(taskEnd);
            task.setOnCancelled(taskEnd);

            final ProgressDialog progressDialog = new ProgressDialog(
                    (Stage)rootNode.getScene().getWindow(),
                    task,
                    31,
                    "Downloading Northwind's original sound recordings"
            );
            progressDialog.showAndWait();
        } catch (Exception e) {
            logger.error("Failed to open progress dialog.", e);
            NotificationFactory.createNotification("Failed to open progress dialog.").show();
        }
    }

    /**
     * Captures the table's selected items for the current source and publishes them in the shared
     * drag slot.
     */
    private MediaListRowsDragboard createDragboard() {
        MediaListRowsDragboard db = new MediaListRowsDragboard(this.libSource, mediaTableView.getSelectionModel().getSelectedItems());
        MediaListRowsDragboard.setCurrent(db);
        return db;
    }

    /**
     * The row must hold a clip. If the clip is open in a media view, the view does the download,
     * with the method chosen by its source type; otherwise downloadAudioclip saves it.
     */
    public void playOrDownloadRow(final TableRow<LDAudioclip> row, boolean forceLocation) {
        LDAudioclip audioclip = row.getItem();

        if(SolrinoAppLicenseHelper.getInstance().isTrialActive()) {
            ModalMonitor.getInstance().showPurchaseDialog(audioclip.getUid());
            return;
        }

        // check if the audioclip is already open in a media view
        MediaViewWrapper found = VolatileAppStatus.getInstance().findMediaViewWrapper(getLibSource(), audioclip);
        if (found != null) {
            if( found.getLibSource().isRemote()) {
                found.getViewer().downloadWavTo(forceLocation);
            } else {
                found.getViewer().downloadWav(forceLocation);
            }
        } else {
            downloadAudioclip(audioclip, forceLocation);
        }
    }

    /**
     * Empty rows and a cancelled or missing file do nothing; the chooser offers only .wav files
     * and starts with the clip's base filename.
     */
    public void relinkAudioclip(final TableRow<LDAudioclip> row) {
        if (row == null || row.getItem() == null) {
            return;
        }
        LDAudioclip audioclip = row.getItem();
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Wav File", "*.wav")
        );
        chooser.setInitialFileName(audioclip.getBaseFilename());
        chooser.setTitle("Choose the new location of the file");
        File file = chooser.showOpenDialog(rootNode.getScene().getWindow());
        if (file != null && file.exists()) {
            boolean updated = true;
            String message = null;
            // check filename
            if (!file.getName().equals(audioclip.getBaseFilename())) {
                updated = false;
                message = "Filename does not match!";
            }
            if (updated) {
                audioclip.setLocalFileUri(file.getAbsolutePath());

                libSource.saveAudioclip(audioclip);
                // Only with a library set does a relink go on to scan the same directory for other
                // clips whose files are missing.
                if (library != null) {
                    // only perform auto-fix when in library mode
                    autoLinkBrokenFiles(file.getParentFile());
                }
            } else {
                NotificationFactory.createNotification(message).showError();
            }
        }
    }

    /**
     * Loads all clips of the library, lists the .wav files of the directory (extension matched
     * without case), and pairs each uncached clip with a file of the same name; if any pair is
     * found the user is asked before the pairs are saved.
     */
    private void autoLinkBrokenFiles(final File sourceDir) {
        libSource.getLibraryAudioclips(library)
                .subscribe(result -> {
                    final Map<File, LDAudioclip> table = new HashMap<>();
                    final File[] files = sourceDir.listFiles(f -> {
                        return f.isFile() && FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("wav");
                    });
                    result.getItems().stream()
                            // filter audioclips that exists in the source dir and is not yet cached
                            .filter(audioclip -> {
                                // Only clips that the source does not report as cached are
                                // candidates for relinking.
                                return !libSource.isCached(audioclip);
                            })
                            .forEach(audioclip -> {
                                for (File f : files) {
                                    if (f.getName().equals(audioclip.getBaseFilename())) {
                                        // The map is keyed by file, so when two clips share a base
                                        // filename the later clip replaces the earlier one for
                                        // that file.
                                        table.put(f, audioclip);
                                    }
                                }
                            });

                    if (!table.isEmpty()) {
                        // The dialog is posted with runLater so it runs on the FX application
                        // thread whatever thread the subscription calls back on.
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                            alert.setTitle("Confirmation Dialog");
                            alert.setHeaderText("Auto-link Broken Files");
                            alert.setContentText("Possible auto-fixes for broken sound links were found in the same directory. Do you want to perform the auto-fix?");

                            Optional<ButtonType> alertResult = alert.showAndWait();
                            // Only OK relinks: each pair gets the file's absolute path and is
                            // saved through the source, then the rows are redrawn.
                            if (alertResult.get() == ButtonType.OK) {
                                table.forEach((f, audioclip) -> {
                                    audioclip.setLocalFileUri(f.getAbsolutePath());
                                    libSource.saveAudioclip(audioclip);
                                });
                                mediaTableView.refresh();
                            }
                        });
                    }
                });
    }
}
