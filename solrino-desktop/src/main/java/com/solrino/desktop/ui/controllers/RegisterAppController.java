/*
 * Runs the license registration dialog. initialize fills the form from stored license details and
 * the activation library's saved product key. activateLicense checks and saves the key, activates,
 * then submits a registration request, undoing activation if registration fails. useTrial chooses
 * between starting a trial, extending one with a key, or enabling an evaluation, each followed by
 * registration. A busy property bound to the root pane disables the whole form during activation.
 * Successful paths close through the handler given to setOnClose, passing a null event.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.common.CommonConsts;
import com.solrino.desktop.SolrinoAppLicenseHelper;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.ui.helpers.ICloseable;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.web.dto.RegisterProductApiRequest;
import com.wyday.turboactivate.TurboActivate;
import com.wyday.turboactivate.TurboActivateException;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.HostServices;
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

/**
 * The controller class to control the corresponding fxml window.
 */
public class RegisterAppController implements ICloseable, Initializable {

    @FXML
    Pane rootPane;

    @FXML
    private TextField txtEmail;

    @FXML
    private TextField txtProdKey;

    @FXML
    private TextField txtFirstName;

    @FXML
    private TextField txtLastName;

    @FXML
    private Button btnActivate;

    @FXML
    private Button btnPurchaseLicense;

    @FXML
    private Button btnTrial;

    /**
     * Bound to rootPane's disable property in initialize, so setting it to true greys out and
     * blocks every control in the pane.
     */
    private final BooleanProperty busy = new SimpleBooleanProperty(false);


    private HostServices hostServices;

    private EventHandler<? super Event> closeHandler = null;

    private SolrinoAppSettings settings;
    
    private SolrinoAppLicenseHelper licenseHelper;

    private TurboActivate turboActivate;
    
    /**
     * Day count returned by startTrial; useTrial treats 0 or less as needing an extension key.
     */
    private int trialDaysLeft = 0;
    
    /**
     * Chooses the useTrial branch: true takes the trial path, false takes the evaluation path,
     * which enables a trial first.
     */
    private boolean trialEligible = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        settings = SolrinoAppSettings.getInstance();

        // Bound before any other work, so busy controls the whole form from the start.
        rootPane.disableProperty().bind(busy);

