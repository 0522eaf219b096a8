/*
 * Runs the license dialog. On load it fills the form from saved settings and from the stored
 * product key. It then labels the activate button by whether the license is genuine, and otherwise
 * asks the license helper to start a trial and shows the trials left. From then on the button
 * label is the only record of license state: activateLicense reads it to choose between
 * deactivation and activation. Activation checks the form, saves a new key if needed, activates,
 * registers the user and restarts the app, and a failed registration undoes the local activation.
 * While busy is true the whole pane is disabled.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.common.CommonConsts;
import com.solrino.desktop.SolriNoDesktop;
import com.solrino.desktop.SolrinoAppLicenseHelper;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.ui.helpers.ICloseable;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.web.dto.RegisterProductApiRequest;
import com.wyday.turboactivate.NoMoreTrialsAllowedException;
import com.wyday.turboactivate.TurboActivate;
import com.wyday.turboactivate.TurboActivateException;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseController implements ICloseable, Initializable {
	private static final Logger logger = LoggerFactory.getLogger(LicenseController.class);
	@FXML
	Pane rootPane;
	/** User's email */
	@FXML
	private TextField txtEmail;
	/** License product key */
	@FXML
	private TextField txtProdKey;
	/** Just for registering */
	@FXML
	private TextField txtFirstName;
	/** Just for registering */
	@FXML
	private TextField txtLastName;
	/** Activate button */
	@FXML
	private Button btnActivate;
	/** Purchase button */
	@FXML
	private Button btnPurchaseLicense;
	/** Use trial button */
	@FXML
	private Button btnTrial;
	/** Busy indicator */
	private final BooleanProperty busy = new SimpleBooleanProperty(false);
	private EventHandler<? super Event> closeHandler;
	/** App settings */
	private SolrinoAppSettings settings;
	private SolrinoAppLicenseHelper licenseHelper;
	private TurboActivate turboActivate;
	private int trialsLeft = 0;

	/**
	 * Called to initialize a controller after its root element has been completely
	 * processed.
	 * 
	 * @param url
	 * @param bundle
	 */
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		settings = SolrinoAppSettings.getInstance();
		// After this binding, any busy.set(true) disables every control in the dialog until busy
		// is set back to false.
		rootPane.disableProperty().bind(busy);

		try {
			// Get saved values from settings
			txtEmail.setText(settings.getLicenseEmail());
			txtFirstName.setText(settings.getLicenseFirstName());
			txtLastName.setText(settings.getLicenseLastName());

			licenseHelper = SolrinoAppLicenseHelper.getInstance();
			turboActivate = licenseHelper.getTurboActivate();

			// Get saved values from cache
			if (turboActivate.IsProductKeyValid()) {
				// The key field is prefilled only when the cached key is valid; otherwise it keeps
				// its FXML default.
				txtProdKey.setText(turboActivate.GetPKey());
			}

			if (licenseHelper.isGenuine()) {
				// activateLicense compares against this exact label string, so it must match there
				// character for character or the button would always take the activation branch.
				btnActivate.setText("Dectivate");
			} else {
				btnActivate.setText("Activate");
				// The trial count is only fetched for a non-genuine license, so trialsLeft stays 0
				// when genuine. If startTrial throws NoMoreTrialsAllowedException, the catch below
				// is silent and trialsLeft also stays 0.
				trialsLeft = licenseHelper.startTrial();
				if (trialsLeft <= 0) {
					disableTrialButton();
				}

				// The trial button is optional in the FXML, so every use of it is null-checked.
				if (btnTrial != null) {
					btnTrial.setText(String.format("Use Trial(%s)", trialsLeft));
				}
			}
		} catch (NoMoreTrialsAllowedException e) {
			// DO NOT SHOW ERRORS HERE
		} catch (Exception e) {
			// Any other failure only shows a notification; fields filled before the failure keep
			// their values.
			NotificationFactory.createNotification("Checking product key has failed: " + e.getMessage()).showError();
		}
	}

	/**
	 * Builds a registration request from the form fields.
	 * 
	 * @param licenseType
	 */
	private RegisterProductApiRequest buildRequest(int licenseType) {
		// The request carries the raw field text; validity is judged later by the request's own
		// isValid checks.
		RegisterProductApiRequest request = new RegisterProductApiRequest(licenseType);
		request.setEmail(txtEmail.getText());
		request.setFirstName(txtFirstName.getText());
		request.setLastName(txtLastName.getText());
		request.setProdKey(txtProdKey.getText());
		request.setLicVer(settings.getProductId());
		request.setAppVer(settings.getAppVersion());

		return request;
	}

	/**
	 * Focuses the first invalid field of the request.
	 * 
	 * @param request
	 */
	private void focusInvalidField(RegisterProductApiRequest request) {
		// Only email and product key get focus, with email first; if the request is invalid for
		// another reason, no field is focused.
		if (!request.isValid()) {
			if (!request.isEmailValid()) {
				txtEmail.requestFocus();
			} else if (!request.isProdKeyValid()) {
				txtProdKey.requestFocus();
			}
		}
	}

	/**
	 * Restart app
	 */
	private void restartApp() {
		try {
			// close app
			if (closeHandler != null) {
				// The close handler is given a null event, so handlers must not read it.
				closeHandler.handle(null);
			}

			// Inform and restart
			NotificationFactory.createNotification("License has been deactivated. Restarting the app!").show();

			SolriNoDesktop.getInstance().restartApp();
		} catch (Exception e) {
			logger.error("Unrecoverable error has been occurred while trying to restart the app", e);

			// If restarting throws, the app exits instead of staying open in a half-deactivated
			// state.
			Platform.exit();
		}
	}

	@FXML
	private void activateLicense() {
		if (Objects.equals(btnActivate.getText(), "Dectivate")) {
			// Deactivation is remote here and the restart runs even if it failed, because
			// deactivateLicense only reports TurboActivateException and does not rethrow.
			deactivateLicense(true);

			// restart app
			restartApp();
		} else {
			RegisterProductApiRequest request = buildRequest(CommonConsts.LICENSE_TYPE_SINGLE);
			// validate fields
			if (!request.isValid()) {
				NotificationFactory.createNotification("Please input your email and product key.").showError();
				focusInvalidField(request);
				return;
			}
			// The finally block below resets busy on every path, including after restartApp.
			busy.set(true);
			// The flag stays true until activation succeeds; the catch block uses it to know
			// whether there is an activation to undo.
			boolean check_failed = true;
			try {
				boolean is_PKey_Valid = turboActivate.IsProductKeyValid();
				// The typed key is saved when no valid key is stored or the stored one differs.
				// For example, stored "A" and typed "B" saves "B", while stored "A" and typed "A"
				// skips the save.
				if ((is_PKey_Valid && !turboActivate.GetPKey().equals(txtProdKey.getText())) || !is_PKey_Valid) {
					if (!turboActivate.CheckAndSavePKey(txtProdKey.getText(), licenseHelper.getLicenseType())) {
						throw new Exception("The product key is not valid.");
					}
				}
				licenseHelper.activate();
				btnActivate.setText("Dectivate");

				// set the check flags to false
				check_failed = false;
				// Registration runs only after activation has succeeded, so a failure here leads
				// the catch block to deactivate locally.
				if (!licenseHelper.submitRegistration(request)) {
					throw new Exception("Could not register to audio-library.example");
				}

				// restart app
				restartApp();
			} catch (Exception e) {
				// deactivate license
				if (!check_failed) {
					// Local deactivation only (remote false) rolls back the activation made just
					// above.
					deactivateLicense(false);
				}

				// show the reason
				NotificationFactory.createNotification("Activation failed: " + e.getMessage()).showError();
			} finally {
				busy.set(false);
			}
		}
	}

	/**
	 * Deactivates the license and resets the activate button.
	 */
	private void deactivateLicense(boolean remote) {
		try {
			// If deactivation fails, the label keeps its deactivate text, so the next click tries
			// deactivation again.
			licenseHelper.deactivateOption(remote);
			btnActivate.setText("Activate");
		} catch (TurboActivateException e) {
			NotificationFactory.createNotification("Deactivation failed: " + e.getMessage()).showError();
		}
	}

	/**
	 * URL of purchasing app
	 */
	@FXML
	private void purchaseLicense() {
		SolriNoDesktop.getInstance().getHostServices().showDocument("http://app.audio-library.example/buy/payment.php");
	}

	/**
	 * Continue with the trial, or validate the trial extension fields when no trials are left.
	 */
	@FXML
	private void useTrial() {
		// With trials left, closing the dialog is all it takes to continue in trial mode.
		if (trialsLeft > 0) {
			if (closeHandler != null) {
				closeHandler.handle(null);
			}
		} else {
			// With no trials left, the form is checked with the trial-extension license type, and
			// the first bad field is focused.
			RegisterProductApiRequest request = buildRequest(CommonConsts.LICENSE_TYPE_TRIAL_EXT);
			// validate fields
			if (!request.isValid()) {
				NotificationFactory.createNotification("Please input your email and trial extension key.").showError();
				focusInvalidField(request);
				return;
			}
		}
	}

	/**
	 * 
	 * @param event action event
	 */
	@FXML
	private void doExit(ActionEvent event) {
		Platform.exit();
	}

	/**
	 * Open contact us page
	 */
	@FXML
	private void openContactUs() {
		SolriNoDesktop.getInstance().getHostServices().showDocument("https://www.audio-library.example/contact-us");
	}

	/**
	 * Open support email
	 */
	@FXML
	private void openSupportEmail() {
		SolriNoDesktop.getInstance().getHostServices().showDocument("mailto:support@audio-library.example");
	}

	@FXML
	private void openFbPage() {
		SolriNoDesktop.getInstance().getHostServices().showDocument("https://www.facebook.com/audiolibrary.official");
	}

	@FXML
	private void openTwitterPage() {
		SolriNoDesktop.getInstance().getHostServices().showDocument("https://www.twitter.com/AudioLibrary");
	}

	@FXML
	private void openGooglePlusPage() {
		SolriNoDesktop.getInstance().getHostServices().showDocument("https://plus.google.com/+AudioLibrary1");
	}

	/**
	 * ICloseable support
	 */
	@Override
	public void setOnClose(EventHandler<? super Event> handler) {
		// Both restartApp and useTrial call this handler only if it has been set.
		this.closeHandler = handler;
	}

	/**
	 * Disables the trial button if present.
	 */
	private void disableTrialButton() {
		// This does nothing when the FXML has no trial button.
		if (btnTrial != null) {
			btnTrial.setDisable(true);
		}
	}
}
