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
import javafx.scene.control.TextField;

/**
 * Controller for entering and activating a product key.
 */
public class PKeyController implements ICloseable, Initializable {
	/** The product key text box */
	@FXML
	private TextField txtPKey;
	/** TurboActivate API */
	private TurboActivate turboActivate;
	/**
	 * activated is 1 after an activation that closed the dialog, and 0 after a plain close.
	 * Callers read it through getActivated.
	 */
	private EventHandler<? super Event> closeHandler;
	/** Whether the action is activated */
	private int activated = 0;
	/** SolrinoAppLicenseHelper */
	private SolrinoAppLicenseHelper licenseHelper;

	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		try {
			licenseHelper = SolrinoAppLicenseHelper.getInstance();
			turboActivate = licenseHelper.getTurboActivate();
			// Fill the product key text box with the stored key
			if (turboActivate.IsProductKeyValid()) {
				txtPKey.setText(turboActivate.GetPKey());
			}
		} catch (Exception e) {
			NotificationFactory.createNotification("Checking product key has failed: " + e.getMessage()).showError();
		}
	}

	@FXML
	private void handleActivate(ActionEvent event) {
		try {
			// Save the user provided key unless the same valid key is already stored.
			boolean is_PKey_Valid = turboActivate.IsProductKeyValid();
			// The typed key is checked and saved only when no valid key is stored or it differs
			// from the stored one.
			if ((is_PKey_Valid && !turboActivate.GetPKey().equals(txtPKey.getText())) || !is_PKey_Valid) {
				if (!turboActivate.CheckAndSavePKey(txtPKey.getText(), licenseHelper.getLicenseType())) {
					throw new Exception("The product key is not valid.");
				}
			}
			turboActivate.Activate();
			// activated is set only when a close handler exists. Without one, activation still
			// happens but getActivated stays 0.
			if (closeHandler != null) {
				activated = 1;
				closeHandler.handle(event);
			}
		} catch (Exception e) {
			NotificationFactory.createNotification("Activation failed: " + e.getMessage()).showError();
		}
	}

	/**
	 * 
	 * @param event action event
	 */
	@FXML
	private void handleClose(ActionEvent event) {
		if (closeHandler != null) {
			activated = 0;
			closeHandler.handle(event);
		}
	}

	/**
	 * Whether the app already activated
	 */
	public int getActivated() {
		return activated;
	}

	/**
	 * Implementation
	 */
	@Override
	public void setOnClose(EventHandler<? super Event> handler) {
		closeHandler = handler;
	}
}
