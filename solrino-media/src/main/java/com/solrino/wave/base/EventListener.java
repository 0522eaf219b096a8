package com.solrino.wave.base;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Listener of model events.
 */
@FunctionalInterface
public interface EventListener extends EventHandler<Event> {
}
