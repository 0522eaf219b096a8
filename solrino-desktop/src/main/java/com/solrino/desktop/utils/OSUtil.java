package com.solrino.desktop.utils;

import java.awt.Desktop;
import java.io.File;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operating-system helpers for FX handlers: opening a file with its default application, showing a folder in the
 * file browser and the default save folder. No method throws; failures are logged.
 */
public final class OSUtil {

    private static final Logger logger = LoggerFactory.getLogger(OSUtil.class);

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OSUtil() {
    }

    /** ~/Downloads when it exists, else the user's home folder. */
    public static String getDefaultDirectory() {
        String home = System.getProperty("user.home");
        File downloads = new File(home, "Downloads");
        return downloads.isDirectory() ? downloads.getAbsolutePath() : home;
    }

    /** Opens the file with the application the system associates with it. */
    public static void openFile(File file) {
        if (file == null) {
            return;
        }
        if (OS.contains("win")) {
            run(file, "cmd", "/c", "start", "\"\"", file.getAbsolutePath());
        } else if (OS.contains("mac")) {
            run(file, "open", file.getAbsolutePath());
        } else {
            run(file, "xdg-open", file.getAbsolutePath());
        }
    }

    /** Shows the folder (or, for a file, the folder holding it) in the system's file browser. */
    public static void revealInFileBrowser(File dir) {
        if (dir == null) {
            return;
        }
        if (OS.contains("win")) {
            run(dir, "explorer", dir.isDirectory() ? dir.getAbsolutePath() : "/select," + dir.getAbsolutePath());
        } else if (OS.contains("mac")) {
            run(dir, dir.isDirectory() ? new String[] {"open", dir.getAbsolutePath()} : new String[] {"open", "-R", dir.getAbsolutePath()});
        } else {
            File folder = dir.isDirectory() ? dir : dir.getAbsoluteFile().getParentFile();
            run(folder, "xdg-open", folder.getAbsolutePath());
        }
    }

    /** Starts the command; if it cannot be started, falls back to java.awt.Desktop. */
    private static void run(File target, String... command) {
        try {
            new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (Exception ex) {
            logger.warn("Could not run {}; trying java.awt.Desktop", command[0], ex);
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(target);
                }
            } catch (Exception e) {
                logger.error("Could not open {}", target, e);
            }
        }
    }
}
