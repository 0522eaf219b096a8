package com.solrino.wave.gui;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullTimelineWaveformView extends WaveformView {
    private final static Logger LOGGER = LoggerFactory.getLogger(FullTimelineWaveformView.class);

    /**
     * Scene X the window was last moved to, or null when no drag is in progress. Dragging moves the
     * window only after the drag-detected handler has fired.
     */
    private Double selectionWindowDragPositionX = null;

    private final List<EventHandler<SelectionWindowMovedEvent>> selectionWindowMovedEventHandlers = new ArrayList<>();

    public FullTimelineWaveformView() {
        selectionWindow.setOnDragDetected((MouseEvent event) -> {
            selectionWindow.setCursor(Cursor.CLOSED_HAND);
            selectionWindowDragPositionX = event.getSceneX();
        });
        selectionWindow.setOnMouseReleased((MouseEvent event) -> {
            selectionWindow.setCursor(Cursor.DEFAULT);
            selectionWindowDragPositionX = null;
        });
        selectionWindow.setOnMouseDragged((MouseEvent event) -> {
            if (selectionWindowDragPositionX != null) {
                // The movement since the last stored position, truncated to whole pixels before it
                // is converted to frames.
                int deltaX = (int)(event.getSceneX() - selectionWindowDragPositionX);
                // Advanced by the whole pixels used only, so a remainder under one pixel carries
                // over to the next event.
                selectionWindowDragPositionX += deltaX;
                long deltaCentre = waveformCanvas.getFramesForXSpan(deltaX);
                selectionBeginFrameProperty.set(selectionBeginFrameProperty.getValue() + deltaCentre);
                emitSelectionWindowMoved(deltaX, deltaCentre);

            }
        });
    }

    public void addSelectionWindowMovedHandler(EventHandler<SelectionWindowMovedEvent> eventHandler) {
        // The same handler can be added more than once, and remove drops only one occurrence.
        selectionWindowMovedEventHandlers.add(eventHandler);
    }

    public void removeSelectionWindowMovedHandler(EventHandler<SelectionWindowMovedEvent> eventHandler) {
        selectionWindowMovedEventHandlers.remove(eventHandler);
    }

    private void emitSelectionWindowMoved(double deltaX, long deltaFrame) {
        SelectionWindowMovedEvent event = new SelectionWindowMovedEvent(deltaX, deltaFrame);
        // Handlers run in registration order on the calling thread, and null entries are skipped.
        for (EventHandler<SelectionWindowMovedEvent> eh : selectionWindowMovedEventHandlers) {
            if (eh != null) {
                eh.handle(event);
            }
        }
    }
    public static class SelectionWindowMovedEvent extends ActionEvent {
        private double deltaX;
        private long deltaFrame;

        public SelectionWindowMovedEvent(double deltaX, long deltaFrame) {
            this.deltaX = deltaX;
            this.deltaFrame = deltaFrame;
        }

        public double getDeltaX() {
            return deltaX;
        }

        public long getDeltaFrame() {
            return deltaFrame;
        }
    }

}
