/*
 * Lets the user choose the application's data directory by typing it or picking it in a directory
 * chooser, and stores it in the shared settings singleton. The field is filled from the settings
 * at initialize time. On OK the path is created if missing and checked, then saved and the
 * configuration reloaded, all before the owner's close handler runs.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.ui.helpers.ICloseable;
import com.solrino.desktop.ui.helpers.NotificationFactory;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import org.apache.commons.lang3.StringUtils;

public class FirstTimeConfigController implements ICloseable, Initializable {

    @FXML
    private VBox rootNode;
    @FXML
    private TextField txtAppDataLocation;

    SolrinoAppSettings settings;

    private EventHandler<? super Event> closeHandler;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        settings = SolrinoAppSettings.getInstance();
        // A null or blank stored path shows as an empty field.
        txtAppDataLocation.setText(StringUtils.isBlank(settings.getDataPath()) ? "" : settings.getDataPath());
    }

    @FXML
    private void chooseAppDataLocation() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Choose App Data Location");
        // The chooser opens at the stored path only when that path is an existing directory;
        // otherwise the platform default is used.
        if (!StringUtils.isBlank(settings.getDataPath())) {
            File initDir = new File(settings.getDataPath());
            if (initDir.exists() && initDir.isDirectory())
                directoryChooser.setInitialDirectory(initDir);
        }
        File f = directoryChooser.showDialog(rootNode.getScene().getWindow());
        // A null result means the user cancelled, so the field keeps its text.
        if (f != null) {
            txtAppDataLocation.setText(f.getAbsolutePath());
        }
    }

    @FXML
    private void handleOK(ActionEvent event) throws Exception {
        File dataPath = new File(txtAppDataLocation.getText());
        // Missing directories, parents included, are created first, so the check below judges the
        // path as it now stands.
        if (!dataPath.exists()) dataPath.mkdirs();
        // A path that is a file, could not be created, or is not writable shows an error and keeps
        // the dialog open without touching the settings.
        if (!dataPath.exists() || !dataPath.isDirectory() || !dataPath.canWrite()) {
            NotificationFactory.createNotification(
                    "Given App Data Location Directory is not valid! Please input a valid directory location."
            ).showError();
            return;
        }
        settings.setDataPath(txtAppDataLocation.getText());
        settings.saveSettings();
        settings.saveCustomConfig();

        settings.reloadConfigs();
        if (closeHandler != null) {
            closeHandler.handle(event);
        }
    }

    @Override
    public void setOnClose(EventHandler<? super Event> onCloseHandler) {
        closeHandler = onCloseHandler;
    }
}