        try {
            txtEmail.setText(settings.getLicenseEmail());
            txtFirstName.setText(settings.getLicenseFirstName());
            txtLastName.setText(settings.getLicenseLastName());

            licenseHelper = SolrinoAppLicenseHelper.getInstance();
            turboActivate = licenseHelper.getTurboActivate();
            // The key field is filled only when the library reports a valid stored key.
            if (turboActivate.IsProductKeyValid()) {
                txtProdKey.setText(turboActivate.GetPKey());
            }

	    // Trial handling
	    if (!licenseHelper.isGenuine() && trialEligible) {
                // Runs only for a non-genuine license with trialEligible set; the returned day
                // count labels the button, so 5 gives "Use Trial(5)".
                trialDaysLeft = licenseHelper.startTrial();
                btnTrial.setText(String.format("Use Trial(%s)", trialDaysLeft));
                // With 0 or fewer days left the button is disabled.
                if (trialDaysLeft<=0)
            	    disableTrialButton();
            }
        } catch (Exception e) {
            // Any failure while reading the key or starting the trial lands here and skips the
            // rest of the try block.
            NotificationFactory.createNotification("Checking product key has failed: " + e.getMessage()).showError();
        }
    }

    public void setHostServices(HostServices hostServices) {
        this.hostServices = hostServices;
    }

    /**
     * Copies the form text as typed, plus the product id and app version from settings;
     * licenseType marks which flow the request belongs to.
     */
    private RegisterProductApiRequest buildRequest(int licenseType) {
        RegisterProductApiRequest request = new RegisterProductApiRequest(licenseType);
        request.setEmail(txtEmail.getText());
        request.setFirstName(txtFirstName.getText());
        request.setLastName(txtLastName.getText());
        request.setProdKey(txtProdKey.getText());
        request.setLicVer(settings.getProductId());
        request.setAppVer(settings.getAppVersion());
        return request;
    }

    private void focusInvalidField(RegisterProductApiRequest request) {
        // Email gets focus first; the key field gets it only when the email passes and the key
        // fails. If isValid fails for another reason, focus does not move.
        if (!request.isValid()) {
            if (!request.isEmailValid()) {
                txtEmail.requestFocus();
            } else if (!request.isProdKeyValid()) {
                txtProdKey.requestFocus();
            }
        }
    }

    @FXML
    private void activateLicense() {
        RegisterProductApiRequest request = buildRequest(CommonConsts.LICENSE_TYPE_SINGLE);
        if (!request.isValid()) {
            NotificationFactory.createNotification("Please input your email and product key.").showError();
            focusInvalidField(request);
            return;
        }

        // Set only after validation, so an invalid form never disables the pane; the finally block
        // clears it on every exit.
        busy.set(true);
        boolean activationDone = false;
        try {
            // save the key unless the same valid key is already set
            boolean keyValid = turboActivate.IsProductKeyValid();
            // Saves the typed key when no valid key is stored or the stored one differs. With ABC
            // stored and ABC typed, the save is skipped; with XYZ typed, the key is checked and
            // saved.
            if ((keyValid && !turboActivate.GetPKey().equals(txtProdKey.getText()))
                    || !keyValid) {
                // A rejected key throws before activate, so activationDone stays false and no
                // deactivate is tried.
                if (!turboActivate.CheckAndSavePKey(txtProdKey.getText(), licenseHelper.getLicenseType())) {
                    throw new Exception("The product key is not valid.");
                }
            }
            licenseHelper.activate();
            // From here on, any failure triggers a rollback in the catch block.
            activationDone = true;

            if (licenseHelper.submitRegistration(request)) {
            	if (closeHandler != null) {
                    // The handler receives a null event, so it must not rely on the event.
                    closeHandler.handle(null);
                }
            } else {
                throw new Exception("Could not register to vendor.example");
            }
        } catch (Exception e) {
            if (activationDone) {
                try {
                    // Undoes the activation when registration fails or throws, so the library is
                    // not left activated without a registration. Deactivate errors are dropped so
                    // the original message is still shown.
                    licenseHelper.deactivate();
                } catch (TurboActivateException e1) {
                    // ignore
                }
            }
            NotificationFactory.createNotification("Activation failed: " + e.getMessage()).showError();
        } finally {
            busy.set(false);
        }
    }

    @FXML
    private void purchaseLicense() {
        if (hostServices != null) {
            // Does nothing until setHostServices has supplied a value.
            hostServices.showDocument("http://app.vendor.example/buy/payment.php");
        }
    }
    
    @FXML
    private void useTrial() {
        // Set only in the extension path after extendTrial returns; it decides whether the catch
        // calls deactivate.
        boolean licenseValidated = false;
        try {
            if (trialEligible) { // trial
                // With days left, only registration is needed; at 0 or less, the key field is read
                // as a trial extension key.
                if(trialDaysLeft>0) {
                    RegisterProductApiRequest request = buildRequest(CommonConsts.LICENSE_TYPE_TRIAL); 
                    if (request.isValid()) {
                        if (licenseHelper.submitRegistration(request)) {
                            if (closeHandler != null) {
                                closeHandler.handle(null);
                            }  
                        } else {
                            throw new Exception("Could not register to vendor.example");
                        }
                    } else {
                        NotificationFactory.createNotification("Please input your email.").showError();
                        focusInvalidField(request);
                        // Early returns from inside the try still run the finally block.
                        return;
                    }
                } else { //trial ext
                    RegisterProductApiRequest request = buildRequest(CommonConsts.LICENSE_TYPE_TRIAL_EXT);     
                    if (!request.isValid()) {
                        NotificationFactory.createNotification("Please input your email and trial extension key.").showError();
                        focusInvalidField(request);
                        return;
                    }                 
                    // extend trial with the ext key
                    licenseHelper.extendTrial(request.getProdKey());
                    // Because this is set after extendTrial, a registration failure below triggers
                    // deactivate in the catch.
                    licenseValidated = true;
                    if (licenseHelper.submitRegistration(request)) {
                    	if (closeHandler != null) {
                            closeHandler.handle(null);
                        }
                    } else {
                        throw new Exception("Could not register to vendor.example");
                    }
                }
            } else { // eval
                RegisterProductApiRequest request = buildRequest(CommonConsts.LICENSE_TYPE_TRIAL); 
                if (request.isValid()) {
                    // The evaluation path enables the trial before registering; that is not rolled
                    // back if registration fails, since licenseValidated stays false.
                    licenseHelper.enableTrial();
                    if (licenseHelper.submitRegistration(request)) {
                        if (closeHandler != null) {
                            closeHandler.handle(null);
                        }  
                    } else {
                        throw new Exception("Could not register to vendor.example");
                    }
                } else {
                    NotificationFactory.createNotification("Please input your email.").showError();
                    focusInvalidField(request);
                    return;
                }
            }
        } catch (Exception e) {
            if (licenseValidated) {
                try {
                    licenseHelper.deactivate();   
                } catch (TurboActivateException e1) {
                    // ignore
                }
            }
            NotificationFactory.createNotification("Trial attempt failed: " + e.getMessage()).showError();
        } finally {
            busy.set(false);
        }
    }

    @FXML
    private void doExit(ActionEvent event) {
        // Ends the whole JavaFX application, not just this dialog.
        Platform.exit();
    }

    /**
     * Open the 'Contact us' page in a browser
     */
    @FXML
    private void openContactUs() {
        // setHostServices must have been called before this link is used.
        hostServices.showDocument("https://www.vendor.example/contact-us");
    }
    /**
     * Open the support email
     */
    @FXML
    private void openSupportEmail() {
        hostServices.showDocument("mailto:support@vendor.example");
    }

    /**
     * Open the Facebook page in a browser
     */
    @FXML
    private void openFbPage() {
        hostServices.showDocument("https://www.facebook.com/example.vendor");
    }

    /**
     * Open the Twitter page in a browser
     */
    @FXML
    private void openTwitterPage() {
        hostServices.showDocument("https://www.twitter.com/ExampleVendor");
    }

    /**
     * Open the Google+ page in a browser
     */
    @FXML
    private void openGooglePlusPage() {
        hostServices.showDocument("https://plus.google.com/+ExampleVendor");
    }

    @Override
    public void setOnClose(EventHandler<? super Event> handler) {
        this.closeHandler = handler;
    }
    
    private void disableTrialButton(){
    	btnTrial.setDisable(true);   
    }
}
