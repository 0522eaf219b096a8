/*
 * A single shared instance opens the application's dialogs and keeps track of open progress
 * dialogs. Form dialogs start from a ModalConfig holding FXML path, size, title and modality;
 * configureStage then builds the stage, loads the FXML and stores stage and controller back into
 * the config. The caller must call configureStage before using config.stage or config.controller.
 * Command-link prompts open a browser page through the application's host services when the
 * matching link is picked. The file and directory choosers reuse the persisted last download
 * directory and save the new one after a successful pick. The dialogs list is filled by
 * ProgressDialog when it gets a task and emptied by its close.
 */
package com.solrino.desktop.ui.windows;

import com.solrino.desktop.SolriNoDesktop;
import com.solrino.desktop.SolrinoAppConstants;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.services.LocalAudioFilesManager;
import com.solrino.desktop.ui.controllers.PKeyController;
import com.solrino.desktop.ui.controllers.TrialExtensionController;
import com.solrino.desktop.ui.helpers.ICloseable;
import com.solrino.desktop.utils.OSUtil;
import com.solrino.web.dto.AppUpdateQueryApiResponse;
import com.wyday.turboactivate.TurboActivate;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.dialog.CommandLinksDialog;
import org.controlsfx.dialog.CommandLinksDialog.CommandLinksButtonType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** App modality monitor */
public class ModalMonitor {
	private static final Logger LOGGER = LoggerFactory.getLogger(ModalMonitor.class);

	/**
	 * Volatile so that a thread taking the fast path in getInstance sees a fully built monitor,
	 * which double-checked locking needs.
	 */
	private static volatile ModalMonitor instance = null;
	/**
	 * Observable so UI code can react as progress dialogs come and go; addDialog keeps each dialog
	 * in it at most once.
	 */
	private final ObservableList<ProgressDialog> dialogs = FXCollections.observableArrayList();

	/** Accesses singleton instance of the monitor. */
	public static ModalMonitor getInstance() {
		// Reads the volatile field once into a local, so the fast path that needs no lock costs a
		// single volatile read.
		ModalMonitor tmp = instance;
		if (tmp == null) {
			synchronized (ModalMonitor.class) {
				// Checks again under the lock because another thread may have created the instance
				// between the first check and taking the lock.
				tmp = instance;
				if (tmp == null) {
					instance = tmp = new ModalMonitor();
				}
			}
		}

		return tmp;
	}


	public void showAboutDialog(Stage owner) throws IOException {

		ModalConfig config = new ModalConfig("/ui/fxml/aboutapp.fxml");
		config.setSize(600, 450);
		config.title = "About AcmeAudio App";

		// The config comes back with stage and controller filled in; showAndWait then blocks until
		// the dialog is closed.
		config = configureStage(config);
		config.stage.showAndWait();
	}

	public int showPreferencesDialog(Stage owner) throws IOException {

		ModalConfig config = new ModalConfig("/ui/fxml/preferences.fxml");
		config.setSize(650, 450);
		config.title = "Edit Application Preferences";

		config = configureStage(config);
		config.stage.showAndWait();

		// The result is always 0, whatever the user did in the dialog.
		return 0;
	}

	public void showLicenseDialog(Stage owner) throws IOException {
		ModalConfig config = new ModalConfig("/ui/fxml/license.fxml");
		config.setSize(580, 420);
		config.title = "License";

		config = configureStage(config);
		config.stage.showAndWait();
	}

	public int showProductKeyDialog(Stage owner, TurboActivate turboActivate) throws IOException {
		ModalConfig config = new ModalConfig("/ui/fxml/pkey.fxml");
		config.setSize(400, 110);
		config.title = "Product key";

		config = configureStage(config);
		config.stage.showAndWait();
		// The controller is read after showAndWait returns, so getActivated reflects what happened
		// in the dialog; the cast requires pkey.fxml to declare a PKeyController, otherwise a
		// ClassCastException is thrown.
		PKeyController pKeyController = (PKeyController) config.controller;

		return pKeyController.getActivated();
	}

	public int showTrialExtensionDialog(Stage owner, TurboActivate turboActivate) throws IOException {
		ModalConfig config = new ModalConfig("/ui/fxml/trialextension.fxml");
		config.setSize(400, 240);
		config.title = "Extend Trial";

		config = configureStage(config);

		TrialExtensionController trialExtensionController = (TrialExtensionController) config.controller;
		// Must come before showAndWait, because that call blocks until the dialog closes and the
		// controller needs the TurboActivate instance while it is open.
		trialExtensionController.setTurboActivate(turboActivate);

		config.stage.showAndWait();
		return trialExtensionController.getExtensionResult();
	}

