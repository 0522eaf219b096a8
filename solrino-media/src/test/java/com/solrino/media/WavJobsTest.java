/*
 * End-to-end tests of the WAV pipeline on files that TestWav writes into a JUnit temporary
 * directory. They cover reading format and length, cropping, splitting channels, the waveform
 * model's summaries, drawing column images, and the JavaFX canvas and selection views. The
 * loader-based jobs add processors to a WavAudioLoader, call load once on a stream, then read the
 * results from the processors. Expected values come from TestWav's own samples, and cropped or
 * extracted files are decoded with javax.sound's AudioSystem. The FX tests start the toolkit
 * through startFx and run their body on the FX thread through onFx.
 */
package com.solrino.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrino.media.util.CanvasProxy;
import com.solrino.media.wav.WavAudioCropper;
import com.solrino.media.wav.WavAudioLoader;
import com.solrino.media.wav.chunks.BextSubchunkProcessor;
import com.solrino.media.wav.chunks.ChannelExtractorSubchunkProcessor;
import com.solrino.media.wav.chunks.GenericFmtSubchunkProcessor;
import com.solrino.media.wav.chunks.SignalSubchunkExtractTotalFrameCountProcessor;
import com.solrino.media.wav.chunks.WaveformGeneratorSubchunkProcessor;
import com.solrino.wave.Factory;
import com.solrino.wave.base.Range;
import com.solrino.wave.base.RangeBlockSummary;
import com.solrino.wave.gui.FullTimelineWaveformView;
import com.solrino.wave.gui.SelectableWaveformView;
import com.solrino.wave.gui.WaveformCanvas;
import com.solrino.wave.model.ReadOnlyWaveFileModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The five jobs of the audio code, on WAV files written here. */
class WavJobsTest {

    /**
     * JUnit injects a fresh temporary directory for each test.
     */
    @TempDir
    File dir;

    /** Job 1: format and length, with an unknown chunk before data and a chunk after it. */
    @ParameterizedTest
    @CsvSource({"1,16", "2,16", "1,24", "2,24"})
    void readsFormatAndLength(int channels, int bits) throws Exception {
        TestWav wav = TestWav.ramp(channels, bits, 12345);
        // The file has a bext chunk and an odd-length unknown chunk between fmt and data, plus a
        // LIST chunk after data, so the loader must step over chunks and their pad bytes.
        File file = wav.write(new File(dir, "in.wav"), "A door slams", "junk");
        GenericFmtSubchunkProcessor fmt = new GenericFmtSubchunkProcessor();
        BextSubchunkProcessor bext = new BextSubchunkProcessor();
        SignalSubchunkExtractTotalFrameCountProcessor signal = new SignalSubchunkExtractTotalFrameCountProcessor();
        WavAudioLoader loader = new WavAudioLoader();
        loader.addProcessor(fmt);
        loader.addProcessor(bext);
        loader.addProcessor(signal);
        try (InputStream in = new FileInputStream(file)) {
            loader.load(in);
        }
        AudioFormat format = fmt.getAudioFormat();
        assertEquals(channels, format.getChannelsNumber());
        assertEquals(8000, format.getSampleRate());
        assertEquals(bits, format.getBitsPerSample());
        assertEquals(12345, signal.getSignalInfo().getTotalFrameCount());
        assertEquals("A door slams", bext.getDescription());
        // The 12 bytes are the RIFF id, the size field and the WAVE tag. Progress must equal every
        // remaining byte, so the loader reads through the trailing LIST chunk, not just to the end
        // of data.
        assertEquals(file.length() - 12, loader.progressProperty().get(), "read to the end, in step");
    }

