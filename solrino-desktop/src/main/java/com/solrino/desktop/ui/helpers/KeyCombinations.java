/*
 * Builds one process-wide set of keyboard shortcuts and offers them two ways: isX methods test a
 * KeyEvent against a stored combination, and getX methods return the combination itself. The
 * private constructor reads the platform once and picks Command on macOS and Control elsewhere as
 * the shared modifier, so the combinations never change afterwards. getInstance creates the single
 * instance lazily with double-checked locking, while the two arrow constants are static and usable
 * without it.
 */
package com.solrino.desktop.ui.helpers;

import com.sun.javafx.PlatformUtil;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * Utility class to handle keyboard shortcuts for MacOs and Windows
 */
public class KeyCombinations {

    /**
     * volatile is required for the double-checked locking below, so other threads never see a
     * partly built instance.
     */
    private static volatile KeyCombinations instance;

    /**
     * Only the first callers can reach the lock; once instance is set, every later call returns
     * through the unsynchronized fast path.
     */
    public static KeyCombinations getInstance() {
        // Reads the volatile field once on the fast path instead of twice.
        KeyCombinations result = instance;
        if (result == null) {
            synchronized (KeyCombinations.class) {
                // Re-read under the lock, since another thread may have built the instance between
                // the first check and taking the lock.
                result = instance;
                if (result == null) {
                    // Writing the volatile field publishes the fully built object to other
                    // threads, while result keeps it for this thread's return.
                    instance = result = new KeyCombinations();
                }
            }
        }
        return result;
    }

    /**
     * With no modifiers listed, all modifiers must be released, so Shift+Up does not match
     * UP_ARROW.
     */
    public static final KeyCombination UP_ARROW = new KeyCodeCombination(KeyCode.UP);
    /**
     * Matches Down only with no modifier held, so it differs from moveDownCombination, which needs
     * the platform modifier.
     */
    public static final KeyCombination DOWN_ARROW = new KeyCodeCombination(KeyCode.DOWN);
    /**
     * Fixed at construction; isBackspaceOrDelete branches on it at each call.
     */
    private final boolean isMac;

    /**
     * Each combination is built once in the constructor and never reassigned, so a getter returns
     * the same object on every call.
     */
    private final KeyCombination closeCombination;
    private final KeyCombination closeWindowCombination;
    private final KeyCombination closeAllCombination;
    private final KeyCombination printCombination;
    private final KeyCombination findCombination;
    private final KeyCombination duplicateCombination;
    private final KeyCombination duplicateAllCombination;
    private final KeyCombination helpCombination;
    private final KeyCombination moveUpCombination;
    private final KeyCombination moveDownCombination;
    private final KeyCombination moveRightCombination;
    private final KeyCombination moveLeftCombination;
    private final KeyCombination spaceCombination;
    private final KeyCombination enterCombination;
    private final KeyCombination rightArrowCombination;
    private final KeyCombination leftArrowCombination;
    private final KeyCombination boldCombination;
    private final KeyCombination boldAllCombination;
    private final KeyCombination openCombination;
    private final KeyCombination infoCombination;
    private final KeyCombination exportCombination;
    private final KeyCombination preferencesCombination;
    private final KeyCombination openBracketCombination;
    private final KeyCombination closeBracketCombination;