	public int showFirstTimeConfigDialog(Stage stage) throws IOException {
		ModalConfig config = new ModalConfig("/ui/fxml/first_time_config.fxml");
		// A utility-style window with application modality, so the rest of the app is blocked
		// until configuration finishes.
		config.style = StageStyle.UTILITY;
		config.modality = Modality.APPLICATION_MODAL;
		config.setSize(540, 200);
		config.title = "First-time Application Configuration";

		config = configureStage(config);
		// Consuming the close request disables the title-bar close button, so this dialog closes
		// only through its controller's close callback or another explicit close call.
		config.stage.setOnCloseRequest(event -> event.consume());
		config.stage.showAndWait();

		return 0;
	}

	/** creates and configure a dialog for modal use.
	 * @param config
	 * @throws IOException */
	private ModalConfig configureStage(ModalConfig config) throws IOException {
		// The settings' resource bundle lets the FXML resolve its localized text keys.
		SolrinoAppSettings settings = SolrinoAppSettings.getInstance();
		config.stage = new Stage(config.style);
		// JavaFX accepts initModality and initOwner only before the stage is first shown, so both
		// are set here during construction.
		config.stage.initModality(config.modality);
		config.stage.setResizable(config.resizable);

		if (config.owner != null) {
			config.stage.initOwner(config.owner);
		}

		FXMLLoader loader = new FXMLLoader(getClass().getResource(config.fxmlPath));
		loader.setResources(settings.getResourceBundle());

		// An IOException from loading the FXML is passed on to the caller and no stage is shown.
		Parent root = loader.load();
		config.controller = loader.getController();

		// Controllers that implement ICloseable get a callback that closes this stage, so buttons
		// inside the FXML can dismiss the dialog.
		if (config.controller instanceof ICloseable) {
			((ICloseable) config.controller).setOnClose(event -> config.stage.close());
		}

		// The scene takes the configured size, and sizeToScene below fits the window around it.
		Scene scene = new Scene(root, config.width, config.height);
		config.stage.setScene(scene);

		// Icons in five sizes, from 32 to 512 pixels, let the platform choose the best fit for
		// title bar and task bar.
		Image icon32 = new Image(getClass().getResourceAsStream("/ui/images/favicon-32.png"));
		Image icon64 = new Image(getClass().getResourceAsStream("/ui/images/favicon-64.png"));
		Image icon128 = new Image(getClass().getResourceAsStream("/ui/images/favicon-128.png"));
		Image icon256 = new Image(getClass().getResourceAsStream("/ui/images/favicon-256.png"));
		Image icon512 = new Image(getClass().getResourceAsStream("/ui/images/favicon-512.png"));
		config.stage.getIcons().addAll(icon32, icon64, icon128, icon256, icon512);
		config.stage.sizeToScene();
		config.stage.setTitle(config.title);
		config.stage.centerOnScreen();
		return config;
	}

	public ObservableList<ProgressDialog> getDialogs() {
		return dialogs;
	}

	/**
	 * The contains check uses equals, so a second add of the same dialog leaves the list
	 * unchanged.
	 */
	public void addDialog(ProgressDialog dialog) {
		if (!dialogs.contains(dialog)) {
			dialogs.add(dialog);
		}
	}

	/**
	 * Removing a dialog that is not in the list does nothing.
	 */
	public void removeDialog(ProgressDialog dialog) {
		dialogs.remove(dialog);
	}

	/**
	 * Offers three command links: subscription purchase, a search page built from searchTerm, or
	 * skip; choosing skip or dismissing the dialog opens nothing.
	 */
	public void showPurchaseDialog(String searchTerm) {
		final String procedureUrl = "http://app.acmeaudio.example/buy/payment.php";
		final String searchUrl = SolrinoAppConstants.buildSearchUrl(searchTerm);

		// The third constructor argument marks this link as the default button.
		CommandLinksButtonType purchaseSubscription = new CommandLinksButtonType("Purchase subscription license", procedureUrl, true);
		CommandLinksButtonType purchaseIndi = new CommandLinksButtonType("Purchase individual file from the AcmeAudio website", searchUrl, false);
		CommandLinksButtonType skip = new CommandLinksButtonType("Skip for now", false);

		CommandLinksDialog dialog = new CommandLinksDialog(purchaseSubscription, purchaseIndi, skip);
		dialog.setTitle("AcmeAudio App(Free version)");
		dialog.setHeaderText("Please purchase subscription license to download AcmeAudio's original sound recordings.\nIf you are interested in purchasing individual files, please visit AcmeAudio's website.");
		dialog.showAndWait();
		// Objects.equals also copes with a null result when the dialog is closed without a choice.
		if (Objects.equals(dialog.getResult(), purchaseSubscription.getButtonType())) {
			SolriNoDesktop.getInstance().getHostServices().showDocument(procedureUrl);
		} else if (Objects.equals(dialog.getResult(), purchaseIndi.getButtonType())) {
			SolriNoDesktop.getInstance().getHostServices().showDocument(searchUrl);
		}
	}