    /** Job 2: cutting a frame range, all channels or some. */
    @ParameterizedTest
    @CsvSource({"1,16,", "2,16,2", "2,24,1", "2,24,", "1,24,1"})
    void cropsFramesAndChannels(int channels, int bits, Short keep) throws Exception {
        // keep is a 1-based channel number, or null when the CSV cell is empty, which means all
        // channels.
        TestWav wav = TestWav.ramp(channels, bits, 5000);
        File src = wav.write(new File(dir, "src.wav"), "desc", "junk");
        File out = new File(dir, "cut.wav");
        // Frames 1000 up to 3500, end exclusive, so the output holds 2500 frames.
        WavAudioCropper.crop(src, out, 1000, 3500, keep == null ? null : List.of(keep));

        // TestWav.data takes 0-based channel indexes, hence keep - 1; an empty array keeps every
        // channel.
        int[] kept = keep == null ? new int[0] : new int[] {keep - 1};
        try (AudioInputStream in = AudioSystem.getAudioInputStream(out)) {
            assertEquals(2500, in.getFrameLength());
            assertEquals(keep == null ? channels : 1, in.getFormat().getChannels());
            assertEquals(bits, in.getFormat().getSampleSizeInBits());
            assertArrayEquals(wav.data(1000, 3500, kept), in.readAllBytes());
        }
    }

