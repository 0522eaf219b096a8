/*
 * Lets a dialog controller receive the handler it invokes when it finishes.
 */
package com.solrino.desktop.ui.helpers;

import javafx.event.Event;
import javafx.event.EventHandler;

public interface ICloseable {
	public void setOnClose(EventHandler<? super Event> event);
}
