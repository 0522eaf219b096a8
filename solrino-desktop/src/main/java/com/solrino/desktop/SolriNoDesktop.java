package com.solrino.desktop;

import com.solrino.common.CommonConsts;
import com.solrino.desktop.exceptions.InternetException;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.ui.controllers.SplashController;
import com.solrino.desktop.ui.windows.MainWindow;
import com.solrino.desktop.ui.windows.ModalMonitor;
import com.solrino.desktop.ui.windows.RegisterProductWindow;
import com.solrino.web.dto.RegisterProductApiRequest;
import com.wyday.turboactivate.TurboActivate;
import com.wyday.turboactivate.TurboActivateException;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

public class SolriNoDesktop extends Application
{
	/*
	 * Statics
	 */
	private static final Logger               logger      = LoggerFactory.getLogger(SolriNoDesktop.class);
	private static SolriNoDesktop           instance    = null;
	private static ApplicationContext         springContext;

	/*
	 * Members
	 */
	private MainWindow                        mainWindow;
	private Stage                             primaryStage;
	private SolrinoAppSettings              settings;
	private SolrinoAppLicenseHelper         licenseHelper;

	/* Splash Screen */
	private Stage                             splashStage;
	private StringProperty                    statusMessage;



	public static void main(String[] args)
	{
		System.setProperty("prism.lcdtext", "false");
		/*
		 * Launch FX App
		 */
		Application.launch(args);
	}

	public static ApplicationContext getSpringContext()
	{
		return springContext;
	}

	public static SolriNoDesktop getInstance()
	{
		return instance;
	}


	@Override
	public void start(Stage stage) throws Exception
	{
		instance = this;
		try {
			settings = SolrinoAppSettings.getInstance();
			licenseHelper = SolrinoAppLicenseHelper.getInstance();
		} catch (Exception e) {
			logger.error("Failed to read application settings.", e);
			ModalMonitor.getInstance().showExceptionDialog(e, "Fatal error! Could not read the application settings!");
			Platform.exit();
			return;
		}

		startWithSplash(stage);
	}


	/*
	 * Splash methods
	 * Loads the splash stage and controller and displays it. It also sets an internal StringProperty which can be
	 * set externally to change status message and thus indicate progress to the end-user
	 */

	void initSpringContext()
	{
		if (springContext == null)
			springContext = new GenericXmlApplicationContext("spring.xml");
	}

	/**
	 * Show the splash screen while the main application loads. The splash screen is implemented with
	 * its own stage and scene.
	 * @param stage
	 * @throws IOException
	 */
	void showSplash(Stage stage) throws IOException
	{
		splashStage = stage;
		splashStage.initStyle(StageStyle.UNDECORATED);
		splashStage.setResizable(false);

		final FXMLLoader loader = new FXMLLoader(getClass().getResource("/ui/fxml/splash.fxml"));
		loader.setResources(ResourceBundle.getBundle("bundles/lang", settings.getLocale()));
		Parent splash = loader.load();
		SplashController splashController = loader.getController();

		// underneath the splash screen should be transparent
		final Scene scene = new Scene(splash, 600, 400);
		scene.setFill(Color.TRANSPARENT);
		splashStage.setScene(scene);

		// set the icon
		Image small   = new Image(getClass().getResourceAsStream("/ui/images/favicon-32.png"));
		Image medium  = new Image(getClass().getResourceAsStream("/ui/images/favicon-64.png"));
		Image large   = new Image(getClass().getResourceAsStream("/ui/images/favicon-128.png"));
		Image xlarge  = new Image(getClass().getResourceAsStream("/ui/images/favicon-256.png"));
		Image xxlarge = new Image(getClass().getResourceAsStream("/ui/images/favicon-512.png"));
		splashStage.getIcons().addAll(small, medium, large, xlarge, xxlarge);

		splashStage.sizeToScene();

		// center onscreen
		splashStage.centerOnScreen();

		// bind status messages
		statusMessage = splashController.messageProperty();

		splashStage.show();
		splashStage.toFront();
	}


	void closeSplash()
	{
		splashStage.close();
		splashStage = null;
	}



	private void checkLicense() throws Exception
	{
		final TurboActivate ta = licenseHelper.getTurboActivate();

		// verify the genuineness only on already present license
		if (!licenseHelper.isGenuine() && ta.IsActivated()) {
			licenseHelper.verifyGenuine();
		}

		// if genuine license
		if (licenseHelper.isGenuine() && StringUtils.isNotBlank(settings.getLicenseEmail())) {
			final RegisterProductApiRequest req = new RegisterProductApiRequest(CommonConsts.LICENSE_TYPE_SINGLE);
			req.setEmail(settings.getLicenseEmail());
			req.setFirstName(settings.getLicenseFirstName());
			req.setLastName(settings.getLicenseLastName());
			req.setLicVer(settings.getProductId());
			req.setAppVer(settings.getAppVersion());
			req.setProdKey(licenseHelper.getTurboActivate().GetPKey());
			if (!licenseHelper.submitRegistration(req)) {
				throw new InternetException("Failed to connect mediashop.example server. Please check your internet connection.");
			}
		}
	}


