/*
 * Drives the running desktop program end to end on three generated WAV clips: mono, stereo and
 * quad. The setup starts the program, imports the clips through MainController's private import
 * method and waits until the media list shows three rows. Each test opens clips by selecting their
 * rows, reaches controls and private state by reflection through field(), and waits on
 * asynchronous effects through waitFor(): player creation, status changes and exported files. The
 * tests run in method-name order and share the main window, the open viewers and the Autoplay
 * setting, so most of them begin with fresh(), which closes every viewer. Exported files are found
 * in the default directory by name prefix and moved away, so that a later lookup cannot pick up an
 * old one.
 */
package com.solrino.desktop.viewer;

import static com.solrino.desktop.DesktopTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.solrino.desktop.jpa.LDAudioclip;
import com.solrino.desktop.models.LocalLibSource;
import com.solrino.desktop.models.VolatileAppStatus;
import com.solrino.desktop.ui.controllers.AudioViewerController;
import com.solrino.desktop.ui.controllers.MainController;
import com.solrino.desktop.ui.controllers.MediaListController;
import com.solrino.desktop.ui.controllers.MediaViewWrapper;
import com.solrino.wave.gui.SelectableWaveformView;
import com.solrino.wave.gui.WaveformCanvas;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.solrino.desktop.asynctasks.WavFileChannelExtractorTask;