	/**
	 * A shorter form of showPurchaseDialog that offers only the subscription link or skip.
	 */
	public void showPurchasePrompt() {
		final String procedureUrl = "http://app.acmeaudio.example/buy/payment.php";

		CommandLinksButtonType purchaseSubscription = new CommandLinksButtonType("Purchase subscription license", procedureUrl, true);
		CommandLinksButtonType skip = new CommandLinksButtonType("Skip for now", false);

		CommandLinksDialog dialog = new CommandLinksDialog(purchaseSubscription, skip);
		dialog.setTitle("AcmeAudio App(Free version)");
		dialog.setHeaderText("Please purchase subscription license to download AcmeAudio's original sound recordings.");
		dialog.showAndWait();
		if (Objects.equals(dialog.getResult(), purchaseSubscription.getButtonType())) {
			SolriNoDesktop.getInstance().getHostServices().showDocument(procedureUrl);
		}
	}

	public void showUpdateDialog(AppUpdateQueryApiResponse updateResponse, boolean identifyAutoUpdatePreference) {
		// The download URL from the response serves as the link's long text and is also the page
		// opened on selection.
		CommandLinksButtonType downloadUpdate = new CommandLinksButtonType("Download latest version", updateResponse.getDownloadUrl(), true);
		CommandLinksButtonType skip = new CommandLinksButtonType("Skip for now", false);

		CommandLinksDialog dialog = new CommandLinksDialog(downloadUpdate, skip);
		dialog.setTitle("Update available");
		dialog.setHeaderText("A new version of AcmeAudio Desktop App is available for download.");
		// The hint about turning off automatic checks is shown only when the caller asks for it.
		if (identifyAutoUpdatePreference) {
			dialog.setContentText("You can disable automatic update check in \"Preferences\" dialog.");
		}
		dialog.showAndWait();
		if (Objects.equals(dialog.getResult(), downloadUpdate.getButtonType())) {
			SolriNoDesktop.getInstance().getHostServices().showDocument(updateResponse.getDownloadUrl());
		}
	}

	public File chooseDownloadFile(Window owner, LDAudioclip clip, boolean enforceSelectLocation, boolean cutVersion) {
		// With cutVersion the name comes from makeCutName; otherwise only the name part of the
		// stored path is kept, so "clips/a/x.wav" gives "x.wav".
		String fileName = cutVersion ? LocalAudioFilesManager.getInstance().makeCutName(clip.getFilename()) :
				FilenameUtils.getName(clip.getFilename());
		String lastWavDownloadDir = PersistedAppStatus.getInstance().getLastWavDownloadDir();
		File downloadFile;
		// unless the user asks to choose a location or no directory is known yet, the last download directory is used
		if (!enforceSelectLocation && !StringUtils.isBlank(lastWavDownloadDir)) {
			downloadFile = new File(lastWavDownloadDir, fileName);
		} else {
			// With no remembered directory the chooser starts from the OS default directory.
			if (StringUtils.isBlank(lastWavDownloadDir)) {
				lastWavDownloadDir = OSUtil.getDefaultDirectory();
			}
			FileChooser fileChooser = new FileChooser();
			fileChooser.getExtensionFilters().add(new ExtensionFilter("Wav File", "*.wav"));
			// Only the base name is suggested, so "x.wav" is offered as "x" and the wav filter
			// applies the extension.
			fileChooser.setInitialFileName(FilenameUtils.getBaseName(fileName));
			fileChooser.setTitle("Save File");
			File initialDir = new File(lastWavDownloadDir);
			// A directory that no longer exists is skipped, so the chooser falls back to its own
			// starting location.
			if (initialDir.exists() && initialDir.isDirectory()) {
				fileChooser.setInitialDirectory(initialDir);
			}
			// Returns null when the user cancels, and the caller receives that null.
			downloadFile = fileChooser.showSaveDialog(owner);
			if (downloadFile != null) {
				// The chosen file's parent is saved so later calls without enforceSelectLocation
				// go straight to that directory.
				PersistedAppStatus.getInstance().setLastWavDownloadDir(downloadFile.getParentFile().getAbsolutePath());
			}
		}
		return downloadFile;
	}

