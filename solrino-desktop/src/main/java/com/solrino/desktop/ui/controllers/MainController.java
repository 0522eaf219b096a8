/*
 * Runs the main window: it wires menus, keyboard shortcuts, drag-and-drop and the split-pane
 * layout, and manages the tabbed audio containers (MediaViewWrapper) held in the shared list in
 * VolatileAppStatus. Most player menu actions find the active container, which is the docked
 * wrapper whose tab is selected, and forward the call to its viewer. Opening a clip from the media
 * list either reselects the container already showing it, or creates a new one and closes the last
 * unpinned docked container. Local WAV imports and library import and export run as tasks inside a
 * ProgressDialog, and their finish handlers reselect the local source and rerun a search. The
 * blocks that scan, reorder, add to or remove from the shared container list synchronize on a
 * single lock object.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.asynctasks.LoadLocalMediaFilesTask;
import com.solrino.desktop.asynctasks.LocalDbExporterTask;
import com.solrino.desktop.asynctasks.LocalDbImporterTask;
import com.solrino.desktop.jpa.LDAudioLibrary;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.LibSourceFactory;
import com.solrino.desktop.models.LocalLibSource;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.models.VolatileAppStatus;
import com.solrino.desktop.ui.helpers.IAudioContainerPinToggledEventHandler;
import com.solrino.desktop.ui.helpers.IMediaListEventsHandler;
import com.solrino.desktop.ui.helpers.KeyCombinations;
import com.solrino.desktop.ui.helpers.NodeUtils;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.desktop.ui.viewmodels.LibrarySelectionPath;
import com.solrino.desktop.ui.viewmodels.LibraryTreeItem;
import com.solrino.desktop.ui.windows.ChatWindow;
import com.solrino.desktop.ui.windows.ModalMonitor;
import com.solrino.desktop.ui.windows.ProgressDialog;
import com.solrino.desktop.utils.OSUtil;
import com.solrino.media.util.MediaFileUtil;
import com.solrino.web.dto.MediaSearchCriteria;
import com.sun.javafx.PlatformUtil;

import de.codecentric.centerdevice.MenuToolkit;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeCell;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController implements IAudioContainerPinToggledEventHandler, IMediaListEventsHandler, Initializable {
	private static final Logger logger = LoggerFactory.getLogger(MainController.class);
	private final SolrinoAppSettings appSettings;
	private final AppModel appModel;
	/**
	 * Monitor held while the shared MediaViewWrapper list is scanned, reordered, added to or
	 * removed from in the blocks that synchronize on it. Java monitors are reentrant, so a close
	 * handler that takes it again on the same thread does not block.
	 */
	private final Object lock = new Object();
	/**
	 * Source of both the menu accelerators set in setupMenuItems and the key tests made in
	 * KeyEventHandler.
	 */
	private final KeyCombinations keyCombinations;
	/**
	 * Installed as a KEY_PRESSED filter on the root pane, so it sees key presses before the
	 * focused child node handles them.
	 */
	private final EventHandler<KeyEvent> keyEventHandler;
	/**
	 * Re-divides tab widths, shows or hides the audio panel, and keeps the window-menu placeholder
	 * in step with the open containers.
	 */
	private final ListChangeListener<Tab> audioTabsChangeListener;
	/**
	 * Passed to every MediaViewWrapper built in createAudioContainer, so all containers share this
	 * single group.
	 */
	private final ToggleGroup toggleGroup;

	@FXML
	private BorderPane rootBorderPane;

	/* menu items */
	@FXML
	private MenuBar menuBar;

	@FXML
	private MenuItem toggleDockingAudioPanelMenuItem;
	@FXML
	private MenuItem importLocalLibrariesMenuItem;
	@FXML
	private MenuItem exportLocalLibrariesMenuItem;
	@FXML
	private MenuItem revealDownloadFolderMenuItem;
	@FXML
	private MenuItem openPreferencesMenuItem;
	@FXML
	private SeparatorMenuItem fileMenuSeparator1;
	/**
	 * The first item downloads or exports the active clip in place, and the item ending in 1 is
	 * the "to..." variant, which passes true to the viewer.
	 */
	@FXML
	private MenuItem curAudioDownloadWavMenuItem, curAudioDownloadWavMenuItem1;
	@FXML
	private MenuItem bulkDownloadMenuItem;
	@FXML
	private MenuItem bulkDownloadToMenuItem;
	@FXML
	private MenuItem curAudioPlayPauseMenuItem;
	@FXML
	private MenuItem curAudioStopMenuItem;
	@FXML
	private MenuItem curAudioVolUpMenuItem;
	@FXML
	private MenuItem curAudioVolDownMenuItem;
	@FXML
	private MenuItem curAudioAmpUpMenuItem;
	@FXML
	private MenuItem curAudioAmpDownMenuItem;
	@FXML
	private MenuItem curAudioLessTimeMenuItem;
	@FXML
	private MenuItem curAudioMoreTimeMenuItem;
	@FXML
	private MenuItem curAudioSelectAllMenuItem;
	@FXML
	private MenuItem curAudioSetStartAnchorMenuItem;
	@FXML
	private MenuItem curAudioSetStopAnchorMenuItem;
	@FXML
	private MenuItem pinCurAudioMenuItem;
	@FXML
	private MenuItem closeCurAudioMenuItem;
	@FXML
	private MenuItem closeAllAudiosMenuItem;
	/**
	 * Placeholder kept in the window menu only while no audio containers are registered.
	 */
	@FXML
	private MenuItem nothingOpenedMenuItem;
	@FXML
	private MenuItem aboutAppMenuItem;
	@FXML
	private CheckMenuItem autoplayMenuItem;
	@FXML
	private CheckMenuItem curAudioLoopMenuItem;

	@FXML
	private Menu fileMenu;
	@FXML
	private Menu playerMenu;
	@FXML
	private Menu libraryMenu;
	@FXML
	private Menu windowMenu;
	@FXML
	private Menu backgroundTasksMenu;
	@FXML
	private Menu helpMenu;

	@FXML
	private SplitPane vertSplitPane;
	@FXML
	private SplitPane horzSplitPane;
	/**
	 * FXML injects nested controllers into fields named after the include's fx:id plus
	 * "Controller".
	 */
	@FXML
	private LibrariesNavigatorController libraryNavigatorController;
	@FXML
	private MediaListController mediaListController;
	@FXML
	private TabPane audioTabPane;
	/**
	 * Non-null only while the audio panel is undocked into its own window, so it also serves as
	 * the docking flag.
	 */
	private Stage audioWindow = null;

	/**
	 * Needed for host services in openWebsite; it stays null until setApplication is called.
	 */
	private Application application;
	/**
	 * Mirrors the model's selected library source and is kept current by the listener registered
	 * in setupListeners.
	 */
	private ILibSource currentLibSource;
	/**
	 * Created on the first openChatWindow call and reused for later calls.
	 */
	private ChatWindow chatWindow;

	/**
	 * FXML fields are not injected yet at this point, so all UI wiring waits for initialize.
	 */
	public MainController() {
		this.appSettings = SolrinoAppSettings.getInstance();
		this.appModel = AppModel.getInstance();
		this.keyCombinations = KeyCombinations.getInstance();
		this.keyEventHandler = new KeyEventHandler();
		this.audioTabsChangeListener = new AudioTabsChangeListener();
		this.toggleGroup = new ToggleGroup();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Takes the initial selection now, because the listener that tracks later changes is only
		// added in setupListeners.
		currentLibSource = appModel.getSelectedLibSource();

		// Menus and listeners are set up before layout restore, so the restored divider positions
		// also pass through the listeners that persist them.
		setupMenuItems();
		setupListeners();
		restoreLayoutState();

		// Auto-save is started here and stopped in exitApplication.
		AppAsyncTasksMonitor.getInstance().startAutoSave();

		// When the window resizes, the left pane at index 0 keeps its width and the pane at index
		// 1 absorbs the change. Both calls need horzSplitPane to hold at least two items.
		SplitPane.setResizableWithParent(horzSplitPane.getItems().get(0), Boolean.FALSE);
		SplitPane.setResizableWithParent(horzSplitPane.getItems().get(1), Boolean.TRUE);
	}

	public void setApplication(Application app) {
		this.application = app;
	}

	public void refreshLibraries() {
		libraryNavigatorController.refreshSources();
	}

	/**
	 * Hides the audio panel at startup when no tabs exist yet. The update check passes true here,
	 * while the menu action checkForUpdate passes false.
	 */
	public void onStartup() {
		updateAudioPanelVisibility();

		if (appSettings.isAutoUpdateCheckEnabled()) {
			AppAsyncTasksMonitor.getInstance().checkForUpdates(true);
		}
	}

	@FXML
	protected void openLocalFiles() {
		// The dialog allows multiple selection and returns null when cancelled. Any non-WAV
		// entries are filtered out again later by importWavFiles.
		final FileChooser fileChooser = new FileChooser();
		final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Wave files", "*.wav");
		fileChooser.getExtensionFilters().add(extFilter);
		fileChooser.setTitle("Open Wave File");

		final List<File> fileList = fileChooser.showOpenMultipleDialog(rootBorderPane.getScene().getWindow());
		if (fileList != null) {
			importWavFiles(fileList);
		}
	}

	@FXML
	protected void exportLocalLibrary() {
		final FileChooser fileChooser = new FileChooser();
		final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Tonebox Local Libraries Files", "*.sdz");
		fileChooser.getExtensionFilters().add(extFilter);
		fileChooser.setTitle("Export Local Library");

		// A save dialog returns null on cancel, and nothing is exported in that case.
		final File targetFile = fileChooser.showSaveDialog(rootBorderPane.getScene().getWindow());
		if (targetFile != null) {
			final Stage stage = (Stage) rootBorderPane.getScene().getWindow();

			try {
				final LocalDbExporterTask exporterTask = new LocalDbExporterTask(targetFile);
				new ProgressDialog(stage, exporterTask, 31).show();
			} catch (final Exception ex) {
				// Falls back to a fixed message when the exception carries a blank or null
				// message.
				NotificationFactory.createNotification(StringUtils.isBlank(ex.getMessage()) ? "There was an error encountered while exporting local library." : ex.getMessage()).showError();
			}
		}
	}

	@FXML
	protected void importLocalLibrary() {
		final FileChooser fileChooser = new FileChooser();
		final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Tonebox Local Library Files", "*.sdz");
		fileChooser.getExtensionFilters().add(extFilter);
		fileChooser.setTitle("Import Local Library");

		final File targetFile = fileChooser.showOpenDialog(rootBorderPane.getScene().getWindow());
		if (targetFile != null) {
			final Stage stage = (Stage) rootBorderPane.getScene().getWindow();

			try {
				final LocalDbImporterTask importerTask = new LocalDbImporterTask(targetFile);
				// A single handler covers success, cancel and failure, so the local library is
				// shown and the current search reloaded whatever the outcome.
				final EventHandler<WorkerStateEvent> finishEventHandler = new EventHandler<WorkerStateEvent>() {
					@Override
					public void handle(final WorkerStateEvent event) {
						showLibrarySource(LocalLibSource.getInstance());
						// Passes a null page number to the model together with the reselection
						// above.
						setMediaListPage(null);
					}
				};
				importerTask.setOnSucceeded(finishEventHandler);
				importerTask.setOnCancelled(finishEventHandler);
				importerTask.setOnFailed(finishEventHandler);
				new ProgressDialog(stage, importerTask, 31).showAndWait();
			} catch (final Exception ex) {
				NotificationFactory.createNotification(StringUtils.isBlank(ex.getMessage()) ? "There was an error encountered while importing local library." : ex.getMessage()).showError();
			}
		}
	}

	@FXML
	protected void openWebsite() {
		// Throws NullPointerException if setApplication was never called.
		application.getHostServices().showDocument("http://www.tonebox.example/");
	}

	@FXML
	protected void openChatWindow() {
		// Every call after the first shows the same ChatWindow instance again.
		if (chatWindow == null) {
			chatWindow = new ChatWindow((Stage) rootBorderPane.getScene().getWindow());
		}

		chatWindow.show();
	}

	@FXML
	private void revealDownloadFolder() {
		// Opens the directory recorded as the last WAV download location in PersistedAppStatus.
		OSUtil.revealInFileBrowser(new File(PersistedAppStatus.getInstance().getLastWavDownloadDir()));
	}

	@FXML
	protected void openPreferencesWindow() throws Exception {
		final Stage stage = (Stage) rootBorderPane.getScene().getWindow();
		ModalMonitor.getInstance().showPreferencesDialog(stage);
	}

	@FXML
	protected void exitApplication() {
		AppAsyncTasksMonitor.getInstance().stopAutoSave(); // its Timer thread would keep the JVM running, as on the window's close request
		Platform.exit();
	}

	@FXML
	protected void openAboutAppWindow() throws Exception {
		final Stage stage = (Stage) rootBorderPane.getScene().getWindow();
		ModalMonitor.getInstance().showAboutDialog(stage);
	}

	@Override
	public void onDeleteAudioclips(final ILibSource libSource, final List<LDAudioclip> audioclips) {
		// Deletions from a non-editable source are ignored entirely.
		if (!libSource.isEditable()) {
			return;
		}

		// The source deletes the clips first, then every open container showing a deleted clip is
		// closed. The inner break stops after the first wrapper found for each clip.
		libSource.deleteAudioclips(audioclips);

		// close opened containers showing these audioclips
		for (final LDAudioclip audioclip : audioclips) {
			for (final MediaViewWrapper wrapper : VolatileAppStatus.getInstance().getMediaViewWrappers()) {
				if (Objects.equals(audioclip, wrapper.getAudioclip())) {
					closeContainer(wrapper);
					break;
				}
			}
		}

		// reload the current search
		showLibrarySource(libSource);
		// Passes a null page number to the model after the source is shown again.
		setMediaListPage(null);
	}

	@Override
	public void onOpenAudioclip(final ILibSource libSource, final LDAudioclip audioclip, final boolean play) {
		// Tracks the last docked, unpinned wrapper in list order. For example, with tabs A
		// (pinned), B and C open, opening a new clip D creates D and then closes C.
		MediaViewWrapper unpinnedContainer = null;
		for (final MediaViewWrapper wrapper : VolatileAppStatus.getInstance().getMediaViewWrappers()) {
			// A clip that is already open is reselected rather than opened twice, and the method
			// returns before any new container is created.
			if (Objects.equals(audioclip, wrapper.getAudioclip())) {
				wrapper.selectTab();
				final int tabIndex = audioTabPane.getTabs().indexOf(wrapper.getTab());
				// Playback starts only when requested and the container is in its own window or
				// its tab is the selected one.
				if (play && (wrapper.isWindowed() || audioTabPane.getSelectionModel().isSelected(tabIndex))) {
					wrapper.getViewer().playStart();
				}
				return;
			}

			if (!wrapper.isPinned() && wrapper.isDocked()) {
				unpinnedContainer = wrapper;
			}
		}

		try {
			// The unpinned container is closed only after creation succeeds, so a failed open
			// leaves the previously shown clip in place.
			createAudioContainer(libSource, audioclip, play);
			if (unpinnedContainer != null) {
				closeContainer(unpinnedContainer);
			} else {
				logger.info("WEIRD");
			}
		} catch (final Exception ex) {
			// The failure is both logged with its stack trace and shown to the user, with a fixed
			// fallback text for blank messages.
			logger.error("There was an error encountered while opening the audio file", ex);
			NotificationFactory.createNotification(StringUtils.isBlank(ex.getMessage()) ? "There was an error encountered while opening the audio file." : ex.getMessage()).showError();
		}
	}

	/**
	 * Raised whenever a {@link MediaViewWrapper} instance is pinned or unpinned.
	 *
	 * @param sender the updated MediaViewWrapper instance
	 * @param pinned true if it's pinned; false otherwise
	 */
	@Override
	public void onPinToggled(final MediaViewWrapper sender, final boolean pinned) {
		// Rebuilds the shared list with pinned wrappers first and unpinned ones after, keeping the
		// relative order inside each group. For example, [A unpinned, B pinned, C unpinned]
		// becomes [B, A, C].
		synchronized (lock) {
			final List<MediaViewWrapper> pinnedContainers = new ArrayList<>();
			final List<MediaViewWrapper> unpinnedContainers = new ArrayList<>();

			for (final MediaViewWrapper wrapper : VolatileAppStatus.getInstance().getMediaViewWrappers()) {
				if (wrapper.isPinned()) {
					pinnedContainers.add(wrapper);
				} else {
					unpinnedContainers.add(wrapper);
				}
			}

			// Aliases pinnedContainers, so the unpinned wrappers are appended to that same list.
			final List<MediaViewWrapper> sortedContainers = pinnedContainers;
			sortedContainers.addAll(unpinnedContainers);

			// setAll replaces the whole contents of the observable list in a single change.
			VolatileAppStatus.getInstance().getMediaViewWrappers().setAll(sortedContainers);

			final List<Tab> sortedTabs = new ArrayList<>(sortedContainers.size());
			for (final MediaViewWrapper container : VolatileAppStatus.getInstance().getMediaViewWrappers()) {
				sortedTabs.add(container.getTab());
			}

			// Tabs are ordered by their position in the rebuilt list, and List.sort is stable. A
			// tab that belongs to no wrapper gets index -1 and sorts first.
			audioTabPane.getTabs().sort((Tab o1, Tab o2) -> Integer.compare(sortedTabs.indexOf(o1), sortedTabs.indexOf(o2)));
		}
	}

	@FXML
	protected void openLicensingWindow() {
		try {
			final Stage stage = (Stage) rootBorderPane.getScene().getWindow();
			// Only an IOException is caught and shown here; other exceptions propagate to the
			// caller.
			ModalMonitor.getInstance().showLicenseDialog(stage);
		} catch (final IOException ex) {
			NotificationFactory.createNotification(StringUtils.isBlank(ex.getMessage()) ? "There was an error encountered while checking license status." : ex.getMessage()).showError();
		}
	}

	@FXML
	protected void toggleDockingAudioPanel() {
		// A null audioWindow means the panel is currently docked.
		if (audioWindow == null) {
			undockAudioPanel();
		} else {
			dockAudioPanel();
		}
	}

	@FXML
	protected void togglePinCurrentAudioContainer(final ActionEvent event) {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null) {
			activeContainer.togglePin();
		}
	}

	@FXML
	protected void closeCurrentAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null) {
			activeContainer.close();
		}
	}

	@FXML
	protected void closeAllAudioContainers() {
		synchronized (lock) {
			// Iterates over a copy, because the close handlers added in createAudioContainer
			// remove each wrapper from the shared list while the loop runs.
			final List<MediaViewWrapper> containers = new ArrayList<>(VolatileAppStatus.getInstance().getMediaViewWrappers());
			containers.forEach((container) -> {
				container.close();
			});
		}
	}

	@FXML
	protected void closeOtherAudioContainers() {
		synchronized (lock) {
			final List<MediaViewWrapper> containers = new ArrayList<>(VolatileAppStatus.getInstance().getMediaViewWrappers());
			containers.forEach((container) -> {
				// Keeps the wrapper on the selected tab and every container that is not docked;
				// all others are closed.
				if (container.getTab() == audioTabPane.getSelectionModel().getSelectedItem() || !container.isDocked()) {
					return;
				}

				container.close();
			});
		}
	}

	@FXML
	protected void togglePlayOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		// Every player action below does nothing when no container is active or when the active
		// container has no viewer yet.
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().togglePlayPause();
		}
	}

	@FXML
	protected void stopOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().stopPlayback();
		}
	}

	@FXML
	private void toggleLoopOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().toggleLoop();

		}
	}

	@FXML
	protected void volumeUpOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			// The volume-down action uses the same 0.1 step with a negative sign.
			activeContainer.getViewer().adjustVolume(0.1);
		}
	}

	@FXML
	protected void volumeDownOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().adjustVolume(-0.1);
		}
	}

	@FXML
	protected void ampUpOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().incGainInDetailView();
		}
	}

	@FXML
	protected void ampDownOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().decGainInDetailView();
		}
	}

	@FXML
	protected void zoomInOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().zoomInDetailView();
		}
	}

	@FXML
	protected void zoomOutOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().zoomOutDetailView();
		}
	}

	@FXML
	protected void selectAllOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().selectAll();
		}
	}

	@FXML
	private void downloadWavOnActiveAudioContainer() {
		// The guard relies on the visibility and enabled state last computed by the File menu's
		// onShowing handler, so the shortcut only acts when that menu would have offered the item.
		if (!curAudioDownloadWavMenuItem.isVisible() || curAudioDownloadWavMenuItem.isDisable()) {
			return;
		}

		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			// The notice appears when the current source's observable clip list holds two or more
			// entries and the user has not opted out. The checkbox result is saved each time the
			// notice is shown.
			if (VolatileAppStatus.getInstance().getObservableAudioclips(currentLibSource).size() >= 2 && !PersistedAppStatus.getInstance().isNeverShowAgainInfoOnD1WhenGe2Sel()) {
				final boolean never = ModalMonitor.getInstance().showDoNotShowAgainAlert("", "Only the currently active audio will be downloaded.\n" + "To download all selected, press " + KeyCombinations.getInstance().getBold());
				PersistedAppStatus.getInstance().setNeverShowAgainInfoOnD1WhenGe2Sel(never);
			}

			// Remote sources call downloadWavTo and local sources call downloadWav. The flag is
			// false here and true in the "to..." variant below.
			if (activeContainer.getLibSource().isRemote()) {
				activeContainer.getViewer().downloadWavTo(false);
			} else {
				activeContainer.getViewer().downloadWav(false);
			}
		}
	}

	@FXML
	private void downloadWavToOnActiveAudioContainer() {
		if (!curAudioDownloadWavMenuItem1.isVisible() || curAudioDownloadWavMenuItem1.isDisable()) {
			return;
		}

		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			if (VolatileAppStatus.getInstance().getObservableAudioclips(currentLibSource).size() >= 2 && !PersistedAppStatus.getInstance().isNeverShowAgainInfoOnD1WhenGe2Sel()) {
				final boolean never = ModalMonitor.getInstance().showDoNotShowAgainAlert("", "Only the currently active audio will be downloaded.\n" + "To download all selected, press " + KeyCombinations.getInstance().getBold());
				PersistedAppStatus.getInstance().setNeverShowAgainInfoOnD1WhenGe2Sel(never);
			}

			if (activeContainer.getLibSource().isRemote()) {
				activeContainer.getViewer().downloadWavTo(true);
			} else {
				activeContainer.getViewer().downloadWav(true);
			}
		}
	}

	@FXML
	private void bulkDownload() {
		mediaListController.bulkDownload(false);
	}

	@FXML
	private void bulkDownloadTo() {
		mediaListController.bulkDownload(true);
	}

	@FXML
	protected void checkForUpdate() {
		AppAsyncTasksMonitor.getInstance().checkForUpdates(false);
	}

	@FXML
	protected void setStartAnchorOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().setStartAnchor();
		}
	}

	@FXML
	protected void setStopAnchorOnActiveAudioContainer() {
		final MediaViewWrapper activeContainer = getActiveContainer();
		if (activeContainer != null && activeContainer.getViewer() != null) {
			activeContainer.getViewer().setStopAnchor();
		}
	}

	private void setupMenuItems() {
		// With the system menu bar enabled, the menus move to the screen menu bar on platforms
		// that provide one.
		menuBar.setUseSystemMenuBar(true);

		if (PlatformUtil.isMac()) {
			// On macOS only: the code builds a default application menu, puts minimize, zoom and a
			// separator at the top of the Window menu, and sends the first app-menu item to the
			// About dialog. Any exception from that dialog is silently dropped.
			final MenuToolkit tk = MenuToolkit.toolkit();
			final Menu defaultAppMenu = tk.createDefaultApplicationMenu("Tonebox App");
			tk.setApplicationMenu(defaultAppMenu);
			windowMenu.getItems().add(0, tk.createMinimizeMenuItem());
			windowMenu.getItems().add(1, tk.createZoomMenuItem());
			windowMenu.getItems().add(2, new SeparatorMenuItem());
			defaultAppMenu.getItems().get(0).setOnAction((ActionEvent t) -> {
				try {
					openAboutAppWindow(); // re-use class-level code
				} catch (final Exception ex) {
				}
			});

			/* alter ui */
			helpMenu.getItems().remove(aboutAppMenuItem);
			// The About, Preferences and separator items are taken out of their menus so that
			// Preferences and the separator can be placed at indices 2 and 3 of the application
			// menu.
			fileMenu.getItems().removeAll(openPreferencesMenuItem, fileMenuSeparator1);
			defaultAppMenu.getItems().add(2, openPreferencesMenuItem);
			defaultAppMenu.getItems().add(3, fileMenuSeparator1);
		}

		/* set shortcuts */
		importLocalLibrariesMenuItem.setAccelerator(keyCombinations.getInfo());
		// Each accelerator comes from the shared KeyCombinations instance. Some of the same
		// combinations are also tested directly in KeyEventHandler.
		exportLocalLibrariesMenuItem.setAccelerator(keyCombinations.getExport());
		openPreferencesMenuItem.setAccelerator(keyCombinations.getPreferences());
		bulkDownloadMenuItem.setAccelerator(keyCombinations.getBold());
		bulkDownloadToMenuItem.setAccelerator(keyCombinations.getBoldAll());
		curAudioDownloadWavMenuItem.setAccelerator(keyCombinations.getDuplicate());
		curAudioDownloadWavMenuItem1.setAccelerator(keyCombinations.getDuplicateAll());
		curAudioPlayPauseMenuItem.setAccelerator(keyCombinations.getSpace());
		curAudioStopMenuItem.setAccelerator(keyCombinations.getEnter());
		curAudioAmpUpMenuItem.setAccelerator(keyCombinations.getMoveUp());
		curAudioAmpDownMenuItem.setAccelerator(keyCombinations.getMoveDown());
		curAudioLessTimeMenuItem.setAccelerator(keyCombinations.getMoveRight());
		curAudioMoreTimeMenuItem.setAccelerator(keyCombinations.getMoveLeft());
		closeCurAudioMenuItem.setAccelerator(keyCombinations.getClose());
		closeAllAudiosMenuItem.setAccelerator(keyCombinations.getCloseAll());
		pinCurAudioMenuItem.setAccelerator(keyCombinations.getPrint());
		curAudioSetStartAnchorMenuItem.setAccelerator(keyCombinations.getOpenBracket());
		curAudioSetStopAnchorMenuItem.setAccelerator(keyCombinations.getCloseBracket());

		// Item state is recomputed each time the File menu opens. The download shortcuts read the
		// visibility and enabled state stored here.
		fileMenu.setOnShowing((Event event) -> {
			MediaViewWrapper activeContainer = getActiveContainer();

			// This flag is true when VolatileAppStatus reports no clips for the current source.
			// Bulk items appear only when clips are present, and the single-clip items only when
			// none are.
			boolean noneChecked = VolatileAppStatus.getInstance().isSourceEmpty(currentLibSource);
			bulkDownloadMenuItem.setDisable(noneChecked);
			bulkDownloadMenuItem.setVisible(!noneChecked);
			bulkDownloadToMenuItem.setDisable(noneChecked);
			bulkDownloadToMenuItem.setVisible(!noneChecked);

			// For example, a local source with three checked clips where one is not cached shows
			// "Bulk Download". The same source with all clips cached, or any remote source, shows
			// "Bulk Export".
			if (!currentLibSource.isRemote() && (noneChecked || !currentLibSource.areAllCached(VolatileAppStatus.getInstance().getObservableAudioclips(currentLibSource)))) {
				bulkDownloadMenuItem.setText("_Bulk Download");
				bulkDownloadToMenuItem.setText("_Bulk Download To...");
			} else {
				bulkDownloadMenuItem.setText("_Bulk Export");
				bulkDownloadToMenuItem.setText("_Bulk Export To...");
			}

			// With no active viewer, both single-clip items are disabled but their visibility is
			// left as it was.
			if (activeContainer == null || activeContainer.getViewer() == null) {
				curAudioDownloadWavMenuItem.setDisable(true);
				curAudioDownloadWavMenuItem1.setDisable(true);
			} else {
				curAudioDownloadWavMenuItem.setDisable(!noneChecked);
				curAudioDownloadWavMenuItem.setVisible(noneChecked);
				curAudioDownloadWavMenuItem1.setDisable(!noneChecked);
				curAudioDownloadWavMenuItem1.setVisible(noneChecked);
				// The label says Export when the clip is remote or cached and Download otherwise,
				// with a "selection" variant when the waveform has a selection. The underscore
				// marks the mnemonic letter.
				if (activeContainer.getLibSource().isRemote() || activeContainer.getLibSource().isCached(activeContainer.getAudioclip())) {
					if (activeContainer.getViewer().hasWaveformSelection()) {
						curAudioDownloadWavMenuItem.setText("_Export selection");
						curAudioDownloadWavMenuItem1.setText("_Export selection to...");
					} else {
						curAudioDownloadWavMenuItem.setText("_Export");
						curAudioDownloadWavMenuItem1.setText("_Export to...");
					}
				} else {
					if (activeContainer.getViewer().hasWaveformSelection()) {
						curAudioDownloadWavMenuItem.setText("_Download selection");
						curAudioDownloadWavMenuItem1.setText("_Download selection to...");
					} else {
						curAudioDownloadWavMenuItem.setText("_Download");
						curAudioDownloadWavMenuItem1.setText("_Download to...");
					}
				}
			}
		});

		playerMenu.setOnShowing((Event t) -> {
			final MediaViewWrapper activeContainer = getActiveContainer();
			// All player items are enabled or disabled together, depending only on whether an
			// active container with a viewer exists.
			if (activeContainer == null || activeContainer.getViewer() == null) {
				curAudioPlayPauseMenuItem.setDisable(true);
				curAudioStopMenuItem.setDisable(true);
				curAudioVolUpMenuItem.setDisable(true);
				curAudioVolDownMenuItem.setDisable(true);
				curAudioAmpUpMenuItem.setDisable(true);
				curAudioAmpDownMenuItem.setDisable(true);
				curAudioLessTimeMenuItem.setDisable(true);
				curAudioMoreTimeMenuItem.setDisable(true);
				curAudioSelectAllMenuItem.setDisable(true);
				curAudioSetStartAnchorMenuItem.setDisable(true);
				curAudioSetStopAnchorMenuItem.setDisable(true);
				curAudioLoopMenuItem.setDisable(true);
			} else {
				curAudioPlayPauseMenuItem.setDisable(false);
				curAudioStopMenuItem.setDisable(false);
				curAudioVolUpMenuItem.setDisable(false);
				curAudioVolDownMenuItem.setDisable(false);
				curAudioAmpUpMenuItem.setDisable(false);
				curAudioAmpDownMenuItem.setDisable(false);
				curAudioLessTimeMenuItem.setDisable(false);
				curAudioMoreTimeMenuItem.setDisable(false);
				curAudioSelectAllMenuItem.setDisable(false);
				curAudioSetStartAnchorMenuItem.setDisable(false);
				curAudioSetStopAnchorMenuItem.setDisable(false);
				curAudioLoopMenuItem.setDisable(false);
			}
		});

		// Assigning onAction here replaces any handler set on these items earlier.
		bulkDownloadMenuItem.setOnAction((ActionEvent event) -> {
			mediaListController.bulkDownload(false);
		});

		bulkDownloadToMenuItem.setOnAction((ActionEvent event) -> {
			mediaListController.bulkDownload(true);
		});
	}

	/**
	 * Persists the audio panel divider position whenever it changes.
	 */
	private void setupDividerListener() {
		/* the divider only exists while the audio panel is docked */
		if (vertSplitPane.getDividers().size() > 0) {
			// The listener is attached to the current first divider. Extreme values of 0 and 1,
			// which mean a fully collapsed pane, are never persisted.
			vertSplitPane.getDividers().get(0).positionProperty().addListener(
					(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
						if (newValue.doubleValue() > 0 && newValue.doubleValue() < 1) {
							PersistedAppStatus.getInstance().setAudioPanelDividerPosition(newValue.doubleValue());
						}
					});
		}
	}

	private void setupListeners() {
		appModel.selectedLibSourceProperty().addListener((ObservableValue<? extends ILibSource> observable, ILibSource oldLibSource, ILibSource newLibSource) -> {
			// Keeps currentLibSource equal to the model's selection after startup.
			currentLibSource = newLibSource;
		});

		mediaListController.searchKeywordProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
			appModel.setKeyword(newValue);
		});

		// Registers this controller for the media list's open and delete callbacks.
		mediaListController.addEventsHandler(this);

		audioTabPane.getTabs().addListener(audioTabsChangeListener);

		/* keyboard shortcuts */
		rootBorderPane.addEventFilter(KeyEvent.KEY_PRESSED, keyEventHandler);

		// Persists every change to the left/right divider. Like initialize, this assumes
		// horzSplitPane has at least one divider.
		horzSplitPane.getDividers().get(0).positionProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
			logger.debug("w={}", mediaListController.getRootNode().getBoundsInParent().getWidth());
			PersistedAppStatus.getInstance().setHorzDivider1Position(newValue.doubleValue());
		});

		// Called here for the initial layout and again in showAudioPanel, because removing and
		// re-adding the audio pane leaves the split pane with new divider objects.
		setupDividerListener();

		setupDragAndDrop();

		/* deactivate the previously selected audio container and activate the newly selected one */
		audioTabPane.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) -> {
			synchronized (lock) {
				for (final MediaViewWrapper wrapper : VolatileAppStatus.getInstance().getMediaViewWrappers()) {
					// Only docked containers are activated or deactivated when the tab selection
					// changes.
					if (wrapper.getTab() == oldValue && wrapper.isDocked()) {
						wrapper.deactivate();
					} else if (wrapper.getTab() == newValue && wrapper.isDocked()) {
						wrapper.activate();
					}
				}
			}
		});

		// Mirrors the open progress dialogs as entries in the background-tasks menu, adding and
		// removing each dialog's menu item in step with the ModalMonitor list.
		ModalMonitor.getInstance().getDialogs().addListener(new ListChangeListener<ProgressDialog>() {
			@Override
			public void onChanged(final ListChangeListener.Change change) {
				while (change.next()) {
					if (change.wasAdded()) {
						for (final ProgressDialog addedItem : (List<ProgressDialog>) change.getAddedSubList()) {
							backgroundTasksMenu.getItems().add(addedItem.getMenuItem());
						}
					}

					if (change.wasRemoved()) {
						for (final ProgressDialog removedItem : (List<ProgressDialog>) change.getRemoved()) {
							backgroundTasksMenu.getItems().remove(removedItem.getMenuItem());
						}
					}
				}
			}
		});

		LocalLibSource.getInstance().addLibraryChangedListener((source, library, mode) -> {
			// Changes from a non-editable source are ignored.
			if (!source.isEditable()) {
				return;
			}

			for (final MediaViewWrapper wrapper : VolatileAppStatus.getInstance().getMediaViewWrappers()) {
				// Closes the first container showing a clip from the changed library. The break
				// limits this to at most one container per notification.
				if (Objects.equals(library.getId(), wrapper.getAudioclip().getLibraryId())) {
					Platform.runLater(() -> closeContainer(wrapper)); // the change may be notified from a worker thread
					break;
				}
			}
		});
	}

	private void setupDragAndDrop() {
		rootBorderPane.setOnDragOver((event) -> {
			// A drag that starts inside this window is accepted only when the current rows
			// dragboard comes from a local source and the target lies inside the local source's
			// accordion. A drag from outside is accepted whenever it carries files.
			if (event.getGestureSource() instanceof Node && NodeUtils.isDescendant(rootBorderPane, (Node) event.getGestureSource())) {
				logger.debug("GestureSource is within the same stage: {}", event.getGestureSource().toString());

				final LocalLibSource libSource = LocalLibSource.getInstance();
				final Accordion accordion = libraryNavigatorController.getPaneController(libSource).getRootVBox();
				final MediaListController.MediaListRowsDragboard dragboard = MediaListController.MediaListRowsDragboard.getCurrent();
				if (dragboard != null && dragboard.getLibSource().isLocal() && event.getTarget() instanceof Node && NodeUtils.isDescendant(accordion, (Node) event.getTarget())) {
					event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
			} else if (event.getDragboard().hasFiles()) {
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			}
			// Drag-over events are always consumed here, whether or not the drag was accepted.
			event.consume();
		});

		rootBorderPane.setOnDragDropped((event) -> {
			// Drops that drag-over did not accept are ignored.
			if (!event.isAccepted()) {
				return;
			}

			/* don't consume if from the audio area */
			if (event.getGestureSource() instanceof Node && NodeUtils.isDescendant(audioTabPane, (Node) event.getGestureSource())) {
				return;
			}
			if (event.getTarget() instanceof Node && NodeUtils.isDescendant(audioTabPane, (Node) event.getTarget())) {
				return;
			}

			if (event.getDragboard().hasFiles()) {
				final Dragboard dragboard = event.getDragboard();
				boolean success = false;

				if (dragboard.hasFiles()) {
					success = true;

					if (event.getTarget() instanceof Node) {
						// When files are dropped on a library cell in the local tree, that
						// library's search and the local source are selected before the import
						// runs. The same files are imported in any case.
						final TreeCell cell = NodeUtils.findAncestor((Node) event.getTarget(), TreeCell.class);
						if (cell != null) {
							final LocalLibSource libSource = LocalLibSource.getInstance();

							if (NodeUtils.isDescendant(libraryNavigatorController.getPaneController(libSource).getLibrariesTreePanelController().getTreeView(), cell) && cell.getItem() instanceof LibraryTreeItem && ((LibraryTreeItem) cell.getItem()).getItem() != null) {
								final LDAudioLibrary library = ((LibraryTreeItem) cell.getItem()).getItem();
								final LibrarySelectionPath selectionPath = new LibrarySelectionPath(libSource, LibrarySelectionPath.SelectionTypes.ByLibrary);
								selectionPath.setLibrary(library);
								final MediaSearchCriteria criteria = selectionPath.buildCriteria();
								appModel.applySearchCriteria(libSource, criteria, true);
								showLibrarySource(libSource);
							}
						}
					}

					importWavFiles(dragboard.getFiles());
				}
				// The drop is reported as completed whenever files were present.
				event.setDropCompleted(success);
			}

			event.consume();
		});
	}

	/**
	 * Restores layout to the last saved state
	 */
	private void restoreLayoutState() {
		final PersistedAppStatus appStatus = PersistedAppStatus.getInstance();
		// Restores both split positions and the autoplay checkbox from persisted state. Missing
		// audio panel dividers are handled later by showAudioPanel.
		horzSplitPane.setDividerPositions(appStatus.getHorzDivider1Position());
		vertSplitPane.setDividerPositions(appStatus.getAudioPanelDividerPosition());
		autoplayMenuItem.setSelected(appStatus.isAutoplayWhenOpen());
	}

	private void importWavFiles(final List<File> files) {
		/* get wave files only */
		final MediaFileUtil manager = new MediaFileUtil();
		// Keeps only the WAV files from the list. Nothing is imported when none remain, and the
		// warning is shown only if the input itself was not empty.
		final Collection<File> wavFiles = manager.getWavFiles(files, true);

		if (wavFiles.isEmpty()) {
			if (!files.isEmpty()) {
				Platform.runLater(() -> {
					NotificationFactory.createNotification("Only WAV files are accepted!").showWarning();
				});
			}

			return;
		}

		final ILibSource libSource = LibSourceFactory.createSource(LibSourceFactory.SupportedLibSources.LOCAL);

		/* check if the last search is in local lib */
		LDAudioLibrary library;
		// The sources are compared by identity, so this branch is taken only when the factory
		// returns the same local instance that is currently selected.
		if (currentLibSource == libSource) {
			final LDAudioLibrary libraryInAppliedSearch;
			final MediaSearchCriteria criteria = appModel.getAppliedSearch(currentLibSource);
			if (criteria != null && criteria.getSearchType() == MediaSearchCriteria.SearchTypes.ByLibrary) {
				libraryInAppliedSearch = currentLibSource.getLibraryById(criteria.getLibraryId());
			} else {
				libraryInAppliedSearch = null;
			}

			// Reuses the library of the applied ByLibrary search unless it is missing or the
			// NULL_LIBRARY marker; otherwise the source's default library is used.
			if (libraryInAppliedSearch != null && !Objects.equals(libraryInAppliedSearch, LDAudioLibrary.NULL_LIBRARY)) {
				/* use the same library */
				library = libraryInAppliedSearch;
			} else {
				/* use default library */
				library = libSource.getDefaultLibrary();
			}
		} else {
			/* use default library */
			library = libSource.getDefaultLibrary();
		}

		try {
			final LoadLocalMediaFilesTask loadLocalMediaTask = new LoadLocalMediaFilesTask(libSource, library, wavFiles);
			// Success and cancellation share this handler, so partial imports still update the
			// count and open the library.
			final EventHandler<WorkerStateEvent> handleFinishTaskEvent = (WorkerStateEvent event) -> {
				// Adds the files the task processed to the library's stored clip count. For
				// example, a library holding 10 clips with 3 files processed now reports 13.
				library.setAudioclipCount(library.getAudioclipCount() + loadLocalMediaTask.getProcessedCount());

				/* auto search on the loaded library */
				final LibrarySelectionPath selectionPath = new LibrarySelectionPath(libSource, LibrarySelectionPath.SelectionTypes.ByLibrary);
				selectionPath.setLibrary(library);
				final MediaSearchCriteria criteria = selectionPath.buildCriteria();
				appModel.applySearchCriteria(libSource, criteria, true);

				showLibrarySource(libSource);
			};
			loadLocalMediaTask.setOnSucceeded(handleFinishTaskEvent);
			loadLocalMediaTask.setOnCancelled(handleFinishTaskEvent);
			// On failure the processed count is still added, and the error text and reselection
			// are deferred with runLater.
			loadLocalMediaTask.setOnFailed((WorkerStateEvent event) -> {
				library.setAudioclipCount(library.getAudioclipCount() + loadLocalMediaTask.getProcessedCount());

				final Throwable ex = loadLocalMediaTask.getException();
				Platform.runLater(() -> {
					/* print error message, if any */
					if (ex != null) {
						NotificationFactory.createNotification(StringUtils.isBlank(ex.getMessage()) ? "There was an error encountered while loading local media files." : ex.getMessage()).showError();
					}

					/* auto search on the loaded library */
					final LibrarySelectionPath selectionPath = new LibrarySelectionPath(libSource, LibrarySelectionPath.SelectionTypes.ByLibrary);
					selectionPath.setLibrary(library);
					appModel.applySearchCriteria(libSource, selectionPath.buildCriteria(), true);

					showLibrarySource(libSource);
				});
			});

			final Stage stage = (Stage) rootBorderPane.getScene().getWindow();
			// The progress dialog title names the target library.
			new ProgressDialog(stage, loadLocalMediaTask, 31, "Importing local files into library: '" + library.getName() + "'").showAndWait();
		} catch (final Exception ex) {
			NotificationFactory.createNotification(StringUtils.isBlank(ex.getMessage()) ? "There was an error encountered while loading local media files." : ex.getMessage()).showError();
		}
	}

	private void showLibrarySource(final ILibSource libSource) {
		// The model's selected source is set only when it differs by identity from the current
		// one; the navigator is told to show the source either way.
		if (currentLibSource != libSource) {
			appModel.setSelectedLibSource(libSource);
		}

		libraryNavigatorController.showSource(libSource);
	}

	private void setMediaListPage(final Integer pageNumber) {
		appModel.setPageNumber(pageNumber);
	}

	private MediaViewWrapper createAudioContainer(final ILibSource libSource, final LDAudioclip audioclip, final boolean autoplay) throws Exception {
		// The wrapper is given the tab pane, window menu, toggle group and root pane, and reports
		// pin changes back to onPinToggled.
		final MediaViewWrapper wrapper = new MediaViewWrapper(audioTabPane, windowMenu, toggleGroup, rootBorderPane);
		wrapper.setPinToggledHandler(this);
		// open may throw. Because the wrapper is only added to the shared list at the end, a
		// failed open never registers it.
		wrapper.open(libSource, audioclip, autoplay);
		wrapper.addCloseHandler(event -> {
			synchronized (lock) {
				// The close handler removes the wrapper from the shared list, which is why
				// closeAllAudioContainers iterates over a copy.
				VolatileAppStatus.getInstance().getMediaViewWrappers().remove(event.getSource());
			}
		});
		// Playback starting in one container pauses every other container.
		wrapper.addPlaybackHandler(event -> {
			synchronized (lock) {
				for (final MediaViewWrapper container : VolatileAppStatus.getInstance().getMediaViewWrappers()) {
					if (!Objects.equals(container, event.getSource())) {
						container.getViewer().pausePlayback();
					}
				}
			}
		});

		synchronized (lock) {
			VolatileAppStatus.getInstance().getMediaViewWrappers().add(wrapper);
		}

		return wrapper;
	}

	private void closeContainer(final MediaViewWrapper containerToClose) {
		containerToClose.close();
	}

	private void updateAudioPanelVisibility() {
		// With no tabs, the docked panel or the separate window is hidden; otherwise the one
		// matching the current docking state is shown.
		if (audioTabPane.getTabs().size() == 0) {
			if (audioWindow == null) {
				hideAudioPanel();
			} else {
				audioWindow.hide();
			}
		} else {
			if (audioWindow == null) {
				showAudioPanel();
			} else {
				audioWindow.show();
			}
		}
	}

	private void dockAudioPanel() {
		// Docking is persisted before the window is torn down.
		PersistedAppStatus.getInstance().setAudioPanelDocked(true);

		((StackPane) audioWindow.getScene().getRoot()).getChildren().remove(audioTabPane);
		audioWindow.close();
		// This must be cleared before showAudioPanel runs, since that method returns early while
		// audioWindow is non-null.
		audioWindow = null;

		showAudioPanel();
		// The menu label and the tab pane's style class are switched to the docked state.
		toggleDockingAudioPanelMenuItem.setText("Undock Audio Waveform Viewer");
		audioTabPane.getStyleClass().remove("undocked");
		audioTabPane.getStyleClass().add("docked");
	}

	@FXML
	protected void toggleAutoplay() {
		// Persists the autoplay checkbox state each time it is toggled.
		PersistedAppStatus.getInstance().setAutoplayWhenOpen(autoplayMenuItem.isSelected());
	}

	private void hideAudioPanel() {
		// Returns early when the panel is already out of the split pane. Otherwise the divider
		// position is saved before removal so showAudioPanel can restore it.
		if (!vertSplitPane.getItems().contains(audioTabPane)) {
			return;
		}
		/* hide audio panel */
		final PersistedAppStatus appStatus = PersistedAppStatus.getInstance();
		appStatus.setAudioPanelDividerPosition(vertSplitPane.getDividerPositions()[0]);

		vertSplitPane.getItems().remove(audioTabPane);
		vertSplitPane.setDividerPositions(1.0);
	}

	private void showAudioPanel() {
		// Returns early when the panel is undocked or already shown. Otherwise the tab pane is
		// inserted at index 1 and the saved divider position is restored.
		if (audioWindow != null || vertSplitPane.getItems().contains(audioTabPane)) {
			return;
		}

		/* show audio panel */
		vertSplitPane.getItems().add(1, audioTabPane);
		final PersistedAppStatus appStatus = PersistedAppStatus.getInstance();
		vertSplitPane.setDividerPositions(appStatus.getAudioPanelDividerPosition());

		setupDividerListener();

		// The scrollToRow(-1) call is deferred by 0.1 s with a PauseTransition, whose finish
		// handler runs on the FX thread.
		final PauseTransition pauseTransition = new PauseTransition(Duration.seconds(.1));
		pauseTransition.setOnFinished((ActionEvent event) -> {
			mediaListController.scrollToRow(-1);
		});
		pauseTransition.play();
	}

	private void undockAudioPanel() {
		// The panel is removed from the split pane, which saves its divider position, before it is
		// placed in the new window.
		PersistedAppStatus.getInstance().setAudioPanelDocked(false);

		hideAudioPanel();

		audioWindow = new Stage();
		audioWindow.initOwner(rootBorderPane.getScene().getWindow());
		audioWindow.setTitle("Audio Waveform Viewer");
		final StackPane rootView = new StackPane(audioTabPane);
		final Scene scene = new Scene(rootView);
		// The window is sized 20 px larger than the tab pane in each direction. For example, an
		// 800 by 300 pane gives an 820 by 320 window.
		audioWindow.setWidth(audioTabPane.getWidth() + 20);
		audioWindow.setHeight(audioTabPane.getHeight() + 20);
		// Closing the undocked window docks the panel back into the main window instead of
		// discarding it.
		audioWindow.setOnCloseRequest((WindowEvent t) -> {
			rootView.getChildren().remove(audioTabPane);
			dockAudioPanel();
		});
		audioWindow.setScene(scene);
		audioWindow.show();

		toggleDockingAudioPanelMenuItem.setText("Dock Audio Waveform Viewer");
		audioTabPane.getStyleClass().remove("docked");
		audioTabPane.getStyleClass().add("undocked");
	}

	private MediaViewWrapper getActiveContainer() {
		// Returns the docked wrapper whose tab is selected, or null when the selected tab belongs
		// to no docked wrapper.
		synchronized (lock) {
			for (final MediaViewWrapper wrapper : VolatileAppStatus.getInstance().getMediaViewWrappers()) {
				if (wrapper.getTab() == audioTabPane.getSelectionModel().getSelectedItem() && wrapper.isDocked()) {
					return wrapper;
				}
			}
		}

		return null;
	}

	private class AudioTabsChangeListener implements ListChangeListener<Tab> {
		@Override
		public void onChanged(final ListChangeListener.Change<? extends Tab> c) {
			// Every change to the tab list re-divides the tab widths and updates panel visibility.
			updateTabWidths();

			Platform.runLater(() -> {
				// The contains check keeps the placeholder from being added twice when several
				// changes arrive while no wrappers are registered.
				if (VolatileAppStatus.getInstance().getMediaViewWrappers().isEmpty()) {
					if (!windowMenu.getItems().contains(nothingOpenedMenuItem)) {
						windowMenu.getItems().add(nothingOpenedMenuItem);
					}
				} else {
					windowMenu.getItems().remove(nothingOpenedMenuItem);
				}
			});
		}

		/**
		 * Updates the maximum tab width in the audioTabPane and the audio panel visibility.
		 */
		private void updateTabWidths() {
			final int tabSize = audioTabPane.getTabs().size();

			/* prevent infinite value */
			final double width = audioTabPane.getWidth() / (tabSize == 0 ? 1 : tabSize);

			/* update tab width */
			audioTabPane.setTabMaxWidth(width);

			/* update audio panel visibility */
			updateAudioPanelVisibility();
		}
	}

	/**
	 * listens for keyboard events
	 */
	private class KeyEventHandler implements EventHandler<KeyEvent> {
		public void processKeyEvent(final KeyEvent keyEvent) {
			if (!KeyEvent.KEY_PRESSED.equals(keyEvent.getEventType())) {
				return;
			}

			// Shortcuts are skipped while a text input control has focus, so typing in text fields
			// is left alone.
			final Node focusOwner = rootBorderPane.getScene().focusOwnerProperty().get();

			/* don't override textfield actions */
			if (focusOwner instanceof TextInputControl) {
				return;
			} else if (keyEvent.isConsumed()) {
				return;
			}

			// The checks run in order: find focuses the search box, and left and right turn pages
			// only while focus is inside the media list. The bulk-download key triggers a download
			// without consuming the event. Any other key goes to the active container's key
			// handler.
			if (keyCombinations.isFind(keyEvent)) {
				mediaListController.focusSearchText();
				keyEvent.consume();
			} else if (keyCombinations.isLeft(keyEvent) && NodeUtils.isDescendant((Parent) mediaListController.getRootNode(), focusOwner)) {
				mediaListController.previousPage();
				keyEvent.consume();
			} else if (keyCombinations.isRight(keyEvent) && NodeUtils.isDescendant((Parent) mediaListController.getRootNode(), focusOwner)) {
				mediaListController.nextPage();
				keyEvent.consume();
			} else if (keyCombinations.isBold(keyEvent)) {
				mediaListController.bulkFileDownload(null);
			} else {
				final MediaViewWrapper wrapper = getActiveContainer();
				if (wrapper != null) {
					wrapper.getKeyHandler().handle(keyEvent);
				}
			}
		}

		@Override
		public void handle(final KeyEvent event) {
			processKeyEvent(event);
		}
	}
}
