/*
 * Shows one audio file as a zoomable waveform with playback through a JavaFX MediaPlayer, and
 * keeps the two in step. A model given to setWaveFileModel is pushed into the detail view (and the
 * timeline view when one exists), and a new player is built for its file. That player replaces the
 * old one only once it reports ready, taking over its start/stop window and position. The player's
 * current time drives the time label and the waveform cursors. Clicks, selections, the scrollbar
 * and mouse-wheel gestures on the waveform feed seeks, playback windows, scrolling, zoom and gain
 * back into player and canvas.
 */
package com.solrino.wave;

import com.solrino.media.util.MediaFileUtil;
import com.solrino.media.util.MediaInterval;
import com.solrino.wave.base.TimeConverter;
import com.solrino.wave.gui.FullTimelineWaveformView;
import com.solrino.wave.gui.FullTimelineWaveformView.SelectionWindowMovedEvent;
import com.solrino.wave.gui.SelectableWaveformView;
import com.solrino.wave.gui.SelectableWaveformView.SeekCompleteEvent;
import com.solrino.wave.gui.SelectableWaveformView.SelectionCompleteEvent;
import com.solrino.wave.gui.WaveformCanvas;
import com.solrino.wave.gui.WaveformCanvas.ChannelMode;
import com.solrino.wave.gui.WaveformDndProvider;
import com.solrino.wave.model.Model;
import com.solrino.wave.model.ReadOnlyWaveFileModel;

