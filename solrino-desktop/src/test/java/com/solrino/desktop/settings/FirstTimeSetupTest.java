/*
 * Runs the program's own start on the JavaFX thread against a temporary user.home whose settings
 * file has an empty app.data.path, and checks that the first-time configuration dialog opens while
 * the licence window does not yet. The test then types a folder into the dialog, fires its OK
 * button and waits for the licence window as proof the start went on. Finally it reads the
 * settings file back and checks that the chosen folder was stored, that custom.properties and the
 * local database file were created in it, and that the dialog closed.
 */
package com.solrino.desktop.settings;

import static com.solrino.desktop.DesktopTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solrino.desktop.SolriNoDesktop;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** The program's own start with an empty app.data.path: first_time_config comes before the licence check. */
class FirstTimeSetupTest {

    /**
     * Finds a showing Stage by its exact title, or null; it reads the toolkit's window list, so
     * callers run it inside fx.
     */
    private static Stage showing(String title) {
        return (Stage) Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().orElse(null);
    }

    @Test
    void anEmptyDataPathAsksForTheFolderStoresItAndTheStartGoesOn() throws Exception {
        Path home = Files.createTempDirectory("solrino-first-time-home");
        // user.home is redirected before the start so the program reads the settings file written
        // just below.
        System.setProperty("user.home", home.toString());
        Path settingsFile = Files.createDirectories(home.resolve("solrino")).resolve("desktop.properties");
        // The empty app.data.path is what leads the start to the first-time dialog; the en_US
        // locale keeps the titles and the OK text the test looks for in English.
        Files.writeString(settingsFile, "app.data.path =\napp.ui.locale = en_US\n");
        Path chosen = home.resolve("sounds-data");

        // startup brings up the toolkit without an Application subclass; with implicit exit off,
        // closing the dialog does not shut the toolkit down while the start goes on.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
        Platform.runLater(() -> {
            try {
                // start is called directly on the FX thread; its checked exceptions are rethrown
                // unchecked because runLater takes a Runnable.
                new SolriNoDesktop().start(new Stage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        waitFor(() -> fx(() -> showing("First-time Application Configuration") != null));
        Stage dialog = fx(() -> showing("First-time Application Configuration"));
        // The licence window still being absent here shows the setup dialog comes first.
        assertNull(fx(() -> showing("Register to acmeaudio.example")), "the licence check waits");

        fx(() -> {
            ((TextField) dialog.getScene().lookup("#txtAppDataLocation")).setText(chosen.toString());
            Button ok = (Button) dialog.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> "OK".equals(((Button) b).getText())).findFirst().get();
            // OK is fired in a later FX pulse, so this fx call returns before whatever OK opens
            // can hold the FX thread.
            Platform.runLater(ok::fire);
            return null;
        });
        // The licence window appearing shows the start continued past the setup dialog.
        waitFor(() -> fx(() -> showing("Register to acmeaudio.example") != null)); // the licence check, refused by the stand-in

        // The file is parsed with Properties, so the check matches how the settings are read
        // rather than the file's raw text.
        Properties stored = new Properties();
        try (Reader r = Files.newBufferedReader(settingsFile)) {
            stored.load(r);
        }
        assertEquals(chosen.toString(), stored.getProperty("app.data.path"));
        assertTrue(Files.isRegularFile(chosen.resolve("custom.properties")));
        assertTrue(Files.isRegularFile(chosen.resolve("localdb.mv.db")), "the database in the chosen folder");
        // The dialog has closed once its OK was handled.
        assertFalse(fx(dialog::isShowing));
    }
}
