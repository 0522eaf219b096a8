/*
 * Controls the trial dialog. On load it registers trial use through TurboActivate, shows the days
 * left and relabels the continue button to offer an extension when no days remain. Continuing
 * closes the window with result 1 while days remain; otherwise it opens the extension dialog and
 * re-reads the days. Entering a key opens the product-key dialog, and on activation it marks the
 * app genuine, sets result 2 and closes. Exiting sets result 0. Paths that finish call the handler
 * supplied through setOnClose.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolrinoAppLicenseHelper;
import com.solrino.desktop.ui.helpers.ICloseable;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.desktop.ui.windows.ModalMonitor;
import com.wyday.turboactivate.TurboActivate;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrialController implements ICloseable, Initializable {

    private static final Logger logger = LoggerFactory.getLogger(TrialController.class);

    @FXML
    Node root;

    @FXML
    Label lblMessage;

    @FXML
    Button btnContinueTrial;

    @FXML
    Button btnPKey;

    @FXML
    Button btnExit;

    /**
     * Outcome code: 0 for exit, 1 for continuing the trial, 2 after successful activation.
     */
    private int result = 0;

    private EventHandler<? super Event> onClose;

    private TurboActivate turboActivate;

    /**
     * Decides what the continue button does: above zero it closes, otherwise it opens the
     * extension dialog.
     */
    private int trialDaysRemaining = 0;
    private SolrinoAppLicenseHelper licenseHelper;

    @Override
    public void initialize(final URL url, final ResourceBundle rb) {
        licenseHelper = SolrinoAppLicenseHelper.getInstance();
        try {
            turboActivate = licenseHelper.getTurboActivate();
            // The trial is registered before the remaining days are read on the next line.
            turboActivate.UseTrial(licenseHelper.getTrialDays());
            trialDaysRemaining = turboActivate.TrialDaysRemaining(licenseHelper.getTrialDays());
            // The message is shown even for 0 or fewer days, e.g. "expiring in 0 days".
            lblMessage.setText(String.format("Your trial period will be expiring in %s days", trialDaysRemaining));
            if (trialDaysRemaining <= 0) {
                showExtendTrialButton();
            }
        } catch (Throwable e) {
            logger.error("Failed to start the trial", e);
            final Notifications notification = NotificationFactory.createNotification("Failed to start the trial: " + e.getMessage());
            notification.showError();
        }
    }


    @Override
    public void setOnClose(EventHandler<? super Event> event) {
        onClose = event;
    }

    @FXML
    private void enterProductKey(ActionEvent e) throws IOException {
        try {
            if (licenseHelper.isGenuine()) {
                licenseHelper.deactivateOption(false);
            }
            // This local result shadows the field, which is why the field is written below as
            // this.result.
            final int result = ModalMonitor.getInstance()
                .showProductKeyDialog((Stage) root.getScene().getWindow(), turboActivate);
            // Only a dialog result of 1 together with a confirmed activation closes the window;
            // any other outcome leaves it open with no message.
            if (result == 1) {
                if (turboActivate.IsActivated()) {
                    licenseHelper.setGenuine(true);
                    showContinueTrialButton();
                    this.result = 2;
                    ((Stage) root.getScene().getWindow()).close();
                    if (onClose != null) {
                        onClose.handle(e);
                    }
                }
            }
        } catch (Exception e2) {
            NotificationFactory.createNotification("Failed to activate" + e2.getMessage()).showError();
            Platform.exit();
        }
    }

    @FXML
    private void continueWithOrExtendTrial(ActionEvent e) throws IOException {
        if (trialDaysRemaining > 0) {
            result = 1;
            ((Stage) root.getScene().getWindow()).close();
            if (onClose != null) {
                onClose.handle(e);
            }
        } else {
            final int extensionResult = ModalMonitor.getInstance()
                .showTrialExtensionDialog((Stage) root.getScene().getWindow(), turboActivate);
            if (extensionResult == 1) {
                try {
                    // If this query fails, trialDaysRemaining keeps its old value of zero or less,
                    // so the button keeps offering an extension.
                    trialDaysRemaining = turboActivate.TrialDaysRemaining(licenseHelper.getTrialDays());
                } catch (Exception e1) {
                    NotificationFactory.createNotification("Failed to get the trial days remaining: " + e1.getMessage()).showError();
                }
                // After a successful extension the window stays open with the button relabeled; a
                // second press then takes the closing branch.
                if (trialDaysRemaining > 0) {
                    showContinueTrialButton();
                }
            }
        }
    }

    @FXML
    private void handleExit(ActionEvent e) {
        // Unlike the other paths, this does not close the stage itself; it only reports result 0
        // through onClose.
        result = 0;
        if (onClose != null) {
            onClose.handle(e);
        }
    }

    private void showExtendTrialButton() {
        btnContinueTrial.setText("Extend trial period");
    }

    private void showContinueTrialButton() {
        btnContinueTrial.setText("Continue using trial");
    }
}