    /** Job 3: each channel of a multi-channel file into its own mono file. */
    @ParameterizedTest
    @CsvSource({"2,16", "3,24"})
    void extractsChannels(int channels, int bits) throws Exception {
        TestWav wav = TestWav.ramp(channels, bits, 3001);
        // With no description, no bext chunk is written, although a bext processor is still added
        // below.
        File src = wav.write(new File(dir, "multi.wav"), null);
        // The provider supplies the source stream and, for each channel number, the URI under
        // dir/out that its mono file goes to.
        IAudioStreamProvider provider = new IAudioStreamProvider() {
            @Override
            public InputStream getSourceAsStream() throws Exception {
                return new FileInputStream(src);
            }

            @Override
            public URI getChannelStreamLink(Byte channel) {
                return new File(dir, "out/ch" + channel + ".wav").toURI();
            }

            @Override
            public boolean isLocal() {
                return true;
            }
        };
        ChannelExtractorSubchunkProcessor extractor = new ChannelExtractorSubchunkProcessor(provider, false);
        GenericFmtSubchunkProcessor fmt = new GenericFmtSubchunkProcessor();
        WavAudioLoader loader = new WavAudioLoader();
        loader.addProcessor(fmt);
        loader.addProcessor(new BextSubchunkProcessor());
        loader.addProcessor(extractor);
        try (InputStream in = provider.getSourceAsStream()) {
            loader.load(in);
        }
        // 3001 frames is odd, so with three 24-bit channels the data chunk is 27009 bytes and gets
        // a pad byte.
        assertEquals(3001, extractor.getSignalInfo().getTotalFrameCount());
        // The outputs are keyed by 1-based channel number, one per channel.
        Map<Short, File> outputs = extractor.getOutputFiles();
        assertEquals(channels, outputs.size());
        // Each mono file must hold exactly the bytes of its channel, taken from TestWav by the
        // 0-based index c - 1.
        for (short c = 1; c <= channels; c++) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(outputs.get(c))) {
                assertEquals(1, in.getFormat().getChannels());
                assertEquals(3001, in.getFrameLength());
                assertArrayEquals(wav.data(0, 3001, c - 1), in.readAllBytes());
            }
        }
    }

    /** Job 4: the waveform model: metadata and range summaries. */
    @ParameterizedTest
    @CsvSource({"1,16", "2,16", "1,24", "2,24"})
    void modelSummarisesSamples(int channels, int bits) throws Exception {
        TestWav wav = TestWav.ramp(channels, bits, 20000);
        File file = wav.write(new File(dir, "model.wav"), "desc", "junk");
        ReadOnlyWaveFileModel model = Factory.getInstance().loadWaveFileModel(file);
        assertEquals(20000, model.getFrameCount());
        assertEquals(channels, model.getChannelCount());
        assertEquals(8000, model.getSampleRate());
        assertEquals("model.wav", model.getTitle());
        assertTrue(model.isOK() && model.isReady());
        // 20000 frames at 8000 Hz last 2500 ms.
        assertEquals(2500, model.getTimeConverter().convertFrameToMillis(20000));

        for (int ch = 0; ch < channels; ch++) {
            for (int bs : new int[] {100, 512}) {
                // Frames 0..20000 are cut into blocks of bs frames, rounding up: 512 gives 40
                // blocks, the last holding only 32 frames (20000 − 39 × 512).
                RangeBlockSummary summary = model.getSummaries(ch, 0, 20000, bs);
                assertEquals(bs, summary.getBlockSize());
                assertEquals((20000 + bs - 1) / bs, summary.getRangeCount());
                for (int i = 0; i < summary.getRangeCount(); i++) {
                    // Each block is checked against the min and max of its own frames, with the
                    // last block clipped at frame 20000.
                    assertRange(wav, ch, i * bs, Math.min(20000, (i + 1) * bs), summary.getRange(i));
                }
            }
            assertRange(wav, ch, 0, 20000, model.getSummary(ch, 0, 20000));
            // Here the third argument is a frame count: frames 1234 up to 1334.
            assertRange(wav, ch, 1234, 1334, model.getSummary(ch, 1234, 100));
        }
        // a viewer's starting gain, taken before its canvas is laid out, normalises over the whole file
        Range all = model.getSummary(0, 0, 20000);
        WaveformCanvas canvas = new WaveformCanvas();
        canvas.setModel(model);
        // The expected gain is one over the larger magnitude of channel 0's peaks, within 1e-3.
        assertEquals(1 / Math.max(all.getMax(), -all.getMin()), canvas.getNormalizeGain(0), 1e-3);
        // the canvas changes the ranges it gets: the model hands out fresh ones
        model.getSummaries(0, 0, 20000, 512).getRange(0).setMax(5);
        // The earlier setMax(5) must not show up in this freshly fetched range.
        assertRange(wav, 0, 0, 512, model.getSummaries(0, 0, 20000, 512).getRange(0));
        model.close();
        // Summaries are still expected to come out right after close.
        assertRange(wav, 0, 300, 400, model.getSummary(0, 300, 100));
    }

    private static void assertRange(TestWav wav, int ch, int from, int to, Range range) {
        // Takes the raw extremes over [from, to), then scales them by the format maximum, so 32767
        // in 16 bits becomes 1.0.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int f = from; f < to; f++) {
            min = Math.min(min, wav.samples[f][ch]);
            max = Math.max(max, wav.samples[f][ch]);
        }
        String what = " of channel " + ch + ", frames " + from + ".." + to;
        assertEquals((float) min / wav.max(), range.getMin(), 1e-6, "min" + what);
        assertEquals((float) max / wav.max(), range.getMax(), 1e-6, "max" + what);
    }

    /** Job 5: drawing: a loud and a silent half give columns of different height. */
    @ParameterizedTest
    @CsvSource({"1,16,400", "2,24,400", "1,16,50000"})
    void drawsWaveform(int channels, int bits, int frames) throws Exception {
        // The first half alternates between +0.9 and -0.9 of full scale every frame and the second
        // half is silent, so on the 200-column image, columns 0..99 are loud and 100..199 flat.
        int max = (1 << (bits - 1)) - 1;
        TestWav wav = new TestWav(channels, bits, 8000, frames,
                (f, c) -> f < frames / 2 ? (f % 2 == 0 ? 1 : -1) * (int) (0.9 * max) : 0);
        File file = wav.write(new File(dir, "draw.wav"), null);
        WaveformGeneratorSubchunkProcessor processor = new WaveformGeneratorSubchunkProcessor(true);
        processor.setWaveformWidth(200);
        processor.setWaveformHeight(100);
        WavAudioLoader loader = new WavAudioLoader();
        loader.addProcessor(new GenericFmtSubchunkProcessor());
        loader.addProcessor(processor);
        try (InputStream in = new FileInputStream(file)) {
            loader.load(in);
        }
        // One image per channel; the last one is checked, which for stereo is the second channel.
        List<CanvasProxy> images = processor.getImages();
        assertEquals(channels, images.size());
        CanvasProxy proxy = images.get(channels - 1);
        assertEquals(200, proxy.getWidth());
        assertEquals(100, proxy.getHeight());
        // A negative top counts as a column with nothing drawn. The cases give 2 frames per column
        // (400 frames) and 250 per column (50000 frames).
        for (int x = 0; x < 200; x++) {
            assertTrue(proxy.getTop(x) >= 0, "no gap at column " + x);
        }
        int loud = 0;
        int silent = 0;
        // Columns 10..89 and 110..189 stay clear of the boundary at 100. The loud half spans about
        // 0.9 of the height, so more than 70 of 100 pixels; the silent half spans at most one
        // pixel.
        for (int x = 10; x < 90; x++) {
            loud = Math.max(loud, proxy.getBottom(x) - proxy.getTop(x));
            silent = Math.max(silent, proxy.getBottom(x + 100) - proxy.getTop(x + 100));
        }
        assertTrue(loud > 70, "loud column spans " + loud);
        assertTrue(silent <= 1, "silent column spans " + silent);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A Java serialisation round trip must keep the column data.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(proxy);
        }
        CanvasProxy copy = (CanvasProxy) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
                .readObject();
        assertEquals(proxy.getTop(40), copy.getTop(40));
    }

    /** Job 5 on the FX side: the proxy becomes images (headless toolkit). */
    @Test
    void canvasProxyBecomesImages() throws Exception {
        startFx();
        // Only column 4500 gets a real span, rows 10 to 20; every other column has top 1 and
        // bottom 0.
        short[] top = new short[5000];
        short[] bottom = new short[5000];
        Arrays.fill(top, (short) 1);
        top[4500] = 10;
        bottom[4500] = 20;
        CanvasProxy proxy = new CanvasProxy(5000, 30, 0xFF003066, top, bottom);
        List<Image> tiles = proxy.getImageList();
        // The 5000 columns are split into tiles of at most 4096, so 4096 + 904, and column 4500 is
        // x 404 of the second tile.
        assertEquals(2, tiles.size());
        assertEquals(4096, tiles.get(0).getWidth());
        assertEquals(0xFF003066, tiles.get(1).getPixelReader().getArgb(4500 - 4096, 15));
        assertEquals(0, tiles.get(1).getPixelReader().getArgb(4500 - 4096, 5));
        javafx.scene.SnapshotParameters sp = new javafx.scene.SnapshotParameters();
        sp.setFill(javafx.scene.paint.Color.TRANSPARENT);
        // The 20-pixel viewport starting at column 4490 puts column 4500 at x 10 of the snapshot.
        sp.setViewport(new javafx.geometry.Rectangle2D(4490, 0, 20, 30));
        Image crop = proxy.snapshot(sp);
        assertEquals(20, crop.getWidth());
        assertEquals(0xFF003066, crop.getPixelReader().getArgb(10, 15));
    }

    /** Job 5 in the viewer: the canvas draws a merged stereo file, also from its cache; the views follow the mouse. */
    @Test
    void viewerCanvasAndViews() throws Exception {
        startFx();
        ReadOnlyWaveFileModel model = Factory.getInstance().loadWaveFileModel(
                TestWav.ramp(2, 16, 20000).write(new File(dir, "view.wav"), null));
        onFx(() -> {
            int[] paints = {0};
            WaveformCanvas counted = new WaveformCanvas() {
                @Override
                public void paint() {
                    paints[0]++;
                }
            };
            // Setting the same model twice and changing the gain once must add up to a single
            // paint.
            counted.setModel(model);
            counted.setModel(model);
            counted.setGain(2);
            assertEquals(1, paints[0], "one repaint per change, however often a model is set");

            WaveformCanvas canvas = new WaveformCanvas();
            canvas.setModel(model);
            canvas.setWidth(200);
            canvas.setHeight(100);
            // With scale guides off, only the waveform can darken the lower half that
            // drawnBelowMiddle scans.
            canvas.setShowScaleGuides(false);
            canvas.setChannelMode(WaveformCanvas.ChannelMode.MergeChannels);
            canvas.setCentreFrame(10000);
            assertTrue(drawnBelowMiddle(canvas), "merge draws the second channel below the middle");
            // The second paint runs with aggressive caching on and must still leave the waveform
            // visible.
            canvas.setAggressiveCaching(true);
            canvas.paint();
            assertTrue(drawnBelowMiddle(canvas), "a paint from the cache shows the waveform");

            // 64 frames a pixel; half-pixel mouse steps add up
            FullTimelineWaveformView timeline = new FullTimelineWaveformView();
            timeline.setWaveFileModel(model);
            // The drag starts at x 10, and four half-pixel moves reach x 12: 2 pixels × 64 frames
            // gives start frame 128, which holds only if the fractional moves are not dropped one
            // by one.
            timeline.getSelectionWindow().getOnDragDetected().handle(mouse(MouseEvent.DRAG_DETECTED, 10, false));
            for (double x = 10.5; x <= 12; x += 0.5) {
                timeline.getSelectionWindow().getOnMouseDragged().handle(mouse(MouseEvent.MOUSE_DRAGGED, x, false));
            }
            assertEquals(128, timeline.getSelectionStartFrame());

            SelectableWaveformView view = new SelectableWaveformView();
            view.setWaveFileModel(model);
            view.setShouldSelectOnMouseDrag(true);
            view.getWaveformCanvas().setWidth(200);
            view.getWaveformCanvas().setHeight(100);
            // With width 200 and centre 6400, x 100 is frame 6400 and x 0 is frame 0, so each
            // pixel is 64 frames and x 50 is frame 3200.
            view.getWaveformCanvas().setCentreFrame(6400); // x 0 is frame 0
            view.getOverlayPane().getOnMousePressed().handle(mouse(MouseEvent.MOUSE_PRESSED, 50, false));
            // x -5 would be frame -320; the selection is clamped at 0 and keeps its anchor at
            // 3200.
            view.getOverlayPane().getOnMouseDragged().handle(mouse(MouseEvent.MOUSE_DRAGGED, -5, false));
            assertEquals(3200, view.getSelectionSpan(), "shown while dragging");
            view.getOverlayPane().getOnMouseReleased().handle(mouse(MouseEvent.MOUSE_RELEASED, -5, false));
            assertEquals(List.of(0L, 3200L), List.of(view.getSelectionStartFrame(), view.getSelectionSpan()),
                    "dragged left past the start: frame 0 to the anchor");
            // With Alt held, pressing inside the selection and dragging 2 pixels in half steps
            // moves it by 128 frames while the span stays 3200.
            view.getOverlayPane().getOnMousePressed().handle(mouse(MouseEvent.MOUSE_PRESSED, 20, true));
            view.getOverlayPane().getOnDragDetected().handle(mouse(MouseEvent.DRAG_DETECTED, 20, true));
            for (double x = 20.5; x <= 22; x += 0.5) {
                view.getOverlayPane().getOnMouseDragged().handle(mouse(MouseEvent.MOUSE_DRAGGED, x, true));
            }
            view.getOverlayPane().getOnMouseReleased().handle(mouse(MouseEvent.MOUSE_RELEASED, 22, true));
            assertEquals(List.of(128L, 3200L), List.of(view.getSelectionStartFrame(), view.getSelectionSpan()),
                    "Alt-drag moves the selection");
            return null;
        });
    }

    private static boolean drawnBelowMiddle(WaveformCanvas canvas) {
        // Snapshots the canvas and looks for any pixel that is not opaque white in x 20..179, y
        // 55..94, the lower half away from the edges.
        Image image = canvas.getCanvas().snapshot(null, null);
        for (int x = 20; x < 180; x++) {
            for (int y = 55; y < 95; y++) {
                if (image.getPixelReader().getArgb(x, y) != 0xFFFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    private static MouseEvent mouse(EventType<MouseEvent> type, double x, boolean alt) {
        // Scene and screen coordinates are both (x, 20). The four modifier flags are shift,
        // control, alt and meta, with only alt varying, and the primary button is reported down.
        return new MouseEvent(type, x, 20, x, 20, MouseButton.PRIMARY, 1, false, false, alt, false, true, false,
                false, false, false, false, null);
    }

    private static void startFx() {
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running, so later
            // tests reuse the running toolkit.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    private static void onFx(Callable<Void> job) throws Exception {
        // The job runs on the FX thread while the test thread waits for it up to 30 seconds.
        FutureTask<Void> task = new FutureTask<>(job);
        Platform.runLater(task);
        try {
            task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // AssertionFailedError is an Error, so it is rethrown as is and JUnit reports the
            // assertion itself instead of a wrapped ExecutionException.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e;
        }
    }
}
