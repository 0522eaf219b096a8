package com.solrino.desktop.ui.windows;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.models.PersistedAppStatus;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import proguard.annotation.KeepClassMembers;

/** Launches the Chatbox webview chatbox.
 */
public class ChatWindow {
    private static final Logger logger = LoggerFactory.getLogger(ChatWindow.class);
    private final Stage ownerStage;
    private final Stage chatStage;
    private final Scene scene;
    private final StackPane root;
    private final WebView webView;
    private final JsInterfaceObj jsInterface = new JsInterfaceObj();
    /** This gets set to true when the webview load fails for any reason. */
    private boolean loadFailed = false;
    /** This determines if the window can be moved. */
    private boolean dragging = false;
    /** Track the Chat Window's bottom-right edge location, so that it can always be placed there, both when the window gets resized,
     * and when the chat bubble is clicked, the window changes sizes and then changes back to a bubble.
     * */
    private Double rightEdge = null;
    private Double bottomEdge = null;
    /** Used to track where in the WebView the mouse got clicked, to translate that to where the move event came from. */
    private Double dragOffsetX;
    private Double dragOffsetY;


    private BooleanProperty pageLoaded = new SimpleBooleanProperty(false);


    public ChatWindow(Stage parentStage) {
        // A transparent, undecorated stage with an empty background, so only what the page paints
        // is visible. With no title bar, moving it relies on the drag handlers below.
        chatStage = new Stage(StageStyle.TRANSPARENT);
        chatStage.initModality(Modality.NONE);
        chatStage.setResizable(false);
        chatStage.initOwner(parentStage);
        this.ownerStage = parentStage;

        SolrinoAppSettings.getInstance();

        root = new StackPane();
        root.setBackground(Background.EMPTY);
        // 200x200 is only the first size; the page later resizes the stage through javaApp
        // callbacks.
        scene = new Scene(root, 200, 200);
        chatStage.setScene(scene);

        // Set the window icon.
        Image smallLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-32.png"));
        Image mediumLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-64.png"));
        Image largeLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-128.png"));
        Image xLargeLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-256.png"));
        Image xxLargeLogo = new Image(getClass().getResourceAsStream("/ui/images/favicon-512.png"));
        chatStage.getIcons().addAll(smallLogo, mediumLogo, largeLogo, xLargeLogo, xxLargeLogo);

        // Create the WebView
        webView = new WebView();
        webView.setContextMenuEnabled(false);
        root.getChildren().add(webView);
        AnchorPane.setTopAnchor(webView, 0.0);
        AnchorPane.setRightAnchor(webView, 0.0);
        AnchorPane.setBottomAnchor(webView, 0.0);
        AnchorPane.setLeftAnchor(webView, 0.0);

        WebEngine webEngine = webView.getEngine();
        webEngine.setJavaScriptEnabled(true);
        webEngine.setOnError(event -> {
            loadFailed = true;
            logger.error("Webview error: " + event.getMessage(), event.getException());
        });
        // Each successfully loaded document gets a new window object, so javaApp has to be set on
        // it again.
        webEngine.getLoadWorker()
                .stateProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (newValue == Worker.State.SUCCEEDED) {
                        pageLoaded.set(true);
                        injectJsInterface();
                    } else {
                        pageLoaded.set(false);
                    }
                });
        webEngine.getLoadWorker()
                .exceptionProperty()
                .addListener((observable, oldValue, newValue) -> logger.error("Webview error: " + newValue.getMessage(), newValue));
        // Status changes and document changes also re-inject, so javaApp is present as early as
        // possible on each page.
        webEngine.setOnStatusChanged(event -> {
            logger.info("Webview status changed: " + event.toString());
            injectJsInterface();
        });
        webEngine.documentProperty()
                .addListener((observable, oldValue, newValue) -> {
                    logger.info("Webview document changed");
                    injectJsInterface();
                });
        // The page is a classpath resource; if it is missing, getResource returns null and
        // construction fails here.
        webEngine.load(getClass().getResource("/webview/chat.html").toExternalForm());

        chatStage.sizeToScene();
        chatStage.setTitle("Chat with Audiovault Librarian");

        // Keep the bottom-right of the window fixed in place.
        ChangeListener<Number> chatboxSizeChangedListener = (observable, oldValue, newValue) -> {
            if (rightEdge == null || bottomEdge == null) return; // first sizing on show(), before placeNearOwner
            // rightEdge and bottomEdge are unboxed here, so moveTo must have set them before any
            // width or height change. The window then grows or shrinks up and to the left.
            chatStage.setX(rightEdge - chatStage.getWidth());
            chatStage.setY(bottomEdge - chatStage.getHeight());
        };
        chatStage.widthProperty().addListener(chatboxSizeChangedListener);
        chatStage.heightProperty().addListener(chatboxSizeChangedListener);
        chatStage.setOnCloseRequest(event -> PersistedAppStatus.getInstance().setChatWindowOpened(false));

        // Marked open when built and on each show; only a close request resets this flag. The
        // page's close and minimize buttons close the stage through a close request.
        PersistedAppStatus.getInstance().setChatWindowOpened(true);

        /// Drag support.
        webView.setOnMousePressed(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                // Scene coordinates of the press, which is how far the cursor sits inside the
                // window. For example, a press at (20, 10) followed by a drag to screen (500, 300)
                // puts the top-left corner at (480, 290).
                dragOffsetX = event.getSceneX();
                dragOffsetY = event.getSceneY();
                dragging = true;
            }
        });
        webView.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getButton() == MouseButton.PRIMARY) {
                    dragging = false;
                }
            }
        });
        webView.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getButton() == MouseButton.PRIMARY || dragging) {
                    moveTo(event.getScreenX() - dragOffsetX, event.getScreenY() - dragOffsetY);
                }
            }
        });
    }

    /**
     * Tell the Javascript context to invoke Java method calls in this object.
     * The java object is injected as a member of the "window" object.
     */
    private void injectJsInterface() {
        logger.debug("setting jsAppObj");
        // executeScript("window") returns the page's global object as a JSObject.
        JSObject win = (JSObject) webView.getEngine().executeScript("window");
        win.setMember("javaApp", jsInterface);
    }

    /** Callback to Java from Javascript through jsInterface member. */
    @KeepClassMembers()  // Hint to the proguard code obfuscator to leave these methods as-is when creating the result jar.
    public class JsInterfaceObj {
        /**
         * The page calls these methods through window.javaApp by their names, so renaming any of
         * them breaks the page.
         */
        public void log(Object log) {
            logger.debug(log.toString());
        }
        public void onChatButtonAppeared() {
            logger.debug("Chat button appeared");
            // The fixed chat size; the size listener keeps the bottom-right corner where it was.
            chatStage.setWidth(350);
            chatStage.setHeight(530);
        }
        public void onChatBoxOpened() {
            logger.debug("Chatbox opened");
            chatStage.setWidth(350);
            chatStage.setHeight(530);
        }
        public void onChatBoxMinimized() {
            logger.debug("Chatbox minimized");
            // Minimizing closes the stage; show() reloads the page when it is reopened.
            chatStage.fireEvent(new WindowEvent(chatStage, WindowEvent.WINDOW_CLOSE_REQUEST));
        }
        public void onCloseClicked() {
            logger.debug("Closing Chatbox");
            chatStage.fireEvent(new WindowEvent(chatStage, WindowEvent.WINDOW_CLOSE_REQUEST));
        }
        public void setScreenSize(Double screenWidth, Double screenHeight) {
            logger.debug("Chat window size changing.");
            // Skipped unless both sizes are given, so a partial call leaves the window as it is.
            if (screenWidth!=null && screenHeight!=null) {
                chatStage.setWidth(screenWidth);
                chatStage.setHeight(screenHeight);
            }
        }
    }

    public void show() {
        chatStage.show();
        PersistedAppStatus.getInstance().setChatWindowOpened(true);
        // Reloading on every show restarts the page, which triggers the javaApp injection again.
        webView.getEngine().reload();
        // Place the window at the bottom-right corner of the parent stage. The chat should appear near the chat bubble.
        if (dragOffsetX==null && dragOffsetY==null) {
            // dragOffsetX is set by any primary press in the web view; after that, the window
            // stays wherever it was left.
            placeNearOwner();
        }
    }

    /** Move the top-left corner of the chat window to the location specified and remember its bottom-right edge. */
    private void moveTo(double x, double y) {
        chatStage.setX(x);
        chatStage.setY(y);
        // Keeps the bottom-right corner so later resizes can hold it in place.
        rightEdge = x + chatStage.getWidth();
        bottomEdge = y + chatStage.getHeight();
    }

    /** Place the chat window near the bottom right corner of the main window, keeping it within the screen width. */
    private void placeNearOwner() {
        // The chat's left edge sits 5 px inside the owner's right edge, and its bottom sits 5 px
        // above the owner's bottom. For example, an owner at x 100 with width 1200 gives x 1295.
        double x = ownerStage.getX() + ownerStage.getWidth()-5;
        double y = ownerStage.getY() + ownerStage.getHeight()-chatStage.getHeight()-5;

        // If part of the chatStage is offscreen to the right, move it leftward to be fully within the screen bounds.
        Rectangle2D screenRect = Screen.getPrimary().getVisualBounds();
        // Only the primary screen's width is checked. For example, 1295 + 350 > 1600 moves the
        // chat to 100 + 1200 - 350 - 5 = 945, inside the owner.
        if (x + chatStage.getWidth() > screenRect.getWidth()) {
            x = ownerStage.getX() + ownerStage.getWidth() - chatStage.getWidth() - 5;
        }
        moveTo(x, y);
    }
}
