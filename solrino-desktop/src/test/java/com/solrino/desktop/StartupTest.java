/*
 * Starts an API server stub on a free loopback port, points solrino.server at it, copies
 * System.err into a buffer, and then starts the program headless. The tests load every FXML view
 * with both resource bundles and check that the @FXML fields are injected. They drive the
 * registration window's Activate button and read the notifications it shows. They open the main
 * window and inspect its layout, and they click through the chat page's buttons. Each UI step runs
 * on the FX thread through fx, and each wait polls through waitFor.
 */
package com.solrino.desktop;

import static com.solrino.desktop.DesktopTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.ui.controllers.MainController;
import com.solrino.desktop.ui.windows.ChatWindow;
import com.solrino.desktop.ui.windows.MainWindow;
import com.solrino.desktop.ui.windows.RegisterProductWindow;
import com.solrino.stubs.apiserver.ApiServerStub;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The program's start, headless: every view loads with its controller (both bundles), the registration
 * window answers Activate with an empty email, the main window opens as after a passed licence check, and
 * the chat page (webview/chat.html) drives ChatWindow's Java bridge.
 * user.home is a temp folder; the online source points at the API stand-in (stubs/api-server).
 */
class StartupTest {

    /**
     * Each name resolves to /ui/fxml/<name>.fxml; each view is loaded once per bundle, so the test
     * makes 20 loads.
     */
    private static final String[] VIEWS = {"splash", "register-app", "license", "aboutapp", "preferences",
            "first_time_config", "progressdlg", "audio_viewer", "LibrarySourcePane", "LibrariesNavigator"};

