/*
 * Edits the application settings in a preferences dialog. initialize copies the shared settings
 * singleton and the persisted last WAV download directory into the injected controls. handleOK
 * validates the fields, writes every control back, saves the settings and custom config, then
 * calls the close handler. Cancel only calls the close handler, but the update-check radios and
 * Reset To Default change the shared settings object at once, before OK. The directory checks can
 * create folders on disk as a side effect. Closing needs a handler from setOnClose; without one,
 * OK and Cancel leave the dialog open.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.ui.helpers.ICloseable;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.desktop.ui.viewmodels.ChannelSelectorItem;
import com.solrino.desktop.utils.OSUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller class to control the corresponding fxml window.
 */
public class PreferencesController implements ICloseable, Initializable {
    private static final Logger logger = LoggerFactory.getLogger(PreferencesController.class);

    /**
     * Set by setOnClose and null until then; every close path checks it before calling it.
     */
    private EventHandler<? super Event> closeHandler = null;
    
    /**
     * Assigned in initialize from the singleton, so every other method relies on initialize having
     * run first.
     */
    SolrinoAppSettings settings;
    
    @FXML
    private VBox rootNode;

    @FXML
    private TextField txtAppDataLocation;

    @FXML
    private TextField txtWavDownloadDir;
    
    @FXML
    private TextField txtCacheSizeLimit;
    
    /**
     * Raw ChoiceBox holding the two ChannelSelectorItem constants; handleOK casts the selected
     * item back to ChannelSelectorItem.
     */
    @FXML 
    private ChoiceBox defaultChannelViewModeChoices;
    
    /**
     * Raw ChoiceBox of Integer page sizes; handleOK unboxes the selection with an int cast.
     */
    @FXML 
    private ChoiceBox selMediaListItemsPerPage;
    
    /**
     * Colour pickers for tracks one to eight; each one uses the same channel number in
     * getAudioTrackColor and setAudioTrackColor.
     */
    @FXML 
    private ColorPicker trackColorCh1;
    
    @FXML 
    private ColorPicker trackColorCh2;
    
    @FXML 
    private ColorPicker trackColorCh3;
    
    @FXML 
    private ColorPicker trackColorCh4;
    
    @FXML 
    private ColorPicker trackColorCh5;
    
    @FXML 
    private ColorPicker trackColorCh6;
    
    @FXML 
    private ColorPicker trackColorCh7;
    
    @FXML 
    private ColorPicker trackColorCh8;
    
    @FXML
    private RadioButton radCheckUpdateAuto;
    
    @FXML
    private RadioButton radCheckUpdateManual;
    
    @FXML
    private ToggleGroup checkForUpdateToggleGroup;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Must come first, because every later line and method reads settings.
        settings = SolrinoAppSettings.getInstance();
        txtAppDataLocation.setText(settings.getDataPath());
        txtWavDownloadDir.setText(PersistedAppStatus.getInstance().getLastWavDownloadDir());
        // The limit is stored in bytes and shown in whole megabytes of 1048576 bytes. Integer
        // division drops the remainder, so 157286400 bytes shows as 150 and 150000000 shows as
        // 143.
        txtCacheSizeLimit.setText(Long.toString(settings.getCacheSizeLimit() / 1048576));

        defaultChannelViewModeChoices.getItems().addAll(ChannelSelectorItem.allSeparate, ChannelSelectorItem.allMixed);
        defaultChannelViewModeChoices.getSelectionModel().select(settings.getDefaultChannelMode());
        
        selMediaListItemsPerPage.getItems().addAll(Arrays.asList(
                50,
                100,
                150,
                200
        ));
        // Boxed to Integer so that select(Object) matches an item by value; the unboxed
        // select(int) would treat 100 as an index.
        selMediaListItemsPerPage.getSelectionModel().select(Integer.valueOf(settings.getMediaItemsPerPage()));

