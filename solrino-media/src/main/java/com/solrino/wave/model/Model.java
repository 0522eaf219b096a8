/*
 * Base for data models that span a frame range and report load progress, with a small listener
 * registry. Listeners are kept per exact event type. fireEvent hands an event only to the list for
 * its own type: on the JavaFX application thread when the toolkit runs, and otherwise on the
 * caller's thread. ReadOnlyWaveFileModel fires all three event types declared here while it fills.
 */
package com.solrino.wave.model;

import com.solrino.wave.base.EventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;

/**
 * A data model over a frame range, with change events delivered on the FX thread.
 */
public abstract class Model {

    public static final EventType<Event> ModelChangedEventType = new EventType<>(Event.ANY, "SOLRINO_MODEL_CHANGED");
    public static final EventType<ModelPartialChangedEvent> ModelPartialChangedEventType =
            new EventType<>(Event.ANY, "SOLRINO_MODEL_PARTIAL_CHANGED");
    public static final EventType<Event> ModelReadyEventType = new EventType<>(Event.ANY, "SOLRINO_MODEL_READY");

    /** Tells that frames [startFrame, endFrame) changed. */
    public static class ModelPartialChangedEvent extends Event {

        private static final long serialVersionUID = 1L;

        private final long startFrame;
        private final long endFrame;

        public ModelPartialChangedEvent(long startFrame, long endFrame) {
            super(ModelPartialChangedEventType);
            this.startFrame = startFrame;
            this.endFrame = endFrame;
        }

        public long getStartFrame() {
            return startFrame;
        }

        public long getEndFrame() {
            return endFrame;
        }
    }

    /**
     * Each list is copy-on-write, so add and remove may run while a delivery is iterating; adding
     * the same listener twice makes it run twice.
     */
    private final Map<EventType<? extends Event>, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public void addEventListener(EventType<? extends Event> type, EventListener listener) {
        listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeEventListener(EventType<? extends Event> type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list != null) {
            // Removes one occurrence only.
            list.remove(listener);
        }
    }

    /**
     * Delivers the event to the listeners of its type on the FX thread (directly when the toolkit is not running).
     */
    protected void fireEvent(Event event) {
        // Lookup is by exact type, so a listener registered under Event.ANY does not receive
        // ModelChangedEventType events.
        List<EventListener> list = listeners.get(event.getEventType());
        if (list == null || list.isEmpty()) {
            return;
        }
        Runnable delivery = () -> list.forEach(l -> l.handle(event));
        if (Platform.isFxApplicationThread()) {
            delivery.run();
            return;
        }
        try {
            // Off the FX thread the delivery is queued, so it runs after this call returns.
            Platform.runLater(delivery);
        } catch (IllegalStateException toolkitNotStarted) {
            // runLater throws this when the JavaFX toolkit has not been started, and the listeners
            // then run synchronously on this thread.
            delivery.run();
        }
    }

    public abstract boolean isOK();

    public abstract boolean isReady();

    /** @return 0..100 */
    public abstract int getCompletion();

    public abstract long getStartFrame();

    public abstract long getEndFrame();

    public abstract double getSampleRate();

    /** Releases resources held between uses; the model stays usable. */
    public void close() {
    }
}