	private boolean registerProduct(boolean isMandatory)
	{
		if (isMandatory) {
			try {
				final RegisterProductWindow regWin = new RegisterProductWindow(this, primaryStage);
				regWin.getStage().centerOnScreen();
				regWin.getStage().showAndWait();
				return regWin.isAccepted();
			} catch (Exception ex) {
				logger.error("Failed to register product.", ex);
				ModalMonitor.getInstance().showErrorAlert(null, "Failed to register product: " + ex.getMessage());
			}
			return false;
		}
		else {
			return true;
		}
	}


	private void createMainWindow() throws Exception
	{
		primaryStage.setOnCloseRequest(event -> {
			AppAsyncTasksMonitor.getInstance().stopAutoSave();
			Platform.exit();
		});
		mainWindow = new MainWindow(this, primaryStage);
		mainWindow.show();
	}


	public void restartApp() throws Exception
	{
		// stop the autosave!
		AppAsyncTasksMonitor.getInstance().stopAutoSave();
		mainWindow.close();
		// restart the main window
		Platform.runLater(() -> {
			try {
				startWithSplash(new Stage());
			} catch (Exception e) {
				ModalMonitor.getInstance().showExceptionDialog(e, "Critical Failure: Failed to restart the app.");
				Platform.exit();
			}
		});
	}


	private void startWithSplash(Stage stage) throws Exception
	{
		/*
		 * The startup work runs in the OnShown handler of the splash stage,
		 * so the splash is visible while the app is being initialized.
		 */
		// when the primaryStage shows up
		stage.setOnShown(event -> {
			try {
				/*
				 * Let's check if first time configuration is needed
				 * (no data path configured yet).
				 */
				if (StringUtils.isBlank(settings.getDataPath())) {
					statusMessage.set("First time app configuration...");
					ModalMonitor.getInstance().showFirstTimeConfigDialog(stage);
				}
				statusMessage.set("Initializing Application Context...");
				new Thread(() -> {
					try {
						initSpringContext();
						Platform.runLater(() -> {
							try {
								statusMessage.set("Checking license...");
								checkLicense();
								/*
								 * If we arrived here with no exceptions, then we can create the real stage
								 */
								primaryStage = new Stage(StageStyle.DECORATED);
								/*
								 * Register the product, if necessary
								 */
								if (registerProduct(!licenseHelper.isGenuine())) {
									/*
									 * If genuine OR trial, continue
									 */
									if (licenseHelper.isGenuine() || licenseHelper.isTrialActive()) {
										AppModel.getInstance().init(Long.valueOf(0), /*offline*/ false);
										createMainWindow();
									}
								}
								// close splash when app loads
								closeSplash();
							} catch (InternetException e) {
								ModalMonitor.getInstance().showErrorAlert("Internet Error", e.getMessage());
								if (stage != null && stage.isShowing()) {
									stage.close();
								}
								Platform.exit();
							} catch (TurboActivateException e) {
								ModalMonitor.getInstance().showExceptionDialog(e, "Failed to check license of the app!");
								if (stage != null && stage.isShowing()) {
									stage.close();
								}
								Platform.exit();
							} catch (Exception e) {
								logger.error("FATAL error: ", e);
								ModalMonitor.getInstance().showExceptionDialog(e, "Fatal error! Could not initialize the app context!");
								if (stage != null && stage.isShowing()) {
									stage.close();
								}
								Platform.exit();
							}
						});
					} catch (Exception e) {
						Platform.runLater(() -> {
							logger.error("Failed to initialize Spring Context!", e);
							ModalMonitor.getInstance().showExceptionDialog(e, "Fatal error! Could not initialize the app context!");
							if (stage != null && stage.isShowing()) {
								stage.close();
							}
							Platform.exit();
						});
					}
				}).start();
			} catch (IOException e) {
				logger.error("FATAL error: ", e);
				ModalMonitor.getInstance().showExceptionDialog(e, "Fatal error! Could not initialize the app context!");
				Platform.exit();
			}
		});

		/*
		 * Show the splash screen
		 * The rest of the startup runs once it is shown.
		 */
		showSplash(stage);
	}

} // class
