/*
 * Shows one audio clip as a zoomable, selectable waveform, plays it through a JavaFX MediaPlayer,
 * and exports or downloads either the whole clip or a selected cut. loadMedia stores the
 * MediaModel and installs a load handler; when the model's load task succeeds, the handler fills
 * the metadata labels, attaches the wave model to the waveform views and builds a new player. Each
 * player is prepared inside a MediaPlayerWrapper and only becomes the active mediaPlayer in its
 * onReady callback, which swaps out and disposes the previous player while holding playerLock. A
 * completed waveform selection narrows the player's start and stop times and, for WAV files,
 * starts a background crop whose result file feeds drag-and-drop and export. FXML injection and
 * initialize must run before loadMedia, because initialize creates the detail waveform view that
 * the load callbacks use.
 */
package com.solrino.desktop.ui.controllers;

import com.solrino.constants.SoundFileQuality;
import com.solrino.desktop.SolriNoDesktop;
import com.solrino.desktop.SolrinoAppLicenseHelper;
import com.solrino.desktop.SolrinoAppSettings;
import com.solrino.desktop.apiclient.SolrinoApiClient;
import com.solrino.desktop.apiclient.utils.DownloadFileTask;
import com.solrino.desktop.asynctasks.LoadMediaTask;
import com.solrino.desktop.asynctasks.WavFileCropperTask;
import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.AppAsyncTasksMonitor;
import com.solrino.desktop.models.ILibSource;
import com.solrino.desktop.models.MediaFileMetaData;
import com.solrino.desktop.models.MediaModel;
import com.solrino.desktop.models.PersistedAppStatus;
import com.solrino.desktop.models.VolatileAppStatus;
import com.solrino.desktop.services.LocalAudioFilesManager;
import com.solrino.desktop.services.LocalDatastoreService;
import com.solrino.desktop.ui.components.IAudioPlayer;
import com.solrino.desktop.ui.helpers.NotificationFactory;
import com.solrino.desktop.ui.viewmodels.ChannelSelectorItem;
import com.solrino.desktop.ui.windows.ModalMonitor;
import com.solrino.desktop.ui.windows.ProgressDialog;
import com.solrino.desktop.utils.MediaUtil;
import com.solrino.media.util.MediaFileUtil;
import com.solrino.media.util.MediaInterval;
import com.solrino.wave.base.EventListener;
import com.solrino.wave.base.FixedSampleRateTimeConverter;
import com.solrino.wave.base.TimeConverter;
import com.solrino.wave.gui.FullTimelineWaveformView;
import com.solrino.wave.gui.SelectableWaveformView;
import com.solrino.wave.gui.WaveformCanvas;
import com.solrino.wave.gui.WaveformDndProvider;
import com.solrino.wave.model.Model;
import com.solrino.wave.model.ReadOnlyWaveFileModel;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaMarkerEvent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the audio viewer. It also serves as the player behind IAudioPlayer and as the
 * waveform's drag-and-drop provider. Unchecked warnings are suppressed because the ChoiceBox and
 * Task fields are raw types.
 */