	/**
	 * Follows the same rule as chooseDownloadFile: prompt only when forced or when no directory is
	 * remembered, and return null if the user cancels.
	 */
	public File chooseDownloadDirectory(Window owner, boolean enforceSelectLocation) {
		String lastWavDownloadDir = PersistedAppStatus.getInstance().getLastWavDownloadDir();
		File downloadDir;
		if (StringUtils.isBlank(lastWavDownloadDir) || enforceSelectLocation) {
			if (StringUtils.isBlank(lastWavDownloadDir)) {
				lastWavDownloadDir = OSUtil.getDefaultDirectory();
			}
			DirectoryChooser dirChooser = new DirectoryChooser();
			dirChooser.setTitle("Select directory to save files");
			File initialDir = new File(lastWavDownloadDir);
			if (initialDir.exists() && initialDir.isDirectory()) {
				dirChooser.setInitialDirectory(initialDir);
			}
			downloadDir = dirChooser.showDialog(owner);
			if (downloadDir != null) {
				PersistedAppStatus.getInstance().setLastWavDownloadDir(downloadDir.getAbsolutePath());
			}
		} else {
			// The remembered path is returned without checking that it still exists.
			downloadDir = new File(lastWavDownloadDir);
		}
		return downloadDir;
	}

	/** Shows an alert with a checkbox option. @return true if the checkbox is selected */
	public boolean showDoNotShowAgainAlert(String title, String header) {
		Alert alert = new Alert(AlertType.INFORMATION);
		Label label = new Label(header);
		CheckBox option = new CheckBox("Do not show again.");
		// The checkbox starts selected, so closing the alert without touching it returns true.
		option.setSelected(true);
		VBox content = new VBox(label, option);
		content.setSpacing(10);
		alert.getDialogPane().setContent(content);
		alert.showAndWait();
		return option.isSelected();
	}

	public void showErrorAlert(String title, String header) {
		// The header argument becomes the alert's content text, and a null title is replaced by
		// "Error".
		Alert alert = new Alert(AlertType.ERROR, header, ButtonType.CLOSE);
		alert.setTitle(title == null ? "Error" : title);
		alert.showAndWait();
	}

	public void showExceptionDialog(Exception exception, String contentText) {

		Alert alert = new Alert(AlertType.ERROR);
		alert.setTitle("Exception Dialog");
		alert.setHeaderText("Look, an Exception Occured");
		alert.setContentText(contentText);

		// Create expandable Exception.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Writes the full stack trace into the StringWriter so it can be shown as text.
		exception.printStackTrace(pw);
		String exceptionText = sw.toString();

		Label label = new Label("The exception stacktrace was:");

		TextArea textArea = new TextArea(exceptionText);
		textArea.setEditable(false);
		textArea.setWrapText(true);

		// Unbounded maximum sizes plus ALWAYS grow priority let the text area fill the expanded
		// section when the user enlarges the dialog.
		textArea.setMaxWidth(Double.MAX_VALUE);
		textArea.setMaxHeight(Double.MAX_VALUE);
		GridPane.setVgrow(textArea, Priority.ALWAYS);
		GridPane.setHgrow(textArea, Priority.ALWAYS);

		GridPane expContent = new GridPane();
		expContent.setMaxWidth(Double.MAX_VALUE);
		expContent.add(label, 0, 0);
		expContent.add(textArea, 0, 1);

		// Set expandable Exception into the dialog pane.
		alert.getDialogPane().setExpandableContent(expContent);

		alert.showAndWait();
	}

	/**
	 * Defaults for a form dialog: application-modal, decorated, 640 by 480, not resizable and
	 * without an owner; stage and controller stay null until configureStage fills them.
	 */
	private class ModalConfig {
		final String fxmlPath;
		Modality modality = Modality.APPLICATION_MODAL;
		StageStyle style = StageStyle.DECORATED;
		int width = 640;
		int height = 480;
		String title = "AcmeAudio App Dialog";
		boolean resizable = false;
		Stage owner = null;
		Stage stage;
		Object controller;

		public ModalConfig(String fxmlPath) {
			this.fxmlPath = fxmlPath;
		}

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

	}

}