import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.image.PixelReader;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The audio viewer jobs of issue 7 on local clips imported from WAV files, through the media list, MainController and
 * AudioViewerController as the program joins them. The player needs an audio device: the tests run with
 * ALSA_CONFIG_PATH=src/test/resources/alsa-null.conf (a null device) where the machine has no sound card.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class AudioViewerJobsTest {

    /**
     * At 8000 frames per second, 16000 frames last 2 s, which gives the "Length: 00:00:02.000"
     * label; the first 8000 frames (1 s) carry sound.
     */
    static final int RATE = 8000, FRAMES = 16000;
    static MainController main;
    static File wavDir;

    /** A 16-bit WAV: channel c holds a 200 Hz sine of amplitude 0.2·(c+1) in its first half, silence after. */
    static File wav(String name, int channels) throws Exception {
        // Two bytes per sample per channel; the array starts as zeros, so the second half that the
        // loop never writes is silence.
        byte[] b = new byte[FRAMES * channels * 2];
        for (int f = 0; f < FRAMES / 2; f++) {
            for (int c = 0; c < channels; c++) {
                // The amplitude grows with the channel: in the quad clip, channel 3 (c = 2) peaks
                // at 0.6 and the four channels average (0.2 + 0.4 + 0.6 + 0.8) / 4 = 0.5, the
                // figures job5 checks the gain against.
                short s = (short) (Math.sin(2 * Math.PI * 200 * f / RATE) * 0.2 * (c + 1) * Short.MAX_VALUE);
                // Interleaved layout: in the stereo clip, frame 1, channel 1 starts at byte (1 * 2
                // + 1) * 2 = 6.
                int i = (f * channels + c) * 2;
                // Low byte first, matching the little-endian format (bigEndian false) built below.
                b[i] = (byte) s;
                b[i + 1] = (byte) (s >> 8);
            }
        }
        File file = new File(wavDir, name);
        AudioFormat fmt = new AudioFormat(RATE, 16, channels, true, false);
        // The stream length is given in frames, so the file holds FRAMES frames whatever the
        // channel count.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), fmt, FRAMES), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @BeforeAll
    static void importClips() throws Exception {
        startProgram();
        main = openMainWindow();
        wavDir = Files.createTempDirectory("viewer-wavs").toFile();
        List<File> files = List.of(wav("mono.wav", 1), wav("stereo.wav", 2), wav("quad.wav", 4));
        Method m = MainController.class.getDeclaredMethod("importWavFiles", List.class);   // File › Open…
        m.setAccessible(true);
        fx(() -> m.invoke(main, files));
        // The rows arrive asynchronously; every test needs all three clips in the list.
        waitFor(() -> fx(() -> table().getItems().size() == 3));
    }

    /**
     * Reaches the media list's table through two private fields: the controller held by main, then
     * its table view.
     */
    static TableView<LDAudioclip> table() throws Exception {
        MediaListController list = field(main, "mediaListController");
        return field(list, "mediaTableView");
    }

    /**
     * Returns null when no viewer is open for the file, which is how the tests check that a viewer
     * has been closed or replaced.
     */
    static MediaViewWrapper wrapper(String filename) throws Exception {
        return fx(() -> VolatileAppStatus.getInstance().getMediaViewWrappers().stream()
                .filter(w -> w.getAudioclip().getFilename().equals(filename)).findFirst().orElse(null));
    }

    /** Selects the clip's row in the media list and waits until its viewer has a player. */
    static AudioViewerController select(String filename) throws Exception {
        fx(() -> {
            TableView<LDAudioclip> t = table();
            for (int i = 0; i < t.getItems().size(); i++) {
                if (t.getItems().get(i).getFilename().equals(filename)) {
                    t.getSelectionModel().clearSelection();   // a click on the row, also when it was selected before
                    t.getSelectionModel().select(i);
                }
            }
            return null;
        });
        // Selecting a row creates the viewer's wrapper asynchronously, and its player comes later
        // still; callers read the player right away, so both waits are needed.
        waitFor(() -> wrapper(filename) != null);
        AudioViewerController v = wrapper(filename).getViewer();
        waitFor(() -> fx(() -> field(v, "mediaPlayer") != null));
        return v;
    }

    /** Closes all viewers (Window › Close All Audios), then opens the clip in a new one. */
    static AudioViewerController fresh(String filename) throws Exception {
        // Closing every viewer first keeps pins, windows and players left by earlier tests out of
        // the way.
        menu("closeAllAudiosMenuItem");
        return select(filename);
    }

    static String text(AudioViewerController v, String label) throws Exception {
        // Reads the text of a private Label field of the viewer.
        return fx(() -> ((Label) field(v, label)).getText());
    }

    static SelectableWaveformView view(AudioViewerController v) throws Exception {
        return field(v, "selectableWaveformView");
    }

    /** Pixels of the drawn waveform in the canvas column of a frame that are not the black background. */
    static int ink(AudioViewerController v, long frame) throws Exception {
        WaveformCanvas c = view(v).getWaveformCanvas();
        return fx(() -> {
            PixelReader r = c.getCanvas().snapshot(null, null).getPixelReader();
            // Only one canvas column is counted, across the canvas's full height; frame 4000 lies
            // in the sounding half and frame 12000 in the silent half, which is how callers
            // compare them.
            int x = c.getXForFrame(frame), n = 0;
            for (int y = 0; y < c.getHeight(); y++) if (!r.getColor(x, y).equals(Color.BLACK)) n++;
            return n;
        });
    }

    @Test
    void job0_timelineTicksPixelConversionAndFormatByteRate() throws Exception {
        // a 60 s ruler 1000 px wide: a tick every 15 s, 250 px apart
        com.solrino.desktop.ui.controllers.TimelinePane t = fx(com.solrino.desktop.ui.controllers.TimelinePane::new);
        // A 60000 ms ruler across 1000 px is 60 ms per pixel, so 15 s is 250 px.
        t.setPixelWidth(1000);
        t.setDuration(60000);
        fx(() -> { t.rebuildTicks(); return null; });
        // Each tick rectangle sits half a pixel right of its position: 0 → 0.5, 250 → 250.5.
        assertEquals(List.of(0.5, 250.5, 500.5, 750.5), fx(() -> t.getChildren().stream().filter(n -> n instanceof javafx.scene.shape.Rectangle)
                .map(javafx.scene.layout.AnchorPane::getLeftAnchor).collect(Collectors.toList())));
        assertEquals(List.of("0ms", "15.0s", "30.0s", "45.0s"), fx(() -> t.getChildren().stream().filter(n -> n instanceof Label)
                .map(n -> ((Label) n).getText()).collect(Collectors.toList())));

        com.solrino.desktop.ui.helpers.AudioPixelConverter px = new com.solrino.desktop.ui.helpers.AudioPixelConverter();
        // 10000 over 500 px is 20 per pixel: 125 px → 2500, and 2500 → 125.0 back.
        px.setPixelWidth(500);
        px.setLength(10000);
        assertEquals(List.of(2500L, 125.0), List.of(px.toLength(125), px.toPixels(2500)));

        com.solrino.media.AudioFormat f = new com.solrino.media.AudioFormat();
        f.setSampleRate(RATE);
        f.setBlockAlign((short) 4);
        // Byte rate is sample rate × block align: 8000 × 4 = 32000.
        assertEquals(RATE * 4, new com.solrino.desktop.models.MediaFileMetaData(f, null, "stereo").toAudioFormat().getByteRate());
    }

    @Test
    void job1_openFromTheListDrawsEachChannelShowsLabelsAndReplacesTheUnpinnedViewer() throws Exception {
        CheckMenuItem autoplay = field(main, "autoplayMenuItem");
        // The check state is set first and then the item is fired, so its action runs with
        // Autoplay on.
        fx(() -> { autoplay.setSelected(true); autoplay.fire(); return null; });   // Player › Autoplay

        AudioViewerController v = select("stereo.wav");
        // Two seconds, 8000 Hz, 16-bit, two channels, and the file name as the description.
        assertEquals(List.of("Length: 00:00:02.000", "8000Hz", "16Bits", "2CH.", "stereo.wav"), List.of(text(v, "txtDuration"),
                text(v, "txtSampleRate"), text(v, "txtBitrate"), text(v, "txtChannelNumber"), fx(() -> ((javafx.scene.control.TextArea) field(v, "txtDescription")).getText())));
        WaveformCanvas canvas = view(v).getWaveformCanvas();
        // Channel -1 goes with the all-channel modes, here for separate lanes and in job5 for the
        // mix.
        assertEquals(List.of(2, -1, WaveformCanvas.ChannelMode.SeparateChannels),
                fx(() -> List.of(((com.solrino.wave.model.ReadOnlyWaveFileModel) canvas.getModel()).getChannelCount(), canvas.getChannel(), canvas.getChannelMode())));
        // The sine half must carry more than five times the ink of the silent half at the same
        // canvas height.
        assertTrue(ink(v, FRAMES / 4) > 5 * ink(v, FRAMES * 3 / 4), "the sound is drawn, the silent half stays flat");
        MediaPlayer p = field(v, "mediaPlayer");
        assertTrue(fx(p::isAutoPlay));
        // Autoplay is switched off again so the later tests open clips without playing them.
        fx(() -> { autoplay.setSelected(false); autoplay.fire(); return null; });

        select("mono.wav");
        // Selecting another row reuses the unpinned viewer, so stereo no longer has a wrapper.
        assertNull(wrapper("stereo.wav"), "the unpinned viewer is replaced");
        MediaViewWrapper mono = wrapper("mono.wav");
        fx(() -> { mono.togglePin(); return null; });
        select("quad.wav");
        assertNotNull(wrapper("mono.wav"), "a pinned viewer stays");

        // a model that already carries file metadata is loaded and drawn like any other
        AudioViewerController q = wrapper("quad.wav").getViewer();
        // A fresh model for the quad clip that already carries metadata; the wait checks that the
        // viewer takes over the model's wave model once it is built.
        com.solrino.desktop.models.MediaModel m = new com.solrino.desktop.models.MediaModel(wrapper("quad.wav").getLibSource(), wrapper("quad.wav").getAudioclip());
        m.setFileMetaData(new com.solrino.desktop.models.MediaFileMetaData());
        fx(() -> { q.loadMedia(m, false); return null; });
        waitFor(() -> m.getWaveModel() != null && fx(() -> field(q, "waveFileModel") == m.getWaveModel()));
    }

    /**
     * Fires a main-window menu item found by its field name, the path the menu shortcuts take.
     */
    static void menu(String item) throws Exception {
        javafx.scene.control.MenuItem m = field(main, item);
        fx(() -> { m.fire(); return null; });
    }

    @Test
    void job2_playbackControlsSeekByClickAndTimeLabel() throws Exception {
        AudioViewerController v = fresh("stereo.wav");
        MediaPlayer p = field(v, "mediaPlayer");
        // Player and label listeners run on the JavaFX thread while the test thread reads these
        // lists, hence the copy-on-write lists.
        List<String> times = new java.util.concurrent.CopyOnWriteArrayList<>();
        List<MediaPlayer.Status> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        fx(() -> {
            ((Label) field(v, "txtPlaybackTime")).textProperty().addListener((o, a, b) -> times.add(b));
            p.statusProperty().addListener((o, a, b) -> states.add(b));
            return null;
        });
        javafx.beans.property.ObjectProperty<Duration> seek = field(v, "seekTimeProperty");
        List<Duration> seeks = new java.util.concurrent.CopyOnWriteArrayList<>();
        fx(() -> { seek.addListener((o, a, b) -> seeks.add(b)); return null; });
        menu("curAudioPlayPauseMenuItem");                                           // Space
        waitFor(() -> states.contains(MediaPlayer.Status.PLAYING));
        menu("curAudioStopMenuItem");                                                // Enter
        waitFor(() -> fx(p::getStatus) == MediaPlayer.Status.STOPPED);

        // a click in the waveform at 1.5 s seeks there and plays; the time label follows the player
        SelectableWaveformView w = view(v);
        // A frame goes to a pixel and back, so clicked is the frame that pixel maps to, which need
        // not be exactly 12000.
        int x = fx(() -> w.getWaveformCanvas().getXForFrame(RATE * 3 / 2));
        long clicked = fx(() -> w.getWaveformCanvas().getFrameForX(x));
        states.clear();
        mouse(w.getOverlayPane(), MouseEvent.MOUSE_CLICKED, x, 1);
        // The seek target in ms is frame × 1000 / 8000; frame 12000 gives 1500 ms.
        waitFor(() -> seeks.contains(Duration.millis(clicked * 1000.0 / RATE)));
        waitFor(() -> states.contains(MediaPlayer.Status.PLAYING));
        // The label leaves zero only once the player's time has moved on.
        waitFor(() -> times.stream().anyMatch(t -> !t.endsWith("00:00:00.000")));

        menu("curAudioVolDownMenuItem");
        menu("curAudioVolDownMenuItem");
        menu("curAudioVolUpMenuItem");
        // The player and the viewer must both report the same volume after the three steps.
        assertEquals(List.of(0.9, 0.9), List.of(fx(p::getVolume), fx(v::getVolume)), "Player › Volume down, down, up");
        javafx.scene.control.ToggleButton mute = field(v, "muteToggleButton");
        fx(() -> { mute.fire(); return null; });
        menu("curAudioLoopMenuItem");
        assertTrue(fx(p::isMute));
        assertTrue(fx(v::isLooping));
        // Looping is switched off again so it does not carry into the later tests.
        menu("curAudioLoopMenuItem");
    }

    /**
     * Sends a key press to the main window's root pane with or without Ctrl; the viewer shortcuts
     * in these tests arrive this way.
     */
    static void key(KeyCode code, boolean ctrl) throws Exception {
        javafx.scene.Node root = field(main, "rootBorderPane");
        fx(() -> { root.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false)); return null; });
    }

    static void mouse(javafx.scene.Node n, javafx.event.EventType<MouseEvent> type, double x, int clicks) throws Exception {
        fx(() -> {
            javafx.geometry.Point2D at = n.localToScene(x, 10);   // the event's x, y are scene coordinates
            n.fireEvent(new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, clicks, false, false, false, false,
                    type != MouseEvent.MOUSE_RELEASED && type != MouseEvent.MOUSE_CLICKED, false, false, true, false, true, null));
            return null;
        });
    }

    @Test
    void job3_zoomAmplitudeAndScroll() throws Exception {
        AudioViewerController v = fresh("stereo.wav");
        WaveformCanvas c = view(v).getWaveformCanvas();
        int z0 = fx(c::getZoomLevel);
        Button zoomIn = field(v, "timeZoomInButton"), ampUp = field(v, "ampUpButton");
        fx(() -> { zoomIn.fire(); return null; });                                  // T+
        // One T+ divides the zoom level by √2 and truncates: a level of 100 would become 70.
        assertEquals((int) (z0 / Math.sqrt(2)), (int) fx(c::getZoomLevel));
        key(KeyCode.LEFT, true);                                                     // Ctrl+← more time
        key(KeyCode.LEFT, true);
        int z2 = fx(c::getZoomLevel);
        // Two Ctrl+← steps must take the level past where it started, undoing the one zoom-in.
        assertTrue(z2 > z0, z2 + " > " + z0);
        menu("curAudioLessTimeMenuItem");                                           // Player › less time
        assertTrue(fx(c::getZoomLevel) < z2);
        int z3 = fx(c::getZoomLevel);
        // The scroll event has Alt set and a delta of +40 on the vertical axis, and it is sent to
        // the view's root.
        fx(() -> { view(v).getRoot().fireEvent(new ScrollEvent(ScrollEvent.SCROLL, 100, 10, 0, 0, false, false, true, false, false,
                false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)); return null; });
        assertTrue(fx(c::getZoomLevel) < z3, "Alt+wheel zooms in");

        float g0 = fx(c::getGain);
        fx(() -> { ampUp.fire(); return null; });                                   // A+
        // A+ multiplies the gain by √2; the two Ctrl+↓ steps then divide it twice, leaving g0 /
        // √2.
        assertEquals(g0 * (float) Math.sqrt(2), fx(c::getGain), 1e-3);
        key(KeyCode.DOWN, true);                                                     // Ctrl+↓
        key(KeyCode.DOWN, true);
        assertEquals(g0 / (float) Math.sqrt(2), fx(c::getGain), 1e-3);

        ScrollBar bar = field(v, "timelineScrollbar");
        // The scrollbar works in frames: a value of 12000 centres frame 12000.
        fx(() -> { bar.setValue(FRAMES * 3 / 4); return null; });
        assertEquals(FRAMES * 3 / 4, (long) fx(c::getCentreFrame));
    }

    /** Frames a..b (exclusive) of a 16-bit WAV, interleaved, as the bytes the file holds. */
    static byte[] frames(File f, long a, long b) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(f)) {
            // For the stereo clip a frame is 4 bytes, so frames a..b are bytes 4a..4b after the
            // header.
            int fs = in.getFormat().getFrameSize();
            in.skip(a * fs);
            return in.readNBytes((int) ((b - a) * fs));
        }
    }

    static File exported(String prefix) throws Exception {
        File dir = new File(com.solrino.desktop.utils.OSUtil.getDefaultDirectory());
        // The export runs asynchronously, so this waits until a file with the prefix appears in
        // the default directory.
        waitFor(() -> dir.listFiles((d, n) -> n.startsWith(prefix)).length > 0);
        File f = dir.listFiles((d, n) -> n.startsWith(prefix))[0];
        Thread.sleep(300);
        // A unique name in the temp folder takes the file away from the default directory, so a
        // later call with the same prefix cannot find it again.
        File moved = new File(wavDir, "exported-" + System.nanoTime() + ".wav");
        assertTrue(f.renameTo(moved));
        return moved;
    }

    @Test
    void job4_selectLoopAndExportTheCut() throws Exception {
        AudioViewerController v = fresh("stereo.wav");
        SelectableWaveformView w = view(v);
        WaveformCanvas c = w.getWaveformCanvas();
        MediaPlayer p = field(v, "mediaPlayer");
        // a drag from 0.5 s to 1.25 s in the waveform
        int x0 = fx(() -> c.getXForFrame(RATE / 2)), x1 = fx(() -> c.getXForFrame(RATE * 5 / 4));
        mouse(w.getOverlayPane(), MouseEvent.MOUSE_PRESSED, x0, 1);
        mouse(w.getOverlayPane(), MouseEvent.MOUSE_DRAGGED, (x0 + x1) / 2, 1);
        mouse(w.getOverlayPane(), MouseEvent.MOUSE_RELEASED, x1, 1);
        long a = fx(w::getSelectionStartFrame), b = fx(w::getSelectionEndFrame);
        // The selection edges are the frames of the pixels dragged over, not exactly 4000 and
        // 10000.
        assertEquals(fx(() -> c.getFrameForX(x0)), a);
        assertEquals(fx(() -> c.getFrameForX(x1)), b);
        assertTrue(fx(v::hasWaveformSelection));
        // the player plays (and loops) the selection
        assertEquals(a * 1000.0 / RATE, fx(p::getStartTime).toMillis(), 0.5);
        assertEquals(b * 1000.0 / RATE, fx(p::getStopTime).toMillis(), 0.5);
        fx(() -> { v.toggleLoop(); return null; });
        assertTrue(fx(v::isLooping));
        // File › Download (Ctrl+D) writes exactly the selected frames
        waitFor(() -> fx(v::isSelectionExtracted) && fx(() -> field(v, "downloadTask")) == null);
        menu("curAudioDownloadWavMenuItem");
        File cut = exported("stereo-cut-");
        File source = new File(wavDir, "stereo.wav");
        // The cut must have exactly b - a frames and the same bytes as those frames of the source.
        assertEquals(b - a, AudioSystem.getAudioFileFormat(cut).getFrameLength());
        assertArrayEquals(frames(source, a, b), frames(cut, 0, b - a));
        // Player › Select All drops the cut: Save WAV writes the whole clip
        menu("curAudioSelectAllMenuItem");
        assertFalse(fx(v::hasWaveformSelection));
        menu("curAudioDownloadWavMenuItem");
        // With no selection, the export is a byte-for-byte copy of the source file.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(exported("stereo.wav").toPath()));

        // [ and ] at the cursor (the playback position) select from one anchor to the other
        fx(() -> { w.setCursorFrame(RATE / 4); return null; });
        key(KeyCode.OPEN_BRACKET, false);
        fx(() -> { w.setCursorFrame(RATE); return null; });
        key(KeyCode.CLOSE_BRACKET, false);
        assertEquals(List.of((long) RATE / 4, (long) RATE), fx(() -> List.of(w.getSelectionStartFrame(), w.getSelectionEndFrame())));
        assertTrue(fx(v::hasWaveformSelection));

        // a double click selects the whole file: no selection, the viewer's Export writes the whole file
        mouse(w.getOverlayPane(), MouseEvent.MOUSE_CLICKED, x0, 2);
        // The span covers all 16000 frames, yet it does not count as a selection, so the export
        // copies the whole file.
        assertEquals((long) FRAMES, (long) fx(w::getSelectionSpan));
        assertFalse(fx(v::hasWaveformSelection));
        Button export = field(v, "downloadWavButton");
        // The export button is driven by a mouse click event here, not by fire().
        fx(() -> { export.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 0, 0, MouseButton.PRIMARY, 1, false, false,
                false, false, false, false, false, true, false, true, null)); return null; });
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(exported("stereo.wav").toPath()));

        // Player › Select All as soon as the waveform shows, before the player is ready
        menu("closeAllAudiosMenuItem");
        List<Object> early = new java.util.concurrent.CopyOnWriteArrayList<>();
        fx(() -> {
            table().getSelectionModel().select(table().getItems().stream().filter(r -> r.getFilename().equals("mono.wav")).findFirst().get());
            AudioViewerController m = VolatileAppStatus.getInstance().getMediaViewWrappers().get(0).getViewer();   // only mono is open
            javafx.scene.control.MenuItem all = field(main, "curAudioSelectAllMenuItem");
            // The listener fires once the canvas gets a centre frame, that is when the waveform
            // shows; runLater then runs Select All while the player may still be null.
            view(m).getWaveformCanvas().centreFrameProperty().addListener((o, was, now) -> javafx.application.Platform.runLater(() -> {
                // A thrown exception is recorded instead of "selected", so the assertion below
                // fails with the exception in the list.
                try { if (field(m, "mediaPlayer") == null) { all.fire(); early.add("selected"); } } catch (Throwable t) { early.add(t); }
            }));
            return null;
        });
        waitFor(() -> !early.isEmpty());
        assertEquals(List.of("selected"), early);
    }

    static List<String> items(AudioViewerController v) throws Exception {
        ChoiceBox<?> box = field(v, "channelSelector");
        // The text shown for each choice-box item, in order.
        return fx(() -> box.getItems().stream().map(Object::toString).collect(Collectors.toList()));
    }

    @Test
    void job5_channelSelectorShowsOneChannelOrTheMix() throws Exception {
        // Each list has the two All entries followed by one entry per channel.
        assertEquals(List.of("All(separate)", "All(mixed)", "Ch.1"), items(fresh("mono.wav")));
        assertEquals(List.of("All(separate)", "All(mixed)", "Ch.1", "Ch.2"), items(select("stereo.wav")));
        AudioViewerController v = select("quad.wav");
        assertEquals(List.of("All(separate)", "All(mixed)", "Ch.1", "Ch.2", "Ch.3", "Ch.4"), items(v));
        ChoiceBox<Object> box = field(v, "channelSelector");
        WaveformCanvas c = view(v).getWaveformCanvas();
        MediaPlayer p = field(v, "mediaPlayer");
        // seekTo is private, so reflection moves the playhead to 1 s before the channel changes.
        Method seek = AudioViewerController.class.getDeclaredMethod("seekTo", Duration.class, boolean.class);
        seek.setAccessible(true);
        fx(() -> seek.invoke(v, Duration.seconds(1), false));                       // the playhead at 1 s: the new channel's player starts there
        // Index 4 is Ch.3 (0 and 1 are the All entries), which the canvas holds as zero-based
        // channel 2.
        fx(() -> { box.getSelectionModel().select(4); return null; });               // Ch.3
        waitFor(() -> fx(c::getChannel) == 2);
        // Switching channel replaces the player, and the new player must start near the 1 s
        // playhead (at least 900 ms).
        waitFor(() -> fx(() -> field(v, "mediaPlayer") != p && ((MediaPlayer) field(v, "mediaPlayer")).getCurrentTime().toMillis() >= 900));
        // Normalising to channel 3's peak of 0.6 gives a gain of 1 / 0.6 ≈ 1.667.
        assertEquals(1 / 0.6f, fx(c::getGain), 0.01, "normalised on channel 3 (amplitude 0.6)");
        assertTrue(ink(v, FRAMES / 4) > 5 * ink(v, FRAMES * 3 / 4));
        fx(() -> { box.getSelectionModel().select(1); return null; });               // All(mixed)
        waitFor(() -> fx(c::getChannelMode) == WaveformCanvas.ChannelMode.MixChannels);
        assertEquals(-1, (int) fx(c::getChannel));
        // The mix peaks at 0.5, so the gain is 1 / 0.5 = 2.
        assertEquals(1 / 0.5f, fx(c::getGain), 0.01, "normalised on the mix (amplitude 0.5)");

        // a downloaded original is split into one mono file per channel
        File quad = new File(wavDir, "quad.wav");
        // The task runs on the test thread here and splits the quad file into one mono file per
        // channel.
        WavFileChannelExtractorTask x = new WavFileChannelExtractorTask(LocalLibSource.getInstance(), wrapper("quad.wav").getAudioclip(), quad);
        x.run();
        assertEquals(4, x.getOutputFiles().size());
        // The output map is keyed by the channel number as a short, so 3 is the third channel.
        byte[] all = frames(quad, 0, FRAMES), ch3 = frames(x.getOutputFiles().get((short) 3), 0, FRAMES);
        // A quad frame is 8 bytes and channel 3 is its bytes 4 and 5; a mono frame is 2 bytes.
        // Every 97th frame is compared.
        for (int f = 0; f < FRAMES; f += 97) {
            assertEquals(all[f * 8 + 4], ch3[f * 2]);
            assertEquals(all[f * 8 + 5], ch3[f * 2 + 1]);
        }
    }

    @Test
    void job6_dragTheSelectionOutAsAFile() throws Exception {
        AudioViewerController v = fresh("stereo.wav");
        SelectableWaveformView w = view(v);
        // The selection runs from frame 4000 to frame 8000.
        int x0 = fx(() -> w.getWaveformCanvas().getXForFrame(RATE / 2)), x1 = fx(() -> w.getWaveformCanvas().getXForFrame(RATE));
        mouse(w.getOverlayPane(), MouseEvent.MOUSE_PRESSED, x0, 1);
        mouse(w.getOverlayPane(), MouseEvent.MOUSE_DRAGGED, x1, 1);
        mouse(w.getOverlayPane(), MouseEvent.MOUSE_RELEASED, x1, 1);
        long a = fx(w::getSelectionStartFrame), b = fx(w::getSelectionEndFrame);
        // The drag offers the extracted file, so the extraction must be finished before the drag
        // starts.
        waitFor(() -> fx(v::isSelectionExtracted) && fx(() -> field(v, "downloadTask")) == null);
        // a real drag (the glass robot) from inside the selection to the top of the window, where the test reads the dragboard
        List<File> dropped = new java.util.concurrent.CopyOnWriteArrayList<>();
        javafx.scene.Scene scene = fx(() -> w.getRoot().getScene());
        // Every DRAG_OVER in the scene is consumed, and the first files seen on the dragboard are
        // kept.
        fx(() -> { scene.addEventFilter(javafx.scene.input.DragEvent.DRAG_OVER, e -> {
            if (e.getDragboard().hasFiles() && dropped.isEmpty()) dropped.addAll(e.getDragboard().getFiles());
            e.consume(); }); return null; });
        // The drag starts at frame 6000, inside the selection, converted to screen coordinates for
        // the robot.
        javafx.geometry.Point2D from = fx(() -> w.getOverlayPane().localToScreen(w.getWaveformCanvas().getXForFrame(RATE * 3 / 4), 20));
        org.testfx.api.FxRobot robot = new org.testfx.api.FxRobot();
        // Left, then up and out of the waveform toward the top of the window, while the button
        // stays down.
        robot.moveTo(from).press(MouseButton.PRIMARY).moveBy(-20, 0).moveBy(-20, -40).moveBy(0, -200);
        waitFor(() -> !dropped.isEmpty());
        // The button is released only after the dragboard's files have been recorded.
        robot.release(MouseButton.PRIMARY);
        assertEquals(List.of(fx(v::getSelectionExtractedAudioFile)), dropped);
        assertEquals(b - a, AudioSystem.getAudioFileFormat(dropped.get(0)).getFrameLength());
        assertArrayEquals(frames(new File(wavDir, "stereo.wav"), a, b), frames(dropped.get(0), 0, b - a));
    }

    static List<String> windowMenu() throws Exception {
        javafx.scene.control.Menu m = field(main, "windowMenu");
        // Radio items are the open viewers; a disabled item is the placeholder shown when none is
        // open.
        return fx(() -> m.getItems().stream().filter(i -> i instanceof javafx.scene.control.RadioMenuItem || i.isDisable())
                .map(javafx.scene.control.MenuItem::getText).collect(Collectors.toList()));
    }

    @Test
    void job7_dockPopOutPinAndCloseViewersAndTheWindowMenu() throws Exception {
        menu("closeAllAudiosMenuItem");                                              // Ctrl+Shift+W
        waitFor(() -> windowMenu().size() == 1);   // "nothing opened"
        // Undocking must work with no viewer open: it creates the audio window, and the next
        // toggle docks it again.
        menu("toggleDockingAudioPanelMenuItem");                                     // undock with no viewer open
        assertNotNull(field(main, "audioWindow"));
        menu("toggleDockingAudioPanelMenuItem");
        select("mono.wav");
        menu("pinCurAudioMenuItem");                                                 // Ctrl+P
        select("stereo.wav");
        // Mono is pinned, so opening stereo adds a second entry instead of replacing it.
        assertEquals(List.of("mono.wav", "stereo.wav"), windowMenu());
        // with autoplay on, a click on the row of the open mono clip selects its tab and plays it
        MediaPlayer monoPlayer = field(wrapper("mono.wav").getViewer(), "mediaPlayer");
        List<MediaPlayer.Status> monoStates = new java.util.concurrent.CopyOnWriteArrayList<>();
        fx(() -> { monoPlayer.statusProperty().addListener((o, a, b) -> monoStates.add(b)); return null; });
        CheckMenuItem autoplay = field(main, "autoplayMenuItem");
        fx(() -> { autoplay.setSelected(true); autoplay.fire(); return null; });
        select("mono.wav");
        waitFor(() -> monoStates.contains(MediaPlayer.Status.PLAYING));
        fx(() -> { autoplay.setSelected(false); autoplay.fire(); return null; });
        // Autoplay goes off and playback stops before the docking checks.
        menu("curAudioStopMenuItem");

        menu("toggleDockingAudioPanelMenuItem");                                     // undock the audio panel
        assertNotNull(field(main, "audioWindow"));
        menu("toggleDockingAudioPanelMenuItem");                                     // and dock it again
        assertNull(field(main, "audioWindow"));

        // pop the stereo viewer out into its own window and back
        MediaViewWrapper stereo = wrapper("stereo.wav");
        Button toggle = field(stereo.getViewer(), "toggleViewButton");
        fx(() -> { toggle.fire(); return null; });
        assertTrue(stereo.isWindowed());
        fx(() -> { toggle.fire(); return null; });
        assertTrue(stereo.isDocked());
        // popped out again, its window is closed: the player is disposed and the Window-menu entry removed
        fx(() -> { toggle.fire(); return null; });
        javafx.stage.Stage own = field(stereo, "stage");
        javafx.scene.control.MenuItem entry = field(stereo, "menuItem");
        javafx.stage.Stage mainWindow = fx(() -> (javafx.stage.Stage) ((javafx.scene.Node) field(main, "rootBorderPane")).getScene().getWindow());
        List<MouseEvent> reached = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Mouse moves are recorded only when they reach the viewer's window; with the main window
        // in front, the robot's move to its centre must record nothing.
        fx(() -> { own.getScene().addEventFilter(MouseEvent.MOUSE_MOVED, reached::add); mainWindow.toFront(); return null; });
        org.testfx.api.FxRobot robot = new org.testfx.api.FxRobot();
        robot.moveTo(fx(() -> new javafx.geometry.Point2D(own.getX() + own.getWidth() / 2, own.getY() + own.getHeight() / 2)));
        assertTrue(reached.isEmpty(), "the main window covers the viewer's window");
        fx(() -> { entry.fire(); return null; });                                    // Window › stereo brings its window to the front
        // A small move after the menu entry fires produces a new mouse event, which must now reach
        // the viewer's window.
        robot.moveBy(5, 5);
        waitFor(() -> !reached.isEmpty());
        // The close request is fired and then the stage is closed, as a user's close would be.
        fx(() -> { own.fireEvent(new javafx.stage.WindowEvent(own, javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST)); own.close(); return null; });
        assertNull(wrapper("stereo.wav"));
        // After the close the viewer has no player, its wrapper is gone, and only mono stays in
        // the Window menu.
        assertNull(field(stereo.getViewer(), "mediaPlayer"));
        assertEquals(List.of("mono.wav"), windowMenu());

        select("quad.wav");
        MediaViewWrapper mono = wrapper("mono.wav");
        fx(() -> { mono.selectTab(); return null; });
        // Mono is the selected tab at this point, so it is the viewer that gets closed.
        menu("closeCurAudioMenuItem");                                               // Ctrl+W closes the selected one
        assertEquals(List.of("quad.wav"), windowMenu());
        select("stereo.wav");
        menu("pinCurAudioMenuItem");
        select("mono.wav");
        // Stereo was pinned, so opening mono adds a second entry after it.
        assertEquals(List.of("stereo.wav", "mono.wav"), windowMenu());
        javafx.scene.control.Menu m = field(main, "windowMenu");
        // The item is found by its text, including the mnemonic underscore; firing it leaves only
        // the current viewer, mono, even though stereo is pinned.
        javafx.scene.control.MenuItem others = fx(() -> m.getItems().stream().filter(i -> "Close _Other Audios".equals(i.getText())).findFirst().get());
        fx(() -> { others.fire(); return null; });
        assertEquals(List.of("mono.wav"), windowMenu());
        // mono, pinned and popped out beside quad, takes Space in its window while the main window's focus is in the search box;
        // Close All closes its window
        menu("pinCurAudioMenuItem");
        select("quad.wav");
        MediaViewWrapper popped = wrapper("mono.wav");
        Button pop = field(popped.getViewer(), "toggleViewButton");
        fx(() -> { pop.fire(); return null; });
        javafx.stage.Stage poppedWindow = field(popped, "stage");
        javafx.scene.Node search = field(field(main, "mediaListController"), "searchText");
        // Focus moves to the main window's search box, so the key press sent to the popped
        // viewer's pane must be handled there and not by the main window.
        fx(() -> { search.requestFocus(); return null; });
        waitFor(() -> fx(() -> search.getScene().getFocusOwner() == search));
        MediaPlayer poppedPlayer = field(popped.getViewer(), "mediaPlayer");
        List<MediaPlayer.Status> poppedStates = new java.util.concurrent.CopyOnWriteArrayList<>();
        javafx.scene.Node poppedPane = field(popped, "viewPane");
        fx(() -> { poppedPlayer.statusProperty().addListener((o, a, b) -> poppedStates.add(b));
            poppedPane.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.SPACE, false, false, false, false)); return null; });
        waitFor(() -> poppedStates.contains(MediaPlayer.Status.PLAYING));
        // with autoplay on, a click on its row plays it again in its window
        waitFor(() -> fx(() -> poppedPlayer.getStatus() != MediaPlayer.Status.PLAYING));
        poppedStates.clear();
        fx(() -> { autoplay.setSelected(true); autoplay.fire(); return null; });
        select("mono.wav");
        waitFor(() -> poppedStates.contains(MediaPlayer.Status.PLAYING));
        fx(() -> { autoplay.setSelected(false); autoplay.fire(); return null; });
        menu("closeAllAudiosMenuItem");
        // Close All must also close the popped viewer's own window.
        assertFalse(fx(poppedWindow::isShowing));
    }
}
