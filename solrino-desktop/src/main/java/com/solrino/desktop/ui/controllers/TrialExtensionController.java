/*
 * Controls the trial extension dialog. The caller injects the TurboActivate instance through
 * setTurboActivate and registers a close handler. The user's text is passed to ExtendTrial with
 * the configured trial days. Success or cancel goes through finish, which records 1 or 0 for
 * getExtensionResult and then fires onClose.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolrinoAppLicenseHelper;
import com.solrino.desktop.ui.helpers.ICloseable;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.wyday.turboactivate.TurboActivate;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;

public class TrialExtensionController implements ICloseable, Initializable {

    @FXML
    TextArea txtExtension;
    private TurboActivate turboActivate;
    private int status = 0;
    /**
     * Stays 0 unless a successful extension reaches finish with 1.
     */
    private int extensionResult = 0;
    private EventHandler<? super Event> onClose;
    private SolrinoAppLicenseHelper licenseHelper;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        licenseHelper = SolrinoAppLicenseHelper.getInstance();
    }

    @Override
    public void setOnClose(EventHandler<? super Event> event) {
        onClose = event;
    }

    public void setTurboActivate(TurboActivate turboActivate) {
        this.turboActivate = turboActivate;
    }

    public int getExtensionResult() {
        return extensionResult;
    }

    @FXML
    private void extendTrial(ActionEvent e) {
        try {
            // Needs setTurboActivate to have been called first; a null instance throws
            // NullPointerException, which the catch below reports as a failed extension.
            turboActivate.ExtendTrial(txtExtension.getText(), licenseHelper.getTrialDays());
            finish(e, 1);
        } catch (Exception ex) {
            NotificationFactory.createNotification("Trial extension failed: " + ex.getMessage()).showError();
            txtExtension.requestFocus();
        }
    }

    @FXML
    private void closeDlg(ActionEvent e) {
        finish(e, 0);
    }

    private void finish(ActionEvent e, int extensionResult) {
        // The result is stored before onClose runs, so a handler that reads getExtensionResult
        // sees the new value.
        this.extensionResult = extensionResult;
        if (onClose != null) {
            onClose.handle(e);
        }
    }
}