    private static HttpServer server;
    private static PrintStream realErr;
    /**
     * Receives everything written to System.err after start, while the same text still reaches the
     * real stream.
     */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address; "1.1.2" is passed as the version the server answers.
        server = ApiServerStub.start(0, new File("../stubs/api-server/catalogue"), "1.1.2");
        // This has to happen before startProgram, so the settings pick up the server address when
        // they are first read.
        System.setProperty("solrino.server", "http://127.0.0.1:" + server.getAddress().getPort());
        realErr = System.err;
        // Autoflush makes each println reach the log buffer at once, so a later search sees it.
        System.setErr(new PrintStream(new TeeOutputStream(realErr, log), true));
        DesktopTestSupport.startProgram();
    }

    @AfterAll
    static void stop() {
        // Restores the real stream before the server stops, so later output from this JVM no
        // longer goes into the buffer.
        System.setErr(realErr);
        server.stop(0);
    }

    @Test
    void everyViewLoadsWithItsController() throws Exception {
        for (String bundle : new String[] {"bundles/lang", "bundles/lang_mac"}) {
            for (String view : VIEWS) {
                // Each load runs on the FX thread; an exception from load or from an assertion
                // completes fx's future exceptionally and fails the test.
                fx(() -> {
                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/ui/fxml/" + view + ".fxml"));
                    // The locale comes from the program's settings, as it does when the program
                    // runs.
                    loader.setResources(ResourceBundle.getBundle(bundle, SolrinoAppSettings.getInstance().getLocale()));
                    Parent root = loader.load();
                    assertNotNull(loader.getController(), view);
                    assertFxmlFieldsSet(loader.getController(), view);
                    return root;
                });
            }
        }
    }

    @Test
    void registrationActivateWithEmptyEmailShowsTheNotificationAndTheWindowStays() throws Exception {
        // as SolriNoDesktop does: the owner is the main stage, created but not shown yet
        Stage owner = fx(() -> new Stage());
        // Show, clear the email and fire Activate all run in one FX call, so the click happens on
        // the fully shown window.
        RegisterProductWindow win = fx(() -> {
            RegisterProductWindow w = new RegisterProductWindow(new SolriNoDesktop(), owner);
            w.getStage().show();
            ((TextField) w.getStage().getScene().lookup("#txtEmail")).setText("");
            ((Button) w.getStage().getScene().lookup("#btnActivate")).fire();
            return w;
        });
        // Polls up to 20 seconds; each poll reads the texts of the showing popups on the FX
        // thread.
        waitFor(() -> notificationTexts().contains("Please input your email and product key."));
        assertTrue(fx(() -> win.getStage().isShowing()));
        // The refusal leaves the window showing and not accepted, so the user can try again.
        assertFalse(win.isAccepted());

        // with an email and a key, the licensing stand-in refuses
        fx(() -> {
            ((TextField) win.getStage().getScene().lookup("#txtEmail")).setText("user@example.com");
            ((TextField) win.getStage().getScene().lookup("#txtProdKey")).setText("AAAA-BBBB-CCCC-DDDD");
            ((Button) win.getStage().getScene().lookup("#btnActivate")).fire();
            return null;
        });
        // Only the start of the message is matched.
        waitFor(() -> notificationTexts().stream().anyMatch(t -> t.startsWith("Activation failed")));
        assertTrue(fx(() -> win.getStage().isShowing()));
        assertFalse(win.isAccepted());
        fx(() -> { win.getStage().close(); return null; });
    }

    @Test
    void mainWindowOpensBehindTheLicenceCheck() throws Exception {
        // Cleared so that the search at the end sees only this test's output.
        log.reset();
        Stage stage = fx(() -> new Stage());
        MainWindow main = fx(() -> {
            AppModel.getInstance().init(0L, false);
            MainWindow w = new MainWindow(new SolriNoDesktop(), stage);
            w.show();
            return w;
        });
        TabPane sources = fx(() -> (TabPane) stage.getScene().lookup("#tabPane"));
        // The window is ready once both source tabs, the local one and the online one, are
        // present.
        waitFor(() -> fx(() -> sources.getTabs().size()) == 2);
        // A fixed pause, because no state is polled for the background loading.
        Thread.sleep(3000); // the libraries and the first page of the selected source load in the background

        fx(() -> {
            MenuBar menuBar = (MenuBar) stage.getScene().lookup("#menuBar");
            // Fixed counts: 5 menus and 16 table columns, and every column must carry an id.
            assertEquals(5, menuBar.getMenus().size());
            List<String> names = new ArrayList<>();
            for (Tab tab : sources.getTabs()) {
                assertNotNull(tab.getContent());
                names.add(((Labeled) tab.getGraphic()).getText());
            }
            assertTrue(names.stream().anyMatch(n -> n.startsWith("Local")), names.toString());
            assertTrue(names.stream().anyMatch(n -> n.startsWith("AcmeAudio")), names.toString());
            TableView<?> table = (TableView<?>) stage.getScene().lookup("#mediaTableView");
            assertEquals(16, table.getColumns().size());
            for (TableColumn<?, ?> c : table.getColumns()) assertNotNull(c.getId());

            // The controller is a private field of MainWindow and is read by reflection.
            MainController controller = (MainController) field(main, "controller");
            assertFxmlFieldsSet(controller, "Main");
            TabPane audio = (TabPane) field(controller, "audioTabPane");
            assertTrue(audio.getTabs().isEmpty());
            assertTrue(audio.getStyleClass().contains("docked"));
            SplitPane vert = (SplitPane) field(controller, "vertSplitPane");
            // At startup the audio tab pane has no tabs and is not among the split pane's items.
            assertFalse(vert.getItems().contains(audio), "the empty audio panel is hidden at startup");
            return null;
        });
        String out = log.toString(StandardCharsets.UTF_8);
        // Any "Exception" printed to stderr while the window opened fails the test, with the whole
        // output as the message.
        assertFalse(out.contains("Exception"), out);
        fx(() -> { stage.close(); return null; });
    }

    @Test
    void chatPageDrivesTheJavaBridge() throws Exception {
        // An owner stage is shown with a scene before ChatWindow is created on it.
        Stage owner = fx(() -> { Stage s = new Stage(); s.setScene(new Scene(new StackPane(), 800, 600)); s.show(); return s; });
        ChatWindow chat = fx(() -> { ChatWindow c = new ChatWindow(owner); c.show(); return c; });
        Stage chatStage = (Stage) field(chat, "chatStage");
        WebView web = (WebView) field(chat, "webView");
        for (String button : new String[] {"minimize", "close"}) {
            // Waits for the page load to succeed and for window.javaApp to exist; this repeats on
            // each round, because reopening reloads the page.
            waitFor(() -> fx(() -> web.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                    && Boolean.TRUE.equals(web.getEngine().executeScript("!!window.javaApp"))));
            fx(() -> web.getEngine().executeScript("document.getElementById('bubble').click()"));
            // Clicking the bubble must resize the stage to 350 by 530 through the bridge.
            waitFor(() -> fx(() -> chatStage.getWidth() == 350 && chatStage.getHeight() == 530));
            fx(() -> web.getEngine().executeScript("document.getElementById('" + button + "').click()"));
            // Both the minimize and the close button must hide the stage.
            waitFor(() -> fx(() -> !chatStage.isShowing()));
            fx(() -> { chat.show(); return null; }); // reopening reloads the page
        }
        fx(() -> { chatStage.close(); owner.close(); return null; });
    }

    // ---------------------------------------------------------------------------------------------

    /** Every @FXML field of a controller (and of the controllers of its includes) is injected. */
    static void assertFxmlFieldsSet(Object controller, String view) throws Exception {
        // Walks up the class chain and stops before Object, so @FXML fields declared in
        // superclasses are checked too.
        for (Class<?> c = controller.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(FXML.class)) continue;
                f.setAccessible(true);
                Object value = f.get(controller);
                assertNotNull(value, view + ": @FXML " + f.getName());
                // A field whose name ends in "Controller" is treated as an include's controller
                // and checked recursively, with a path such as "Main/xController" in the failure
                // message.
                if (f.getName().endsWith("Controller")) assertFxmlFieldsSet(value, view + "/" + f.getName());
            }
        }
    }
}
