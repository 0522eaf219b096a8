/*
 * Controls a splash window whose only live part is a message label. The label's text is exposed as
 * a property so callers can set or bind the message.
 */
package com.solrino.desktop.ui.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

/**
 * The controller class to control the corresponding fxml window.
 */
public class SplashController implements Initializable {

    @FXML
    Pane rootPane;

    @FXML
    private Label lblMsg;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Returns the label's own text property, so it works only after FXML injection.
     */
    public StringProperty messageProperty() {
        return lblMsg.textProperty();
    }
}
