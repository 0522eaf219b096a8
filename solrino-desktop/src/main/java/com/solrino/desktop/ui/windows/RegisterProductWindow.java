/*
 * Builds a window-modal registration dialog that stays on top and is loaded from FXML when
 * constructed; the caller shows it through getStage. The accepted flag records how the window was
 * closed: the controller's close callback sets it to true, and a close request from the window
 * frame sets it to false. Callers read isAccepted once the stage has closed.
 */
package com.solrino.desktop.ui.windows;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.ui.controllers.RegisterAppController;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registration dialog to request a product key. */
public class RegisterProductWindow {
	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterProductWindow.class);
	private final Stage stage;
	private final Scene scene;
	private final RegisterAppController controller;
	/**
	 * Stays false unless the controller's close callback runs.
	 */
	private boolean accepted = false;
	private final Application application;

	/** CTOR requires a parent.
	 * 
	 * @param application provides the host services.
	 * @param parent is the owner.
	 * @throws Exception */
	public RegisterProductWindow(Application application, Stage parent) throws Exception {
		this.application = application;
		stage = new Stage(StageStyle.DECORATED);
		stage.setAlwaysOnTop(true);
		// Window modality blocks only the parent stage and its owner chain, not every window of
		// the application.
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setResizable(false);
		stage.initOwner(parent);

		SolrinoAppSettings settings = SolrinoAppSettings.getInstance();

		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("/ui/fxml/register-app.fxml"));
		loader.setResources(settings.getResourceBundle());

		Parent root = (Parent) loader.load();
		controller = (RegisterAppController) loader.getController();
		// Stage.close does not fire onCloseRequest, so the true set here survives the close.
		controller.setOnClose(event -> {
			accepted = true;
			stage.close();
		});

		// Gives the controller host services, which can open pages in the system browser.
		controller.setHostServices(application.getHostServices());
		// Only a close request from outside, such as the title-bar button, reaches this handler,
		// and it marks the dialog as not accepted.
		stage.setOnCloseRequest(event -> {
			accepted = false;
		});

		scene = new Scene(root, 580, 420);

		stage.setScene(scene);
		Image icon32 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-32.png"));
		Image icon64 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-64.png"));
		Image icon128 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-128.png"));
		Image icon256 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-256.png"));
		Image icon512 = new Image(this.getClass().getResourceAsStream("/ui/images/favicon-512.png"));
		stage.getIcons().addAll(icon32, icon64, icon128, icon256, icon512);

		stage.sizeToScene();
		stage.setTitle("Register to acmeaudio.example");
	}

	/** Has the user accepted the settings. */
	public boolean isAccepted() {
		return accepted;
	}

	/** accessor for <em>stage()</em>. */
	public Stage getStage() {
		return stage;
	}
}
