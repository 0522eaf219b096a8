package com.solrino.desktop;

import static org.junit.jupiter.api.Assertions.fail;

import com.solrino.desktop.models.AppModel;
import com.solrino.desktop.ui.controllers.MainController;
import com.solrino.desktop.ui.windows.MainWindow;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The program as a test runs it, headless (Monocle): user.home is a temp folder (settings, H2 database,
 * caches), JavaFX runs, the Spring context of spring.xml is up, and the main window opens as SolriNoDesktop
 * opens it after a passed licence check. Each test class gets its own JVM (root pom: reuseForks=false), so the
 * program's singletons see these settings.
 */
public final class DesktopTestSupport {

    private DesktopTestSupport() {
    }

    /** Settings in a temp user.home, JavaFX and the Spring context; call before any settings are read. */
    public static void startProgram() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("solrino-test-home").toString());
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
        new SolriNoDesktop().initSpringContext();
    }

    /** The main window behind the licence check: AppModel.init(0, false), then MainWindow on a new stage. */
    public static MainController openMainWindow() throws Exception {
        return fx(() -> {
            AppModel.getInstance().init(0L, false);
            MainWindow window = new MainWindow(new SolriNoDesktop(), new Stage());
            window.show();
            return (MainController) field(window, "controller");
        });
    }

    public static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            Thread.sleep(100);
        }
    }

    /** Waits until a task has ended as JavaFX reports it. */
    public static Worker.State awaitEnd(Worker<?> w) throws Exception {
        waitFor(() -> fx(() -> w.getState() == Worker.State.SUCCEEDED || w.getState() == Worker.State.FAILED
                || w.getState() == Worker.State.CANCELLED));
        return fx(w::getState);
    }

    /** A private field of the program's object, as the program holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException next) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Texts in the showing popups (ControlsFX notifications). */
    public static List<String> notificationTexts() throws Exception {
        return fx(() -> {
            List<String> texts = new ArrayList<>();
            for (Window w : Window.getWindows()) {
                if (!(w instanceof PopupWindow) || !w.isShowing() || w.getScene() == null) continue;
                for (Node n : w.getScene().getRoot().lookupAll(".label")) {
                    if (n instanceof Labeled && ((Labeled) n).getText() != null) texts.add(((Labeled) n).getText());
                }
            }
            return texts;
        });
    }
}