@SuppressWarnings("unchecked")
public class AudioViewerController
        implements
        ILibSource.AudioclipChangedEventListener,
        IAudioPlayer,
        WaveformDndProvider,
        Initializable {

    private static final Logger logger = LoggerFactory.getLogger(AudioViewerController.class);

    /**
     * Looked up from the Spring application context in initialize.
     */
    private LocalDatastoreService datastoreService;

    /**
     * Kept from initialize so updateDownloadButtons can read localized tooltip texts by key.
     */
    private ResourceBundle resourceBundle;

    // ===================
    // FXML COMPONENTS
    // ===================

    @FXML
    private BorderPane borderPane;

    @FXML
    private HBox controlPane;

    @FXML
    private HBox fileActionsHBox;

    @FXML
    private Button playstartButton;

    @FXML
    private Button playButton;

    @FXML
    private Button stopButton;

    @FXML
    private ToggleButton loopToggleButton;

    @FXML
    private ToggleButton muteToggleButton;

    @FXML
    private Button ampUpButton;

    @FXML
    private Button ampDownButton;

    @FXML
    private Button timeZoomInButton;

    @FXML
    private Button timeZoomOutButton;

    @FXML
    private Button toggleViewButton;

    @FXML
    private Button downloadWavButton;

    @FXML
    private Button downloadWavToButton;

    @FXML
    private Slider volumeSlider;

    @FXML
    private Label txtPlaybackTime;

    @FXML
    private Label txtDuration;

    @FXML
    private Label txtSampleRate;

    @FXML
    private Label txtBitrate;

    @FXML
    private Label txtChannelNumber;

    @FXML
    private TextArea txtDescription;

    @FXML
    private ScrollBar timelineScrollbar;

    @FXML
    private ChoiceBox channelSelector;

    @FXML
    private Tooltip volumeSliderTooltip;

    @FXML
    private ScrollPane borderPaneCenterRoot;

    @FXML
    private StackPane root;

    /**
     * Host pane that also receives the spinner that showDownloadProgress lays over the first
     * download button.
     */
    @FXML
    private StackPane downloadWavButtonStackPane;

    /**
     * Host pane for the spinner shown over the "download to" button.
     */
    @FXML
    private StackPane downloadWavButtonStackPane1;

    /**
     * Exists only while a download shown by showDownloadProgress is running; hideDownloadProgress
     * removes it and sets it back to null.
     */
    private ProgressIndicator downloadWavProgressIndicator;

    private ProgressIndicator downloadWavToProgressIndicator;

    /**
     * Created lazily the first time a preview-quality clip is shown, then reused and re-added or
     * removed as the quality changes.
     */
    private Label previewLabel;

    /**
     * Detail waveform view, created in initialize. Nearly every zoom, gain, selection and cursor
     * operation goes through it.
     */
    private SelectableWaveformView selectableWaveformView;

    /**
     * Optional overview strip. Every use of it is guarded by a null check, so each timeline step
     * is skipped while it is null.
     */
    private FullTimelineWaveformView timelineWaveformView;

    /**
     * Wave model of the loaded clip, assigned through setWaveFile. The centre-frame, seek and
     * scroll handlers read its frame count without a null check, so they rely on a clip having
     * loaded first.
     */
    private ReadOnlyWaveFileModel waveFileModel;

    /**
     * Loading image that the load-progress listener clips to a growing pie shape.
     */
    @FXML
    private ImageView canvasLoadingImage;

    // ===================
    // END FXML COMPONENTS
    // ===================

    private MediaModel mediaModel;

    /**
     * Read by each player when it becomes ready, to decide whether it starts playing by itself.
     */
    private boolean autoPlay;

    /**
     * Current load task of the model. Cleared by dispose, and onLoadSucceeded returns early while
     * it is null.
     */
    private LoadMediaTask loadMediaTask;

    /**
     * Set by dispose. A player that becomes ready after this point is stopped and released at once
     * in onReady.
     */
    private boolean disposed = false;

    /**
     * Right-click menu on the detail waveform; setupContextMenu builds it, and its item texts are
     * recomputed each time it opens.
     */
    private ContextMenu contextMenu;

    private MenuItem downloadMenuItem;

    private MenuItem downloadToMenuItem;

    private MenuItem pinMenuItem;

    /**
     * Turned on after a successful load when no trial licence is active or the loaded file is WAV.
     * It gates export through downloadWavTo, the crop launched in onSelectionComplete and waveform
     * drag-and-drop.
     */
    private final BooleanProperty selectAndExtractEnabled = new SimpleBooleanProperty(false);

    /**
     * The one crop or cut-download task the controller tracks. A new selection cancels it, and the
     * success and failure handlers ignore events from any task that is no longer held here.
     */
    private Task downloadTask;

    /**
     * File produced by the last successful crop or cut download. Each new selection clears it, so
     * it always belongs to the current selection or is null.
     */
    private File selectionExtractedFile;

    // ==========================
    // Layout-related fields
    // ==========================
    private EventHandler<ActionEvent> toggleViewHandler;

    // ==========================
    // Playback-related fields
    // ==========================
    private MediaPlayer mediaPlayer;

    /**
     * Guards every read and swap of mediaPlayer and every play, pause, seek or range change on it,
     * across FX callbacks and the wrapper's event handlers. Java monitors are reentrant, so
     * methods holding it can call each other.
     */
    private final Object playerLock = new Object();

    /**
     * Optional callback fired when the active player starts playing.
     */
    private EventHandler<Event> playbackHandler;

    /**
     * Wrapper of the active player; set in onReady and cleared when that wrapper is disposed.
     */
    private MediaPlayerWrapper currentPlayerWrapper;

    /**
     * Wrapper whose player is still preparing. If loadPlayer runs again before it becomes ready,
     * it is disposed and replaced, and onReady clears this field once it takes over.
     */
    private MediaPlayerWrapper pendingPlayerWrapper;

    /**
     * Start and end of the playback range; the interval listener writes both and then applies them
     * to the player.
     */
    private Duration rangeStart = Duration.ZERO;

    private Duration rangeEnd = Duration.UNKNOWN;

    /**
     * Position saved when togglePlayPause pauses; the next resume seeks back to it unless it is
     * zero.
     */
    private Duration resumePosition = Duration.ZERO;

    /**
     * Bound to the active player's current time in onReady. Its listener moves the waveform
     * cursors and updates the time label.
     */
    private final ObjectProperty<Duration> currentTimeProperty = new SimpleObjectProperty<>(Duration.ZERO);

    /**
     * Last requested seek position. A stop records UNKNOWN here, which tells a newly ready player
     * to take the old player's current time instead.
     */
    private final ObjectProperty<Duration> seekTimeProperty = new SimpleObjectProperty<>(Duration.ZERO);

    /**
     * Playback interval; a null interval means the whole media.
     */
    private final ObjectProperty<MediaInterval> intervalProperty = new SimpleObjectProperty<>(null);

    /**
     * True only for a partial selection, meaning a span above zero that does not cover every
     * frame. It switches buttons and menu texts between whole-clip and cut wording.
     */
    private final BooleanProperty waveformSelectionProperty = new SimpleBooleanProperty(false);

    SolrinoAppSettings appSettings;

    // ==========================
    // Public Member  Functions
    // ==========================

    public void loadMedia(MediaModel mediaModel, boolean autoPlay)throws IOException {
        // Loads a clip into the viewer. autoPlay decides whether the player starts once ready. Any
        // work happens later, in the load handler callbacks, once the model's load task reports.
        this.mediaModel = mediaModel;
        this.autoPlay = autoPlay;
        // The description field can be edited only when the clip's source allows editing.
        this.txtDescription.setEditable(mediaModel.getSource().isEditable());

        // Kept hidden until the load task first reports progress.
        this.canvasLoadingImage.setVisible(false);

        // When the interval changes, the player's start and stop times follow it. A null interval
        // resets the range to zero through the media duration, or to UNKNOWN when the player has
        // no media. Nothing happens while no player exists.
        this.intervalProperty.addListener((observable, oldValue, interval) -> {
            synchronized (playerLock) {
                if (mediaPlayer == null) {
                    return;
                }

                rangeStart = interval != null ? interval.getBeginDuration() : Duration.ZERO;
                rangeEnd = interval != null
                        ? interval.getEndDuration()
                        : (mediaPlayer.getMedia() != null ? mediaPlayer.getMedia().getDuration() : Duration.UNKNOWN);

                mediaPlayer.setStartTime(rangeStart);
                mediaPlayer.setStopTime(rangeEnd);
            }
        });

        // Fills the channel selector from the clip's channel count before the load handler is
        // installed.
        populateChannelSelector();

        this.mediaModel.setLoadHandler(new MediaModel.LoadMediaTaskEventHandler() {
            @Override
            public void onLoadStarted(LoadMediaTask task) {
                // Draws load progress as a pie clip centred on the loading image. Its radius is 90
                // and it starts at the top, at 90 degrees. A negative length sweeps clockwise, so
                // a progress of 0.25 gives -90 degrees, a quarter circle, and 1.0 gives a full
                // circle.
                task.progressProperty().addListener((observable, oldValue, newValue) -> {
                    double x = canvasLoadingImage.getImage().getWidth() / 2;
                    double y = canvasLoadingImage.getImage().getHeight() / 2;
                    double progress = newValue.doubleValue();
                    Arc clip = new Arc(x, y, 90, 90, 90, progress * -360);
                    clip.setType(ArcType.ROUND);

                    canvasLoadingImage.setClip(clip);
                    canvasLoadingImage.setVisible(true);
                });
            }

            @Override
            public void onLoadSucceeded(LoadMediaTask task) {
                // A disposed controller has no load task, so late successes are ignored.
                if (loadMediaTask == null) {
                    return;
                }

                // Order matters. Labels come first, then updateWaveformModels sets waveFileModel,
                // which the select-and-extract check below reads. loadPlayer opens the stream for
                // the current channel, and the old selection span is cleared last.
                try {
                    updateMetadataLabels();
                    updateWaveformModels();
                    loadPlayer();
                    clearSelectionSpan();

                    canvasLoadingImage.setVisible(false);

                    // Trial users may select and extract only from WAV files; with no active trial
                    // it is always allowed.
                    selectAndExtractEnabled.set(!SolrinoAppLicenseHelper.getInstance().isTrialActive()
                            || MediaFileUtil.isWavFile(waveFileModel.getWaveFile()));
                } catch (Exception e) {
                    logger.error("Error while loading media.", e);
                }
            }

            @Override
            public void onLoadFailed(LoadMediaTask task) {
                // Shows the load task's exception message as an error notification.
                NotificationFactory.createNotification("Error occured while loading audio:" + loadMediaTask.getException().getMessage()).showError();
            }
        });

        // Asks the model for a new load task and keeps it; the handler set above reacts to its
        // progress and outcome.
        updateLoadTask();
    }

    // ==========================
    // Private  Member  Functions
    // ==========================

    private void setWaveFile(ReadOnlyWaveFileModel waveFile) {
        // Identity check, so setting the same model again does not re-run refreshWaveforms or add
        // repaint listeners a second time.
        if (waveFileModel == waveFile) return;

        waveFileModel = waveFile;
        refreshWaveforms();
    }

    /**
     * Also called when the channel selection changes and after a local download finishes, so the
     * clip is loaded again from the model.
     */
    private void updateLoadTask() {
        loadMediaTask = mediaModel.createLoadTask();
    }

    /**
     * Pushes the current wave model into both views, resets zoom, centre and gain, and hooks
     * repaints to model events. It returns at once while no model exists, as during initialize.
     */
    private void refreshWaveforms() {
        if (waveFileModel == null) return;

        if (selectableWaveformView != null) {
            selectableWaveformView.setWaveFileModel(waveFileModel);

            // Preview-quality clips get a yellow notice in the waveform overlay. High previews are
            // described as mono, and low previews are flagged as low quality. Any other quality
            // removes the notice.
            if (SoundFileQuality.isPreviewQuality(mediaModel.getQuality())) {
                if (previewLabel == null) {
                    previewLabel = new Label();
                    previewLabel.setTextFill(Color.YELLOW);
                }

                if (mediaModel.getQuality() == SoundFileQuality.PREVIEW_HIGH) {
                    previewLabel.setText("Previews are mono and mp3 quality. Please download to visualize and extract " +
                            "specific channels.");
                } else if (mediaModel.getQuality() == SoundFileQuality.PREVIEW_LOW) {
                    previewLabel.setText("Preview is loaded! Previews are in low quality");
                }

                // The contains check keeps the label from being added twice when the waveforms are
                // refreshed again.
                if (!selectableWaveformView.getOverlayPane().getChildren().contains(previewLabel)) {
                    selectableWaveformView.getOverlayPane().getChildren().add(previewLabel);
                }

                AnchorPane.setLeftAnchor(previewLabel, 3.0);
                AnchorPane.setTopAnchor(previewLabel, 0.0);
            } else if (previewLabel != null) {
                selectableWaveformView.getOverlayPane().getChildren().remove(previewLabel);
            }

            // Centres the detail view on the middle frame and zooms to fit. For example, 96000
            // frames centre on frame 48000.
            selectableWaveformView.getWaveformCanvas().setCentreFrame(waveFileModel.getFrameCount() / 2);
            selectableWaveformView.getWaveformCanvas().zoomFill();

            // The starting gain is the normalising gain of the selected channel (the model's channels are
            // 0-based; the "All" entries give -1, the mix).
            float gain = selectableWaveformView.getWaveformCanvas().getNormalizeGain(mediaModel.getChannelSelection().getChannelIndex());
            selectableWaveformView.getWaveformCanvas().setGain(gain);
        }

        // The scrollbar's range becomes the frame count, so its value is read directly as a centre
        // frame.
        if (timelineScrollbar != null) {
            timelineScrollbar.setMax(waveFileModel.getFrameCount());
        }

        if (timelineWaveformView != null) {
            timelineWaveformView.setWaveFileModel(waveFileModel);
            timelineWaveformView.getWaveformCanvas().setCentreFrame(waveFileModel.getFrameCount() / 2);
            timelineWaveformView.getWaveformCanvas().setZoomFill(true);
        }

        // Any change, partial change or ready event from the model repaints both canvases.
        EventListener repaintListener = e -> repaintWaveforms();
        waveFileModel.addEventListener(Model.ModelChangedEventType, repaintListener);
        waveFileModel.addEventListener(Model.ModelPartialChangedEventType, repaintListener);
        waveFileModel.addEventListener(Model.ModelReadyEventType, repaintListener);

        // Deferred to the FX thread. The model is checked again because the wave model may have
        // been replaced by the time this runs.
        Platform.runLater(() -> {
            if (waveFileModel != null) {
                // Toggle the visibility of the channel selector, make it invisible if the loaded audio file is an MP3.
                boolean isMp3 = MediaFileUtil.isMp3File(waveFileModel.getWaveFile());
                // ...unless the server has per-channel previews of this clip (MediaModel's channel list)
                channelSelector.setVisible(!isMp3 || (mediaModel.getChannels() != null && mediaModel.getChannels().size() > 1));

                // Enables the channel selector and both download buttons, refreshes their cut or
                // whole-clip styling, and lets a mouse drag on the waveform create a selection.
                channelSelector.setDisable(false);
                downloadWavButton.setDisable(false);
                downloadWavToButton.setDisable(false);

                updateDownloadButtons();

                selectableWaveformView.setShouldSelectOnMouseDrag(true);
            }
        });
    }

    /**
     * Repaints whichever of the two canvases exist.
     */
    private void repaintWaveforms() {
        if (selectableWaveformView != null) selectableWaveformView.getWaveformCanvas().paint();

        if (timelineWaveformView != null) timelineWaveformView.getWaveformCanvas().paint();
    }

    // ==========================
    // Overriden Member  Functions
    // ==========================

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Runs once after FXML injection. It builds the detail waveform view, wires the scrollbar,
        // seek, selection, scroll, volume and drag handlers, and creates the context menu.
        appSettings = SolrinoAppSettings.getInstance();
        resourceBundle = resources;
        // Taken from the Spring context held by the desktop application class.
        this.datastoreService = SolriNoDesktop.getSpringContext().getBean(LocalDatastoreService.class);

        selectableWaveformView = new SelectableWaveformView();
        // The waveform root is capped to the scroll pane's viewport, so it fits the visible area
        // instead of growing past it.
        borderPaneCenterRoot.setContent(selectableWaveformView.getRoot());
        borderPaneCenterRoot.viewportBoundsProperty().addListener((observable, oldBounds, newBounds) -> {
            selectableWaveformView.getRoot().setMaxWidth(newBounds.getWidth());
            selectableWaveformView.getRoot().setMaxHeight(newBounds.getHeight());
        });

        // Placeholder range of 0 to 100 until a wave model sets the maximum to its frame count.
        timelineScrollbar.setMin(0);
        timelineScrollbar.setMax(100);
        timelineScrollbar.setValue(0);
        // Moving the scrollbar recentres the detail view. The inequality check, together with the
        // one in the centre-frame listener below, keeps the two from echoing each other's updates.
        timelineScrollbar.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.longValue() != selectableWaveformView.getCentreFrame()) {
                selectableWaveformView.setCentreFrame(newValue.longValue());
            }
        });

        // Mirrors the view's centre frame back onto the scrollbar, but only for frames strictly
        // between 0 and the frame count.
        selectableWaveformView.centreFrameProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.longValue() > 0 && newValue.longValue() < waveFileModel.getFrameCount()
                    && timelineScrollbar.getValue() != newValue.longValue()) {
                timelineScrollbar.setValue(newValue.longValue());
            }
        });

        // A seek on the waveform is accepted only for frames from 0 to the frame count inclusive.
        // The frame is converted to milliseconds and playback jumps there and plays.
        selectableWaveformView.addSeekCompleteEventHandler(e -> {
            if (0 <= e.getSeekFrame() && e.getSeekFrame() <= waveFileModel.getFrameCount()) {
                final Duration seekTime = new Duration(waveFileModel.getTimeConverter().convertFrameToMillis(e.getSeekFrame()));
                seekTo(seekTime, true);
            }
        });

        selectableWaveformView.addSelectionCompleteEventHandler(this::onSelectionComplete);

        // The detail canvas uses the app's rendering settings, scale guides and colour on black.
        // The timeline canvas below mixes channels and is drawn in greyscale.
        WaveformCanvas waveformCanvas = selectableWaveformView.getWaveformCanvas();
        waveformCanvas.setWaveformRenderingSettings(SolrinoAppSettings.getInstance());
        waveformCanvas.setShowScaleGuides(true);
        waveformCanvas.setUseGreyscale(false);
        waveformCanvas.setBaseColor(Color.ALICEBLUE);
        waveformCanvas.setBackgroundColor(Color.BLACK);

        selectableWaveformView.getRoot().setOnScroll(this::handleScroll);
        selectableWaveformView.setWaveformDndProvider(this);

        if (timelineWaveformView != null) {
            // Changes to the detail view's visible start or end frame are mirrored onto the
            // timeline as its selection window.
            selectableWaveformView.getWaveformCanvas().startFrameProperty().addListener((observable, oldValue, newValue) -> syncSelectionToTimeline());
            selectableWaveformView.getWaveformCanvas().endFrameProperty().addListener((observable, oldValue, newValue) -> syncSelectionToTimeline());

            // Dragging the timeline's window moves the detail view's centre by the same number of
            // frames.
            timelineWaveformView.addSelectionWindowMovedHandler(e -> {
                selectableWaveformView.setCentreFrame(selectableWaveformView.getCentreFrame() + e.getDeltaFrame());
            });

            timelineWaveformView.getRoot().setPrefHeight(50);

            WaveformCanvas timelineCanvas = timelineWaveformView.getWaveformCanvas();
            timelineCanvas.setChannelMode(WaveformCanvas.ChannelMode.MixChannels);
            timelineCanvas.setShowScaleGuides(false);
            timelineCanvas.setUseGreyscale(true);
            timelineCanvas.setBackgroundColor(Color.BLACK);

            timelineWaveformView.getRoot().setOnScroll(this::handleScroll);
        }

        // Maps playback time to a cursor frame as seconds times sample rate. For example, 1500 ms
        // at 44100 Hz gives 1.5 × 44100 = frame 66150. INDEFINITE and UNKNOWN times put the cursor
        // at frame 0.
        currentTimeProperty.addListener((observable, oldValue, now) -> {
            updatePlaybackTimeLabel(now);
            final long cursorFrame;
            if (Duration.INDEFINITE.equals(now) || Duration.UNKNOWN.equals(now)) {
                cursorFrame = 0;
            } else {
                final double nowPositionInSeconds = now.toMillis() / 1000.0;
                final double sampleRate = mediaModel.getWaveModel().getSampleRate();
                cursorFrame = (long) (nowPositionInSeconds * sampleRate);
            }

            selectableWaveformView.setCursorFrame(cursorFrame);
            if (timelineWaveformView != null) {
                timelineWaveformView.setCursorFrame(cursorFrame);
            }
        });

        // Returns immediately here, since no wave model has been loaded yet.
        refreshWaveforms();

        // Picking another channel item stores it in the model and creates a new load task, so the
        // clip loads again for that channel. A null value or the already selected item is ignored.
        channelSelector.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !mediaModel.getChannelSelection().equals(newValue)) {
                mediaModel.setChannelSelection((ChannelSelectorItem) newValue);
                updateLoadTask();
            }
        });

        // Dragging from the description field offers the extracted selection file, or the clip's
        // own WAV, as a copied file. The event is consumed in every case.
        txtDescription.setOnDragDetected(event -> {
            if(isSelectionExtracted()) {
                Dragboard db = root.getScene().getRoot().startDragAndDrop(TransferMode.COPY);
                try {
                    List<File> files = new ArrayList<>();
                    files.add(getSelectionExtractedAudioFile());

                    ClipboardContent content = new ClipboardContent();
                    content.putFiles(files);
                    db.setContent(content);
                } catch (Exception ex) {
                    logger.error(null, ex);
                }
            }
            event.consume();
        });

        // Restores the saved volume before the listener is added, so restoring does not write the
        // value back.
        volumeSlider.setValue(PersistedAppStatus.getInstance().getVolume());
        setVolume(PersistedAppStatus.getInstance().getVolume());
        // Each volume change is saved and shown in the tooltip; for example, 0.37 displays
        // "Volume: 37%".
        volumeProperty().addListener((observable, oldValue, newValue) -> {
            PersistedAppStatus.getInstance().setVolume(newValue.doubleValue());
            volumeSliderTooltip.setText(String.format("Volume: %.0f%%", newValue.doubleValue() * 100));
        });

        // While mute is on, the slider is disabled.
        volumeSlider.disableProperty().bind(muteProperty());

        // Must come after the detail view exists, because the menu is attached to its root.
        setupContextMenu(resources);
    }

    // ==========================
    // Interface property getters / direct maniputation functions
    // ==========================

    public DoubleProperty volumeProperty() {
        // The slider's value property is the volume itself. Each player binds its volume to it in
        // onReady, so the slider directly controls the sound.
        return volumeSlider.valueProperty();
    }

    public double getVolume() {
        return volumeSlider.getValue();
    }

    public void setVolume(double volume) {
        volumeSlider.setValue(volume);
    }

    /**
     * Clamps the result to the range 0 to 1. For example, 0.9 + 0.2 sets 1.0, and 0.05 - 0.1 sets
     * 0.0.
     */
    public void adjustVolume(double delta) {
        double newVolume = getVolume() + delta;
        if (newVolume > 1.0) {
            setVolume(1.0);
        } else if (newVolume < 0.0) {
            setVolume(0.0);
        } else {
            setVolume(newVolume);
        }
    }

    public BooleanProperty muteProperty() {
        // Mute is the toggle button's selected state; players bind their mute to it and the volume
        // slider's disable is bound to it.
        return muteToggleButton.selectedProperty();
    }

    public boolean isLooping() {
        return loopToggleButton.isSelected();
    }

    public void toggleLoop() {
        loopToggleButton.setSelected(!loopToggleButton.isSelected());
    }

    // ==========================
    // Event handlers
    // ==========================

    private void populateChannelSelector() {
        // Rebuilds the selector as "All" separate, "All" mixed, then one item per channel numbered
        // from 1. For example, a stereo clip gives All, All, Ch.1 and Ch.2. The model's current
        // selection stays selected, or is swapped for the newly built item whose channel number
        // matches it.
        if (mediaModel == null) {
            return;
        }

        ObservableList<ChannelSelectorItem> channelSelectorItems = channelSelector.getItems();
        channelSelectorItems.clear();
        channelSelectorItems.add(ChannelSelectorItem.allSeparate);
        channelSelectorItems.add(ChannelSelectorItem.allMixed);

        ChannelSelectorItem channelSelectorItem = mediaModel.getChannelSelection();
        for (int i = 1; i <= mediaModel.getAudioclip().getChannels(); i++) {
            ChannelSelectorItem channelItem = new ChannelSelectorItem(i, WaveformCanvas.ChannelMode.SeparateChannels, "Ch." + i);
            channelSelectorItems.add(channelItem);
            if (mediaModel.getChannelSelection().getChannel() == i) {
                channelSelectorItem = channelItem;
            }
        }
        channelSelector.getSelectionModel().select(channelSelectorItem);
    }

    private void updateMetadataLabels() {
        // Fills the labels from the clip metadata when present. The duration comes from that
        // metadata but is replaced by file frame count over sample rate when both are positive.
        // For example, 441000 frames at 44100 Hz gives 10 s, or 10000 ms.
        MediaFileMetaData metaData = mediaModel.getAudioclipMetaData();
        double durationInMillis = 0;
        if (metaData != null) {
            TimeConverter timeConverter = new FixedSampleRateTimeConverter(metaData.getSampleRate());
            txtDescription.setText(mediaModel.getDisplayName());
            durationInMillis = metaData.getDuration();

            txtPlaybackTime.setText(String.format("Current Time: %s", timeConverter.convertFrameToTimeStr(0)));
            txtSampleRate.setText(String.format("%dHz", metaData.getSampleRate()));
            txtChannelNumber.setText(String.format("%dCH.", metaData.getChannels()));
            txtBitrate.setText(String.format("%dBits", metaData.getBitDepth()));
        }

        if (mediaModel.getFileMetaData().getFrameCount() > 0 && mediaModel.getFileMetaData().getSampleRate() > 0) {
            double durationInSeconds = (double) mediaModel.getFileMetaData().getFrameCount() / (double) mediaModel.getFileMetaData().getSampleRate();
            durationInMillis = durationInSeconds * 1000.0;
        }
        txtDuration.setText(String.format("Length: %s", TimeConverter.formatTime(durationInMillis)));
    }

    private void updateWaveformModels() {
        // setWaveFile refreshes the views only for a new model. The steps below then always apply
        // the model, the selected channel index and the channel mode to the detail canvas, add
        // repaint listeners and repaint.
        setWaveFile(mediaModel.getWaveModel());

        if (waveFileModel != null) {
            selectableWaveformView.setWaveFileModel(mediaModel.getWaveModel());
            selectableWaveformView.getWaveformCanvas().setChannel(mediaModel.getChannelSelection().getChannelIndex());
            selectableWaveformView.getWaveformCanvas().setChannelMode(mediaModel.getChannelSelection().getChannelMode());

            if (timelineWaveformView != null) {
                timelineWaveformView.setWaveFileModel(mediaModel.getWaveModel());
            }

            waveFileModel.addEventListener(Model.ModelChangedEventType, e -> repaintWaveforms());
            waveFileModel.addEventListener(Model.ModelPartialChangedEventType, e -> repaintWaveforms());
            waveFileModel.addEventListener(Model.ModelReadyEventType, e -> repaintWaveforms());

            repaintWaveforms();
        }
    }

    @FXML
    public void playStart() {
        // Seeks to zero, then plays; does nothing while no player is active.
        synchronized (playerLock) {
            if (mediaPlayer != null) {
                mediaPlayer.seek(Duration.ZERO);
                mediaPlayer.play();
            }
        }
    }

    @FXML
    public void stopPlayback() {
        // Stops the active player if there is one. The wrapper's onStopped then records UNKNOWN as
        // the seek time.
        synchronized (playerLock) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        }
    }

    @FXML
    public void togglePlayPause() {
        // Pausing saves the current time. Resuming plays and then seeks back to that saved time
        // unless it is zero.
        synchronized (playerLock) {
            if (mediaPlayer != null) {
                if (isPlaying()) {
                    resumePosition = mediaPlayer.getCurrentTime();
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.play();
                    if (!Duration.ZERO.equals(resumePosition)) {
                        mediaPlayer.seek(resumePosition);
                    }
                }
            }
        }
    }

    /**
     * Opens a Media on the stream link for the selected channel and prepares a new pending
     * wrapper. It becomes the active player only when it reports ready. Media errors are shown as
     * notifications.
     */
    private void loadPlayer() {
        try {
            URI uri = mediaModel.asStreamProvider().getChannelStreamLink((byte) mediaModel.getChannelSelection().getChannel());
            Media media = new Media(uri.toString());
            media.errorProperty().addListener((observable, oldValue, newValue) -> {
                NotificationFactory.createNotification(newValue.getMessage()).showError();
            });

            // A previous pending player that never became ready is disposed before it is replaced.
            if (pendingPlayerWrapper != null) pendingPlayerWrapper.dispose();
            pendingPlayerWrapper = new MediaPlayerWrapper(media);
            pendingPlayerWrapper.attach();
        } catch (Exception e) {
            logger.error("There was an error occured while trying to load media", e);
            NotificationFactory.createNotification("There was an error occured while trying to load media:\n\t" + e.getMessage()).showError();

            // On failure, asks the source to clear its cached file for this clip and channel.
            mediaModel.getSource().clearCacheFile(mediaModel.getAudioclip(), (byte) mediaModel.getChannelSelection().getChannel());
        }
    }

    /**
     * Shows the time rounded to a whole frame through the model's time converter. A null or
     * UNKNOWN time shows the time of frame 0.
     */
    private void updatePlaybackTimeLabel(Duration now) {
        TimeConverter timeConverter = mediaModel.getTimeConverter();
        if (now != null && !Duration.UNKNOWN.equals(now)) {
            long nowFrame = timeConverter.convertDurationToFrame(now);
            String nowTime = timeConverter.convertFrameToTimeStr(nowFrame);
            txtPlaybackTime.setText(String.format("Current Time: %s", nowTime));
        } else {
            txtPlaybackTime.setText(String.format("Current Time: %s", timeConverter.convertFrameToTimeStr(0)));
        }
    }

    /**
     * Playback controls are enabled only while a player is active. The play button carries exactly
     * one of the "playing" or "stopped" style classes, and the contains check prevents duplicates.
     */
    private void updatePlaybackButtons() {
        boolean enablePlaybackControls = mediaPlayer != null;
        playstartButton.setDisable(!enablePlaybackControls);
        playButton.setDisable(!enablePlaybackControls);
        stopButton.setDisable(!enablePlaybackControls);
        loopToggleButton.setDisable(!enablePlaybackControls);
        muteToggleButton.setDisable(!enablePlaybackControls);
        final boolean isPlaying = isPlaying();
        List<String> styleClass = playButton.getStyleClass();
        String removeClass;
        String addClass;
        if (isPlaying) {
            removeClass = "stopped";
            addClass = "playing";
        } else {
            removeClass = "playing";
            addClass = "stopped";
        }

        styleClass.remove(removeClass);
        if (!styleClass.contains(addClass)) styleClass.add(addClass);
    }

    /**
     * Zoom and gain buttons are usable only once a wave model exists.
     */
    private void updateZoomButtons() {
        boolean enableZoomControls = waveFileModel != null;
        ampUpButton.setDisable(!enableZoomControls);
        ampDownButton.setDisable(!enableZoomControls);
        timeZoomInButton.setDisable(!enableZoomControls);
        timeZoomOutButton.setDisable(!enableZoomControls);
    }

    /**
     * Sets one of four style classes on both download buttons, each with a matching tooltip.
     * Remote clips, or clips already held in original quality, use "export" or "exportCut". Others
     * use "download" or "downloadCut". The cut variant applies while a partial selection exists,
     * and each branch removes the other three classes first.
     */
    private void updateDownloadButtons() {
        if (mediaModel.getSource().isRemote() || mediaModel.hasOriginalQuality()) {
            if (hasWaveformSelection()) {
                downloadWavButton.getStyleClass().removeAll("download", "downloadCut", "export");
                downloadWavButton.getStyleClass().add("exportCut");
                downloadWavButton.getTooltip().setText(resourceBundle.getString("button.tooltip.export_wav_cut"));

                downloadWavToButton.getStyleClass().removeAll("download", "downloadCut", "export");
                downloadWavToButton.getStyleClass().add("exportCut");
                downloadWavToButton.getTooltip().setText(resourceBundle.getString("button.tooltip.export_wav_cut_to"));
            } else {
                downloadWavButton.getStyleClass().removeAll("download", "downloadCut", "exportCut");
                downloadWavButton.getStyleClass().add("export");
                downloadWavButton.getTooltip().setText(resourceBundle.getString("button.tooltip.export_wav"));

                downloadWavToButton.getStyleClass().removeAll("download", "downloadCut", "exportCut");
                downloadWavToButton.getStyleClass().add("export");
                downloadWavToButton.getTooltip().setText(resourceBundle.getString("button.tooltip.export_wav_to"));
            }
        } else {
            if (hasWaveformSelection()) {
                downloadWavButton.getStyleClass().removeAll("download", "export", "exportCut");
                downloadWavButton.getStyleClass().add("downloadCut");
                downloadWavButton.getTooltip().setText(resourceBundle.getString("button.tooltip.download_wav_cut"));

                downloadWavToButton.getStyleClass().removeAll("download", "export", "exportCut");
                downloadWavToButton.getStyleClass().add("downloadCut");
                downloadWavToButton.getTooltip().setText(resourceBundle.getString("button.tooltip.download_wav_cut_to"));
            } else {
                downloadWavButton.getStyleClass().removeAll("downloadCut", "export", "exportCut");
                downloadWavButton.getStyleClass().add("download");
                downloadWavButton.getTooltip().setText(resourceBundle.getString("button.tooltip.download_wav"));

                downloadWavToButton.getStyleClass().removeAll("downloadCut", "export", "exportCut");
                downloadWavToButton.getStyleClass().add("download");
                downloadWavToButton.getTooltip().setText(resourceBundle.getString("button.tooltip.download_wav_to"));
            }
        }
    }

    public boolean isPlaying() {
        // True only when a player exists and its status is PLAYING.
        return (mediaPlayer != null && mediaPlayer.getStatus().equals(MediaPlayer.Status.PLAYING));
    }

    public void pausePlayback() {
        synchronized (playerLock) {
            if (isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public void playOrStop() {
        // Stops when playing and otherwise plays from zero. The nested calls lock playerLock
        // again, which is allowed because monitors are reentrant.
        synchronized (playerLock) {
            if (isPlaying()) {
                stopPlayback();
            } else {
                playStart();
            }
        }
    }

    @FXML
    private void handleToggleView(ActionEvent event) {
        if (toggleViewHandler != null) {
            ObservableList<String> styleClass = toggleViewButton.getStyleClass();
            String addClass = styleClass.contains("tabbed") ? "windowed" : "tabbed";
            String removeClass = styleClass.contains("tabbed") ? "tabbed" : "windowed";

            styleClass.remove(removeClass);
            styleClass.add(addClass);

            toggleViewHandler.handle(event);
        }
    }

    public void setToggleViewHandler(EventHandler<ActionEvent> toggleViewHandler) {
        this.toggleViewHandler = toggleViewHandler;
    }

    /**
     * Stops and releases the active player, cancels the load task, and marks the controller
     * disposed, all under playerLock so a concurrent onReady sees a consistent state.
     */
    public void dispose() {
        synchronized (playerLock) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.dispose();
                mediaPlayer = null;
            }

            if (loadMediaTask != null) {
                loadMediaTask.cancel();
                loadMediaTask = null;
            }

            this.disposed = true;
        }
    }

    public void onShown() {
    }

    public void onHidden() {
    }

    public void setPlaybackHandler(EventHandler<Event> playbackHandler) {
        this.playbackHandler = playbackHandler;
    }

    private void zoomIn() {
        // Playback is paused first. The zoom level is divided by √2 and truncated, so 1000 becomes
        // 707 and two steps roughly halve it.
        pausePlayback();
        selectableWaveformView.getWaveformCanvas().setZoomLevel((int) (selectableWaveformView.getWaveformCanvas().getZoomLevel() / Math.sqrt(2)));
        updateZoomButtons();
    }

    @FXML
    public void zoomInDetailView() {
        zoomIn();
        // After zooming, the view is recentred on the playback cursor.
        selectableWaveformView.getWaveformCanvas().setCentreFrame(selectableWaveformView.getCursorFrame());
    }

    private void zoomOut() {
        // Pauses, then multiplies the zoom level by √2 and truncates it. For example, 707 becomes
        // 999.
        pausePlayback();
        selectableWaveformView.getWaveformCanvas().setZoomLevel((int) (selectableWaveformView.getWaveformCanvas().getZoomLevel() * Math.sqrt(2)));
        updateZoomButtons();
    }

    @FXML
    public void zoomOutDetailView() {
        zoomOut();
        selectableWaveformView.getWaveformCanvas().setCentreFrame(selectableWaveformView.getCursorFrame());
    }

    @FXML
    public void incGainInDetailView() {
        // Raises gain by a factor of √2, so two steps double the displayed amplitude.
        selectableWaveformView.getWaveformCanvas().setGain(selectableWaveformView.getWaveformCanvas().getGain() * (float) Math.sqrt(2));
        updateZoomButtons();
    }

    @FXML
    public void decGainInDetailView() {
        // Lowers gain by a factor of √2, the inverse of incGainInDetailView.
        selectableWaveformView.getWaveformCanvas().setGain(selectableWaveformView.getWaveformCanvas().getGain() / (float) Math.sqrt(2));
        updateZoomButtons();
    }

    @FXML
    private void downloadOriginalWav(MouseEvent event) {
        // Only the primary button acts. A null event is accepted and counts as no Alt key. Holding
        // Alt asks for the file chooser.
        if (event != null && event.getButton() != MouseButton.PRIMARY) {
            return;
        }

        // Remote clips are exported from the extracted file. Local clips go through downloadWav.
        if (mediaModel.getSource().isRemote()) {
            downloadWavTo(event != null && event.isAltDown());
        } else {
            downloadWav(event != null && event.isAltDown());
        }
    }

    @FXML
    private void downloadOriginalWavTo() {
        // Same routing as downloadOriginalWav, but always asks the user for a destination.
        if (mediaModel.getSource().isRemote()) {
            downloadWavTo(true);
        } else {
            downloadWav(true);
        }
    }

    /**
     * Disables both buttons and lays an indeterminate 25-pixel spinner over each; a progress value
     * of -1 means indeterminate.
     */
    private void showDownloadProgress() {
        downloadWavButton.setDisable(true);
        downloadWavToButton.setDisable(true);

        downloadWavProgressIndicator = new ProgressIndicator(-1.0);
        downloadWavProgressIndicator.setPrefHeight(25.0);
        downloadWavProgressIndicator.setPrefWidth(25.0);
        downloadWavButtonStackPane.getChildren().add(downloadWavProgressIndicator);

        downloadWavToProgressIndicator = new ProgressIndicator(-1.0);
        downloadWavToProgressIndicator.setPrefHeight(25.0);
        downloadWavToProgressIndicator.setPrefWidth(25.0);
        downloadWavButtonStackPane1.getChildren().add(downloadWavToProgressIndicator);
    }

    /**
     * Re-enables the buttons and removes both spinners together. The removal happens only when the
     * first spinner exists. The button styling is then refreshed.
     */
    private void hideDownloadProgress() {
        downloadWavButton.setDisable(false);
        downloadWavToButton.setDisable(false);

        if (downloadWavProgressIndicator != null) {
            downloadWavButtonStackPane.getChildren().remove(downloadWavProgressIndicator);
            downloadWavProgressIndicator = null;

            downloadWavButtonStackPane1.getChildren().remove(downloadWavToProgressIndicator);
            downloadWavToProgressIndicator = null;
        }

        updateDownloadButtons();
    }


    public void downloadWav(boolean fileChooserRequested) {
        // Returns for remote sources and while the button is disabled, which includes while a
        // download is running.
        if (downloadWavButton.isDisable() || mediaModel.getSource().isRemote()) {
            return;
        }

        pausePlayback();

        // With an active trial, only the purchase dialog is shown.
        if (SolrinoAppLicenseHelper.getInstance().isTrialActive()) {
            ModalMonitor.getInstance().showPurchaseDialog(mediaModel.getAudioclip().getUid());
            return;
        }

        final LDAudioclip audioclip = mediaModel.getAudioclip();
        final URL downloadLink = this.mediaModel.getSource().getAudioclipUrl(audioclip);

        if (audioclip != null && downloadLink != null) {
            // Chooses a target file; a null result means the user cancelled.
            File downloadFile = ModalMonitor.getInstance().chooseDownloadFile(root.getScene().getWindow(), mediaModel.getAudioclip(), fileChooserRequested, hasWaveformSelection());
            if (downloadFile == null) {
                return;
            }

            // Case: We have a local file that we can simply copy and return
            if (mediaModel.hasOriginalQuality()) {
                // A clip already held in original quality is copied locally: the extracted cut if
                // there is one, otherwise the WAV itself.
                copyFile(getSelectionExtractedAudioFile(), downloadFile);
                return;
            }

            showDownloadProgress();

            if (hasWaveformSelection()) {
                try {
                    // The selected frames are converted to start and end durations for a
                    // server-side cut.
                    Duration start = waveFileModel.getTimeConverter().convertFrameToDuration(selectableWaveformView.getSelectionStartFrame());
                    Duration end = waveFileModel.getTimeConverter().convertFrameToDuration(selectableWaveformView.getSelectionEndFrame());
                    // Channel 0 is sent as null; any other channel is sent as its byte value.
                    Byte channel = mediaModel.getChannelSelection().getChannel() == 0 ? null : (byte) mediaModel.getChannelSelection().getChannel();
                    downloadTask = SolrinoApiClient.getInstance().downloadAudioClip(mediaModel.getAudioclip().getUid(), channel, start, end, downloadFile);
                    // Runs the cut download behind a modal progress dialog. Success just hides the
                    // spinners. Failure hides them and shows the exception message, or a generic
                    // text when the message is blank.
                    runDownloadTask(true, event -> hideDownloadProgress(), event -> {
                        hideDownloadProgress();

                        Throwable th = event.getSource().getException();
                        String errorMessage = StringUtils.isBlank(th.getMessage()) ? "There was an error encountered while downloading." : th.getMessage();
                        NotificationFactory.createNotification(errorMessage).showError();
                    });
                } catch (Exception e) {
                    logger.error("An error occured while downloading file from the server.", e);
                    NotificationFactory.createNotification("An error occured while downloading file from the server.").showError();
                }
            } else {
                // Whole-clip download. Success reloads the clip from the model, since sources
                // reaching this point are never remote. Failure reports the error and clears the
                // cached file for the current channel.
                MediaUtil.downloadAudioclip(
                        mediaModel.getSource(),
                        audioclip,
                        downloadFile,
                        event -> {
                            hideDownloadProgress();
                            if (!mediaModel.getSource().isRemote()) updateLoadTask();
                        },
                        event -> {
                            hideDownloadProgress();

                            Throwable th = event.getSource().getException();
                            String errorMessage = StringUtils.isBlank(th.getMessage()) ? "There was an error encountered while downloading." : th.getMessage();
                            NotificationFactory.createNotification(errorMessage).showError();

                            mediaModel.getSource().clearCacheFile(mediaModel.getAudioclip(), (byte) mediaModel.getChannelSelection().getChannel());
                        });
            }
        }
    }

    public void downloadWavTo(boolean fileChooserRequested) {
        // Only available while select-and-extract is enabled. A local clip under an active trial
        // opens the purchase dialog instead.
        if (!isSelectAndExtractEnabled()) {
            return;
        }

        if (SolrinoAppLicenseHelper.getInstance().isTrialActive() && mediaModel.getSource().isLocal()) {
            ModalMonitor.getInstance().showPurchaseDialog(mediaModel.getAudioclip().getUid());
            return;
        }

        File destinationFile = ModalMonitor.getInstance().chooseDownloadFile(root.getScene().getWindow(), mediaModel.getAudioclip(), fileChooserRequested, hasWaveformSelection());
        if (destinationFile == null) {
            return;
        }

        // Copies the extracted cut, or the clip's own WAV, to the chosen file.
        copyFile(getSelectionExtractedAudioFile(), destinationFile);
    }

    private void copyFile(File sourceFile, File destinationFile) {
        // Copying a file onto itself does nothing. A null or missing source is reported to the
        // user, and a copy IOException is logged and shown.
        if (sourceFile != null && sourceFile.equals(destinationFile)) {
            return;
        }

        if (sourceFile == null || !sourceFile.exists()) {
            NotificationFactory.createNotification("There was an error reading the source file. Please try again.").showError();
            return;
        }

        try {
            FileUtils.copyFile(sourceFile, destinationFile);
        } catch (IOException e) {
            logger.error("An error occured while saving file.", e);
            NotificationFactory.createNotification("An error occured while saving file").showError();
        }
    }

    // ==========================
    // Additional public functions
    // ==========================

    public Duration getSeekTime() {
        // Last recorded seek position; UNKNOWN after a stop.
        return seekTimeProperty.getValue();
    }

    private void seekTo(Duration seekTime, boolean andPlay) {
        // The seek time is recorded even without a player, so a player that becomes ready later
        // can start at it.
        seekTimeProperty.setValue(seekTime);

        synchronized (playerLock) {
            if (mediaPlayer == null) {
                return;
            }

            // UNKNOWN only records the value. A STOPPED player is paused first. With andPlay it
            // plays and then seeks; otherwise it seeks and sets the time label directly.
            if (!Duration.UNKNOWN.equals(seekTime)) {
                if (mediaPlayer.getStatus() == MediaPlayer.Status.STOPPED) {
                    mediaPlayer.pause();
                }

                if (andPlay) {
                    mediaPlayer.play();
                    mediaPlayer.seek(seekTime);
                } else {
                    mediaPlayer.seek(seekTime);
                    updatePlaybackTimeLabel(seekTime);
                }
            }
        }
    }

    private void syncSelectionToTimeline() {
        if (timelineWaveformView != null) {
            // Passes the visible start frame and its width. For example, a view showing frames
            // 1000 to 5000 gives (1000, 4000).
            timelineWaveformView.setSelectionFrames(
                    selectableWaveformView.getWaveformCanvas().getStartFrame(),
                    selectableWaveformView.getWaveformCanvas().getEndFrame() - selectableWaveformView.getWaveformCanvas().getStartFrame());
        }
    }

    public void selectAll() {
        if(selectableWaveformView != null && waveFileModel != null){
        	// Selects every frame and runs selection completion. Because the span equals the frame
        	// count, this counts as no partial selection, so playback covers the whole clip and no
        	// crop starts.
        	selectableWaveformView.selectFrames(0, waveFileModel.getFrameCount());
        	onSelectionComplete(null);
        }
    }

    public void setStartAnchor() {
        // Moves the selection start to the cursor. An existing span is cleared and completion
        // re-run, which resets playback to the full range and refreshes the buttons.
        logger.debug("Set Start Anchor event handler called");
        if(selectableWaveformView != null && waveFileModel != null){
        	long cursorFrame = selectableWaveformView.getCursorFrame();
        	
			selectableWaveformView.setSelectionStartFrame(cursorFrame);
			
			//Unset stop anchor.
			if (selectableWaveformView.getSelectionSpan() > 0) {
				selectableWaveformView.setSelectionSpan(0L);
				onSelectionComplete(null);
			}
        }
    }

    public void setStopAnchor() {
    	logger.debug("Set Stop Anchor event handler called");
    	
        // A cursor after the start selects up to it; for example, start 1000 and cursor 4000 give
        // a span of 3000. A cursor at the start completes an empty selection. A cursor before the
        // start only moves the start there.
        if(selectableWaveformView != null && waveFileModel != null){
    		// if selection set, reset selection span first
			if (selectableWaveformView.getSelectionSpan() > 0) {
				selectableWaveformView.setSelectionSpan(0L);
			}
			
			
    		long cursorFrame = selectableWaveformView.getCursorFrame();
    		
    		if(selectableWaveformView.getSelectionStartFrame() < cursorFrame){
    			long selectionSpan = cursorFrame - selectableWaveformView.getSelectionStartFrame();
    			selectableWaveformView.setSelectionSpan(selectionSpan);
    			onSelectionComplete(null);
    			
    		}
    		else{
    			if(selectableWaveformView.getSelectionStartFrame() == cursorFrame){
    				onSelectionComplete(null);
    			}
    			else{
					selectableWaveformView.setSelectionStartFrame(cursorFrame);
    			}
    		}
        }
    }
    
    /**
     * Drops the selection span but keeps the start frame.
     */
    private void clearSelectionSpan() {
       if (selectableWaveformView == null) return;
       selectableWaveformView.setSelectionSpan(0L);
    }

    /**
     * Handles every finished selection, from the mouse or with a null event from the anchor
     * methods. It stops playback, cancels any running crop or download, clears the extracted file,
     * updates the selection flag and buttons, then narrows playback and starts a crop as needed.
     * It synchronizes on the controller, not on playerLock.
     */
    private synchronized void onSelectionComplete(SelectableWaveformView.SelectionCompleteEvent event) {
        stopPlayback();

        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        setSelectionExtractedFile(null);

        SelectableWaveformView.SelectionCompleteEvent e;
        if (event == null) {
            if (selectableWaveformView == null) return;
            // With no event, the selection is rebuilt from the view's current start frame and
            // span.
            e = new SelectableWaveformView.SelectionCompleteEvent(selectableWaveformView.getSelectionStartFrame(), selectableWaveformView.getSelectionSpan());
        } else {
            e = event;
        }

        // Partial only. For example, with 10000 frames a span of 2500 sets true, while a span of 0
        // or of 10000 sets false.
        waveformSelectionProperty.set((e.getSpan() > 0) && (e.getSpan() != waveFileModel.getFrameCount()));
        updateDownloadButtons();

        // Without select-and-extract, the playback range is left as it is and no crop is made.
        if (!isSelectAndExtractEnabled()) {
            return;
        }

        synchronized (playerLock) {
            if (e.getSpan() > 0 && e.getSpan() != waveFileModel.getFrameCount()) {
                Duration previewStart = waveFileModel.getTimeConverter().convertFrameToDuration(e.getBeginFrame());
                Duration previewEnd = waveFileModel.getTimeConverter().convertFrameToDuration(e.getEndFrame());
                // Playback is narrowed to the selected frames. Without a selection it goes back to
                // the full media. Without a player (not ready yet, or the media failed) only the
                // cut below is made.
                if (mediaPlayer != null) {
                    mediaPlayer.setStartTime(previewStart);
                    mediaPlayer.setStopTime(previewEnd);
                }

                try {
                	// Only WAV clips are cropped locally. The task gets the model, the selected
                	// frames and the model's channel numbers, and runs through the app's task
                	// monitor with no dialog.
                	if(MediaFileUtil.isWavFile(waveFileModel.getWaveFile())){
                		// run a submitted background task
	                    // For WAV files the cut is made by a background task without a dialog. Its
	                    // result becomes the extracted file.
	                    downloadTask = new WavFileCropperTask(mediaModel, e.getBeginFrame(), e.getEndFrame(),
	                            mediaModel.getChannelNumbers(),null);
	                    runDownloadTask(false, null, null);
                	}
                } catch (Exception ex) {
                }
            } else if (mediaPlayer != null) {
                // A cleared or full selection restores playback from zero to the media duration.
                mediaPlayer.setStartTime(Duration.ZERO);
                mediaPlayer.setStopTime(mediaPlayer.getMedia().getDuration());
            }
        }
    }

    /**
     * Attaches handlers and starts or shows the current downloadTask. It does nothing when there
     * is none.
     */
    private void runDownloadTask(final boolean withProgressDialog, final EventHandler<WorkerStateEvent> postExecuteHandler, final EventHandler<WorkerStateEvent> errorEventHandler) {
        if (downloadTask == null) {
            return;
        }

        // Success stores the task's value as the extracted file and runs the caller's handler.
        // This happens only if the event comes from the task still held, so a task replaced by a
        // newer selection cannot overwrite the result.
        downloadTask.setOnSucceeded(event -> {
            if (event.getSource() == downloadTask && downloadTask != null) {
                setSelectionExtractedFile((File) downloadTask.getValue());
                if (postExecuteHandler != null) {
                    postExecuteHandler.handle((WorkerStateEvent) event);
                }
                downloadTask = null;
            }
            
            //hide busywaiting cursor img
            root.getScene().setCursor(Cursor.DEFAULT);
        });

        // Failure clears the extracted file and runs the caller's handler under the same identity
        // check. Both outcomes restore the default cursor.
        downloadTask.setOnFailed(event -> {
        	logger.error("Audio extraction task failed:");
            if (event.getSource() == downloadTask && downloadTask != null) {
                setSelectionExtractedFile(null);

                if (errorEventHandler != null) {
                    errorEventHandler.handle((WorkerStateEvent) event);
                }
                downloadTask = null;
            }
            //hide busywaiting cursor img
            root.getScene().setCursor(Cursor.DEFAULT);
        });
        
        //show busywaiting cursor img
        root.getScene().setCursor(Cursor.WAIT);

        // With a progress dialog the call blocks in showAndWait until the dialog closes. Otherwise
        // the task is handed to the application's async task monitor.
        if (withProgressDialog) {
            try {
                ProgressDialog progressDialog = new ProgressDialog((Stage) root.getScene().getWindow(), downloadTask, 23, "Downloading High-quality wav of selected waveform");
                progressDialog.showAndWait();
            } catch (Exception e) {
                logger.error("Audio extraction task progress dialog failed", e);
            }
        } else {
            AppAsyncTasksMonitor.getInstance().startTask(downloadTask);
        }
    }

    /**
     * Alt+Shift changes gain, with a negative delta raising it. Alt alone zooms around the mouse.
     * Shift alone scrolls the timeline. A plain scroll does nothing here.
     */
    private void handleScroll(ScrollEvent event) {
        if (selectableWaveformView != null && selectableWaveformView.getWaveformCanvas() != null) {
            if (event.isAltDown() && event.isShiftDown()) {
                if (event.getDeltaY() < 0 || event.getDeltaX() < 0) {
                    incGainInDetailView();
                } else if (event.getDeltaY() > 0 || event.getDeltaX() > 0) {
                    decGainInDetailView();
                }
            } else if (event.isAltDown()) {
                // Keeps the frame under the pointer fixed while zooming. The frame at the pointer
                // is recorded and clamped to the clip, then the view zooms. The centre is then
                // shifted back by however far that frame moved. For example, frame 5000 before the
                // zoom and 5600 after moves the centre back by 600.
                int mouseXInPixels = (int) event.getX();
                long centreFrameAndCursorFrameDifference = selectableWaveformView.getWaveformCanvas().getFrameForX(mouseXInPixels);

                if (centreFrameAndCursorFrameDifference <= 0) {
                    centreFrameAndCursorFrameDifference = 0;
                } else if (centreFrameAndCursorFrameDifference >= waveFileModel.getFrameCount()) {
                    centreFrameAndCursorFrameDifference = waveFileModel.getFrameCount();
                }

                // A downward scroll, with a negative delta, zooms out; an upward one zooms in.
                if (event.getDeltaY() < 0) {
                    zoomOut();
                } else if (event.getDeltaY() > 0) {
                    zoomIn();
                }

                centreFrameAndCursorFrameDifference = selectableWaveformView.getWaveformCanvas().getFrameForX(mouseXInPixels) - centreFrameAndCursorFrameDifference;
                selectableWaveformView.getWaveformCanvas().setCentreFrame(selectableWaveformView.getWaveformCanvas().getCentreFrame() - centreFrameAndCursorFrameDifference);
            } else if (event.isShiftDown()) {
                // Each step moves the scrollbar by 1% of the frames, clamped to 0 and the frame
                // count. For example, 100000 frames step by 1000.
                long centreFrame = (long) timelineScrollbar.getValue();
                long delta = waveFileModel.getFrameCount() / 100;

                if (event.getDeltaY() < 0 || event.getDeltaX() < 0) {
                    timelineScrollbar.setValue(centreFrame + delta > waveFileModel.getFrameCount() ? waveFileModel.getFrameCount() : centreFrame + delta);
                } else if (event.getDeltaY() > 0 || event.getDeltaX() > 0) {
                    timelineScrollbar.setValue(centreFrame - delta < 0 ? 0 : centreFrame - delta);
                }
            }
        }
    }

    private void setupContextMenu(ResourceBundle resources) {
        // Builds the menu with pin, download and download-to items. The download items use the
        // same remote or local routing as the buttons.
        contextMenu = new ContextMenu();
        downloadMenuItem = new MenuItem("_Download");
        downloadMenuItem.setOnAction(event -> {
            if (mediaModel.getSource().isRemote()) {
                downloadWavTo(false);
            } else {
                downloadWav(false);
            }
        });
        downloadToMenuItem = new MenuItem("_Download To...");
        downloadToMenuItem.setOnAction(event -> {
            if (mediaModel.getSource().isRemote()) {
                downloadWavTo(true);
            } else {
                downloadWav(true);
            }
        });

        pinMenuItem = new MenuItem("Pin/Unpin Current Audio");
        // Pin toggles through the media-view wrapper registered for this source and clip.
        pinMenuItem.setOnAction(event -> {
            MediaViewWrapper mediaViewWrapper = VolatileAppStatus.getInstance().findMediaViewWrapper(mediaModel.getSource(), mediaModel.getAudioclip());
            mediaViewWrapper.togglePin();
        });

        contextMenu.getItems().addAll(pinMenuItem, downloadMenuItem, downloadToMenuItem);

        // While the menu is showing, any mouse press inside the root hides it. The filter is added
        // when the menu is shown and removed when it is hidden.
        EventHandler<MouseEvent> eventFilter = event -> {
            if (contextMenu != null && contextMenu.isShowing()) {
                contextMenu.hide();
            }
        };

        // Texts are recomputed on every open. Local sources get "Download" wording. The later
        // remote-or-original-quality check overrides it with "Export" wording, so a local clip in
        // original quality ends with Export labels.
        contextMenu.setOnShowing(event -> {
            MediaViewWrapper mediaViewWrapper = VolatileAppStatus.getInstance().findMediaViewWrapper(mediaModel.getSource(), mediaModel.getAudioclip());
            pinMenuItem.setText(mediaViewWrapper.isPinned() ? "Unpin Current Audio" : "Pin Current Audio");

            if (mediaModel.getSource().isLocal()) {
                if (hasWaveformSelection()) {
                    downloadMenuItem.setText("_Download Selection");
                    downloadToMenuItem.setText("_Download Selection To...");
                } else {
                    downloadMenuItem.setText("_Download");
                    downloadToMenuItem.setText("_Download To...");
                }
            }

            if (mediaModel.getSource().isRemote() || mediaModel.hasOriginalQuality()) {
                if (hasWaveformSelection()) {
                    downloadMenuItem.setText("_Export Selection");
                    downloadToMenuItem.setText("_Export Selection To...");
                } else {
                    downloadMenuItem.setText("_Export");
                    downloadToMenuItem.setText("_Export To...");
                }
            }
        });
        contextMenu.setOnShown(event -> root.addEventFilter(MouseEvent.MOUSE_PRESSED, eventFilter));
        contextMenu.setOnHidden(event -> root.removeEventFilter(MouseEvent.MOUSE_PRESSED, eventFilter));

        // Right-clicking the detail waveform opens the menu at the pointer and lets it auto-hide.
        selectableWaveformView.getRoot().setOnContextMenuRequested(event -> {
            contextMenu.setAutoHide(true);
            contextMenu.show(selectableWaveformView.getRoot(), event.getScreenX(), event.getScreenY());
        });
    }

    @Override
    public void onAudioclipChanged(ILibSource source, LDAudioclip audioClip, Byte channel, ILibSource.ChangeMode mode) {
    }

    public boolean isSelectAndExtractEnabled() {
        return selectAndExtractEnabled.get();
    }

    public boolean isSelectionExtracted() {
        // True when select-and-extract is enabled and a file exists to hand over: a crop result,
        // or the clip itself when it is WAV.
        return isSelectAndExtractEnabled() && getSelectionExtractedAudioFile() != null;
    }

    public boolean hasWaveformSelection() {
        return waveformSelectionProperty.get();
    }

    /**
     * Returns the crop or cut-download result first, then the loaded WAV file. It returns null for
     * non-WAV clips without a result, such as MP3 previews.
     */
    public File getSelectionExtractedAudioFile() {
        if (selectionExtractedFile != null) {
            return selectionExtractedFile;
        }

        if (MediaFileUtil.isWavFile(waveFileModel.getWaveFile())) {
            return waveFileModel.getWaveFile();
        }

        return null;
    }

    private void setSelectionExtractedFile(File audioFile) {
        selectionExtractedFile = audioFile;
    }

    /**
     * Returns true only when a drag actually started. With an extracted file, that file is put on
     * the dragboard as a copy, using the given drag image. For an MP3 clip it instead downloads
     * the selected cut as a WAV into the model's cut file behind a progress dialog and returns
     * false. Once that succeeds the result becomes the extracted file, so the next drag can start.
     */
    @Override
    public boolean onWaveformDragDetected(Image dragViewImage) {
        if(!isSelectAndExtractEnabled()){
            return false;
        }
        
    	if(isSelectionExtracted()){
    		logger.debug("Initiate the drag-and-drop export of selection of the waveform!");
        	root.getScene().setCursor(Cursor.HAND);
        	
    		Dragboard db = this.root.startDragAndDrop(TransferMode.COPY);
    		db.setDragView(dragViewImage,20,30);
    		
    		try {
                List<File> files = new ArrayList<File>();
                files.add(getSelectionExtractedAudioFile());

                ClipboardContent content = new ClipboardContent();
                content.putFiles(files);
                db.setContent(content);
			} catch (Exception ex) {
				logger.error(null, ex);
				NotificationFactory.createNotification(
						"There was an error while initiating Drag-and-Drop action.").showError();
			}

            return true;
    	}else if(MediaFileUtil.isMp3File(waveFileModel.getWaveFile())){
    		// Download the selected cut from the server; drag-and-drop becomes possible once it has finished.
    		try {
    	        Duration start = waveFileModel.getTimeConverter().convertFrameToDuration(selectableWaveformView.getSelectionStartFrame());
    	        Duration end = waveFileModel.getTimeConverter().convertFrameToDuration(selectableWaveformView.getSelectionEndFrame());
    	        // Channel 0 is sent as null, the same as in downloadWav.
    	        Byte channel = mediaModel.getChannelSelection().getChannel() == 0 ? null : (byte) mediaModel.getChannelSelection().getChannel();

    	        File destinationFile = LocalAudioFilesManager.getInstance().getCutFileForMedia(mediaModel);

    	        downloadTask = SolrinoApiClient.getInstance().downloadAudioClip(mediaModel.getAudioclip().getUid(), channel, start, end, destinationFile);
                ((DownloadFileTask)downloadTask).setMessage("Your selection is being downloaded.\nWhen finished, you will be able to Drag and Drop.");
                runDownloadTask(true,null, null);
    		} catch (Exception ex) {
                NotificationFactory.createNotification("There was an error while downloading high-quality wav of the selected cut from the server").showError();
    			logger.error(null, ex);
            }
        	
        	return false;
    	}
    	
    	return false;
    }

    /**
     * Owns one MediaPlayer from creation until it is disposed. Its event handlers compare that
     * player with the controller's active one, so only the active player updates shared state.
     */
    private class MediaPlayerWrapper {
        private MediaPlayer mediaPlayer;

        /**
         * Set by dispose so the end-of-media handler does not stop and re-seek a released player.
         */
        private boolean stopRequested = false;

        public MediaPlayerWrapper(Media media) {
            // Created under playerLock, so it cannot interleave with a swap in onReady.
            synchronized (playerLock) {
                mediaPlayer = new MediaPlayer(media);
            }
        }

        /**
         * Pauses the active player if it is playing while the new one prepares, then routes every
         * player event to this wrapper.
         */
        public final void attach() {
            synchronized (playerLock) {
                if (isPlaying()) AudioViewerController.this.mediaPlayer.pause();

                mediaPlayer.setOnReady(this::onReady);
                mediaPlayer.setOnEndOfMedia(this::onEndOfMedia);
                mediaPlayer.setOnPlaying(this::onPlaying);
                mediaPlayer.setOnPaused(this::onPaused);
                mediaPlayer.setOnStopped(this::onStopped);
                mediaPlayer.setOnStalled(this::onStalled);
                mediaPlayer.setOnHalted(this::onHalted);
                mediaPlayer.setOnMarker(this::logMarker);
                mediaPlayer.setOnError(this::onError);
            }
        }

        /**
         * Makes this player the active one once it is ready. It takes over the old player's range
         * and position, moves the bindings, and releases the old player. It returns early if this
         * player is already active.
         */
        private void onReady() {
            synchronized (playerLock) {
                if (Objects.equals(mediaPlayer, AudioViewerController.this.mediaPlayer)) {
                    return;
                }

                // With an old player, its start and stop times are copied and the new player seeks
                // to the recorded seek time. When that time is UNKNOWN, as after a stop, the old
                // player's current time is used. A STOPPED new player is paused first, as in
                // seekTo.
                if (AudioViewerController.this.mediaPlayer != null) {
                    mediaPlayer.setStartTime(AudioViewerController.this.mediaPlayer.getStartTime());
                    mediaPlayer.setStopTime(AudioViewerController.this.mediaPlayer.getStopTime());

                    Duration seekTime = getSeekTime();
                    if (Duration.UNKNOWN.equals(seekTime)) {
                        seekTime = AudioViewerController.this.mediaPlayer.getCurrentTime();
                    }

                    if (mediaPlayer.getStatus() == MediaPlayer.Status.STOPPED) {
                        mediaPlayer.pause();
                    }
                    mediaPlayer.seek(seekTime);
                }

                MediaPlayer oldPlayer = AudioViewerController.this.mediaPlayer;
                AudioViewerController.this.mediaPlayer = mediaPlayer;
                currentPlayerWrapper = this;
                if (pendingPlayerWrapper == this) pendingPlayerWrapper = null;

                // Volume and mute follow the slider and the mute toggle, and the current-time
                // property moves its binding from the old player to this one.
                mediaPlayer.volumeProperty().bind(volumeProperty());
                mediaPlayer.muteProperty().bind(muteProperty());

                currentTimeProperty.unbind();
                currentTimeProperty.bind(mediaPlayer.currentTimeProperty());

                // The old player is stopped and released only after the new one has taken over.
                if (mediaPlayer != oldPlayer && oldPlayer != null) {
                    oldPlayer.stop();
                    oldPlayer.dispose();
                }

                mediaPlayer.setAutoPlay(autoPlay);
                // stop() puts a first player at its start time before autoPlay decides whether it
                // starts. A player that replaces another keeps the position copied above.
                if (oldPlayer == null) mediaPlayer.stop();
                if (autoPlay) mediaPlayer.play();

                // A controller disposed while this player was preparing gets no active player: it
                // is stopped, released and cleared at once.
                if (disposed) {
                    mediaPlayer.stop();
                    mediaPlayer.dispose();
                    AudioViewerController.this.mediaPlayer = null;
                }

                // Updating the controls enabled/disabled states after player is ready.
                updatePlaybackButtons();
                updateZoomButtons();
            }
        }

        private void onEndOfMedia() {
            // When looping, playback jumps back to the player's start time, which is the selection
            // start while a range is set. Otherwise, unless a stop was requested, it stops and
            // re-seeks, without playing, to the last recorded seek time.
            if (isLooping()) {
                if (Objects.equals(mediaPlayer.getStartTime(), Duration.ZERO)) {
                    mediaPlayer.seek(Duration.ZERO);
                } else {
                    mediaPlayer.seek(mediaPlayer.getStartTime());
                }
            } else if (!stopRequested) {
                mediaPlayer.stop();
                seekTo(seekTimeProperty.getValue(), false);
            }
        }

        private void onPlaying() {
            // Only the active player notifies the playback handler and refreshes the buttons.
            if (mediaPlayer == AudioViewerController.this.mediaPlayer) {
                if (playbackHandler != null) {
                    playbackHandler.handle(new Event(EventType.ROOT));
                }

                updatePlaybackButtons();
            }
        }

        private void onPaused() {
            if (mediaPlayer == AudioViewerController.this.mediaPlayer) {
                updatePlaybackButtons();
            }
        }

        private void onStopped() {
            // After a stop by the active player, the buttons are refreshed and UNKNOWN is recorded
            // as the seek time. Since seekTo skips seeking for UNKNOWN, this only changes the
            // recorded value.
            if (mediaPlayer == AudioViewerController.this.mediaPlayer) {
                updatePlaybackButtons();
                seekTo(Duration.UNKNOWN, false);
            }
        }

        private void onError() {
            // Logs the player's error and shows its message.
            logger.error("Media player error.", mediaPlayer.getError());

            NotificationFactory.createNotification(mediaPlayer.getError().getMessage()).showError();
        }

        private void onStalled() {
            logger.debug("Media player stalled.");
        }

        private void onHalted() {
            logger.debug("Media player halted.");
        }

        /**
         * Logs each marker's key and value at debug level.
         */
        private void logMarker(MediaMarkerEvent event) {
            logger.debug("Media player marker: {}, {}", event.getMarker().getKey(), event.getMarker().getValue().toString());
        }

        /**
         * Stops and releases the player and blocks the end-of-media handling. If this player was
         * active, the controller's player and wrapper references are cleared too. Runs under
         * playerLock.
         */
        public void dispose() {
            synchronized (playerLock) {
                mediaPlayer.stop();
                mediaPlayer.dispose();
                stopRequested = true;

                if (AudioViewerController.this.mediaPlayer == mediaPlayer) {
                    AudioViewerController.this.mediaPlayer = null;
                    AudioViewerController.this.currentPlayerWrapper = null;
                }

                mediaPlayer = null;
            }
        }
    }
}
