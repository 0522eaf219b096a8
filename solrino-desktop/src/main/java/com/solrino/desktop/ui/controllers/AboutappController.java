/*
 * Controller for a dialog whose close action hands the triggering event to a handler the owner
 * registers through setOnClose, so the owner decides how the dialog closes.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.ui.helpers.ICloseable;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;

public class AboutappController implements ICloseable, Initializable {

    private EventHandler<? super Event> closeHandler;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @Override
    public void setOnClose(EventHandler<? super Event> onCloseHandler) {
        closeHandler = onCloseHandler;
    }

    @FXML
    private void closeDialog(ActionEvent event) {
        // With no handler registered, the close button does nothing.
        if (closeHandler != null) {
            closeHandler.handle(event);
        }
    }
}
