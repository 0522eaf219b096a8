/*
 * Drives the main window's menu jobs end to end through the real UI. The tests run in method-name
 * order because they share one main window, one data folder and one list of opened addresses: b_
 * expects what a_ stored, and i_ ends the toolkit, so it runs last. Setup starts the online test
 * support, opens the main window, selects source 100 and swaps the delegate inside the program's
 * HostServices so showDocument only appends to shown. Each test opens windows with menu, finds
 * them with window, clicks with press, and reads the stored preferences back from
 * custom.properties with custom.
 */
package com.solrino.desktop.settings;

import static com.solrino.desktop.DesktopTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.OnlineTestSupport;
import com.solrino.desktop.SolriNoDesktop;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.LibSourceFactory;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.services.LocalAudioFilesManager;
import com.solrino.desktop.ui.controllers.MainController;
import com.solrino.desktop.ui.viewmodels.ChannelSelectorItem;
import com.solrino.desktop.ui.windows.ChatWindow;
import com.solrino.desktop.ui.windows.MainWindow;
import com.solrino.web.dto.MediaSearchCriteria;
import com.solrino.web.dto.MediaSearchCriteria.SearchTypes;
import com.sun.javafx.application.HostServicesDelegate;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Issue 9's jobs from the main window's menus, behind the licence check: Preferences, About, the licence dialog,
 * Chat, Website, Reveal Download Folder, the autosave of the UI state and Exit (last: it ends the toolkit).
 * HostServices keeps the program's own object; only its delegate records the addresses instead of starting a browser.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class PreferencesAndHelpJobsTest {

    /**
     * Addresses passed to showDocument, in call order; a CopyOnWriteArrayList because the delegate
     * adds to it on the FX thread while the test thread reads and clears it.
     */
    private static final List<String> shown = new CopyOnWriteArrayList<>();
    /**
     * Controller of the open main window; h_ replaces it when it builds a new main window.
     */
    private static MainController main;
    private static Stage mainStage;
    private static SolrinoAppSettings settings;
    /**
     * The data folder from settings, under which custom.properties and soundfiles_cache are
     * resolved.
     */
    private static Path data;
    /**
     * The source with id 100, selected in setup and searched in a_ and c_.
     */
    private static ILibSource online;

    @BeforeAll
    static void mainWindowBehindTheLicenceCheck() throws Exception {
        OnlineTestSupport.start("1.1.2");
        main = openMainWindow();
        mainStage = fx(() -> (Stage) ((Node) field(main, "rootBorderPane")).getScene().getWindow());
        settings = SolrinoAppSettings.getInstance();
        data = Path.of(settings.getDataPath());
        online = LibSourceFactory.findSourceById(100);
        // Selecting the source on the FX thread makes later model calls act on it.
        fx(() -> { AppModel.getInstance().setSelectedLibSource(online); return null; }); // the AcmeAudio tab

        Application app = field(main, "application");
        // The static instance field is set by reflection to the Application the controller holds,
        // as start would set it, so code that reaches the program through that field finds this
        // Application.
        Field instance = SolriNoDesktop.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, app); // as SolriNoDesktop.start sets it
        // Replacing the private delegate keeps the Application's own HostServices object while
        // routing showDocument into shown; the other two methods return empty strings.
        Field delegate = HostServices.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        delegate.set(app.getHostServices(), new HostServicesDelegate() {
            @Override public String getCodeBase() { return ""; }
            @Override public String getDocumentBase() { return ""; }
            @Override public void showDocument(String uri) { shown.add(uri); }
        });
    }

    // ---------------------------------------------------------------------------------------------

    /** Fires a menu item of the main window as a click does; a modal dialog it opens waits in its own loop. */
    private static void menu(String text) throws Exception {
        // Items are matched by text with underscores removed, so a label carrying a mnemonic
        // marker such as E_xit matches Exit; a null text counts as empty.
        MenuItem item = fx(() -> {
            for (Menu m : ((MenuBar) field(main, "menuBar")).getMenus()) {
                for (MenuItem i : m.getItems()) if (text.equals(Objects.toString(i.getText(), "").replace("_", ""))) return i;
            }
            return null;
        });
        assertNotNull(item, text);
        // The item fires in a later FX pulse outside the fx call, so a modal dialog's nested loop
        // does not keep menu from returning.
        Platform.runLater(item::fire);
    }

    /**
     * Waits until a showing Stage with exactly this title exists, then fetches it on the FX
     * thread.
     */
    private static Stage window(String title) throws Exception {
        waitFor(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w instanceof Stage
                && title.equals(((Stage) w).getTitle()))));
        return fx(() -> (Stage) Window.getWindows().stream().filter(w -> w.isShowing() && w instanceof Stage
                && title.equals(((Stage) w).getTitle())).findFirst().get());
    }

    /**
     * Clicks the first button-like node whose text equals text; the empty fx call, queued after
     * the fire, returns only once the FX thread reached it, so the click has at least begun.
     */
    private static void press(Stage stage, String text) throws Exception {
        ButtonBase b = fx(() -> nodes(stage.getScene().getRoot(), ButtonBase.class).stream()
                .filter(n -> text.equals(n.getText())).findFirst().orElse(null));
        assertNotNull(b, text);
        Platform.runLater(b::fire);
        fx(() -> null);
    }

    /**
     * Walks the scene graph depth-first from n, n included, collecting every node of the given
     * class from the children of every Parent.
     */
    private static <T> List<T> nodes(Node n, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(n)) found.add(type.cast(n));
        if (n instanceof Parent) for (Node c : ((Parent) n).getChildrenUnmodifiable()) found.addAll(nodes(c, type));
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T node(Stage stage, String id) {
        return (T) stage.getScene().lookup(id);
    }

    /**
     * Reads custom.properties afresh on each call, so every assertion sees what was last written.
     */
    private static Properties custom() throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(data.resolve("custom.properties"))) {
            p.load(r);
        }
        return p;
    }

    // ---------------------------------------------------------------------------------------------

    @Test
    @SuppressWarnings("unchecked")
    void a_preferencesShowEverySettingAndOkPutsTheChangesInEffect() throws Exception {
        // Created so the download field points to an existing folder, whose path is later found in
        // PersistedAppStatus.
        Path downloads = Files.createDirectories(data.resolve("wav-downloads"));
        menu("Preferences...");
        Stage dlg = window("Edit Application Preferences");
        // The dialog first shows the defaults (cache 1024, 100 per page, separate channels,
        // channel 8 in #A52A2A, automatic update check); then each of them is changed.
        fx(() -> {
            assertEquals(data.toString(), ((TextField) node(dlg, "#txtAppDataLocation")).getText());
            assertEquals("1024", ((TextField) node(dlg, "#txtCacheSizeLimit")).getText());
            assertEquals(100, ((ChoiceBox<?>) node(dlg, "#selMediaListItemsPerPage")).getValue());
            assertEquals(ChannelSelectorItem.allSeparate, ((ChoiceBox<?>) node(dlg, "#defaultChannelViewModeChoices")).getValue());
            assertEquals(Color.web("#A52A2A"), ((ColorPicker) node(dlg, "#trackColorCh8")).getValue());
            assertTrue(((ButtonBase) node(dlg, "#radCheckUpdateAuto")) instanceof javafx.scene.control.RadioButton
                    && ((javafx.scene.control.RadioButton) node(dlg, "#radCheckUpdateAuto")).isSelected());

            ((TextField) node(dlg, "#txtWavDownloadDir")).setText(downloads.toString());
            ((TextField) node(dlg, "#txtCacheSizeLimit")).setText("2048");
            ((ChoiceBox<Object>) node(dlg, "#defaultChannelViewModeChoices")).setValue(ChannelSelectorItem.allMixed);
            ((ChoiceBox<Object>) node(dlg, "#selMediaListItemsPerPage")).setValue(50);
            ((ColorPicker) node(dlg, "#trackColorCh8")).setValue(Color.RED);
            ((ButtonBase) node(dlg, "#radCheckUpdateManual")).fire();
            return null;
        });
        press(dlg, "OK");
        waitFor(() -> fx(() -> !dlg.isShowing()));

        Properties custom = custom();
        assertEquals("50", custom.getProperty("ui.medialist.itemsperpage"));
        // The cache field is in megabytes and the file in bytes: 2048 × 1048576 = 2147483648.
        assertEquals("2147483648", custom.getProperty("app.cache.sizelimit"));
        assertEquals("All(mixed)", custom.getProperty("audio.channels.default_mode"));
        // Colours are written as lower-case hex, so Color.RED is stored as #ff0000.
        assertEquals("#ff0000", custom.getProperty("audio.channels.color8"));
        assertEquals("false", custom.getProperty("app.update.auto_check_enabled"));
        assertEquals(downloads.toString(), PersistedAppStatus.getInstance().getLastWavDownloadDir());
        // in effect: the next search picked (here all libraries of the online source) pages by 50
        MediaSearchCriteria applied = fx(() -> AppModel.getInstance().applySearchCriteria(online,
                new MediaSearchCriteria(SearchTypes.ByLibrary, 100), true));
        assertEquals(50, applied.getPageSize());
        // and after a restart, read from the files again
        settings.reloadConfigs();
        assertEquals(50, settings.getMediaItemsPerPage());
        assertEquals(2048L * 1048576, settings.getCacheSizeLimit());
        assertEquals(ChannelSelectorItem.allMixed, settings.getDefaultChannelMode());
        assertEquals(Color.RED, settings.getAudioTrackColor(8));
        assertFalse(settings.isAutoUpdateCheckEnabled());
    }

    @Test
    void b_cancelLeavesTheSettingsAndResetShowsAndStoresTheDefaults() throws Exception {
        menu("Preferences...");
        Stage dlg = window("Edit Application Preferences");
        fx(() -> {
            // The dialog opening with 50 shows it reads what a_ stored, one reason the tests run
            // in name order.
            assertEquals(50, ((ChoiceBox<?>) node(dlg, "#selMediaListItemsPerPage")).getValue());
            ((TextField) node(dlg, "#txtCacheSizeLimit")).setText("300");
            return null;
        });
        press(dlg, "Cancel");
        waitFor(() -> fx(() -> !dlg.isShowing()));
        // Cancel dropped the typed 300: the file still holds a_'s 2147483648.
        assertEquals("2147483648", custom().getProperty("app.cache.sizelimit"));

        menu("Preferences...");
        Stage again = window("Edit Application Preferences");
        press(again, "Reset to Defaults");
        fx(() -> {
            assertEquals("1024", ((TextField) node(again, "#txtCacheSizeLimit")).getText());
            assertEquals(100, ((ChoiceBox<?>) node(again, "#selMediaListItemsPerPage")).getValue());
            assertEquals(Color.web("#A52A2A"), ((ColorPicker) node(again, "#trackColorCh8")).getValue());
            return null;
        });
        press(again, "OK");
        waitFor(() -> fx(() -> !again.isShowing()));
        // OK stores the defaults Reset showed: 1024 MB is 1024 × 1048576 = 1073741824 bytes.
        assertEquals("1073741824", custom().getProperty("app.cache.sizelimit"));
        assertEquals("100", custom().getProperty("ui.medialist.itemsperpage"));
        assertEquals("#a52a2a", custom().getProperty("audio.channels.color8"));
    }

    @Test
    void c_clearCacheDeletesTheSoundFilesCacheAndALaterOpenFetchesAgain() throws Exception {
        // The first clip of an advanced search gets a small file at the path the cache gives it,
        // registered as its PREVIEW_LOW file, so the source reports a cache hit.
        LDAudioclip clip = online.searchAudioclips(new MediaSearchCriteria(SearchTypes.Advanced, 100)).blockingGet().getItems().get(0);
        File cached = LocalAudioFilesManager.getInstance().getAudioFile(online, clip, (byte) 0, true);
        Files.writeString(cached.toPath(), "preview");
        fx(() -> { online.cacheAudioclipFile(clip, (byte) 0, cached, SoundFileQuality.PREVIEW_LOW); return null; });
        // The file lies in soundfiles_cache under the data folder, the folder the clear removes.
        assertEquals(data.resolve("soundfiles_cache").toFile(), cached.getParentFile());
        assertTrue(online.getCacheResponse(clip, (byte) 0, SoundFileQuality.PREVIEW_LOW).isHit());

        menu("Preferences...");
        Stage dlg = window("Edit Application Preferences");
        press(dlg, "Clear cache");
        // Clear cache asks for confirmation in its own window; after OK there, the test waits for
        // the cache folder to vanish.
        press(window("Confirm to clear sound files cache"), "OK");
        waitFor(() -> !cached.getParentFile().exists());
        press(dlg, "Cancel");

        assertFalse(online.getCacheResponse(clip, (byte) 0, SoundFileQuality.PREVIEW_LOW).isHit(), "the row of the deleted file is a miss");
        // Asking for the clip's file again yields an existing file once more, so the cache works
        // again after the folder was deleted.
        assertTrue(LocalAudioFilesManager.getInstance().getAudioFile(online, clip, (byte) 0, true).isFile(), "a new cache file");
    }

    @Test
    void d_aboutShowsTheVersion() throws Exception {
        menu("About");
        Stage about = window("About AcmeAudio App");
        // The About window is searched for a label reading Version followed by the version from
        // settings.
        assertTrue(fx(() -> nodes(about.getScene().getRoot(), Labeled.class).stream()
                .anyMatch(l -> ("Version " + settings.getAppVersion()).equals(l.getText()))));
        press(about, "Close");
        waitFor(() -> fx(() -> !about.isShowing()));
    }

    @Test
    void e_licenceDialogAgainstTheRefusingStandIn() throws Exception {
        menu("License...");
        Stage lic = window("License");
        assertEquals("Activate", fx(() -> ((ButtonBase) node(lic, "#btnActivate")).getText()), "not genuine");
        press(lic, "Activate");
        // With both fields empty, Activate is answered by a notification asking for email and key.
        waitFor(() -> notificationTexts().contains("Please input your email and product key."));
        fx(() -> {
            ((TextField) node(lic, "#txtEmail")).setText("user@example.com");
            ((TextField) node(lic, "#txtProdKey")).setText("AAAA-BBBB-CCCC-DDDD");
            return null;
        });
        press(lic, "Activate");
        // With the fields filled the activation is refused with an Activation failed notification,
        // and the dialog stays open.
        waitFor(() -> notificationTexts().stream().anyMatch(t -> t.startsWith("Activation failed")));
        assertTrue(fx(lic::isShowing));

        // Clearing first keeps earlier entries out, so shown must hold exactly one address per
        // link button, in click order.
        shown.clear();
        for (String b : new String[] {"Purchase a Licence", "Contact us", "Support email", "Facebook", "Twitter", "Google+"}) press(lic, b);
        assertEquals(List.of("http://app.audio-library.example/buy/payment.php", "https://www.audio-library.example/contact-us",
                "mailto:support@audio-library.example", "https://www.facebook.com/audiolibrary.official",
                "https://www.twitter.com/AudioLibrary", "https://plus.google.com/+AudioLibrary1"), shown);
        fx(() -> { lic.close(); return null; });
    }

    @Test
    void f_websiteAndChatFromTheHelpMenu() throws Exception {
        shown.clear();
        menu("Website");
        // Website goes through the same delegate, so its address is the only entry in shown.
        waitFor(() -> shown.equals(List.of("http://www.tonebox.example/")));

        menu("Chat with a Librarian");
        // The controller's chatWindow field is awaited until set before its stage and web view are
        // read.
        waitFor(() -> fx(() -> field(main, "chatWindow")) != null);
        ChatWindow chat = field(main, "chatWindow");
        Stage chatStage = field(chat, "chatStage");
        waitFor(() -> fx(chatStage::isShowing));
        assertSame(mainStage, chatStage.getOwner());
        assertTrue(fx(() -> ((WebView) field(chat, "webView")).getEngine().getLocation()).endsWith("/webview/chat.html"));
        // the page's Close, then (opened again) Minimise button ends the chat, and the stored open flag follows
        for (String button : List.of("close", "minimize")) {
            assertTrue(PersistedAppStatus.getInstance().getChatWindowOpened(), button);
            // The button is clicked by script inside the page; the script returns false until the
            // page has a javaApp object, so the click is retried until then.
            waitFor(() -> fx(() -> (Boolean) ((WebView) field(chat, "webView")).getEngine()
                    .executeScript("window.javaApp ? (document.getElementById('" + button + "').click(), true) : false")));
            waitFor(() -> fx(() -> !chatStage.isShowing()));
            assertFalse(PersistedAppStatus.getInstance().getChatWindowOpened(), button);
            // After close the chat is opened again from the menu, so minimize is tried on a
            // showing window.
            if (button.equals("close")) {
                menu("Chat with a Librarian");
                waitFor(() -> fx(chatStage::isShowing));
            }
        }
    }

    @Test
    void g_revealDownloadFolderAndPreferencesOpenHandTheFolderToXdgOpen() throws Exception {
        // Runs only with the test bin folder on PATH; each job's call is then read from a log
        // under /tmp named after this JVM's pid, deleted before each job so its appearance marks
        // that job.
        assumeTrue(System.getenv("PATH").contains("src/test/bin"), "needs solrino-desktop/src/test/bin first on PATH (surefire)");
        Path log = Path.of("/tmp", "xdg-open-" + ProcessHandle.current().pid() + ".log");
        Files.deleteIfExists(log);
        menu("Reveal Download Folder");
        waitFor(() -> Files.exists(log));
        assertEquals(PersistedAppStatus.getInstance().getLastWavDownloadDir(), Files.readString(log).trim());
        Files.delete(log);

        menu("Preferences...");
        Stage dlg = window("Edit Application Preferences");
        press(dlg, "Open");                                                          // the data folder
        waitFor(() -> Files.exists(log));
        // The data folder is expected as an absolute path.
        assertEquals(new File(settings.getDataPath()).getAbsolutePath(), Files.readString(log).trim());
        Files.delete(log);
        press(dlg, "Cancel");
    }

    @Test
    void h_theAutosaveWritesTheUiStateAndTheNextStartRestoresIt() throws Exception {
        fx(() -> {
            // Size, divider, autoplay, a search keyword and the volume are changed together; the
            // test then waits for the autosave to write them instead of calling a save itself.
            mainStage.setWidth(1250);
            mainStage.setHeight(820);
            ((SplitPane) field(main, "horzSplitPane")).setDividerPositions(0.3);
            CheckMenuItem autoplay = field(main, "autoplayMenuItem");
            // setSelected then fire together do what a click does, leaving autoplay off with its
            // action run.
            autoplay.setSelected(false); // a click toggles it, then fires
            autoplay.fire();
            TextField search = field(field(main, "mediaListController"), "searchText");
            search.setText("rain");
            // ENTER on the search field runs the search, which puts rain into the saved status as
            // its keyword.
            search.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            PersistedAppStatus.getInstance().setVolume(0.4); // as the viewer's volume slider does
            return null;
        });
        File status = settings.getStatusFile();
        // The volume, set last, appearing in the file shows the autosave has written.
        waitFor(() -> status.exists() && Files.readString(status.toPath()).contains("\"volume\":0.4"));
        Map<?, ?> saved = new ObjectMapper().readValue(status, Map.class);
        assertEquals(false, saved.get("autoplayWhenOpen"));
        double divider = (Double) saved.get("horzDivider1Position"); // 0.3 of the old width, kept in pixels as the window grew
        assertNotEquals(0.25, divider, 0.01, "moved from the default");
        assertTrue(Files.readString(status.toPath()).contains("\"keyword\":\"rain\""));

        // the next start: the status is read from the file again and a new main window opens
        fx(() -> { mainStage.close(); return null; });
        // Clearing the PersistedAppStatus singleton by reflection makes the next getInstance read
        // the status file again, as a new start would.
        Field instance = PersistedAppStatus.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Stage stage = fx(() -> new Stage());
        main = fx(() -> {
            // A new MainWindow on a new Stage builds its layout from the reloaded status.
            MainWindow w = new MainWindow(new SolriNoDesktop(), stage);
            w.show();
            return field(w, "controller");
        });
        mainStage = stage;
        Scene scene = stage.getScene();
        // The scene size must match the saved window size within one pixel.
        assertEquals((Double) saved.get("mainWindowWidth"), scene.getWidth(), 1);
        assertEquals((Double) saved.get("mainWindowHeight"), scene.getHeight(), 1);
        assertFalse(fx(() -> ((CheckMenuItem) field(main, "autoplayMenuItem")).isSelected()));
        assertEquals(divider, fx(() -> ((SplitPane) field(main, "horzSplitPane")).getDividerPositions()[0]), 0.01);
        assertEquals(0.4, PersistedAppStatus.getInstance().getVolume());
        // The keyword reaches the search field only later, so it is waited for rather than
        // asserted at once.
        waitFor(() -> fx(() -> "rain".equals(((TextField) field(field(main, "mediaListController"), "searchText")).getText())));
    }

    @Test
    void i_exitEndsTheProgram() throws Exception {
        menu("Exit");
        // Exit must end every live non-daemon thread other than this test thread and the one named
        // HTTP-Dispatcher.
        java.util.concurrent.Callable<List<String>> running = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && !t.isDaemon() && t != Thread.currentThread()).map(Thread::getName)
                .filter(name -> !name.equals("HTTP-Dispatcher")) // the test's API stand-in
                .collect(java.util.stream.Collectors.toList());
        try {
            waitFor(() -> running.call().isEmpty());
        } catch (AssertionError e) {
            fail("still running: " + running.call());
        }
    }
}
