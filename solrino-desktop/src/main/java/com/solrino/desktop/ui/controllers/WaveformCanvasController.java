/*
 * Draws one waveform row per audio channel inside a scroll pane, lets the user pick a frame range
 * with the mouse, and crops the picked channels to a file on a background task so the file can be
 * dragged out. The first viewport width becomes the base width, and waveformWidth is that base
 * times zoomScale. Changes to waveformWidth update the pixel converter and the timeline, then
 * renderWaveforms either reuses waveform images serialized per zoom level or renders new ones on a
 * worker thread. The mouse handlers share selection, anchorFrame, dragging, selectionActive and
 * exportedFile. A release after a drag starts the crop, and a drag-out gesture begins only once
 * the crop has produced a file.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.asynctasks.WavFileCropperTask;
import com.solrino.desktop.models.MediaModel;
import com.solrino.desktop.services.LocalAudioFilesManager;
import com.solrino.desktop.ui.helpers.AudioPixelConverter;
import com.solrino.media.util.CanvasProxy;
import com.solrino.media.util.MediaInterval;
import com.solrino.media.wav.WavAudioLoader;
import com.solrino.media.wav.chunks.WaveformGeneratorSubchunkProcessor;
import com.solrino.wave.base.TimeConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.Glow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WaveformCanvasController implements Initializable{
	private static final Logger logger = LoggerFactory.getLogger(WaveformCanvasController.class);

	@FXML ScrollPane rootNode;
	@FXML private StackPane waveformStackPane;
	@FXML private VBox waveformSwimlanes;
	@FXML private AnchorPane selectionPane;
	@FXML private TimelinePane timelinePane;
	@FXML private AnchorPane currentTimePane;
	@FXML private Rectangle currentTimeBar;
	@FXML private Rectangle cursorBar;
	@FXML private Rectangle selectionFrame;
	@FXML private Label cursorLabel;
	@FXML private Label selectionLeftCaption;
	@FXML private Label selectionRightCaption;
	private ChannelSwitch channelSwitch;

	/**
	 * Reused list that holds only the exported file while it is on the dragboard; it is cleared
	 * before each drag.
	 */
	private final LinkedList<File> dragFiles = new LinkedList<>();
	/**
	 * Maps a zoomScale value to the temp file that holds the waveform images rendered at that
	 * zoom; lookups need the exact float key.
	 */
	private final Map<Float, File> cachedFilesByZoom = new HashMap<>();
	/**
	 * Pixel height of each channel row, keyed by 1-based channel number and rebuilt by
	 * setChannelHeights; channelAt and showWaveforms add these heights up from the top.
	 */
	private final Map<Short, Double> channelHeights = new HashMap<>();
	/**
	 * One row wrapper per 1-based channel, created lazily by showWaveforms the first time images
	 * arrive for that channel.
	 */
	private final Map<Short, AudioChannelWaveformWrapper> channelWrappers = new HashMap<>();

	/**
	 * Fixed end of a selection being dragged: the press frame for a new selection, or the opposite
	 * endpoint when an existing endpoint is being moved.
	 */
	private long anchorFrame;
	private AudioPixelConverter pixelConverter;
	private List<Short> selectedChannels;
	private File exportedFile;
	private MediaInterval selection;
	private MediaInterval lastSelection = null ;
	/**
	 * Set while a selection is being drawn or resized; updateCurrentTimeBar does not auto-scroll
	 * while it is true.
	 */
	private boolean dragging = false;
	private boolean autoScroll = false;
	private boolean mousePressed = false;
	/**
	 * True once a selection is finished and handed to cropping; while true, drags do not change
	 * the frames and only endpoint presses start a resize.
	 */
	private boolean selectionActive = false;
	/**
	 * Set by a double-click select-all, so that the next double-click clears the selection.
	 */
	private boolean fullSelection = false;

	private WavFileCropperTask cropperTask;
	private MediaModel mediaModel;
	private TimeConverter timeConverter;

	private final ObjectProperty<Duration> currentTime = new SimpleObjectProperty<>(Duration.ZERO);
	private final ObjectProperty<Duration> playheadTime = new SimpleObjectProperty<>(Duration.ZERO);
	/**
	 * Frame under the mouse pointer; its listener moves cursorBar and cursorLabel.
	 */
	private final LongProperty cursorFrame = new SimpleLongProperty(0);
	private final ObjectProperty<Short> focusedChannel = new SimpleObjectProperty<>((short)1);
	/**
	 * Copy of the selection taken each time cropping is requested; clearSelection resets it to
	 * null.
	 */
	private final ObjectProperty<MediaInterval> selectionSnapshot = new SimpleObjectProperty<>(null);

	/**
	 * NEGATIVE_INFINITY marks "not yet measured"; only the first viewport-bounds event replaces
	 * it, so the base width stays at the first viewport width.
	 */
	private final DoubleProperty baseWidth = new SimpleDoubleProperty(Double.NEGATIVE_INFINITY);
	private final DoubleProperty viewportWidth = new SimpleDoubleProperty(0);
	private final DoubleProperty viewportHeight = new SimpleDoubleProperty(0);
	private final DoubleProperty waveformWidth = new SimpleDoubleProperty(0);
	/**
	 * The same property object as viewportHeight, so the waveform area always takes the viewport
	 * height and a listener on either one fires for both.
	 */
	private final DoubleProperty waveformHeight = viewportHeight;
	/**
	 * Horizontal zoom; it scales baseWidth and also keys the waveform cache.
	 */
	private final FloatProperty zoomScale = new SimpleFloatProperty(1.0f);
	/**
	 * Vertical zoom; refreshLayout uses it to show only a centred band of each image's height.
	 */
	private final FloatProperty zoomFactor = new SimpleFloatProperty(1.0f);

    public WaveformCanvasController() {

	}

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	// The selection frame spans the full waveform height, and both time bars follow the height
    	// of the current-time pane.
    	selectionFrame.heightProperty().bind(waveformHeight);
    	currentTimeBar.heightProperty().bind(currentTimePane.heightProperty());
    	cursorBar.heightProperty().bind(currentTimePane.heightProperty());
		bindListeners();
    }

    private void bindListeners() {
		rootNode.viewportBoundsProperty().addListener((observable, oldValue, newValue) -> {
			viewportWidth.set(newValue.getWidth());
			viewportHeight.set(newValue.getHeight());
			// Records the base width once, from the first viewport width reported.
			if(baseWidth.get() == Double.NEGATIVE_INFINITY) baseWidth.set(viewportWidth.get());
		});

		// A height change resizes the stack pane and recomputes every channel row height from the
		// new total.
		waveformHeight.addListener((observable, oldValue, newValue) -> {
			double height = newValue.doubleValue();
			waveformStackPane.setPrefHeight(height);
			updateChannelHeights(height);

			if(channelSwitch != null) {
				channelSwitch.prefHeight(height);
				channelSwitch.refreshLabels();
			}
		});

		// For example, a base of 800 px at zoom 2 gives a waveform width of 1600 px.
		waveformWidth.bind(Bindings.multiply(zoomScale, baseWidth));

		waveformWidth.addListener((observable, oldValue, newValue) -> {
			// The converter is updated first, so the timeline and the render that follow map
			// frames to the new width.
			if(pixelConverter !=null) pixelConverter.setPixelWidth(newValue.doubleValue());
			updateTimeline(newValue.doubleValue());
			renderWaveforms(newValue.doubleValue(),waveformHeight.get(), zoomScale.get(), false);
		});

		focusedChannel.addListener((observable, oldValue, newValue) -> updateChannelHeights(waveformHeight.get()));

		currentTime.addListener((observable, oldValue, newValue) -> updateCurrentTimeBar(newValue));

		playheadTime.addListener((observable, oldValue, newValue) -> updateCurrentTimeBar(newValue));

		// Moves the cursor bar to the hovered frame and labels it with that frame's time.
		cursorFrame.addListener((observable, oldValue, newValue) -> {
			double x = pixelConverter.toPixels(newValue.longValue());
			AnchorPane.setLeftAnchor(cursorBar, x);
			cursorLabel.setText(mediaModel.getTimeConverter().convertFrameToTimeStr(newValue.longValue()));

			// Near the right edge the label flips to the left of the bar: with a width of 1000 and
			// x at 950 (more than 940), the label's left anchor becomes 882.
			if(x > ((waveformWidth.get()) - 60)) {
				AnchorPane.setLeftAnchor(cursorLabel, x - 68);
			}
			else {
				AnchorPane.setLeftAnchor(cursorLabel, x + 2);
			}
		});

		waveformStackPane.setOnMouseClicked(event -> {
			// Only a primary click with no movement since the press counts, so the release at the
			// end of a drag does not clear the selection it just made.
			if(event.getButton() == MouseButton.PRIMARY && event.isStillSincePress()) {
				Short focusedChannel = channelAt(event.getY());

				if(event.getClickCount()>=2) {

					// A double-click toggles select-all: it either clears the selection or selects
					// frames 0 to the clip frame count and starts cropping at once.
					if(fullSelection) {
						clearSelection(true);
					}
					else {
						selection.setBeginFrame(0);
						selection.setEndFrame(mediaModel.getAudioclipMetaData().getFrameCount());
						fullSelection = true;
						selectionActive = true;
						updateSelectionView();
						startCropping(true);
					}
				}
				else if(event.getClickCount() ==1) {
					// A single click moves the playhead to the clicked frame. It leaves the
					// selection as it is when the click is on an endpoint, and clears it when the
					// click is outside the selected range.
					double beginPixel = pixelConverter.toPixels(selection.getBeginFrame());
					double endPixel = pixelConverter.toPixels(selection.getEndFrame());
					long frame = pixelConverter.toLength(event.getX());
					Duration eventTime = Duration.millis(mediaModel.getTimeConverter().convertFrameToMillis(frame));
					setPlayheadTime(eventTime);

					// check if clicking on endpoint
					if(selectionActive) {
						if(isNearFrame(event.getX(), selection.getBeginFrame()) || isNearFrame(event.getX(), selection.getEndFrame())) return;
						else if(event.getX() < beginPixel || event.getX() > endPixel) {
							clearSelection(true);
						}
					}
					updateSelectionView();
				}
			}
		});

		// A press within 3 px of an endpoint of an active selection starts a resize.
		// clearSelection(false) drops the crop state but keeps the frames, and it makes
		// selectionActive false, so the drag handler that follows may move the endpoint.
		waveformStackPane.setOnMousePressed(event -> {
			 if(event.getButton() != MouseButton.PRIMARY) return;
			Short focusedChannel = channelAt(event.getY());
			double beginPixel = pixelConverter.toPixels(selection.getBeginFrame());
			double endPixel = pixelConverter.toPixels(selection.getEndFrame());
			long frame = pixelConverter.toLength(event.getX());
			Duration eventTime = Duration.millis(mediaModel.getTimeConverter().convertFrameToMillis(frame));

			mousePressed = true;

			if(selectionActive) {
				// are we clicking on the beginpoint
				if(isNearFrame(event.getX(), selection.getBeginFrame())) {
					clearSelection(false);
					// Pressing the begin point anchors the end point, so the drag moves the begin.
					anchorFrame = selection.getEndFrame();
					dragging = true;
					 return;

					 // are we clicking on the endpoint
				}
				else if(isNearFrame(event.getX(), selection.getEndFrame())) {
					clearSelection(false);
					anchorFrame = selection.getBeginFrame();
					dragging = true;
					return;
				}
				else if(event.getX() < beginPixel || event.getX() > endPixel) {
					// A press outside the selected range discards the selection and the crop, and
					// a new selection is started below.
					clearSelection(true);
				}
			}

			updateSelectionView();
			// A press inside an active selection keeps it unchanged; any other press collapses the
			// selection to a zero-length range at the pressed frame.
			if(selectionActive) return;
			dragging = false;
			anchorFrame = frame;
			selection.setBeginFrame(anchorFrame);
			selection.setEndFrame(anchorFrame);
			updateSelectionView();
		});

		waveformStackPane.setOnMouseReleased(event -> {
			if(event.getButton() != MouseButton.PRIMARY) return;
			mousePressed = false;
			dragging = false;

			// Only a fresh, non-empty, not yet exported selection is finished here; the playhead
			// jumps to its start and cropping begins.
			if(selectionActive || exportedFile != null || selection.isEmpty()) return;

			if(!event.isStillSincePress()) {
				selectionActive = true;
				setPlayheadTime(selection.getBeginDuration());
				startCropping(true);
				event.consume();
			}
		});

		waveformStackPane.setOnMouseDragged(event -> {
			if(event.getButton() != MouseButton.PRIMARY) return;
			if(selectionActive) return;

			dragging = true;
			long frame = pixelConverter.toLength(event.getX());

			// Begin and end are ordered around the anchor: with the anchor at frame 5000 and the
			// pointer at frame 3000, the selection becomes 3000 to 5000.
			if(frame >= anchorFrame) {
				selection.setBeginFrame(anchorFrame);
				selection.setEndFrame(frame);
			}
			else {
				selection.setBeginFrame(frame);
				selection.setEndFrame(anchorFrame);
			}

			updateSelectionView();
		});

		// Hover updates the cursor frame and, over an active selection, shows a resize cursor
		// within 3 px of either endpoint.
		waveformStackPane.setOnMouseMoved(event -> {
			long frame = pixelConverter.toLength(event.getX());
			cursorFrame.set(frame);

			if(selectionActive) {
				if(isNearFrame(event.getX(), selection.getBeginFrame()) || isNearFrame(event.getX(), selection.getEndFrame())) {
					waveformStackPane.setCursor(Cursor.H_RESIZE);
				}
				else {
					waveformStackPane.setCursor(Cursor.DEFAULT);
				}
			}
		});

		//Cannot create drag gesture until the exported file has been created.
		waveformStackPane.setOnDragDetected(event -> {
			// The drag starts from the scene root with a preview image offset by 20 and 30 px, and
			// carries the single exported file.
			if(exportedFile == null || selection == null) return;
			Dragboard dragboard = rootNode.getScene().getRoot().startDragAndDrop(TransferMode.ANY);
			dragboard.setDragView(createDragImage(), 20, 30);
			ClipboardContent content;

			try {
				dragFiles.clear();
				dragFiles.add(exportedFile );
				content = new ClipboardContent();
				content.putFiles(dragFiles);
				dragboard.setContent(content);
			}
			catch(Exception e) {logger.error(null, e);}

			event.consume();
		});
    }

    /**
     * Lays out the selection overlay from the current frames: per-channel highlight rectangles,
     * the two time captions and the outline frame. The overlay is hidden when there is no
     * selection or it is empty.
     */
    private void updateSelectionView() {
    	boolean hideSelection = selection == null || selection.isEmpty();
    	if(hideSelection) {
    		selectionPane.setVisible(false);
    		return;
    	}

    	double beginFramePx = pixelConverter.toPixels(selection.getBeginFrame());
    	double endFramePx = pixelConverter.toPixels(selection.getEndFrame());

    	// Walks the channels 1 through the clip channel count, showing the highlight only for
    	// channels chosen in the channel switch. A wrapper is needed for each of those channels
    	// once any wrapper exists.
    	if(!channelWrappers.isEmpty()) {
	    	short channelIndex = 1;

    		while(channelIndex <= mediaModel.getAudioclipMetaData().getChannels()) {
    			boolean selected = channelSwitch.getSelectedChannels().contains(channelIndex);
		    	Rectangle highlightRect = channelWrappers.get(channelIndex).getHighlightRect();

		    	if(selected) {
		    		AnchorPane.setLeftAnchor(highlightRect, beginFramePx);
			    	channelWrappers.get(channelIndex).showHighlight();
		    	}
		    	else {
		    		channelWrappers.get(channelIndex).hideHighlight();
		    	}
		    	channelIndex++;
    		}
    	}

    	TimeConverter converter = mediaModel.getTimeConverter();
    	String caption = converter.convertFrameToTimeStr(selection.getBeginFrame());

    	selectionLeftCaption.setText(caption);
    	double pdSpace = beginFramePx;

    	// The left caption goes to the left of the begin pixel when there is room; otherwise it
    	// goes just right of it. For example, with begin at 30 px and a caption 60 px wide, it is
    	// placed at 31 px.
    	if(pdSpace > selectionLeftCaption.getWidth()) {
    		pdSpace = beginFramePx - selectionLeftCaption.getWidth();
    	}
    	else {
    		pdSpace = beginFramePx + 1;
    	}
    	AnchorPane.setLeftAnchor(selectionLeftCaption, pdSpace);
    	double leftCaptionX = pdSpace;

    	caption = converter.convertFrameToTimeStr(selection.getEndFrame());
    	selectionRightCaption.setText(caption);
    	pdSpace = endFramePx;

    	// The right caption goes right of the end pixel when more than its width plus 5 px remains
    	// before the waveform edge; otherwise it is placed just left of the end.
    	if((pixelConverter.getPixelWidth() - endFramePx - 5) > selectionRightCaption.getWidth()) {
    		pdSpace = endFramePx + 1;
    	}
    	else {
    		pdSpace = endFramePx - selectionRightCaption.getWidth() - 1;
    	}
    	AnchorPane.setLeftAnchor(selectionRightCaption, pdSpace);
    	double rightCaptionX = pdSpace;

    	pdSpace = 0;
    	// When the captions are no more than one caption width apart, the right caption drops
    	// below the left one by its height plus 1 px, so the two do not overlap.
    	if((rightCaptionX - leftCaptionX) > selectionLeftCaption.getWidth()) {
    		pdSpace  = 0;
    	}
    	else {
    		pdSpace = selectionLeftCaption.getHeight() + 1;
    	}
    	AnchorPane.setTopAnchor(selectionRightCaption, pdSpace);

    	//adjust selection frame width.
    	double w = (endFramePx - beginFramePx);
    	// A selection that ends within 5 frames of the clip end gets its frame narrowed by 2.5 px.
    	if((mediaModel.getAudioclipMetaData().getFrameCount() - selection.getEndFrame()) < 5) w = w - 2.5;
    	selectionFrame.setWidth(w);

    	AnchorPane.setLeftAnchor(selectionFrame, beginFramePx + 0.5);

    	ObservableList<String> classes = selectionFrame.getStyleClass();
    	// Exactly one of the two style classes stays on the frame: "exporting" until the crop has
    	// produced a file, then "exported".
    	String addClass = exportedFile == null ? "exporting": "exported";
    	String removeClass = exportedFile == null ? "exported" : "exporting";

    	if(!classes.contains(addClass)) classes.add(addClass);
    	classes.remove(removeClass);
    	selectionPane.setVisible(!hideSelection);
    }

    private void updateCurrentTimeBar(Duration time) {
    	// Null and UNKNOWN durations are ignored; other durations are converted from time to frame
    	// to pixel for the bar.
    	if(time == null || Duration.UNKNOWN.equals(time)) return;
    	long frame = mediaModel.getTimeConverter().convertDurationToFrame(time);
    	double pDist = pixelConverter.toPixels(frame);
    	AnchorPane.setLeftAnchor(currentTimeBar, pDist);

    	double canvasWidth = rootNode.getContent().getBoundsInLocal().getWidth();
    	double viewportWidth = rootNode.getViewportBounds().getWidth();

    	if(!dragging && autoScroll) {
    		// position is the left edge of the visible area, taken from hvalue as a fraction. When
    		// the bar leaves that area, hvalue is set so that the bar sits at the left edge: with
    		// a canvas of 3000 px, a viewport of 1000 px and the bar at 1500 px, hvalue becomes
    		// 0.75 of hmax.
    		double position = (canvasWidth - viewportWidth) * rootNode.getHvalue();

    		if(pDist < position || pDist > position + viewportWidth) {
    			rootNode.setHvalue(rootNode.getHmax() * pDist / (canvasWidth - viewportWidth));
    		}
    	}
    }
    
    private void updateTimeline(double pixelWidth) {
    	timelinePane.setDuration(pixelWidth);
    	timelinePane.setStart(waveformHeight.get());
    	timelinePane.rebuildTicks();
    }
    
    /**
     * Places per-channel images into the swimlanes; a null argument means the images are read from
     * the cache for the current zoom. Rows are created on first use and reused after that.
     */
    private void showWaveforms(List<CanvasProxy> waveforms) {
    	if(channelSwitch == null) return;
    	selectionPane.setVisible(false);

    	double yStart = 0;
        List<CanvasProxy> images = waveforms == null  ? getCachedWaveforms(): waveforms;

        if(images != null) {
	        short channel = 1;

	        while(channel <= images.size()) {
		        AudioChannelWaveformWrapper w = channelWrappers.get(channel);
		        HBox hbox;

		        if(w == null) {
		        	w = new AudioChannelWaveformWrapper(channel);
		        	channelWrappers.put(channel, w);
		        	final AudioChannelWaveformWrapper wrapper = w;
		        	// Each new wrapper listens to zoomFactor for the life of the controller, so a
		        	// vertical zoom change re-lays out every row.
		        	zoomFactor.addListener(  (observable, oldValue, newValue) -> {
		        		wrapper.refreshLayout();
		        	});
		        	hbox = w.setImages(images.get(channel - 1));
		        	waveformSwimlanes.getChildren().add(hbox);
		    		VBox.setVgrow(hbox, Priority.ALWAYS);
		        	Rectangle highlightRect = w.createHighlight();
		        	// A channel highlight is always exactly as wide as the selection frame.
		        	highlightRect.widthProperty().bind(selectionFrame.widthProperty());
		        	selectionPane.getChildren().add(highlightRect);
		        }
		        else {
		        	w.setImages(images.get(channel - 1));
		        }

		        w.refreshLayout();
		        // Highlights are stacked by summing row heights: with rows of 100 and 100 px,
		        // their tops are 0 and 100. channelHeights must already hold every channel shown.
		        AnchorPane.setTopAnchor(w.getHighlightRect(), yStart);
		        yStart += getChannelHeight(channel);
		        channel++;
	        }
        }
    }
    
    /**
     * The snapshot is taken even when no crop follows. The method returns early when no channel is
     * chosen, or when the chosen channels are the same set that was last cropped (each list
     * contains the other), so an unchanged request does not crop again.
     */
    private void startCropping(boolean confirm) {
		selectionSnapshot.set(new MediaInterval(selection));
    	ObservableList<Short> channels = channelSwitch.getSelectedChannels();

    	if(channels.isEmpty()) return;

    	if(selectedChannels != null && selectedChannels.containsAll(channels)) {
    		if(channels.containsAll(selectedChannels)) return;
    	}

    	exportedFile = null;

    	if(confirm) {
    		 selectedChannels = new ArrayList<>(channels);
    		 // A running crop is cancelled before its replacement starts; the result is taken on
    		 // the FX thread only while cropperTask is still set, because clearSelection nulls it.
    		 if(cropperTask != null) cropperTask.cancel();
    		 cropperTask = new WavFileCropperTask(mediaModel, selection.getBeginFrame(), selection.getEndFrame(), selectedChannels, null);

	    	 cropperTask.setOnSucceeded(value -> {
	    		 if(cropperTask != null) {
	    			 exportedFile = cropperTask.getValue();
	    		 }

	    		 cropperTask  = null;
	    		 updateSelectionView();
	    	 });

	    	 new Thread(cropperTask).start();
    	}
    }
    
    /**
     * Cancels any crop and resets all crop and selection flags; resetSel false keeps the begin and
     * end frames so an endpoint resize can continue from them.
     */
    private void clearSelection(boolean resetSel) {
    	if(cropperTask != null) {
    		cropperTask.cancel();
    		cropperTask  = null;
    	}

    	selectionActive = false;
    	fullSelection = false;
    	exportedFile = null;
    	selectionSnapshot.set(null);
    	selectedChannels = null;

    	if(resetSel) {
    		selection.reset();

    		for(short channel : channelWrappers.keySet()) {
    			channelWrappers.get(channel).hideHighlight();
    		}
    	}
    }

    private List<CanvasProxy> getCachedWaveforms() {
    	return readCachedWaveforms(zoomScale.get());
    }

    /**
     * Looks for the nearest cached zoom at or below the requested one by stepping down by 1. A
     * cache entry at half the requested zoom or less is rejected: asking for 3.0 with only 1.0
     * cached returns null, while asking for 2.5 with 1.5 cached reuses it. Zooms below 1, an empty
     * file or any read error also give null.
     */
    private List<CanvasProxy> readCachedWaveforms(float zoom) {
        long t0 = System.nanoTime();
	    float z = zoom;
	    File file = null;

	    while(file == null && z >= 1) {
	    	file = cachedFilesByZoom.get(z);
	    	z--;
	    }

	    boolean useNext = (zoom / (z + 1)) >= 2;

	    if(file == null ||useNext) return null;
	    List<CanvasProxy> images = null;

        try(ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
        	// The file layout is an int count followed by that many CanvasProxy objects, matching
        	// writeCachedWaveforms.
        	int size = ois.readInt();

        	if(size>0) {
		        images = new LinkedList<>();
		        for(int i=0; i <size; i++) images.add((CanvasProxy)ois.readObject());
        	}

        	if(logger.isDebugEnabled()) {
        		long t1 = (System.nanoTime() - t0) / 1000 / 1000;
		        logger.debug("Waveform deserialization time: {} ms", t1);
        	}
	   }
       catch(Exception e) {logger.error(null, e); return null;}

       return images ;
    }

    private void writeCachedWaveforms(Float zoomValue, List<CanvasProxy> images) {
        // Each write creates a new timestamped temp file, and the map entry for the zoom then
        // points to the newest file.
        File file = LocalAudioFilesManager.getInstance().getTempFile("wf_canvas_" + zoomValue.toString() + "_" + System.currentTimeMillis());

        try(ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file))){
        	os.writeInt(images.size());

	        for(CanvasProxy proxy: images) {
	        	os.writeObject(proxy);
	        }

	        cachedFilesByZoom.put(zoomValue, file);
        }
        catch(Exception e) {logger.error(null, e);}
    }
    
    double getChannelHeight(Short channel) {
    	// Unboxes the stored height, so asking for a channel with no entry throws a
    	// NullPointerException.
    	return channelHeights.get(channel);
    }

    private void updateChannelHeights(double height) {
    	setChannelHeights(focusedChannel.get(), height);
    }

    /**
     * Does nothing until clip metadata is loaded. With two channels each row gets half the height.
     * With more channels the focused row gets half and the others share the other half: for 4
     * channels and 600 px, the heights are 300, 100, 100 and 100.
     */
    private void setChannelHeights(Short focused, double height) {
		if(mediaModel == null || mediaModel.getAudioclipMetaData() == null) return;

        short channels = mediaModel.getAudioclipMetaData().getChannels();
        double h = adjustedHeight(height);
        ObservableList<Node> nodes = waveformSwimlanes.getChildren();
        channelHeights.clear();

        for(short channel = 1; channel <= channels; channel++) {
	        double channelHeight = channels == 2 || focused.equals(channel) ? h : h / (channels -1);
        	channelHeights.put(channel, channelHeight);

	        if(!nodes.isEmpty()) {
	        	// Assumes swimlane child n-1 is the row of channel n, which is the order in which
	        	// showWaveforms adds them.
	        	HBox hbox = (HBox)nodes.get(channel-1);
	        	hbox.setPrefHeight(channelHeight);
	        }
        }
    }

    private double adjustedHeight(double h) {
		return (mediaModel.getAudioclipMetaData().getChannels() == 1) ? h : h / 2.0;
	}

    /**
     * Adds up row heights until the sum reaches yPixel. With rows of 300, 100, 100 and 100 px, y =
     * 350 gives channel 2, and y at or above 0 before the first row gives 0.
     */
    short channelAt(double yPixel) {
    	short channel = 0;
    	double y = 0;

    	while(y < yPixel) {
    		channel++;
    		y = y + getChannelHeight(channel);
    	}

    	return channel;
    }
    
    private boolean isNearFrame(double xPixel, long frame) {
    	if(!selectionActive) return false;
    	double frameXPixel = pixelConverter.toPixels(frame);
    	// An endpoint counts as hit within 3 px on either side, and only while a selection is
    	// active.
    	return  Math.abs(xPixel - frameXPixel) < 3;
    }
    
    /**
     * Builds the drag preview. Each selected channel's slice of the cached images is drawn into a
     * band 50 px tall for one channel or 40 px each for several, so three channels give 120 px.
     * The preview stays plain black when no cache is usable.
     */
    private WritableImage createDragImage() {
    	double xPixel = pixelConverter.toPixels(selection.getBeginFrame());
    	double width = pixelConverter.toPixels(selection.getEndFrame()) - xPixel;

    	int lineHeight = selectedChannels.size() > 1 ? 40 : 50;
    	// Sorts the shared selectedChannels list in place, so bands are drawn from the lowest
    	// channel down.
    	Collections.sort(selectedChannels);
    	int height = lineHeight * selectedChannels.size();

    	Canvas canvas = new Canvas(width, height);
    	GraphicsContext ctx = canvas.getGraphicsContext2D();
    	ctx.setFill(Color.BLACK);
    	ctx.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		SnapshotParameters sp = new SnapshotParameters();
		sp.setFill(Color.TRANSPARENT);
		double yDist = 0;
        List<CanvasProxy> images = getCachedWaveforms();

        if(images != null) {
        	short channelIndex = 1;

        	while(channelIndex <= images.size()) {
	        	if(selectedChannels.contains(channelIndex)) {
	        		CanvasProxy ci = images.get(channelIndex - 1);
	        		sp.setViewport(new Rectangle2D(xPixel, 0, width, ci.getHeight()));
	        		WritableImage snapshot = ci.snapshot(sp);
	        		ctx.drawImage(snapshot, 0, yDist, canvas.getWidth(), lineHeight);
	        		yDist += lineHeight;
	        	}

	        	channelIndex++;
        	}
        }

		sp.setViewport(new Rectangle2D(0, 0, canvas.getWidth(), canvas.getHeight()));
		return canvas.snapshot(sp, null);
    }

    /**
     * Renders on a worker thread when reset is asked for or no usable cache exists. The result is
     * then cached under this zoom and shown on the FX thread; otherwise the cached images are
     * shown at once.
     */
    private void renderWaveforms(double width,double audioHeight, float zoom, boolean reset) {
    	if(mediaModel == null || mediaModel.getAudioclipMetaData() == null) return;
        double h = adjustedHeight(audioHeight);

        if(reset || readCachedWaveforms(zoom )== null) {
            RenderWaveformTask task = new RenderWaveformTask(mediaModel, width, h);

            task.setOnSucceeded(event -> {
	            List<CanvasProxy> images = task.getValue();
	            writeCachedWaveforms(zoom, images);
	            showWaveforms(images);
	            updateSelectionView();
	            updateCurrentTimeBar(currentTime.get());
	        });

	        new Thread(task).start();
        }
        else {
        	showWaveforms(null);
        	updateSelectionView();
        	updateCurrentTimeBar(currentTime.get());
        }
    }
    
    public void setPlayheadTime(Duration d) {
    	playheadTime.set(d);
    }

	/**
	 * One channel row: an HBox of image views holding the waveform pieces, plus a highlight
	 * rectangle placed in the selection pane.
	 */
	private class AudioChannelWaveformWrapper {
		final short channel;
		final HBox box = new HBox(0);
		final Collection<ImageView> imageViews = new ArrayList<>();
		final Rectangle highlight = new Rectangle();
		CanvasProxy proxy = null;

		public AudioChannelWaveformWrapper(short channel) {
			this.channel = channel;
		}

		public Rectangle getHighlightRect() {return highlight;}

		/**
		 * Replaces the row content with one non-growing, freely scaled view per image, and
		 * registers a listener that gives the row a glow whenever the selected channels change and
		 * still contain this channel.
		 */
		private HBox setImages(CanvasProxy data) {
	        box.getChildren().clear();
	        imageViews.clear();
			this.proxy = data;

			box.setAlignment(Pos.TOP_LEFT);
			box.setMaxWidth(Double.NEGATIVE_INFINITY);
			box.setMaxHeight(Double.NEGATIVE_INFINITY);

	        for(Image image: data.getImageList()) {
	        	ImageView imageView = new ImageView(image);
	        	imageView.setPreserveRatio(false);
	        	imageViews.add(imageView);
	        }

	        box.getChildren().addAll(imageViews);

	        //disable horiz growing for waveform image views.

	        for(ImageView iv: imageViews) {
	        	HBox.setHgrow(iv, Priority.NEVER);
	        }

	        channelSwitch.getSelectedChannels().addListener(  (ListChangeListener<Short>) observable -> {
	        		if(channelSwitch.getSelectedChannels().contains(channel)) {
		        		//highlight channel for selection.
		        		box.setEffect(new Glow(0.6));
	        		}
	        });

			return box;
		}


		/**
		 * Runs on the FX thread later. Each view is scaled horizontally by waveformWidth over the
		 * proxy width and fills the row height. Under vertical zoom only the centred band is
		 * shown: a proxy 200 px tall at zoom 2 shows rows 50 to 150.
		 */
		public void refreshLayout() {
			if(proxy == null) return;

			Platform.runLater( () -> {
				double height = getChannelHeight(channel);
				box.prefHeight(height);

				double width = waveformWidth.get();
				float zoom = zoomFactor.get();
				double scale = width / proxy.getWidth();
				double proxyHeight = proxy.getHeight();

				for(ImageView imageView : imageViews) {
					double imageWidth = imageView.getImage().getWidth();
					imageView.fitWidthProperty().set((scale * imageWidth));
					imageView.fitHeightProperty().set(height);

					if(zoom == 1.0f) {
						imageView.setViewport(null);
					}
					else {
						double div = proxyHeight / zoom;
						double yDist = (proxyHeight - div ) / 2;
						imageView.setViewport(new Rectangle2D(0, yDist, imageWidth, div));
					}
				}
			});
		}

		/**
		 * The highlight starts hidden and always matches its row's height.
		 */
		public Rectangle createHighlight() {
			hideHighlight();
			highlight.heightProperty().bind(box.heightProperty());
			highlight.getStyleClass().add("selection-highlight");
			return highlight;
		}

		public void hideHighlight() {
			highlight.setVisible(false);
		}

		public void showHighlight() {
			highlight.setVisible(true);
		}
	}

	/**
	 * Sets up the waveform processor with the clip audio format and the target size on the calling
	 * thread. call then streams the clip source through a WAV loader on the worker thread.
	 */
	private class RenderWaveformTask extends Task<List<CanvasProxy>> {
		private final WaveformGeneratorSubchunkProcessor processor;
        private final MediaModel model;

		public RenderWaveformTask(MediaModel model, double scaleWidth, double scaleHeight) {
			processor = new WaveformGeneratorSubchunkProcessor(SolrinoAppSettings.getInstance());
			processor.setAudioFormat(model.getAudioclipMetaData().toAudioFormat());
			processor.setWaveformWidth(scaleWidth);
			processor.setWaveformHeight(scaleHeight);
			this.model = model;
		}

		protected List<CanvasProxy> renderWaveform() throws Exception {
	        try {
		        long t0 = System.nanoTime();
		        WavAudioLoader loader  = new WavAudioLoader();
		        loader.addProcessor(processor);

	           	try(InputStream is = model.asStreamProvider().getSourceAsStream()){
	           		loader.load(is);
		        }

	        	if(logger.isDebugEnabled()) {
	        		long t1 = (System.nanoTime() - t0) / 1000 / 1000;
			        logger.debug("Waveform render time: {} ms", t1);
	        	}
	        }
	        catch(IOException e) {
	        	logger.error(null, e);
	        	throw e;
	        }

	        return processor.getImages();
		}

		@Override
		protected List<CanvasProxy> call() throws Exception {
			return renderWaveform();
		}
	}
}
