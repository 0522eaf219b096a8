package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolriNoDesktop;
import com.solrino.desktop.apiclient.SolrinoApiClient;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.ui.helpers.ICloseable;
import com.solrino.desktop.ui.helpers.NotificationFactory;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Email and password login dialog with an offline option.
 */
@Deprecated
public class LoginController implements ICloseable, Initializable {
	@FXML
	Pane rootPane;
	/** Email/Username */
	@FXML
	private TextField username;
	/** Password */
	@FXML
	private PasswordField password;
	/** Busy indicator */
	private BooleanProperty busy = new SimpleBooleanProperty(false);
	private HostServices hostServices;
	private EventHandler<? super Event> closeHandler;
	private Task loginTask;

	/**
	 * Called to initialize a controller after its root element has been completely
	 * processed.
	 * 
	 * @param url
	 * @param bundle
	 */
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		rootPane.disableProperty().bind(busy);
		hostServices = SolriNoDesktop.getInstance().getHostServices();
	}

	/**
	 * 
	 * @param event
	 * @throws Exception
	 */
	@FXML
	private void goOfflineMode(ActionEvent event) throws Exception {
		// Get shared app model, and set offline to true
		AppModel.getInstance().init(0L, true);

		if (closeHandler != null) {
			closeHandler.handle(null);
		}
	}

	/**
	 * Login surely with username and password.
	 * 
	 * @param event action event
	 */
	@FXML
	private void doLogin(ActionEvent event) {
		// Only one login task runs at a time. Clicks while one is running are ignored.
		if (loginTask == null || !loginTask.isRunning()) {
			loginTask = new Task() {
				@Override
				protected Object call() throws Exception {
					// This runs on the background thread, so busy (bound to the pane) is set on the
					// JavaFX thread. If login throws, the reset below is skipped, and the failure
					// handler clears busy instead.
					Platform.runLater(() -> busy.set(true));
					SolrinoApiClient.getInstance().login(username.getText(), password.getText());
					Platform.runLater(() -> busy.set(false));

					// Get shared app model, and set offline to false
					AppModel.getInstance().init(0L, false);
					return 1;
				}
			};
			// Task failure and success handlers run on the JavaFX application thread. Every
			// failure is reported as wrong credentials.
			loginTask.setOnFailed(failed -> {
				loginTask.getException();
				NotificationFactory.createNotification("Wrong username and password!").showError();
				busy.set(false);
			});
			loginTask.setOnSucceeded(success -> {
				if (closeHandler != null) {
					closeHandler.handle(null);
				}
			});
			new Thread(loginTask).start();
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
		hostServices.showDocument("https://www.audio-library.example/contact-us");
	}

	/**
	 * Open support email
	 */
	@FXML
	private void openSupportEmail() {
		hostServices.showDocument("mailto:support@audio-library.example");
	}

	@FXML
	private void openFbPage() {
		hostServices.showDocument("https://www.facebook.com/audiolibrary.official");
	}

	@FXML
	private void openTwitterPage() {
		hostServices.showDocument("https://www.twitter.com/AudioLibrary");
	}

	@FXML
	private void openGooglePlusPage() {
		hostServices.showDocument("https://plus.google.com/+AudioLibrary1");
	}

	/**
	 * ICloseable support
	 */
	@Override
	public void setOnClose(EventHandler<? super Event> handler) {
		this.closeHandler = handler;
	}
}
