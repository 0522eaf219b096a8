/*
 * Builds a ControlsFX notification centered on screen with the given text; callers choose how to
 * show it, e.g. showError.
 */
package com.solrino.desktop.ui.helpers;

import javafx.geometry.Pos;

import org.controlsfx.control.Notifications;

public class NotificationFactory {

    public static Notifications createNotification(String message) {
        return Notifications.create()
                .position(Pos.CENTER)
                .text(message);
    }

}