    private KeyCombinations() {
        isMac = PlatformUtil.isMac();
        // Command on macOS and Control elsewhere; every modified shortcut below uses this one
        // modifier.
        final KeyCombination.Modifier meta = isMac ? KeyCombination.META_DOWN : KeyCombination.CONTROL_DOWN;
        closeCombination = new KeyCodeCombination(KeyCode.W, meta);
        // This gives Ctrl+F4 off macOS and Cmd+F4 on macOS.
        closeWindowCombination = new KeyCodeCombination(KeyCode.F4, meta);
        // Because unlisted modifiers must be released, Ctrl+Shift+W matches only closeAll and
        // Ctrl+W only close; the Duplicate and Bold pairs below split the same way.
        closeAllCombination = new KeyCodeCombination(KeyCode.W, meta, KeyCombination.SHIFT_DOWN);
        printCombination = new KeyCodeCombination(KeyCode.P, meta);
        findCombination = new KeyCodeCombination(KeyCode.F, meta);
        duplicateCombination = new KeyCodeCombination(KeyCode.D, meta);
        duplicateAllCombination = new KeyCodeCombination(KeyCode.D, meta, KeyCombination.SHIFT_DOWN);
        boldCombination = new KeyCodeCombination(KeyCode.B, meta);
        boldAllCombination = new KeyCodeCombination(KeyCode.B, meta, KeyCombination.SHIFT_DOWN);
        helpCombination = new KeyCodeCombination(KeyCode.SLASH, meta);
        // Shares its key with the plain arrow combinations; only the modifier tells a move from a
        // plain arrow press.
        moveUpCombination = new KeyCodeCombination(KeyCode.UP, meta);
        moveDownCombination = new KeyCodeCombination(KeyCode.DOWN, meta);
        moveRightCombination = new KeyCodeCombination(KeyCode.RIGHT, meta);
        moveLeftCombination = new KeyCodeCombination(KeyCode.LEFT, meta);
        // These keys have no modifiers, so any held modifier stops a match, e.g. Shift+Space fails
        // isSpace.
        spaceCombination = new KeyCodeCombination(KeyCode.SPACE);
        enterCombination = new KeyCodeCombination(KeyCode.ENTER);
        rightArrowCombination = new KeyCodeCombination(KeyCode.RIGHT);
        leftArrowCombination = new KeyCodeCombination(KeyCode.LEFT);
        openCombination = new KeyCodeCombination(KeyCode.O, meta);
        infoCombination = new KeyCodeCombination(KeyCode.I, meta);
        exportCombination = new KeyCodeCombination(KeyCode.E, meta);
        preferencesCombination = new KeyCodeCombination(KeyCode.COMMA, meta);
        // Bracket keys take no modifier, so a bracket typed with Shift or the platform modifier
        // held does not match.
        openBracketCombination = new KeyCodeCombination(KeyCode.OPEN_BRACKET);
        closeBracketCombination = new KeyCodeCombination(KeyCode.CLOSE_BRACKET);
    }

    /**
     * match compares the event's key code and checks each modifier against the combination,
     * returning false for any other key.
     */
    public final boolean isFind(KeyEvent event) {
        return findCombination.match(event);
    }

    public final boolean isSpace(KeyEvent event) {
        return spaceCombination.match(event);
    }

    public final boolean isEnter(KeyEvent event) {
        return enterCombination.match(event);
    }

    public final boolean isLeft(KeyEvent event) {
        return leftArrowCombination.match(event);
    }

    public final boolean isRight(KeyEvent event) {
        return rightArrowCombination.match(event);
    }

    public final boolean isBold(KeyEvent event) {
        return boldCombination.match(event);
    }

    /**
     * The main delete key on Mac keyboards reports BACK_SPACE, so macOS accepts both keys and
     * other platforms accept only Delete.
     */
    public final boolean isBackspaceOrDelete(KeyEvent event) {
        // Both combinations are built on each call and require every modifier released, so
        // Shift+Delete is rejected.
        final KeyCombination backspaceCombination = new KeyCodeCombination(KeyCode.BACK_SPACE);
        final KeyCombination deleteCombination = new KeyCodeCombination(KeyCode.DELETE);
        if (isMac) {
            return backspaceCombination.match(event) || deleteCombination.match(event);
        } else {
            return deleteCombination.match(event);
        }
    }

    public final boolean isOpenBracket(KeyEvent event) {
        return openBracketCombination.match(event);
    }

    public final boolean isCloseBracket(KeyEvent event) {
        return closeBracketCombination.match(event);
    }

    /**
     * Getters return the stored object itself, so callers get the combination already fitted to
     * the platform.
     */
    public final KeyCombination getInfo() {
        return infoCombination;
    }

    public final KeyCombination getExport() {
        return exportCombination;
    }

    public KeyCombination getPreferences() {
        return preferencesCombination;
    }

    public KeyCombination getClose() {
        return closeCombination;
    }

    public KeyCombination getCloseAll() {
        return closeAllCombination;
    }

    public KeyCombination getPrint() {
        return printCombination;
    }

    public KeyCombination getDuplicate() {
        return duplicateCombination;
    }

    public KeyCombination getDuplicateAll() {
        return duplicateAllCombination;
    }

    public KeyCombination getMoveUp() {
        return moveUpCombination;
    }

    public KeyCombination getMoveDown() {
        return moveDownCombination;
    }

    public KeyCombination getMoveRight() {
        return moveRightCombination;
    }

    public KeyCombination getMoveLeft() {
        return moveLeftCombination;
    }

    public KeyCombination getSpace() {
        return spaceCombination;
    }

    public KeyCombination getEnter() {
        return enterCombination;
    }

    /**
     * Returns the same object that isBold matches against, so a displayed shortcut and the key
     * test cannot disagree.
     */
    public KeyCombination getBold() {
        return boldCombination;
    }

    public KeyCombination getBoldAll() {
        return boldAllCombination;
    }

    /**
     * Unlike most getters here, the bracket combinations carry no modifier on either platform.
     */
    public KeyCombination getOpenBracket() {
        return openBracketCombination;
    }

    public KeyCombination getCloseBracket() {
        return closeBracketCombination;
    }

}