import java.io.File;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioViewerController 
      implements Initializable, WaveformDndProvider
{        
   private final static Logger LOGGER = LoggerFactory.getLogger(AudioViewerController.class);  
   
   @FXML private BorderPane borderPane;
   
   @FXML private HBox controlPane;
   @FXML private Button playstartButton;
   @FXML private Button playButton;
   @FXML private Button stopButton;
   @FXML private ToggleButton loopToggleButton;
   @FXML private Button ampUpButton;		
   @FXML private Button ampDownButton;
   @FXML private Button timeZoomInButton;
   @FXML private Button timeZoomOutButton;
   @FXML private Button toggleViewButton;
   @FXML private Label txtPlaybackTime;
   @FXML private TextArea txtDescription;
   @FXML private Label txtDuration;
   @FXML private Label txtSampleRate;
   @FXML private Label txtBitrate;
   @FXML private Label txtChannelNumber;
   @FXML private ScrollBar timelineScrollbar;   
   @FXML private Button downloadWavButton;  
   
   @FXML private ScrollPane borderPaneCenterRoot;  
   @FXML private StackPane root;
   /**
    * Created on the first MP3 model and reused afterwards, so the overlay never receives a second
    * label instance.
    */
   private Label previewLabel;
   private SelectableWaveformView detailView;   
   private FullTimelineWaveformView timelineView;
   //TODO replace with WaveFileModel?
   private ReadOnlyWaveFileModel waveFileModel;    
   
   @FXML private ImageView canvasLoadingImage;
   
   private boolean autoplay;
   
   private File extractedAudioFile;
      
   private EventHandler<ActionEvent> toggleViewHandler;
   
   /**
    * The player in use. It is replaced only inside a new player's ready handler, so during a
    * reload it still points at the previous player. It is null before the first player is ready
    * and after close.
    */
   private MediaPlayer mediaPlayer;   
   /**
    * Called with a plain root-type event each time the active player enters PLAYING.
    */
   private EventHandler<Event> playbackHandler;
   
   //CUTTING
   //TODO put in another controller 
   private Duration startTime = Duration.ZERO;
   /**
    * startTime and stopTime hold the playback window derived from selectedIntervalProperty.
    * startTime is also the position the rewind action jumps back to.
    */
   private Duration stopTime = Duration.UNKNOWN;
   
   private final IntegerProperty activeChannelProperty = new SimpleIntegerProperty(0);    
   /**
    * Bound to the newest player's current time in loadChannelAudio, so its listener fires on every
    * playback tick.
    */
   private final ObjectProperty<Duration> currentTimeProperty = new SimpleObjectProperty<>(Duration.ZERO);   
   /**
    * Pending seek position, where UNKNOWN means nothing is pending. A listener seeks the player
    * whenever any other value is set, and a newly ready player consumes the value through
    * applySeekTime.
    */
   private final ObjectProperty<Duration> seekTimeProperty = new SimpleObjectProperty<>(Duration.ZERO);
   /**
    * Selected playback interval; null stands for the whole media.
    */
   private final ObjectProperty<MediaInterval> selectedIntervalProperty = new SimpleObjectProperty<>(null);
   
   public AudioViewerController() {
   }
   
   public ReadOnlyWaveFileModel getWaveFileModel() {
      return waveFileModel;
   }
   
   public void setWaveFileModel(ReadOnlyWaveFileModel waveFileModel) {
      // Passing the same instance again returns early, so no second player is built. Views are
      // updated first, then the player, then the buttons. On the first load the buttons stay
      // disabled, because mediaPlayer is still null until the new player is ready.
      if (this.waveFileModel == waveFileModel) {
         return;
      }
      
      this.waveFileModel = waveFileModel;
      
      updateModel();
      loadChannelAudio();
      
      setupPlaybackButtons();
   }
   //NOTE: MUST BE FX THREAD!!!
   private void updateModel() {
      
      // Each block checks its own view for null, so this can run before initialize has built the
      // views; initialize calls it again once they exist.
      if (waveFileModel != null && detailView != null) {
         detailView.setWaveFileModel(waveFileModel);
         
         // MP3 files are treated as low-quality previews: a yellow notice is overlaid on the
         // detail view and removed again when a non-MP3 model arrives.
         if (MediaFileUtil.isMp3File(waveFileModel.getWaveFile())) {
            if (previewLabel == null) {
               previewLabel = new Label("Preview is loaded! Previews are in low quality.\nPlease download original wav file to select, extract and export sound channel.");
               previewLabel.setTextFill(Color.YELLOW);
            }
            
            // The contains check matters because adding the same node twice to a JavaFX children
            // list throws.
            if (!detailView.getOverlayPane().getChildren().contains(previewLabel)) {
               detailView.getOverlayPane().getChildren().add(previewLabel);
            }
            AnchorPane.setLeftAnchor(previewLabel, 3d);
            AnchorPane.setTopAnchor(previewLabel, 0d);            
         } else if (previewLabel != null) {
            detailView.getOverlayPane().getChildren().remove(previewLabel);        
         } 
         
         // Centres on the middle frame (e.g. 1,000,000 frames gives 500,000) before zoomFill fits
         // the whole file, and draws all channels mixed into one trace.
         detailView.getWaveformCanvas().setCentreFrame(waveFileModel.getFrameCount() / 2);     
         detailView.getWaveformCanvas().zoomFill();
         detailView.getWaveformCanvas().setChannelMode(ChannelMode.MixChannels);     
      }
      
      if (waveFileModel != null && timelineScrollbar != null) {
         // The scrollbar value is a centre frame, so its range becomes 0..frameCount once a model
         // exists.
         timelineScrollbar.setMax(waveFileModel.getFrameCount());
      }
     
      if (waveFileModel != null && timelineView != null) {
         timelineView.setWaveFileModel(waveFileModel);
         timelineView.getWaveformCanvas().setCentreFrame(waveFileModel.getFrameCount() / 2);
         timelineView.getWaveformCanvas().setZoomFill(true);
      }      
      
      if (waveFileModel != null) {
         // Full, partial and ready changes of the model all repaint both waveforms.
         waveFileModel.addEventListener(
            Model.ModelChangedEventType, 
            (Event event) -> {
               redrawWaveforms();
            });
         
         waveFileModel.addEventListener(
            Model.ModelPartialChangedEventType, 
            (Event event) -> {
               redrawWaveforms();
            });
         
         waveFileModel.addEventListener(
            Model.ModelReadyEventType, 
            (Event event) -> {
               redrawWaveforms();
            });          
      }      
            
      // Queued on the FX thread. The download button is enabled only for MP3 previews, matching
      // the notice text. Mouse-drag selection is switched on for the detail view.
      Platform.runLater(() -> {
         
         if (waveFileModel != null) {
            boolean isPreview = MediaFileUtil.isMp3File(waveFileModel.getWaveFile());
            
            downloadWavButton.setDisable(!isPreview);         
            
            detailView.setShouldSelectOnMouseDrag(true);         
         }
      });      
   }
   
   /**
    * Repaints whichever of the two views exist.
    */
   private void redrawWaveforms() {
      if (detailView != null) {
         detailView.getWaveformCanvas().paint();
      }
      
      if (timelineView != null) {
         timelineView.getWaveformCanvas().paint();
      }         
   }
      
   @Override
   public void initialize(URL location, ResourceBundle resources) {
      // The detail view fills the scroll pane. Its maximum size follows the viewport, so it stays
      // the size of the visible area instead of growing past it.
      detailView = new SelectableWaveformView();
      borderPaneCenterRoot.setContent(detailView.getRoot());      
      borderPaneCenterRoot.viewportBoundsProperty().addListener(
         (ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) -> {
            LOGGER.debug("VIEWPORT CHANGED: w={}, h={}", newValue.getWidth(), newValue.getHeight());
            detailView.getRoot().setMaxWidth(newValue.getWidth());
            detailView.getRoot().setMaxHeight(newValue.getHeight());
         });

      // Placeholder range until a model sets the maximum to its frame count.
      timelineScrollbar.setMin(0);
      timelineScrollbar.setMax(100);
      timelineScrollbar.setValue(0);
      
      // Two-way binding of the scrollbar with the main waveform.
      timelineScrollbar.valueProperty().addListener(
         (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            // The inequality check breaks the feedback loop with the centre-frame listener below:
            // each side writes only when the value really differs.
            if (newValue.longValue() != detailView.getWaveformCanvas().getCentreFrame()) {
               detailView.getWaveformCanvas().setCentreFrame(newValue.longValue());   
            } 
         });
      
      detailView.getWaveformCanvas().centreFrameProperty().addListener(
         (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            // Only centre frames strictly between 0 and frameCount reach the scrollbar, so a
            // centre at either end leaves it where it was. This listener needs waveFileModel to be
            // set.
            if (newValue.longValue() > 0 && newValue.longValue() < waveFileModel.getFrameCount()) {
               if (timelineScrollbar.getValue() != newValue.longValue()) {
                  timelineScrollbar.setValue(newValue.longValue());
               }
            }
         });
      
      // Listen for "seek complete" requests from the detailWaveView. These can
      // be generated when the user clicks on the waveform to set a seek position
      detailView.addSeekCompleteEventHandler((SeekCompleteEvent event) -> {
         // Seek frames from 0 to frameCount inclusive are accepted. A STOPPED player is paused
         // first, as in the other seek paths here. Afterwards play is called unless the status
         // read beforehand was PLAYING, so a click leaves playback running from the clicked point.
         if (0 <= event.getSeekFrame() && event.getSeekFrame() <= waveFileModel.getFrameCount()) {
            Duration d = new Duration(waveFileModel.getTimeConverter().convertFrameToMillis(event.getSeekFrame()));
            
            Status s = mediaPlayer.getStatus();
            if (s == Status.STOPPED) { 
               mediaPlayer.pause();
            }
            mediaPlayer.seek(d);            
            if (s != Status.PLAYING) {
               mediaPlayer.play();
            }
         }            
      });

      // CUTTING
      detailView.addSelectionCompleteEventHandler((SelectionCompleteEvent event) -> {
         // A zero or negative span resets the window to the whole file. Otherwise the player plays
         // from beginFrame to beginFrame + span. For example, begin 44100 and span 22050 on a
         // converter of 44100 frames per second play from 1 s to 1.5 s.
         if (event.getSpan() <= 0) {
            mediaPlayer.setStartTime(javafx.util.Duration.ZERO);
            mediaPlayer.setStopTime(Duration.INDEFINITE);            
         } else {
            mediaPlayer.setStartTime(waveFileModel.getTimeConverter().convertFrameToDuration(event.getBeginFrame()));
            mediaPlayer.setStopTime(waveFileModel.getTimeConverter().convertFrameToDuration(event.getBeginFrame() + event.getSpan()));
         }             
         
         if (MediaFileUtil.isMp3File(waveFileModel.getWaveFile())) {
            // Do not allow selection of audio from the low-res mp3
            return;
         }
      });

      detailView.getOverlayPane().setOnMouseEntered((event) -> {  });

      detailView.getOverlayPane().setOnMouseExited((event) -> {
         // Leaving the overlay restores the default cursor for the whole scene.
         root.getScene().setCursor(Cursor.DEFAULT);
      });      

      WaveformCanvas detailsWf = detailView.getWaveformCanvas();      
      detailsWf.setShowScaleGuides(true);
      detailsWf.setUseGreyscale(false);
      detailsWf.setBaseColor(Color.RED);
      detailsWf.setBackgroundColor(Color.BLACK);
      
      // Both waveform views send wheel gestures through handleScrollOnWaveform.
      detailView.getRoot().setOnScroll(
         (ScrollEvent event) -> {
            handleScrollOnWaveform(event);            
         });
      
      detailView.getWaveformCanvas()
         .startFrameProperty().addListener(
         (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            if (timelineView != null) {
               // Mirrors the detail view's visible range as the timeline's selection window: start
               // 1000 and end 5000 give begin 1000 and length 4000. Each of these two listeners
               // reads the other bound from the canvas, so a change to either end alone updates
               // the window.
               timelineView.setSelectionFrames(newValue.longValue(), detailView.getWaveformCanvas().getEndFrame() - newValue.longValue());
            }
         });
      
      detailView.getWaveformCanvas()
         .endFrameProperty().addListener(
         (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            if (timelineView != null) {
               timelineView.setSelectionFrames(detailView.getWaveformCanvas().getStartFrame(), newValue.longValue() - detailView.getWaveformCanvas().getStartFrame());
            }
         });
      
      detailView.setWaveformDndProvider(this);
      
      // Runs only if a timeline view exists at this point. Dragging its window by deltaFrame moves
      // the detail view's centre by the same number of frames.
      if (timelineView != null) {
         // Listen for "selection window moved" events from the low-res waveform
         // and respond by scrolling the hi-res waveform.
         timelineView.addSelectionWindowMovedHandler((SelectionWindowMovedEvent event) -> {
            WaveformCanvas wf = detailView.getWaveformCanvas();
            wf.setCentreFrame(wf.getCentreFrame() + event.getDeltaFrame());
         });
         
         timelineView.getRoot().setPrefHeight(50);
         
         // The timeline is a compact, 50-pixel-tall greyscale overview without scale guides.
         WaveformCanvas previewWf = timelineView.getWaveformCanvas();
         previewWf.setChannelMode(ChannelMode.MixChannels);
         previewWf.setShowScaleGuides(false);
         previewWf.setUseGreyscale(true);
         previewWf.setBackgroundColor(Color.BLACK);
         
         timelineView.getRoot().setOnScroll(
            (ScrollEvent event) -> {
               handleScrollOnWaveform(event);            
            });
         
      }

      currentTimeProperty.addListener(
         (ObservableValue<? extends Duration> observable, Duration oldValue, Duration newValue) -> {
            showCurrentTime(newValue);

            // Update cursor to match the playback time.
            long currentFrame;
            if (!Duration.INDEFINITE.equals(newValue) && !Duration.UNKNOWN.equals(newValue)) {
               // The frame is seconds times sample rate, truncated: 1500 ms at 44100 Hz gives
               // 66150. INDEFINITE or UNKNOWN times put both cursors at frame 0.
               currentFrame = (long)((newValue.toMillis() / 1000.0) * waveFileModel.getSampleRate());
            } else {
               currentFrame = 0;
            }
            
            detailView.setCursorFrame(currentFrame);    
            
            if (timelineView != null) {
               timelineView.setCursorFrame(currentFrame);
            }
         });	
      
      // Applies any model already set, now that the views exist.
      updateModel();
   }

   private void setExtractedAudioFile(File extractedAudioFile) {
      this.extractedAudioFile = extractedAudioFile;
   }
    
   private void setupAudioInfo() {
    }

    @FXML
    public void playStart() {
        // Stopping first makes play start again from the player's start time instead of resuming
        // where it paused.
        if (isPlaying()) {
           mediaPlayer.stop();
        }
        mediaPlayer.play();      
    }

    @FXML
    public void stopPlayback() {
         mediaPlayer.stop();
    }    
    
    @FXML
    public void togglePlayPause() {
        if (isPlaying()) {
            mediaPlayer.pause();            
        } else {
            mediaPlayer.play();        
        }
    }
    
    /**
     * Builds a player for the model's file. A failure to form the URL or create the Media is
     * logged, and the current player stays in place.
     */
    private void loadChannelAudio() {
      //START PLAYBACK
      final javafx.scene.media.Media media;
      try {
         media = new Media(waveFileModel.getWaveFile().toURI().toURL().toString());
      } catch (Exception ex) {
         LOGGER.error(null, ex);
         return;
      }
        
      final MediaPlayer player = new MediaPlayer(media);

      // Keep playing if the previous player was playing
      final boolean isPlaying = isPlaying();
      player.setAutoPlay(isPlaying || ((mediaPlayer == null) && autoplay));

      if (isPlaying) {
         mediaPlayer.pause();
      }
          
      // Runs on the new player once it can play. If it is already installed, it returns before the
      // button refresh. Otherwise it inherits the old player's start/stop window, resumes from a
      // pending seek time or else the old player's position, becomes mediaPlayer, and the old
      // player is disposed.
      player.setOnReady(() -> {
         if (player != null) {
            if (player.equals(mediaPlayer)) {
               return;
            }
            if (mediaPlayer != null) {
               player.setStartTime(mediaPlayer.getStartTime());
               player.setStopTime(mediaPlayer.getStopTime());
               // Use the pending seek time, otherwise continue from the previous player's position
               if (!applySeekTime(player)) {
                player.seek(mediaPlayer.currentTimeProperty().get());
               }
            }
            
            MediaPlayer tmpMp = mediaPlayer;
            mediaPlayer = player;
            
            if (mediaPlayer != tmpMp && tmpMp != null) {
               tmpMp.dispose();
            }
         }

         setupPlaybackButtons();
         setupZoomButtons();
         
      });

      player.setOnEndOfMedia(() -> {
         // With loop selected, the player seeks back to its start time (zero or the selection
         // start) and keeps playing.
         if (loopToggleButton.isSelected()) {
            if (Objects.equals(player.getStartTime(), Duration.ZERO)) {
               player.seek(Duration.ZERO);                        
            } else {
               player.seek(player.getStartTime());                          
            }
         } else {              
            if (player != null) {
               // From then on this replaces the stopped handler set below for this player. It
               // refreshes the buttons and seeks to the player's current time, but does not clear
               // the seek time.
               player.setOnStopped(() -> {
                  setupPlaybackButtons();
                  setupZoomButtons();
                  player.seek(player.currentTimeProperty().get());
               });
               player.stop();              
            }
            // Drops any pending seek when playback ends without looping.
            setSeekTime(Duration.UNKNOWN);
         }
      });

      player.setOnPlaying(() -> {
         if (playbackHandler != null) {
            // Notifies the external playback handler before restyling the buttons.
            playbackHandler.handle(new Event(EventType.ROOT));
         }
         
         setupPlaybackButtons();                
      });

      player.setOnPaused(() -> {
         setupPlaybackButtons();         
      });

      player.setOnStopped(() -> {
         setupPlaybackButtons();
         // A stop also discards any pending seek time.
         setSeekTime(Duration.UNKNOWN);
      });

      player.errorProperty().addListener((ObservableValue<? extends MediaException> observable, MediaException oldValue, MediaException newValue) -> {
         LOGGER.error(null, newValue);
      });

      // Binding again replaces the earlier binding, so the label and cursors follow the newest
      // player from here on, even before it is ready.
      currentTimeProperty.bind(player.currentTimeProperty());

      seekTimeProperty.addListener(
         (ObservableValue<? extends Duration> observable, Duration oldValue, Duration newValue) -> {
            // UNKNOWN resets are ignored. Any other value pauses a STOPPED mediaPlayer, seeks it,
            // and updates the label at once instead of waiting for the next time tick.
            if (!Duration.UNKNOWN.equals(newValue)) {
               //WORKAROUND STOPPED MEDIAPLAYER NO SEEK
               Status s = mediaPlayer.getStatus();
               if (s == Status.STOPPED) {
                  mediaPlayer.pause();
               }
               mediaPlayer.seek(newValue);              
               showCurrentTime(newValue);
            }
         });
      
      selectedIntervalProperty.addListener(
         (ObservableValue<? extends MediaInterval> observable, MediaInterval oldValue, MediaInterval newValue) -> {
            // A null interval means the whole media: start at zero, stop at the media's duration,
            // or UNKNOWN when the player has no media.
            startTime = newValue != null ? 
               newValue.getBeginDuration() : Duration.ZERO;               
            stopTime = newValue != null ? 
               newValue.getEndDuration() : 
               (mediaPlayer.getMedia() != null ? mediaPlayer.getMedia().getDuration() : Duration.UNKNOWN);
               
            mediaPlayer.setStartTime(startTime);
            mediaPlayer.setStopTime(stopTime);
         });
      
      media.errorProperty().addListener(
         (ObservableValue<? extends MediaException> observable, MediaException oldValue, MediaException newValue) -> {
            // Media-level errors are logged by message only; player errors above are logged with
            // the exception.
            LOGGER.error(newValue.getMessage());
         });
   }
       
    private void showCurrentTime(Duration duration) {
      // Converts the duration to a frame and formats that frame. Null or UNKNOWN show the text for
      // frame 0. A model must be set.
      TimeConverter timeConverter = waveFileModel.getTimeConverter();     
      if (duration != null && !Duration.UNKNOWN.equals(duration)) {
         final long currentFrame = timeConverter.convertDurationToFrame(duration);            
         String time = timeConverter.convertFrameToTimeStr(currentFrame);
         txtPlaybackTime.setText(String.format("Current Time: %s", time));
      } else {
       txtPlaybackTime.setText(String.format("Current Time: %s", timeConverter.convertFrameToTimeStr(0)));
      }
   }
    
   /**
    * Returns true only when a pending seek existed and was applied to the given player. The
    * pending value is then reset to UNKNOWN, which the seek listener ignores, so the seek is not
    * repeated.
    */
   private boolean applySeekTime(MediaPlayer player) {
      Duration time = getSeekTime();
      boolean applied = !Duration.UNKNOWN.equals(time);
      if (applied) {
         //WORKAROUND STOPPED MEDIAPLAYER NO SEEK
         if (player.getStatus() == Status.STOPPED) {
            player.pause();
         }
         player.seek(time);
         
         setSeekTime(Duration.UNKNOWN);
      }
      return applied;
   }
    
   private void setupPlaybackButtons() {
      // Transport buttons are enabled only once a player is installed.
      boolean audioLoaded = mediaPlayer != null;
      playstartButton.setDisable(!audioLoaded);
      playButton.setDisable(!audioLoaded);
      stopButton.setDisable(!audioLoaded);
      loopToggleButton.setDisable(!audioLoaded);
      
      boolean isPlaying = isPlaying();
      
      // Keeps the "playing" and "stopped" style classes mutually exclusive; the contains check
      // prevents duplicate entries.
      ObservableList<String> styleClass = playButton.getStyleClass();
      String addClass = isPlaying ? "playing" : "stopped";
      String removeClass = isPlaying ? "stopped" : "playing";
      styleClass.remove(removeClass);
      if (!styleClass.contains(addClass)) {
         styleClass.add(addClass);   
      }
   }
    
   private void setupZoomButtons() {
      // Zoom and gain buttons are enabled whenever a model is set, whether or not a player exists.
      boolean modelLoaded = !(waveFileModel == null);      
      ampUpButton.setDisable(!modelLoaded);
      ampDownButton.setDisable(!modelLoaded);
      timeZoomInButton.setDisable(!modelLoaded);
      timeZoomOutButton.setDisable(!modelLoaded);
   }
   
   private boolean isPlaying() {
      // Null-safe: false before the first player is ready and after close.
      return (mediaPlayer != null && mediaPlayer.getStatus().equals(MediaPlayer.Status.PLAYING));
   }
   
   public void pausePlayback() {
      // Only a playing player is paused, so a STOPPED player is never moved into PAUSED.
      if (isPlaying()) {
         mediaPlayer.pause();
      }
   }

   @FXML
   private void handleRewindAction() {
      // When playing, stop returns to the start time and play resumes below. Otherwise the player
      // seeks to its own start time. The pending seek and label then use the startTime field
      // (selection begin, zero by default), not the value read from the player.
      boolean isPlaying = isPlaying();
      
      if (isPlaying) {
         mediaPlayer.stop();
      } else {
         Duration startTime = mediaPlayer.getStartTime();
         mediaPlayer.seek(startTime);
      }
      
      setSeekTime(startTime);
      showCurrentTime(startTime);
        
      if (isPlaying) {
         mediaPlayer.play();
      }
   }
   
   @FXML
   private void handleToggleView(ActionEvent event) {
      // Swaps "tabbed" and "windowed"; if neither class is present, "tabbed" is added. Nothing
      // changes without a handler.
      if (toggleViewHandler != null) {
         ObservableList<String> styles = toggleViewButton.getStyleClass();
         String addClass = styles.contains("tabbed") ? "windowed" : "tabbed";
         String removeClass = styles.contains("tabbed") ? "tabbed" : "windowed";
         
         styles.remove(removeClass);
         styles.add(addClass);
         
         toggleViewHandler.handle(event);
      }
   }
   
    public void setToggleViewHandler(EventHandler<ActionEvent> handler) {
        toggleViewHandler = handler;
    }
    
    public void togglePlaybackStart() {
        // Either stops, or restarts from the player's start time via playStart.
        if (isPlaying()) {
            stopPlayback();
        } else {
            playStart();
        }
    }
    
    public void close() {
        // Disposing and nulling the player makes isPlaying and setupPlaybackButtons treat audio as
        // unloaded.
        if (mediaPlayer != null) {
           mediaPlayer.dispose();
           mediaPlayer = null;
        }
    }
    
    public void activate() {
    }
    
    public void deactivate() {
       
    }
    
    public void setPlaybackHandler(EventHandler<Event> handler) {
        this.playbackHandler = handler;
    }

/**
 * Alt+Shift changes gain, Alt zooms around the pointer, and Shift scrolls by 1% of the file; a
 * wheel without these modifiers is ignored here. A negative delta raises gain, zooms in or moves
 * forward.
 */
private void handleScrollOnWaveform(ScrollEvent event) {
    
    if (detailView == null || detailView.getWaveformCanvas() == null) {
        return;
    }
    
    if (event.isAltDown() && event.isShiftDown()) {
        // Adjust the gain
        if (event.getDeltaY() < 0 || event.getDeltaX() < 0) {
            incGainInDetailView();
        } else if (event.getDeltaY() > 0 || event.getDeltaX() > 0) {
            decGainInDetailView();
        }

    } else if (event.isAltDown()) {
        // Adjust the waveform zoom level, but keep the cursor position
        // steady at the same frame.
        int x = (int)event.getX();
        // Frame under the pointer before zooming, clamped to 0..frameCount.
        long cf1 = detailView.getWaveformCanvas().getFrameForX(x);
        if (cf1 <= 0) {
            cf1 = 0;
        } else if (cf1 >= waveFileModel.getFrameCount()) {
            cf1 = waveFileModel.getFrameCount();
        }
        
        // Adjust the waveform zoom level
        if (event.getDeltaY() < 0) {
            // Playback is paused before any zoom change.
            pausePlayback();
            zoomInDetailView();
        } else if (event.getDeltaY() > 0) {
            pausePlayback();
            zoomOutDetailView();
        }

        long cf2 = detailView.getWaveformCanvas().getFrameForX(x);
        // Shifts the centre by cf1 - cf2 so the pointer's x maps back to its earlier frame: cf1
        // 1000, cf2 1200 and centre 5000 give centre 4800.
        detailView.getWaveformCanvas().setCentreFrame(detailView.getWaveformCanvas().getCentreFrame() - cf2 + cf1);

    } else if (event.isShiftDown()) {
        // Adjust time via the horizontal scrollbar.
        long cf = (long)timelineScrollbar.getValue();
        // The step is 1% of the frame count: 2,646,000 frames give 26,460. Files under 100 frames
        // get a step of 0. The result is clamped to 0..frameCount, and the scrollbar listener then
        // moves the centre.
        long stf = waveFileModel.getFrameCount() / 100;
        if (event.getDeltaY() < 0 || event.getDeltaX() < 0) {
            timelineScrollbar.setValue(cf + stf > waveFileModel.getFrameCount() ? waveFileModel.getFrameCount() : cf + stf);
        } else if (event.getDeltaY() > 0 || event.getDeltaX() > 0) {
            timelineScrollbar.setValue(cf - stf < 0 ? 0 : cf - stf);
        }
    }
}

    @FXML public void zoomInDetailView() {
        // Multiplies by √2 and truncates: 100 becomes 141, and zooming out turns 141 into 99, so
        // in and out are not an exact round trip.
        detailView.getWaveformCanvas().setZoomLevel((int)(detailView.getWaveformCanvas().getZoomLevel() * Math.sqrt(2.0)));
        setupZoomButtons();
    }
    
    @FXML public void zoomOutDetailView() {
        detailView.getWaveformCanvas().setZoomLevel((int)(detailView.getWaveformCanvas().getZoomLevel() / Math.sqrt(2.0)));
        setupZoomButtons();
    }

    @FXML public void incGainInDetailView() {
        // Gain changes by a factor of √2 per step, so two steps double or halve it.
        detailView.getWaveformCanvas().setGain(detailView.getWaveformCanvas().getGain() * (float)Math.sqrt(2.0));
        setupZoomButtons();        
    }
    
    @FXML public void decGainInDetailView() {
        detailView.getWaveformCanvas().setGain(detailView.getWaveformCanvas().getGain() / (float)Math.sqrt(2.0));
        setupZoomButtons();        
    }
    
    public Duration getSeekTime() {
       return seekTimeProperty.getValue();
    }   
    
    public void setSeekTime(Duration t) {
       // Any value other than UNKNOWN seeks the current player at once through the seek listener.
       seekTimeProperty.setValue(t);
    }    
    
    public Duration getCurrentTime() {
       return currentTimeProperty.getValue();
    }       
    
    public void setCurrentTime(Duration t) {
       currentTimeProperty.setValue(t);
    }    
    
    @Override
    public boolean isSelectionExtracted() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public File getSelectionExtractedAudioFile() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isSelectAndExtractEnabled() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean onWaveformDragDetected(Image image) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean hasWaveformSelection() {
        throw new UnsupportedOperationException("Not supported yet.");
    }    
}
