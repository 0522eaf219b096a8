/*
 * Builds the main stage from Main.fxml with localized resources, and sizes it from the saved
 * dimensions or from the primary screen. It also sets the icons and a versioned title. The
 * constructor only prepares the stage. Calling show displays it, saves the scene size on every
 * resize through PersistedAppStatus, and then asks the controller to refresh libraries and run its
 * startup step. The next launch therefore reopens at the last saved size.
 */
package com.solrino.desktop.ui.windows;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.ui.controllers.MainController;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainWindow {
    private static final Logger logger = LoggerFactory.getLogger(MainWindow.class);
    private final Application application;
    private final Stage stage;
    private final Scene scene;
    private final MainController controller;

    public MainWindow(Application application, Stage stage) throws Exception {
        this.application = application;
        this.stage = stage;

        SolrinoAppSettings settings = SolrinoAppSettings.getInstance();

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/ui/fxml/Main.fxml"));
        loader.setResources(settings.getResourceBundle());
        Pane mainRoot = loader.load();
        // The controller exists only after load(), so it is fetched and given the application
        // here.
        controller = loader.getController();
        controller.setApplication(application);

        double stageWidth = PersistedAppStatus.getInstance().getMainWindowWidth();
        double stageHeight = PersistedAppStatus.getInstance().getMainWindowHeight();
        // Double.MIN_VALUE marks a size never saved. In that case the window takes 80% of the
        // visual width and 90% of the height, so a 1920×1080 area gives 1536×972.
        if (stageWidth==Double.MIN_VALUE || stageHeight==Double.MIN_VALUE) {
            Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
            stageWidth = visualBounds.getWidth() * 0.8;
            stageHeight = visualBounds.getHeight() * 0.9;
        }

        // The scene size is restored here, not the stage size, which matches the scene width and
        // height that the listeners save.
        scene = new Scene(mainRoot, stageWidth, stageHeight);

        stage.setMinWidth(1170);
        stage.setMinHeight(600);

        stage.setScene(scene);

        // Set the window icon.
        Image smallLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-32.png"));
        Image mediumLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-64.png"));
        Image largeLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-128.png"));
        Image xLargeLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-256.png"));
        Image xxLargeLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-512.png"));
        stage.getIcons().addAll(smallLogo, mediumLogo, largeLogo, xLargeLogo, xxLargeLogo);

        stage.setTitle(String.format("Audiovault version %s", settings.getAppVersion()));
    }

    public void show() {
        stage.show();

        stage.centerOnScreen();

        // Only positive values are saved, so a width of zero never replaces the stored one.
        scene.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue!=null && newValue.doubleValue()>0) {
                    PersistedAppStatus.getInstance().setMainWindowWidth(newValue.doubleValue());
                }
            }
        });
        scene.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (newValue!=null && newValue.doubleValue()>0) {
                    PersistedAppStatus.getInstance().setMainWindowHeight(newValue.doubleValue());
                }
            }
        });
        // Libraries are refreshed before onStartup, once the stage is shown and the size listeners
        // are attached.
        controller.refreshLibraries();
        controller.onStartup();
    }

    /**
     * The stored size stays as the listeners last reported it.
     */
    public void close() {
        stage.close();
    }


}