        // Colours and radios are filled in a separate method so that resetToDefault can refill
        // them after the defaults are restored.
        populateControls();
    }

    /**
     * Populate controls from current settings
     */
    private void populateControls() {
        // Channel numbers here are 1-based, from 1 through 8.
        trackColorCh1.setValue(settings.getAudioTrackColor(1));
        trackColorCh2.setValue(settings.getAudioTrackColor(2));
        trackColorCh3.setValue(settings.getAudioTrackColor(3));
        trackColorCh4.setValue(settings.getAudioTrackColor(4));
        trackColorCh5.setValue(settings.getAudioTrackColor(5));
        trackColorCh6.setValue(settings.getAudioTrackColor(6));
        trackColorCh7.setValue(settings.getAudioTrackColor(7));
        trackColorCh8.setValue(settings.getAudioTrackColor(8));
        
        // Both radios are set from the one flag, so the pair always shows opposite states.
        radCheckUpdateAuto.setSelected(settings.isAutoUpdateCheckEnabled());
        radCheckUpdateManual.setSelected(!settings.isAutoUpdateCheckEnabled());
    }

    /**
     * Validates the inputs.
     *
     * @return True if all fields are valid.
     */
    private boolean validateInputs() {
        // must be existing & writable folder OR same value
        if ((!Objects.equals(settings.getDataPath(), txtAppDataLocation.getText()) && !isValidDirectory(txtAppDataLocation.getText()))) {
            // Reached only when the text differs from the stored path and cannot be made into a
            // writable directory; an unchanged path passes without any disk check, even if that
            // folder is gone.
            NotificationFactory.createNotification("Given App Data Location Directory is not valid! Please input a valid directory location.").showError();
            txtAppDataLocation.requestFocus();
            return false;
        }

        // Unlike the data path, the WAV directory is checked on every OK, so a typed path is
        // created on disk here even if a later check fails.
        if (!isValidDirectory(txtWavDownloadDir.getText())) {
            NotificationFactory.createNotification("Please input valid location for downloading high-quality wav files.").showError();
            txtWavDownloadDir.requestFocus();
            return false;
        }

        // must be valid positive number
        try {
            // parseUnsignedInt throws NumberFormatException for blanks, signs and non-digits. Text
            // from 2147483648 to 4294967295 comes back as a negative int, which the < 100 test
            // also rejects.
            int cacheSizeLimit = Integer.parseUnsignedInt(txtCacheSizeLimit.getText());
            // The value is in megabytes: 100 passes and 99 fails.
            if (cacheSizeLimit < 100) { // < 100MB
               NotificationFactory.createNotification("Minimum cache size limit is 100MB.").showError();
               txtCacheSizeLimit.requestFocus();
               return false;
            }
        } catch(NumberFormatException e) {
           NotificationFactory.createNotification("Please input valid number for cache size limit.").showError();
           txtCacheSizeLimit.requestFocus();
           return false;
        }

        return true;
    }

    /**
     * Action for OK Button
     * 
     * @param event
     */
    @FXML
    private void handleOK(ActionEvent event) throws Exception {
        // Validation has already shown its own error and moved focus, so OK just returns and the
        // dialog stays open.
        if (!validateInputs()) {
            return;
        }

        // Stored as typed; validation has either accepted this path or found it unchanged.
        settings.setDataPath(txtAppDataLocation.getText());
        settings.setEnabled(true);

        // cache size limit
        int cacheSizeLimitMb = Integer.parseUnsignedInt(txtCacheSizeLimit.getText());
        // The long literal makes the multiplication 64-bit. For example, 500 MB gives 524288000
        // bytes; with an int product, anything from 2048 MB up would overflow.
        long cacheSizeLimitBytes = cacheSizeLimitMb * 1048576L;
        settings.setCacheSizeLimit(cacheSizeLimitBytes);

        // An empty selection keeps the stored mode instead of writing null.
        if (!defaultChannelViewModeChoices.getSelectionModel().isEmpty()) {
            settings.setDefaultChannelMode((ChannelSelectorItem)defaultChannelViewModeChoices.getSelectionModel().getSelectedItem());
        }

        if (!selMediaListItemsPerPage.getSelectionModel().isEmpty()) {
            // The raw item is an Integer, and the cast unboxes it.
            settings.setMediaItemsPerPage((int) selMediaListItemsPerPage.getSelectionModel().getSelectedItem());
        }

        settings.setAudioTrackColor(1, trackColorCh1.getValue());
        settings.setAudioTrackColor(2, trackColorCh2.getValue());
        settings.setAudioTrackColor(3, trackColorCh3.getValue());
        settings.setAudioTrackColor(4, trackColorCh4.getValue());
        settings.setAudioTrackColor(5, trackColorCh5.getValue());
        settings.setAudioTrackColor(6, trackColorCh6.getValue());
        settings.setAudioTrackColor(7, trackColorCh7.getValue());
        settings.setAudioTrackColor(8, trackColorCh8.getValue());
       
        // Only the auto radio is read, since the manual radio is always its opposite.
        settings.setAutoUpdateCheckEnabled(radCheckUpdateAuto.isSelected());
        // The download directory is kept in PersistedAppStatus, not in the settings object.
        PersistedAppStatus.getInstance().setLastWavDownloadDir(txtWavDownloadDir.getText()); 
        
        // Save the settings
        settings.saveSettings();
        // Persist the custom config
        settings.saveCustomConfig();

        // close the dialog
        if (closeHandler != null) {
            // Reached only after both saves succeed; if either one throws, the exception leaves
            // handleOK and the dialog stays open.
            closeHandler.handle(event);
        }
    }

    /**
     * Check if the given data path is a writable directory, creating it if missing.
     */
    private boolean isValidDirectory(String dataPath) {
        // Blank or whitespace-only text fails before any File is built.
        if (StringUtils.isBlank(dataPath)) {
            return false;
        }
        try {
            File dir = new File(dataPath);
            if (!dir.exists()) {
                // The result of mkdirs is ignored; the checks on the next line decide, so a failed
                // create still returns false.
                dir.mkdirs();
            }
            // All three must hold. An existing read-only folder, or a regular file at the path,
            // returns false.
            return dir.exists() && dir.isDirectory() && dir.canWrite();
        } catch (Exception e) {
            // Any runtime failure from the file checks, such as a SecurityException, counts as
            // invalid.
            return false;
        }
    }

    /**
     * Action for Reset To Default Button
     */
    @FXML
    private void resetToDefault(ActionEvent event) {
        try {
            // The colours, update radios, cache limit and items per page show the reset values. Path,
            // download dir and channel mode keep their current text, and OK saves that text.
            settings.resetToDefaults();
            populateControls();
            // Cache limit and page size are outside populateControls, so they are refreshed here
            // with the same byte-to-megabyte and boxed-select steps that initialize uses.
            txtCacheSizeLimit.setText(Long.toString(settings.getCacheSizeLimit() / 1048576));
            selMediaListItemsPerPage.getSelectionModel().select(Integer.valueOf(settings.getMediaItemsPerPage()));
        } catch (Exception e) {
            // The exception text is shown as is; controls updated before the failure keep their
            // new values.
            NotificationFactory.createNotification(e.toString()).showError();
        }

    }

    /**
     * Action for Cancel Button
     * 
     * @param event
     */
    @FXML
    private void closeDialog(ActionEvent event) {
        // Cancel writes nothing back, but changes that the update radios or Reset To Default
        // already made to the shared settings stay in memory.
        if (closeHandler != null) {
            closeHandler.handle(event);
        }
    }

    /**
     * Open the app data directory in the system file explorer.
     */
    @FXML
    private void openAppDataDirInFileExplorer() {
        // Uses the stored path, not the text field, so a location typed but not yet saved with OK
        // is not opened.
        File dataDir = new File(settings.getDataPath());
        // isDirectory is false for a missing path and for a regular file; both show the error.
        if (dataDir.isDirectory()) {
            OSUtil.revealInFileBrowser(dataDir);
        } else {
            NotificationFactory.createNotification("Invalid App Data Directory Setting!").showError();
        }
    }

    /**
     * Choose Data Path for saving all the files needed by this
     * application.
     */
    @FXML
    private void chooseAppDataLocation() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choose App Data Location");
        File initialDirectory = new File(settings.getDataPath());
        // Only an existing directory is passed as the start folder; otherwise the chooser opens at
        // its default location.
        if (initialDirectory.exists() && initialDirectory.isDirectory()) {
            chooser.setInitialDirectory(initialDirectory);
        }
        // rootNode must be in a scene, since its window becomes the chooser's owner. A null result
        // means the user cancelled, and the field is left unchanged.
        File selectedDirectory = chooser.showDialog(rootNode.getScene().getWindow());
        if (selectedDirectory != null) {
            txtAppDataLocation.setText(selectedDirectory.getAbsolutePath());
        }
    }

    /**
     * Choose Wav Download Directory
     */
    @FXML
    void chooseWavDownloadDir() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Choose High-quality wav file download location");
        // Starts from the persisted directory, not from the text currently in the field.
        File initialDirectory = new File(PersistedAppStatus.getInstance().getLastWavDownloadDir());
        if (initialDirectory.exists() && initialDirectory.isDirectory()) {
            chooser.setInitialDirectory(initialDirectory);
        }
        File selectedDirectory = chooser.showDialog(rootNode.getScene().getWindow());
        if (selectedDirectory != null) {
            txtWavDownloadDir.setText(selectedDirectory.getAbsolutePath());
        }
    }

    /**
     * Clear sound files cache
     */
    @FXML
    private void clearSoundFilesCache() {	
	// Nothing is deleted unless the user confirms with OK.
	Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    	alert.setTitle("Confirm to clear sound files cache");
    	alert.setHeaderText("Clearing sound files cache.");
        alert.setContentText("Are you sure to clear local sound files cache? \nThis will delete cached audio preview files and wav files from remote sources.\nNote that this will NOT delete wav files in your local library unless they are in the same cache directory.");

    	if (alert.showAndWait().get() == ButtonType.OK){
            // delete contents of Sound File dir (cache) only
            File dir = new File(settings.getDataPath(), "soundfiles_cache");
            try {
                // FileUtils.deleteDirectory removes the soundfiles_cache folder itself along with
                // everything inside it. It returns without error if the folder does not exist.
                FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                // A failure is only logged, with no notification to the user. Files deleted before
                // the error stay deleted.
                logger.error("Exception while trying to clear SoundFiles Cache", e);
            }
    	}
    }

    @FXML
    private void setCheckForUpdateAuto() {
        // Writes to the shared settings as soon as the radio is chosen, before OK; handleOK later
        // writes the same value again from the radio state.
        settings.setAutoUpdateCheckEnabled(true);
    }
    
    @FXML
    private void setCheckForUpdateManual() {
        // Also takes effect immediately, with or without OK.
        settings.setAutoUpdateCheckEnabled(false);
    }

    @Override
    public void setOnClose(EventHandler<? super Event> handler) {
        // Only one handler is kept; a later call replaces the earlier one.
        this.closeHandler = handler;
    }
}
