/*
 * Turns mouse input on a waveform's overlay pane into a hover line with a time label,
 * click-to-seek, drag-to-select, Alt-drag moving of a selection, and hand-off of a selection drag
 * to a drag-and-drop provider. A press records either an anchor frame or the fact that it landed
 * inside the current selection. The drag-detected and dragged handlers then extend the selection
 * from that anchor, shift it, or start a drag-and-drop gesture. On release the result is clamped
 * to the file and listeners are notified. The handlers share state only through the flag fields,
 * which press and release reset. Single clicks wait 300 ms, so a double click (toggle select-all)
 * can cancel them.
 */
package com.solrino.wave.gui;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.transform.Transform;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectableWaveformView extends WaveformView  {

	private static final Logger LOGGER = LoggerFactory.getLogger(SelectableWaveformView.class);

	/**
	 * Vertical line that follows the mouse while no button is down; the constructor binds
	 * hoverLabel's visibility to it.
	 */
	protected Line hoverLine;
	protected Label hoverLabel;

	protected Paint hoverLineStroke = Color.GREENYELLOW;
	protected Paint hoverLabelStroke = Color.GREENYELLOW;

	/**
	 * Off by default, so press, drag and release do no selection work until a caller enables it;
	 * clicks still seek and double clicks still select all.
	 */
	private final BooleanProperty shouldSelectOnMouseDragProperty = new SimpleBooleanProperty(false);

	private final IntegerProperty hoverLineXProperty = new SimpleIntegerProperty(0);
	/**
	 * True once a drag-and-drop provider has accepted the drag, which keeps the dragged handler
	 * from starting a new selection during that gesture.
	 */
	private boolean draggingSelection = false;
	/**
	 * Set when a drag starts inside the selection with Alt held; dragged events then shift the
	 * selection instead of resizing it.
	 */
	private boolean movingSelection = false;
	/**
	 * Set on press when the pressed frame lies in [begin, begin + span] of a non-empty selection,
	 * ends included.
	 */
	private boolean mousePressedWithinSelection = false;
	/**
	 * True once a drag has begun a new selection; only then does release recompute the span.
	 */
	private boolean selecting = false;
	private final List<EventHandler<SeekCompleteEvent>> seekCompleteEventHandlers;
	private final List<EventHandler<SelectionCompleteEvent>> selectionCompleteEventHandlers;
	/**
	 * Frame where a new selection drag began; the selection runs from here to the pointer in
	 * either direction.
	 */
	private long selectionAnchorFrame = 0;
	/**
	 * Scene x already turned into movement; it only ever advances by whole pixels.
	 */
	private double lastMoveSceneX = 0;

	/**
	 * Snapshot of the selected waveform, rebuilt on each selection-complete event, null for an
	 * empty selection, and handed to the drag-and-drop provider.
	 */
	private WritableImage draggableImage;
	/**
	 * Pending delayed single-click action; every click stops and drops it first.
	 */
	Timeline singleClickTimeline = null;
	private WaveformDndProvider waveformDndProvider;

	public SelectableWaveformView() {
		setSelectionLabelVisible(true);

		seekCompleteEventHandlers = new ArrayList<EventHandler<SeekCompleteEvent>>();
		selectionCompleteEventHandlers = new ArrayList<EventHandler<SelectionCompleteEvent>>();

		hoverLine = new Line();
		hoverLabel = new Label();
		hoverLabel.visibleProperty().bind(hoverLine.visibleProperty());

		overlayPane.getChildren().addAll(hoverLine, hoverLabel);
		hoverLine.setStroke(hoverLineStroke);
		hoverLabel.setTextFill(hoverLabelStroke);

		initIndicatorLine(hoverLine);

		AnchorPane.setBottomAnchor(hoverLabel, 5.0);

		moveHoverLine(0);

		root.setOnMouseEntered(event -> hoverLine.setVisible(true));

		root.setOnMouseExited(event -> hoverLine.setVisible(false));

		overlayPane.setOnMouseMoved(event -> {

			// Only a plain hover moves the line; during a drag it stays where it was.
			if (!event.isPrimaryButtonDown() && !event.isSecondaryButtonDown()) {

				moveHoverLine((int) event.getX());
				event.consume();
			}
		});

		overlayPane.setOnMouseClicked( event -> {

			// Any new click, including the second click of a double click, cancels a pending
			// single-click action.
			if (singleClickTimeline != null) {
				singleClickTimeline.stop();
				singleClickTimeline = null;
			}

			if (event.getButton() == MouseButton.PRIMARY) {
				if (event.getClickCount() >= 2 && event.isStillSincePress()) {

					// Toggle: if the whole file is already selected, clear it; otherwise select
					// everything from the model's start frame and notify.
					if (getSelectionSpan() == waveFileModel.getFrameCount()) {
						clearSelectionFrames();
					} else {
						setSelectionFrames(waveFileModel.getStartFrame(), waveFileModel.getFrameCount());
						emitSelectionCompleteEvent(selectionBeginFrameProperty.get(), selectionSpanProperty.get());
					}

				} else if (event.getClickCount() == 1 && event.isStillSincePress()) {

					// delay the single click action so that a following double click can cancel it
					singleClickTimeline = new Timeline(new KeyFrame(Duration.millis(300), onFinished -> {

						long f = waveformCanvas.getFrameForX((int) event.getX());

						if (selectionSpanProperty.get() > 0) {

							// A click inside the selection, ends included, seeks; a click outside
							// clears it and emits an empty selection event instead. For example,
							// with begin 100 and span 50, frame 150 seeks and frame 151 clears.
							if (f >= selectionBeginFrameProperty.get()
									&& f <= selectionBeginFrameProperty.get() + selectionSpanProperty.get()) {
								emitSeekCompleteEvent(f);
							} else {
								clearSelectionFrames();
							}

						} else {

							emitSeekCompleteEvent(f);
						}

					}));

					singleClickTimeline.play();
				}
			}
		});

		overlayPane.setOnMouseDragReleased(event -> {

			root.getScene().setCursor(Cursor.DEFAULT);

		});

		overlayPane.setOnDragDetected(event -> {
			// Only a drag that began inside the selection is handled here; any other drag is
			// treated as a new selection by the dragged handler.
			if (mousePressedWithinSelection) {
				LOGGER.debug("Waveform panel drag detected!");
				if (event.isAltDown()) {
					LOGGER.debug(
							"ALT(Options) key is down. So initiate the moving of selection in the waveform!");
					movingSelection = true;
					lastMoveSceneX = event.getSceneX();
				} else {
					if (waveformDndProvider != null) {
						// The provider's answer decides whether this is drag and drop; with no
						// provider, draggingSelection stays false.
						draggingSelection = this.waveformDndProvider.onWaveformDragDetected(draggableImage);
					}
				}
				event.consume();
			}
		});

		overlayPane.setOnMouseDragged(event -> {

			if (event.isPrimaryButtonDown() && isShouldSelectOnMouseDrag()) {

				// This is a new selection. The anchor is selectionAnchorFrame, set on press.
				if (!mousePressedWithinSelection && !draggingSelection) {

					long f = waveformCanvas.getFrameForX((int) event.getX());
					selecting = true;
					// Begin is reset to the anchor on every event so the span branches below
					// measure from it; selectFrames overrides it for leftward drags. For example,
					// anchor 500 and pointer frame 300 give begin 300, span 200.
					selectionBeginFrameProperty.set(selectionAnchorFrame);

					// Past the start the selection runs from frame 0 to the anchor; past the end
					// the span is set so the end lands on the end frame.
					if (f < 0) {
						selectFrames(0, selectionAnchorFrame);
					} else if (f > waveFileModel.getEndFrame()) {
						setSelectionSpan(waveFileModel.getEndFrame() - selectionBeginFrameProperty.get());
					} else if (f < selectionAnchorFrame) {
						selectFrames(f, selectionAnchorFrame - f);
					} else {
						setSelectionSpan(f - selectionBeginFrameProperty.get());
					}

				} else if (movingSelection) {

					// The move is incremental from the last scene x, in whole pixels; the sub-pixel
					// remainder carries over to the next event. The begin may leave the file here;
					// the release handler normalizes it.
					double delta = event.getSceneX() - lastMoveSceneX;
					long deltaFrames = waveformCanvas.getFramesForXSpan((int) delta);
					selectionBeginFrameProperty.set(selectionBeginFrameProperty.get() + deltaFrames);
					// For example, a delta of 3.7 moves by the frames for 3 px and advances
					// lastMoveSceneX by 3, leaving 0.7 for the next event.
					lastMoveSceneX += (int) delta;
				}

				event.consume();
			}
		});

		overlayPane.setOnMousePressed(event -> {

			// Every press starts a new gesture, whatever the button.
			draggingSelection = false;
			movingSelection = false;
			mousePressedWithinSelection = false;

			if (event.getButton() == MouseButton.PRIMARY) {

				if (waveFileModel != null && isShouldSelectOnMouseDrag()) {

					long f = waveformCanvas.getFrameForX((int) event.getX());
					selecting = false;

					// A press outside the file's frame range changes neither the anchor nor the
					// inside-selection flag.
					if (f >= 0 && f <= waveFileModel.getEndFrame()) {

						if (selectionSpanProperty.get() > 0) {

							if (f >= selectionBeginFrameProperty.get()
									&& f <= selectionBeginFrameProperty.get() + selectionSpanProperty.get()) {
								mousePressedWithinSelection = true;
							} else {
								selectionAnchorFrame = f;
							}
						} else {
							selectionAnchorFrame = f;
						}
					}
				}
			}
		});

		overlayPane.setOnMouseReleased(event -> {

			if (event.getButton() == MouseButton.PRIMARY) {

				if (waveFileModel != null && isShouldSelectOnMouseDrag()) {

					if (selecting) {
						// The release position goes through the same four cases as the dragged
						// handler, then the result is clamped before listeners see it.
						long f = waveformCanvas.getFrameForX((int) event.getX());

						if (f < 0) {
							selectFrames(0, selectionAnchorFrame);
						} else if (f > waveFileModel.getEndFrame()) {
							setSelectionSpan(waveFileModel.getEndFrame() - selectionBeginFrameProperty.get());
						} else if (f < selectionAnchorFrame) {
							selectFrames(f, selectionAnchorFrame - f);
						} else {
							setSelectionSpan(f - selectionBeginFrameProperty.get());
						}

						normalizeSelection();
						emitSelectionCompleteEvent(selectionBeginFrameProperty.get(),
								selectionSpanProperty.get());
					} else if (movingSelection) {
						normalizeSelection();
						emitSelectionCompleteEvent(selectionBeginFrameProperty.get(),
								selectionSpanProperty.get());
					}

					draggingSelection = false;
					mousePressedWithinSelection = false;
					movingSelection = false;
					selecting = false;
				}
			}
			// Consumed for every button, even when no selection work was done.
			event.consume();
		});

		// Any change to the pane's max width puts the hover line back at x 0.
		overlayPane.maxWidthProperty().addListener((observable, oldValue, newValue) -> moveHoverLine(0));
	}

	/**
	 * Records x, moves the hover line there and labels it with the time of the frame under it;
	 * does nothing until a model is set.
	 */
	protected final void moveHoverLine(int x) {

		if (waveFileModel == null)
			return;

		hoverLineXProperty.set(x);
		moveIndicatorLine(hoverLine, x);

		long f = waveformCanvas.getFrameForX(x);
		// Outside [0, end frame) the label text is emptied rather than the label hidden.
		if (f >= 0 && f < waveFileModel.getEndFrame()) {
			hoverLabel.setText(waveFileModel.getTimeConverter().convertFrameToTimeStr(f));

			// Keeps the label inside the pane: right of the line in the left half, left of it in
			// the right half, with a 2 px gap.
			if (x <= overlayPane.getWidth() / 2.0) {
				AnchorPane.setLeftAnchor(hoverLabel, (double) (x + 2));
			} else {
				AnchorPane.setLeftAnchor(hoverLabel, x - hoverLabel.getWidth() - 2.0);
			}
		} else {
			hoverLabel.setText("");
		}

	}

	public void setWaveformDndProvider(WaveformDndProvider waveformDndProvider) {
		this.waveformDndProvider = waveformDndProvider;
	}

	public void selectFrames(long beginFrame, long span) {
		// Span drops to 0 before begin changes, so an observer of begin sees the new begin with an
		// empty span, never with the old span.
		selectionSpanProperty.set(0);
		selectionBeginFrameProperty.set(beginFrame);
		selectionSpanProperty.set(span);
	}

	public int getHoverLineX() {
		return hoverLineXProperty.get();
	}

	public void addSelectionCompleteEventHandler(EventHandler<SelectionCompleteEvent> eventHandler) {
		selectionCompleteEventHandlers.add(eventHandler);
	}

	public void removeSelectionCompleteEventHandler(EventHandler<SelectionCompleteEvent> eventHandler) {
		selectionCompleteEventHandlers.remove(eventHandler);
	}

	/**
	 * Rebuilds the drag image before notifying, so handlers see an image that matches the
	 * announced selection; null handlers are skipped and the rest run in registration order.
	 */
	private void emitSelectionCompleteEvent(long beginFrame, long span) {
		LOGGER.debug("Emitting Selection Complete Event: begin = {}, size = {}", beginFrame, span);

		if (span == 0) {
			draggableImage = null;
		} else {
			draggableImage = createDraggableImage();
		}

		SelectionCompleteEvent event = new SelectionCompleteEvent(beginFrame, span);
		for (EventHandler<SelectionCompleteEvent> eh : selectionCompleteEventHandlers) {
			if (eh != null) {
				eh.handle(event);
			}
		}
	}

	public void addSeekCompleteEventHandler(EventHandler<SeekCompleteEvent> eventHandler) {
		seekCompleteEventHandlers.add(eventHandler);
	}

	public void removeSeekCompleteEventHandler(EventHandler<SeekCompleteEvent> eventHandler) {
		seekCompleteEventHandlers.remove(eventHandler);
	}

	/**
	 * Calls each non-null seek handler synchronously, in registration order.
	 */
	private void emitSeekCompleteEvent(long seekFrame) {

		SeekCompleteEvent event = new SeekCompleteEvent(seekFrame);
		for (EventHandler<SeekCompleteEvent> eh : seekCompleteEventHandlers) {
			if (eh != null) {
				eh.handle(event);
			}
		}
	}

	public static class SeekCompleteEvent extends ActionEvent {
		private final long seekFrame;

		public SeekCompleteEvent(long seekFrame) {
			super();
			this.seekFrame = seekFrame;
		}

		public long getSeekFrame() {
			return seekFrame;
		}
	}

	public static class SelectionCompleteEvent extends ActionEvent {
		private final long beginFrame;
		private final long span;

		public SelectionCompleteEvent(long beginFrame, long span) {
			super();
			this.beginFrame = beginFrame;
			this.span = span;
		}

		public long getBeginFrame() {
			return beginFrame;
		}

		public long getSpan() {
			return span;
		}

		/**
		 * End is exclusive of nothing extra: begin 100 with span 50 gives 150.
		 */
		public long getEndFrame() {
			return beginFrame + span;
		}
	}

	public boolean isShouldSelectOnMouseDrag() {
		return shouldSelectOnMouseDragProperty.get();
	}

	public void setShouldSelectOnMouseDrag(boolean shouldSelectOnMouseDrag) {
		shouldSelectOnMouseDragProperty.set(shouldSelectOnMouseDrag);
	}

	public BooleanProperty shouldSelectOnMouseDragProperty() {
		return shouldSelectOnMouseDragProperty;
	}

	/**
	 * Emits a (0, 0) event, which also drops the drag image, before marking the view unselected.
	 */
	protected void clearSelectionFrames() {
		selectionBeginFrameProperty.set(0);
		selectionSpanProperty.set(0);

		emitSelectionCompleteEvent(0, 0);
		selectedProperty.set(false);
	}

	/**
	 * Clamps the selection to the file. For example, begin -30 with span 100 becomes begin 0, span
	 * 70; with 1000 frames, begin 950 with span 100 becomes span 50.
	 */
	private void normalizeSelection() {

		if (selectionBeginFrameProperty.get() < 0) {

			selectionSpanProperty.set(selectionSpanProperty.get() + selectionBeginFrameProperty.get());
			selectionBeginFrameProperty.set(0);
		}

		if (selectionSpanProperty.get() < 0) {
			selectionSpanProperty.set(0);
		}

		if (waveFileModel != null) {
			if (selectionBeginFrameProperty.get() > waveFileModel.getFrameCount()) {
				setSelectionFrames(0L, 0L);
			}

			if (selectionBeginFrameProperty.get() + selectionSpanProperty.get() > waveFileModel
					.getFrameCount()) {
				selectionSpanProperty.set(waveFileModel.getFrameCount() - selectionBeginFrameProperty.get());
			}
		}
	}

	/**
	 * Snapshots the selected columns of the canvas, scaled so the image is 70 px tall. For
	 * example, a 140 px canvas gives scale 0.5, so a selection from x 200 to 400 yields a viewport
	 * from x 100, 100 px wide.
	 */
	private WritableImage createDraggableImage() {

		if (getSelectionSpan() == 0) {
			draggableImage = null;
			LOGGER.debug("Draggable image set to NULL");
		} else {
			double selectionX1 = waveformCanvas.getXForFrame(getSelectionStartFrame());
			double selectionX2 = waveformCanvas.getXForFrame(getSelectionStartFrame() + getSelectionSpan());
			double selectionWidth = (selectionX2 - selectionX1) < 0 ? 0 : (selectionX2 - selectionX1);
			int selectionHeight = waveformCanvas.getHeight();

			SnapshotParameters snapshotParameters = new SnapshotParameters();
			snapshotParameters.setFill(Color.TRANSPARENT);

			double scale = 70.0 / selectionHeight;

			Rectangle2D viewport = new Rectangle2D(selectionX1 * scale < 0 ? 0 : selectionX1 * scale, 0, selectionWidth * scale, 70);
			snapshotParameters.setViewport(viewport);
			snapshotParameters.setTransform(Transform.scale(scale, scale));
			draggableImage = waveformCanvas.getCanvas().snapshot(snapshotParameters, null);
			LOGGER.debug("Draggable image created");
		}

		return draggableImage;
	}
}
