/*
 * Re-checks the license on request and records the outcome in result. Genuine sets 1; not genuine
 * sets -1 and closes the dialog; exiting sets 0 and closes it. An internet error or an exception
 * only shows a notification and keeps the dialog open for another try.
 */
package com.solrino.desktop.ui.controllers;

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
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class ReverifyController implements ICloseable, Initializable {

    @FXML
    Button btnReverify;

    @FXML
    Label lblDescr;

    private TurboActivate turboActivate;

    private boolean reverified = false;
    /**
     * Stays 0 until a check completes; 1 means genuine, -1 not genuine, and handleExit resets it
     * to 0.
     */
    private int result = 0;

    private EventHandler<? super Event> closeHandler = null;


    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void handleReverifyNow(ActionEvent event) {
        try {
            // Any status not listed in the switch leaves result unchanged.
            switch (turboActivate.IsGenuine()) {
                case Genuine:
                case GenuineFeaturesChanged:
                    // A genuine result does not close the dialog; only the not-genuine branch and
                    // handleExit call the close handler.
                    result = 1;
                    break;
                case NotGenuine:
                case NotGenuineInVM:
                    result = -1;
                    if (closeHandler != null) {
                        closeHandler.handle(event);
                    }
                    break;
                case InternetError:
                    NotificationFactory.createNotification("Failed to connect with the activation servers.").showError();
                    break;
            }
        }
        catch (Exception e) {
            NotificationFactory.createNotification("Failed to re-verify with the activation servers. Full error: " + e.getMessage()).showError();
            // Returns focus to the button so the user can retry.
            btnReverify.requestFocus();
        }
    }

    @FXML
    private void handleExit(ActionEvent event) {
        result = 0;
        if (closeHandler != null) {
            closeHandler.handle(event);
        }
    }

    @Override
    public void setOnClose(EventHandler<? super Event> handler) {
        this.closeHandler = handler;
    }

}
