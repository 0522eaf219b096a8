/*
 * Draws a zoomable waveform of an audio model onto a JavaFX Canvas and converts between screen
 * positions, sample frames and sample values for tooltips and scale readouts. The view position is
 * a centre frame plus a zoom level in frames per pixel. getFrameForX and getSourceFramesForX map
 * each pixel column to a span of frames. paint fetches per-channel block summaries from the model
 * for those spans and turns each block into a vertical stroke, using the same lane geometry as
 * getYForValue and getValueForY. Listeners registered in initialize repaint whenever a rendering
 * property changes. paint writes m_effectiveGains and the aggressive image cache, and
 * paintVerticalScale and later paints read them back.
 */
package com.solrino.wave.gui;

import com.solrino.media.IWaveformRenderingSettings;
import com.solrino.wave.base.AudioLevel;
import com.solrino.wave.base.MultipleValueReturns;
import com.solrino.wave.base.Mutex;
import com.solrino.wave.base.Range;
import com.solrino.wave.base.RangeBlockSummary;
import com.solrino.wave.base.RealTime;
import com.solrino.wave.base.ZoomConstraint;
import com.solrino.wave.model.Model;
import com.solrino.wave.model.RangeSummarisableTimeValueModel;
import com.solrino.wave.model.ReadOnlyWaveFileModel;
import com.sun.javafx.tk.FontMetrics;
import com.sun.javafx.tk.Toolkit;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyLongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one model and one canvas; every drawing call goes to m_canvas, and paint is serialised
 * through paintLock.
 */
public class WaveformCanvas {

    /**
     * Used only for debug tracing and for reporting inconsistent pixel-to-block arithmetic during
     * paint.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WaveformCanvas.class);
    
    /**
     * LinearScale maps amplitude straight to height; MeterScale and dBScale map amplitude through
     * AudioLevel or dBscale and draw from a baseline instead of a centre line, except when
     * channels are merged.
     */
    public enum Scale {
        LinearScale, MeterScale, dBScale
    };
    /**
     * Chooses how getChannelArrangement lays out channels: one lane per channel, channels 0 and 1
     * averaged into one lane, or channel 0 above and channel 1 below a shared centre line.
     */
    public enum ChannelMode {
        SeparateChannels, MixChannels, MergeChannels
    };
    
    // Our data source. Must implement RangeSummarisableTimeValueModel.
    protected RangeSummarisableTimeValueModel m_model;
    
    // Canvas to draw this waveform
    protected Canvas m_canvas;
    
    // View state properties
    protected BooleanProperty zoomFillProperty = new SimpleBooleanProperty(false);
    /**
     * Frames per pixel; the default of 64 means each pixel column summarises 64 sample frames.
     * setZoomLevel rejects values of 2 or less.
     */
    protected IntegerProperty zoomLevelProperty = new SimpleIntegerProperty(64);
    /**
     * Start and end frames are derived values, set only by updateStartAndEndFrames from the centre
     * frame, zoom level and canvas width.
     */
    protected LongProperty startFrameProperty = new SimpleLongProperty(0);
    protected LongProperty endFrameProperty = new SimpleLongProperty(0);
    /**
     * The anchor of the view; getFrameForX places this frame at the horizontal middle of the
     * canvas.
     */
    protected LongProperty centreFrameProperty = new SimpleLongProperty(0);
    
    // Rendering settings
    protected FloatProperty gainProperty = new SimpleFloatProperty(1.0f);
    /**
     * When true, paint replaces each channel's gain with getNormalizeGain, so the visible peak
     * fills the lane.
     */
    protected BooleanProperty autoNormalizeProperty = new SimpleBooleanProperty(false);
    protected BooleanProperty showMeansProperty = new SimpleBooleanProperty(true);
    protected BooleanProperty showScaleGuidesProperty = new SimpleBooleanProperty(true);
    protected BooleanProperty greyscaleProperty = new SimpleBooleanProperty(true);
    
    /**
     * The default draws every channel in its own lane.
     */
    protected ObjectProperty<ChannelMode> channelModeProperty = new SimpleObjectProperty<ChannelMode>(ChannelMode.SeparateChannels);
    /**
     * A value of -1 means all channels; any other value restricts drawing to that single channel
     * index.
     */
    protected IntegerProperty channelProperty = new SimpleIntegerProperty(-1);
    protected ObjectProperty<Scale> scaleProperty = new SimpleObjectProperty<Scale>(Scale.LinearScale);
    
    /**
     * 0.5 centres the drawing. Other values make paint squash the drawing vertically so that it
     * centres at this fraction of the height.
     */
    protected DoubleProperty middleLineHeightProperty = new SimpleDoubleProperty(0.5); // fraction of the way down the viewport
    /**
     * Turns on the whole-canvas image cache kept in m_cache.
     */
    protected BooleanProperty aggressiveProperty = new SimpleBooleanProperty(false);
    
    // Actual gain (combines auto-normalize, when enabled, with above gain)
    // Calculated when we need to render
    protected ArrayList<Float> m_effectiveGains = new ArrayList<>();
    
    /**
     * paint draws guide lines for indices 1 to one less than this count. With 5 this is four guide
     * levels, each also mirrored below the centre line on the linear scale.
     */
    protected int verticalScaleLinesCount = 5;
    
    /**
     * Zero until zoomFill has run. After that it caps setZoomLevel below twice this value.
     */
    private int zoomFillLevel = 0;
    
    // Cache (when aggressive is true)
    protected WritableImage m_cache = null;
    /**
     * The cache is only drawn back when this is true and both the cache size and
     * cacheZoomLevelProperty still match the current view.
     */
    protected boolean m_cacheValid = false;
    /**
     * The zoom level the cached image was rendered at. A different zoom in paint invalidates the
     * cache.
     */
    protected IntegerProperty cacheZoomLevelProperty = new SimpleIntegerProperty(0);
    
    // status of the last render
    private WaveformRenderStatus lastRenderStatus = null;
    
    // Colours
    private final WaveformColorScheme colorScheme = new WaveformColorScheme();
        
    /**
     * Taken for the whole body of paint, so two paints never draw onto the canvas at the same
     * time.
     */
    private final Mutex paintLock = new Mutex();
    
    // meter render data
    private final float meterdbs[] = {
	-40.0f,
	-30.0f,
	-20.0f,
	-15.0f,
	-10.0f,
	-5.0f,
	-3,
	-2,
	-1.f,
	-0.5f,
	0.0f
    };
    
    /**
     * strokeWidth1 is used for waveform strokes and borders; the thinner strokeWidth2 is used only
     * for the scale guide lines.
     */
    private final double strokeWidth1 = 1.0;
    private final double strokeWidth2 = 0.1;
    
    // Constructor
    public WaveformCanvas() {
        // The canvas starts at zero size, so paint returns immediately until a width and height
        // are set. initialize must run after the canvas exists because it attaches listeners to
        // its size properties.
        m_canvas = new Canvas();
        m_model = null;
        initialize();
    }

    /**
     * Returns null while no model is attached.
     */
    public ZoomConstraint getZoomConstraint() {
        if (m_model != null) {
            return m_model.getZoomConstraint();
	}
        return null;
    }

    public Model getModel() {
        return m_model;
    }
    
    /**
     * Draws the whole view in one pass: background, optional cache reuse, vertical squash for
     * middleLineHeight, model borders, then for each drawn channel its guide lines and one stroke
     * per pixel column. Returns without drawing when there is no usable model or the canvas has no
     * area.
     */
    public void paint() {
        
        if (m_model == null || !m_model.isOK()) return;
        
        // Init our painting
        int w = getWidth();
        // A canvas that has not been laid out yet has zero width or height; painting it would only
        // produce zero-sized images and loops.
        int h = getHeight();
        if ((w <= 0) || (h <= 0))
            return;
       
        try {
            // lock can block and throws InterruptedException, which the outer catch logs, so an
            // interrupted paint draws nothing.
            paintLock.lock();
            
            if (LOGGER.isDebugEnabled()) LOGGER.debug("WaveformCanvas.paint: started painting");
            
            try {
                // Frames per pixel as set on the view. The model may summarise in a different
                // block size, which is obtained below.
                int zoomLevel = getZoomLevel(); // frames per pixel

                // Arrange our channels
                MultipleValueReturns arrangement = getChannelArrangement();
                // The arrangement result holds, in order, the lane count and the first and last
                // channel index in its int array, and the merge and mix flags in its boolean
                // array. When the lane count is zero only the int array is filled, so this check
                // must come before the other reads.
                int channels = arrangement.i[0];
                if (channels == 0) return;
                int minChannel = arrangement.i[1];
                int maxChannel = arrangement.i[2];
                boolean mergingChannels = arrangement.b[0];
                boolean mixingChannels = arrangement.b[1];

                // Read once, so that every channel of this paint uses the same colour choice and
                // the cache decision at the end agrees with it.
                boolean ready = m_model.isReady();
                
                CanvasGraphicsContextWrapper gc = new CanvasGraphicsContextWrapper(m_canvas);
                
                // Background
                gc.setFill(colorScheme.getBgColor());
                // Clears the whole canvas, so nothing from a previous paint stays visible,
                // including in the strips the squash transform leaves empty.
                gc.fillRect(0, 0, w, h);

                gc.setLineCap(StrokeLineCap.BUTT);

                // If we're running aggressive...
                if (aggressiveProperty.getValue()) {
                    LOGGER.debug("WaveformCanvas.paint: aggressive is true");
                    // Check the zoom first, so that a stale cache of the right size is still
                    // discarded.
                    if (m_cacheValid && (zoomLevel != cacheZoomLevelProperty.getValue())) {
                        // pixel dimensions same, but zoom level has changed --
                        // ergo the frame count per pixel must be different --
                        // ergo the cached image is not useful to us any more
                        m_cacheValid = false;
                    }
                    // If we have no cache, or it doesn't have the same
                    // dimensions as the screen, (re)create it
                    if (m_cache == null || m_cache.getWidth() != w || m_cache.getHeight() != h) {
                        // Creating a new image always invalidates the cache, so a resized view is
                        // redrawn rather than shown stretched.
                        if (m_cache != null && LOGGER.isDebugEnabled()) LOGGER.debug("WaveformCanvas.paint: cache size " + m_cache.getWidth() + "x" + m_cache.getHeight() + " differs from view size " + w + "x" + h + ": regenerating aggressive cache");
                        m_cache = new WritableImage(w, h);
                        m_cacheValid = false;
                    }
                    // A valid cache is shown as is and the paint ends here, skipping the model
                    // queries altogether.
                    if (m_cacheValid) {
                        gc.drawImage(m_cache, 0, 0);
                        return;
                    }
                    
                    // erase cache
                    gc.setStroke(colorScheme.getBgColor());
                    // Outlines the canvas edge in the background colour before redrawing into it.
                    gc.setLineWidth(strokeWidth1);
                    gc.strokeRect(0, 0, m_canvas.getWidth(), m_canvas.getHeight());
                }
                
                // get the y scale for the central line if we're not using the default
                if (getMiddleLineHeight() != 0.5) {
                    // Saved so that the matching restore after the channel loop removes this
                    // transform. The restore uses the same middleLineHeight test, so the value
                    // must not change between the two.
                    gc.save();
                    // The drawing keeps its shape, but its height shrinks to fit the nearer edge.
                    // For example a fraction of 0.25 gives space 0.5 and yt 0, so the drawing
                    // fills the top half and centres at h/4. A fraction of 0.75 gives space 1.5,
                    // which folds to 0.5, and yt h/2, so the drawing fills the bottom half and
                    // centres at 3h/4.
                    double space = getMiddleLineHeight() * 2;
                    if (space > 1) space = 2 - space; 
                    double yt = h*(getMiddleLineHeight() - space / 2);
                    gc.translate(0, yt);
                    gc.scale(1, space);
                }
                   
                int x0 = 0;
                int x1 = w - 1;
                int y0 = 0;
                int y1 = h - 1;

                // The model picks the block size it can summarise at for the requested zoom. Pixel
                // spans are then aligned to this size so that each column maps onto whole blocks.
                int modelZoomLevel = m_model.getSummaryBlockSize(zoomLevel);
                    
                // frame0 is the block-aligned first frame of the leftmost column. If that column
                // lies before frame 0, getSourceFramesForX reports 0.
                MultipleValueReturns frames0 = getSourceFramesForX(x0, modelZoomLevel); 
                long frame0 = frames0.l[0];

                // frame1 is the end of the rightmost column's span, so frame1 - frame0 is the
                // number of frames requested from the model.
                MultipleValueReturns frames1 = getSourceFramesForX(x1, modelZoomLevel);
                long frame1 = frames1.l[1];

                // draw borders at the start and end of the model if they are in view
                if (frame0 <= 0) {
                    // The start border sits one pixel left of frame 0's column, so it does not
                    // cover the first waveform stroke.
                    int xBegin = getXForFrame(0);
                    gc.setStroke(colorScheme.getBorderColor());
                    gc.setLineWidth(strokeWidth1);
                    gc.strokeLine(xBegin - 1, 0, xBegin - 1, getHeight());
                }
                
                // The end border sits one pixel right of the end frame's column.
                if (m_model.getEndFrame() <= frame1) {
                    int xEnd = getXForFrame(m_model.getEndFrame());
                    gc.setStroke(colorScheme.getBorderColor());
                    gc.setLineWidth(strokeWidth1);
                    gc.strokeLine(xEnd + 1, 0, xEnd + 1, getHeight());
                }
                
                gc.setLineWidth(strokeWidth1);
                
                // Collects the geometry and frame range of this paint. When it equals
                // lastRenderStatus the remaining drawing is skipped.
                WaveformRenderStatus newRenderStatus = new WaveformRenderStatus(w, h, channels, frame0, frame1, x0, x1, zoomLevel, modelZoomLevel);
                
                // only repaint if something has actually changed
                if (newRenderStatus.equals(lastRenderStatus)) {
                    paintLock.unlock();
                    return;
                }
                
                if (LOGGER.isDebugEnabled()) LOGGER.debug(newRenderStatus.toString());
                
                // Reassigned for each channel. otherChannelRanges is only filled when merging or
                // mixing.
                RangeBlockSummary ranges = null;
                RangeBlockSummary otherChannelRanges = null;
                
                // Start drawing
                
                // make sure we have enough gains
                while (m_effectiveGains.size() <= maxChannel)  {
                    // Pads the list with the base gain until index maxChannel exists, so the
                    // per-channel set below never goes past the end. Entries are overwritten in
                    // the loop anyway.
                    m_effectiveGains.add(gainProperty.getValue());
                }
                
                // Each iteration draws one lane. With merging or mixing the range is only channel
                // 0, and the second channel is fetched separately.
                for (int ch = minChannel; ch <= maxChannel; ++ch) {
                            
                    Color baseColor = colorScheme.getChannelColor(ch);
                    Color midColor = colorScheme.getChannelMidColor(ch);

                    // Partial shades of the channel colour. Index 1 colours the centre line, and
                    // indices 0 to 2 are chosen by topFill and bottomFill for anti-aliased edges.
                    List<Color> greys = colorScheme.getBaseColorPartialShades(ch);

                    // -1 marks that no column has been drawn yet in this channel, which turns off
                    // the gap-joining strokes for the first column.
                    int prevRangeBottom = -1;
                    int prevRangeTop = -1;
                    Color prevRangeBottomColour = baseColor; 
                    Color prevRangeTopColour = baseColor; 
                   
                    // Normalise channel gain
                    m_effectiveGains.set(ch, gainProperty.getValue());
                    // The normalising gain replaces the user gain rather than multiplying it.
                    if (autoNormalizeProperty.getValue())
                        m_effectiveGains.set(ch, getNormalizeGain(ch));

                    // Gain factor
                    double gain = m_effectiveGains.get(ch);
                    
                    // m is half a lane height and my is the lane's centre line. For example with h
                    // = 200 and two lanes, m = 50 and the centres are at 50 and 150.
                    int m = h / channels / 2;
                    int my = m + (ch - minChannel) * h / channels;

                    // Skips lanes that lie wholly outside the canvas rows.
                    if (my - m > y1 || my + m < y0) {
                        continue;
                    }


                    // The dB and meter scales draw upwards from a baseline. The lane height
                    // becomes m and my moves to the lane's bottom edge: with h = 200 and two
                    // lanes, m = 100 and the baselines are at 100 and 200. This must match the
                    // same test in getYForValue and getValueForY, or guides, labels and readouts
                    // will not line up with the waveform.
                    if ((scaleProperty.getValue() == Scale.dBScale
                       || scaleProperty.getValue() == Scale.MeterScale) &&
                        channelModeProperty.getValue() != ChannelMode.MergeChannels)
                        {
                        m = h / channels;
                        my = m + (ch - minChannel) * h / channels;
                    }
                    
                    // Center line
                    gc.setStroke(greys.get(1));
                    // The centre or baseline line is drawn before the guides and waveform, which
                    // paint over it.
                    gc.strokeLine(x0, my, x1, my);

                    ////////////////////////////////////////////////////////////////////////////////
                    // Scale lines
                    ////////////////////////////////////////////////////////////////////////////////
                    int py = -1;
                    
                    // A guide at a given value is drawn at the y that getYForValue computes, so
                    // its position follows the scale, the gain and the lane layout.
                    if (shouldShowScaleGuides()) {

                        gc.setLineWidth(strokeWidth2);
                        gc.setStroke(colorScheme.getScaleColor());
                        
                        // i is line number
                        for (int i = 1; i < verticalScaleLinesCount; ++i) {

                            // nval stays 0 for the meter and dB scales, and for them only the
                            // single positive guide is drawn.
                            double val = 0.0f;
                            double nval = 0.0f;
                            

                            switch(getScale())
                            {
                                // Guides are evenly spaced and grow with gain. With gain 1 and
                                // five lines the values are 0.2, 0.4, 0.6 and 0.8, each also drawn
                                // negated below the centre.
                                case LinearScale:
                                    
                                    val = (i * gain) / verticalScaleLinesCount;
                                    if (i > 0) {
                                        nval = -val;
                                    }
                                
                                    break;
                                case MeterScale:
                                    // Uses meterdbs entries 1 to 4, that is -30, -20, -15 and -10
                                    // dB, converted to multipliers and scaled by gain.
                                    val = AudioLevel.dB_to_multiplier(meterdbs[i]) * gain;
                                    break;
                                case dBScale:
                                    // With five lines the dB values are -40, -30, -20 and -10 for
                                    // i from 1 to 4, each converted to a multiplier and scaled by
                                    // gain.
                                    val = AudioLevel.dB_to_multiplier((-10 * verticalScaleLinesCount) + (i * 10)) * gain;
                            }
                            
                            // out of bounds
                            if ((val < -1) || (val > 1)) {
                                // Once gain pushes a guide value past full scale, it would fall
                                // outside the lane, so it is skipped.
                                continue;
                            }
                                
                            int ny;
                            // py remembers the last drawn guide, so a guide within 10 pixels of it
                            // is dropped. This keeps guides from crowding together at high gain or
                            // on the log scales.
                            int y = getYForValue(val, ch);
                            
                            // skip lines too close to the previous one
                            if (py >= 0 && Math.abs(y - py) < 10) continue;

                            py = y;

                            ny = y;
                            // Only the linear scale sets nval, so only it gets a mirrored guide
                            // below the centre line.
                            if (nval != 0) {
                                ny = getYForValue(nval, ch);
                            }

                            gc.strokeLine(x0, y, x1, y);
                            if (ny != y) {
                                gc.strokeLine(x0, ny, x1, ny);
                            }
                            
                        }
                        
                        // Restores the normal stroke width before the waveform strokes, which rely
                        // on strokeWidth1.
                        gc.setLineWidth(strokeWidth1);
                        
                    }

                    ////////////////////////////////////////////////////////////////////////////////
                    // Draw the waveform
                    ////////////////////////////////////////////////////////////////////////////////

                    ranges = m_model.getSummaries(ch, frame0, frame1 - frame0, modelZoomLevel);
                    // The model may return a different block size from the one asked for. The
                    // returned size is used from here on, both for aligning pixel spans and for
                    // dividing frames into block indices.
                    modelZoomLevel = ranges.getBlockSize();
                    // With merging or mixing, channel 1 supplies the second set of blocks. A mono
                    // model reuses its own blocks, so merging shows a symmetric shape and mixing
                    // shows the channel unchanged.
                    if (mergingChannels || mixingChannels) {
                        if (m_model.getChannelCount() > 1) {
                            otherChannelRanges = m_model.getSummaries(1, frame0, frame1 - frame0, modelZoomLevel);
                            modelZoomLevel = ranges.getBlockSize();
                        } else {
                            otherChannelRanges = ranges;
                        }
                    }

                    // draw the values

                    // a loop per x pixel of the output image...
                    for (int x = x0; x <= x1; ++x) {
                        // Draws one column. The Range read below is updated in place by the merge,
                        // mix and two-block steps before being scaled to pixels.
                        Range range = null;

                        // Columns whose span begins at or after the model's end frame are left
                        // empty.
                        MultipleValueReturns frames = getSourceFramesForX(x, modelZoomLevel);
                        if (!frames.b[0]) continue;
                        long f0 = frames.l[0];
                        // The span is made inclusive, so i1 below is the block holding the
                        // column's last frame.
                        long f1 = frames.l[1] - 1;
                        
                        // Guards the index division below, which expects spans starting at or
                        // after frame0.
                        if (f0 < frame0) {
                            LOGGER.error(String.format("ERROR: WaveformCanvas.paint: pixel %d has f0 = %d which is less than range frame0 %d for x0 = %d", x, f0, frame0, x0));
                            continue;
                        }

                        // calculate the range indices covered by the current pixel
                        long i0 = (f0 - frame0) / modelZoomLevel;
                        // Block indices relative to frame0. For example with frame0 = 0 and block
                        // size 64, a span of 64 to 191 gives i0 = 1 and i1 = 2. Spans wider than
                        // two blocks are logged and only their first two blocks are used.
                        long i1 = (f1 - frame0) / modelZoomLevel;
                        
                        if (i1 > i0 + 1) {
                            LOGGER.error(String.format("WaveformCanvas.paint: ERROR: i1 %d > i0 %d plus one (zoom = %d, model zoom = %d)", i1, i0, zoomLevel, modelZoomLevel));
                        }
                        
                        // Columns past the end of the returned summaries are skipped, not drawn as
                        // silence.
                        if ((int)i0 >= ranges.getRangeCount()) {
                            LOGGER.error("No (or not enough) ranges for i0 = " + i0);
                            continue;
                        }

                        range = ranges.getRange((int)i0);
                        // if the second index also falls inside the ranges then
                        // find the maximum in the two ranges, and the
                        // minimum and mean of the two
                        if (i1 > i0 && i1 < ranges.getRangeCount()) {
                            // Merges the two blocks: the peaks combine as max of max and min of
                            // min, and the absolute means are averaged.
                            range.setMax(Math.max(range.getMax(), ranges.getRange((int)i1).getMax()));
                            range.setMin(Math.min(range.getMin(), ranges.getRange((int)i1).getMin()));
                            range.setAbsmean((range.getAbsmean() + ranges.getRange((int)i1).getAbsmean())/2);
                        }

                        // do the same for the other channel, if there is one
                        // We range the value as being negative or positive depending on which channel
                        // it comes from (so we end up showing a waveform that goes all the way
                        // from -v to +v rather than 0 to +v,-v to 0.
                        
                        int rangeBottom = 0;
                        // These four values go through three forms. First they are offsets from
                        // the centre in scaled units, then canvas rows after subtracting from my,
                        // and finally for the range ends whole pixels after dividing by
                        // greyLevels.
                        int rangeTop = 0;
                        int meanBottom = 0;
                        int meanTop = 0;
                        
                        // Merging puts channel 0's peak above the line and channel 1's peak,
                        // negated, below it. This way one lane shows left on top and right
                        // underneath.
                        if (mergingChannels) {
                            if (otherChannelRanges != null && i0 < otherChannelRanges.getRangeCount()) {
                                range.setMax(Math.abs(range.getMax()));
                                range.setMin(-Math.abs(otherChannelRanges.getRange((int)i0).getMax()));
                                range.setAbsmean((range.getAbsmean() + otherChannelRanges.getRange((int)i0).getAbsmean()) / 2);
                                if (i1 > i0 && (int)i1 < otherChannelRanges.getRangeCount()) {
                                    range.setMin(Math.min(range.getMin(), -Math.abs(otherChannelRanges.getRange((int)i1).getMax())));
                                }
                            }
                        } else if (mixingChannels) {
                            // Mixing averages the two channels' peaks and means block by block.
                            // Only block i0 of the other channel is used.
                            if (otherChannelRanges != null && (int)i0 < otherChannelRanges.getRangeCount()) {
                                range.setMax((range.getMax() + otherChannelRanges.getRange((int)i0).getMax()) / 2);
                                range.setMin((range.getMin() + otherChannelRanges.getRange((int)i0).getMin()) / 2);
                                range.setAbsmean((range.getAbsmean() + otherChannelRanges.getRange((int)i0).getAbsmean()) / 2);
                            }
                        }

                        // With greyscale on the linear scale, positions are computed at
                        // quarter-pixel precision. The remainders then choose a partial shade for
                        // the edge pixels.
                        int greyLevels = 1;
                        if (getUseGreyscale() && getScale() == Scale.LinearScale) {
                            greyLevels = 4;
                        }
                        
                        switch(getScale())
                        {
                                // desired range is m * [ goes from channel +1 down to -1 ]
                                
                            case LinearScale:
                                {
                                    // The range ends are scaled by greyLevels, but the means are
                                    // not, because only the range ends get partial shading.
                                    rangeBottom = (int)((double)(m * greyLevels) * range.getMin() * gain);
                                    rangeTop = (int)((double)(m * greyLevels) * range.getMax() * gain);

                                    // also work out the mean range to make things look a bit cleaner
                                    meanBottom = (int)((double)-m * range.getAbsmean() * gain);
                                    meanTop = (int)((double)m * range.getAbsmean() * gain);
                                }
                                break;
                                
                            case MeterScale:
                                {
                                    // Without merging, the meter scale draws upwards from the
                                    // baseline. The larger magnitude of min and max becomes the
                                    // top. The smaller one becomes the mean top, or also the
                                    // bottom when mixing.
                                    if (!mergingChannels) {
                                        // desired range is from 0 up to m
                                        int r0 = Math.abs(AudioLevel.multiplier_to_preview(range.getMin() * gain, m));
                                       
                                        int r1 = Math.abs(AudioLevel.multiplier_to_preview(range.getMax() * gain, m));
                                        
                                        rangeTop = Math.max(r0, r1);
                                        meanTop = Math.min(r0, r1);

                                        if (mixingChannels) {
                                            rangeBottom = meanTop;
                                        } else {
                                            // Without mixing, the bar's bottom is the absolute
                                            // mean, so the solid part covers mean to peak above
                                            // the baseline.
                                            rangeBottom = AudioLevel.multiplier_to_preview(range.getAbsmean() * gain, m);
                                        }
                                        
                                        meanBottom = rangeBottom;
                                    } else {
                                        // desired range is from m down to -m
                                        
                                        rangeBottom = AudioLevel.multiplier_to_preview(range.getMin() * gain, m * greyLevels);
                                        // With merging, the peaks map to signed heights either
                                        // side of the centre, and the mean is mirrored.
                                        rangeTop = AudioLevel.multiplier_to_preview(range.getMax() * gain, m * greyLevels);
                                        meanBottom = -AudioLevel.multiplier_to_preview(range.getAbsmean() * gain, m);
                                        meanTop = AudioLevel.multiplier_to_preview(range.getAbsmean() * gain, m);
                                    }       
                                }
                                break;
                                
                            case dBScale:

                                // Mirrors the meter-scale logic, using dBscale in place of
                                // AudioLevel.
                                if (!mergingChannels) {
                                    
                                    // dBscale works on magnitudes, so r0 and r1 are both
                                    // non-negative, and levels below -50 dB give 0.
                                    int r0 = dBscale(range.getMin() * gain, m);
                                    int r1 = dBscale(range.getMax() * gain, m);
                                    
                                    rangeTop = Math.max(r0, r1);
                                    meanTop = Math.min(r0, r1);
                                    
                                    if (mixingChannels) {
                                        rangeBottom = meanTop;
                                    } else {
                            
                                        // desired range is from 0 up to m
                                        rangeBottom = dBscale(range.getAbsmean() * gain, m);
                                    }
                                    
                                    meanBottom = rangeBottom;
   
                                } else {
                                    // desired range is from m down to -m
                                    rangeBottom = -(dBscale(range.getMin() * gain,  m * greyLevels));
                                    // dBscale returns a magnitude, so the bottom is negated here
                                    // to put channel 1's level below the centre line.
                                    rangeTop = ((dBscale(range.getMax() * gain, m * greyLevels)));
                                    meanBottom = -(dBscale(range.getAbsmean() * gain, m));
                                    meanTop = ((dBscale(range.getAbsmean() * gain, m)));
                                }

                                break;
                            }


                        // Converts offsets to canvas rows, where y grows downwards. The range ends
                        // are still in greyLevels units here.
                        rangeBottom = my * greyLevels - rangeBottom;
                        rangeTop = my * greyLevels - rangeTop;
                        meanBottom = my - meanBottom;
                        meanTop = my - meanTop;

                        // topFill counts the sub-pixel quarters left above the solid top. For
                        // example, rangeTop 138 at four levels leaves a remainder of 2, so topFill
                        // = 2 and the row becomes 34. A remainder of 0 gives 0.
                        int topFill = rangeTop % greyLevels;
                        if (topFill > 0) {
                            topFill = greyLevels - topFill;
                        }
                        
                        // bottomFill is the remainder below the solid bottom. For example,
                        // rangeBottom 262 gives 2 and row 65.
                        int bottomFill = rangeBottom % greyLevels;
                                    
                        rangeTop /= greyLevels;
                        rangeBottom /= greyLevels;

                        boolean clipped = false;


                        // Keeps the bar inside its lane, so loud or high-gain blocks do not
                        // overwrite neighbouring lanes.
                        if (rangeTop < my - m) rangeTop = my - m;
                        if (rangeTop > my + m) rangeTop = my + m;
                        if (rangeBottom < my - m) rangeBottom = my - m;
                        if (rangeBottom > my + m) rangeBottom = my + m;

                        // Clipping is judged on the raw block peak before gain, so changing the
                        // gain does not turn the stroke red.
                        if ((range.getMax() <= -1) || (range.getMax() >= 1)) {
                            clipped = true;
                        }

                        // let the mean line go over the boundary, because that
                        // looks nicer, but not to crazy extremes
                        if (meanBottom > rangeBottom)
                            meanBottom = rangeBottom;
                        // meanTop may not rise above the bar top, just as meanBottom may not fall
                        // below the bar bottom.
                        if (meanTop < rangeTop)
                            meanTop = rangeTop;

                        boolean drawMean = getShowMeans();

                        // If the mean touches the top edge, it is pulled one row inward. When
                        // there is no room for that, the mean is not drawn.
                        if (meanTop == rangeTop) {
                            if (meanTop < meanBottom) {
                                ++meanTop;
                            } else {
                                // suppress mean, it's too close to the waveform to be worth drawing 
                                drawMean = false;
                            }
                        }

                        // The bottom-edge adjustment applies only to the linear scale, where the
                        // mean is symmetric about the centre.
                        if (meanBottom == rangeBottom && getScale() == Scale.LinearScale) {
                            if (meanBottom > meanTop) {
                                --meanBottom;
                            } else {
                                // suppress mean, it's too close to the waveform to be worth drawing 
                                drawMean = false;
                            }
                        }

                        ////////////////////////////////////////////////////////////////////////////////
                        // DRAW
                        ////////////////////////////////////////////////////////////////////////////////

                        if (x != x0 && prevRangeBottom != -1) {
                            
                            // When the previous column sits entirely below this one, a diagonal
                            // joins its top to just below this column's bottom. When it sits
                            // entirely above, its bottom is joined to just above this column's
                            // top. This fills the gaps steep slopes would otherwise leave. The
                            // short vertical restroke keeps the previous edge in its own shade.
                            if (prevRangeBottom > (rangeBottom + 1) && prevRangeTop > (rangeBottom + 1)) {
                                gc.setStroke(baseColor);
                                gc.strokeLine(x - 1, prevRangeTop, x, rangeBottom + 1);
                                gc.setStroke(prevRangeTopColour);
                                gc.strokeLine(x - 1, prevRangeTop, x - 1, prevRangeTop - 1);
                            } else if (prevRangeBottom < (rangeTop - 1) && prevRangeTop < (rangeTop - 1)) {
                                gc.setStroke(baseColor);
                                gc.strokeLine(x - 1, prevRangeBottom, x, rangeTop - 1);
                                gc.setStroke(prevRangeBottomColour);
                                gc.strokeLine(x - 1, prevRangeBottom, x - 1, prevRangeBottom + 1);
                            }
                        }

                        // models that are not ready yet are drawn in the mid colour
                        if (ready) {
                            // Red marks clipped blocks, but only once the model is ready. Until
                            // then all columns use the mid colour.
                            if (clipped) {
                                // draw in red for clipped samples
                                gc.setStroke(Color.RED);
                            } else {
                                gc.setStroke(baseColor);
                            }
                        } else {
                            gc.setStroke(midColor);
                        }
                        
                        // A bar with no height would be invisible as a vertical line, so a
                        // one-pixel diagonal is drawn instead.
                        if (rangeTop == rangeBottom) {
                            gc.strokeLine(x - 0.5, rangeTop - 0.5, x + 0.5, rangeTop + 0.5);
                        } else {
                            gc.strokeLine(x, rangeBottom, x, rangeTop);
                        }
                        
                        // Reset to the base colour for each column. The greyscale block below
                        // overrides them when it draws a shaded edge.
                        prevRangeTopColour = baseColor;
                        prevRangeBottomColour = baseColor;

                        // draw the grey bits
                        if (getUseGreyscale() && getScale() == Scale.LinearScale && ready && !clipped && rangeTop < rangeBottom) {
                            
                            // Shaded edges are drawn only when the mean is hidden or is at least
                            // two rows inside the edge, so the shade does not cover the mean.
                            if (topFill > 0 && (!drawMean || (rangeTop < meanTop-1))) {
                                gc.setStroke(greys.get(topFill - 1));
                                gc.strokeLine(x, rangeTop, x, rangeTop - 1);
                                prevRangeTopColour = greys.get(topFill - 1);
                            }

                            if (bottomFill > 0 && (!drawMean || (rangeBottom > meanBottom+1))) {
                                gc.setStroke(greys.get(bottomFill - 1));
                                gc.strokeLine(x, rangeBottom, x, rangeBottom + 1);
                                prevRangeBottomColour = greys.get(bottomFill - 1);
                            }
                        }

                        // The mean is drawn last, in the mid colour, on top of the bar.
                        if (drawMean) {
                            gc.setStroke(midColor);
                            gc.strokeLine(x, meanBottom, x, meanTop);
                        }            

                        // Stored for the gap-joining step of the next column.
                        prevRangeBottom = rangeBottom;
                        prevRangeTop = rangeTop;
                    }

                }

                // Must pair with the save made before the channel loop.
                if (getMiddleLineHeight() != 0.5) {
                    gc.restore();
                }

                // The finished canvas, including the squash transform, is copied into m_cache.
                // While the model is still loading the copy is not marked valid, so later paints
                // redraw it rather than show a partial waveform.
                if (aggressiveProperty.getValue()) {
                    // The drawn canvas is copied into the cache.
                    m_canvas.snapshot(null, m_cache);
                    // only cache it if all channels are ready!
                    if (ready) {
                        m_cacheValid = true;
                        cacheZoomLevelProperty.setValue(zoomLevel);
                    }
                    // Draws the snapshot back over the canvas. The next matching paint draws the
                    // same image from the cache.
                    gc.drawImage(m_cache, 0, 0);
                }
                // Called at the end of every full paint, after all summaries have been read.
                m_model.close();
            } finally {
                paintLock.unlock();
            }
        } catch (InterruptedException ex) {
            LOGGER.error("Paint lock interrupted", ex);
        }
    }
    
    // Text description of the feature under the mouse pointer at the
    // given x coordinate.  This is for use in mouse tool tips.
    public String getFeatureDescription(Point2D pos) {
        
        // Only the x position is used. The text covers every drawn channel at that column.
        double x = pos.getX();
        
        // An empty string means there is nothing to show.
        if (m_model == null || !m_model.isOK()) {
            return "";
        }
        
        int zoomLevel = getZoomLevel(); // frames per pixel
        
        // Aligns the column to the same block size paint uses, so the reported time span matches
        // the drawn stroke.
        int modelZoomLevel = m_model.getSummaryBlockSize(zoomLevel);
        
        {
            // Columns before frame 0 or at or past the model end give an empty description.
            MultipleValueReturns frames = getSourceFramesForX((int)x, modelZoomLevel);
            if (!frames.b[0]) return "";
            long f0 = frames.l[0];
            long f1 = frames.l[1];
            
            StringBuilder text = new StringBuilder();
            RealTime rt0 = RealTime.frame2RealTime(f0, m_model.getSampleRate());
            RealTime rt1 = RealTime.frame2RealTime(f1, m_model.getSampleRate());
            // A single time is shown when the span is one frame wide, or when both ends round to
            // the same second and millisecond.
            if (f1 == f0 + 1 || (rt0.getSec() == rt1.getSec() && rt0.getMillisec() == rt1.getMillisec())) {
                text.append("Time:\t").append(rt0.toText(true));
            } else {
                text.append("Time:\t").append(rt0.toText(true)).append(" - ").append(rt1.toText(true));
            }

            // Arrange our channels
            MultipleValueReturns arrangement = getChannelArrangement();
            // A zero lane count means the arrangement's other fields are absent, so the method
            // returns before reading them.
            int channels = arrangement.i[0];
            if (channels == 0) return "";
            int minChannel = arrangement.i[1];
            int maxChannel = arrangement.i[2];
            boolean mergingChannels = arrangement.b[0];
            boolean mixingChannels = arrangement.b[1];
            
            // do the same for all channels
            for (int ch = minChannel; ch <= maxChannel; ++ch) {
                      
                // Asks for one block covering the whole column and uses block 0 of the result.
                int blockSize = getZoomLevel();
                RangeBlockSummary rangeBlockSummary = m_model.getSummaries(ch, f0, f1 - f0, blockSize);
                // Channels whose summary reports a zero block size are left out of the text.
                if (rangeBlockSummary.getBlockSize() == 0) continue;
                Range range = rangeBlockSummary.getRange(0);
                         
                String label = "Level:";
                // With one channel shown the label is Level. With several, channel 0 is Left, 1 is
                // Right, and others are numbered from 1.
                if (minChannel != maxChannel) {
                    switch (ch) {
                        case 0:
                            label = "Left:"; break;
                        case 1:
                            label = "Right:"; break;
                        default:
                            label = String.format("Channel %d", ch+1);
                    }
                }
            
                double min, max;
                boolean singleValue;
                
                // round to four decimal places unless the value is very small
                if (Math.abs(range.getMin()) < 0.01) {
                    // When the minimum is below 0.01 in size, both values keep full precision, so
                    // very small levels do not round to zero. singleValue then needs exact
                    // equality.
                    min = range.getMin();
                    max = range.getMax();
                    singleValue = (min == max);
                } else {
                    // Rounds to four decimals. For example -0.12345 becomes -1234 after rounding,
                    // then -0.1234.
                    int imin = Math.round(range.getMin() * 10000);
                    int imax = Math.round(range.getMax() * 10000);
                    singleValue = (imin == imax);
                    min = imin / 10000.0;
                    max = imax / 10000.0;
                }
                
                // The peak magnitude in dB, truncated to hundredths by the int cast. For example
                // -6.0206 dB becomes -602, then -6.02.
                int db = (int)(AudioLevel.multiplier_to_dB(Math.max(Math.abs(range.getMin()), Math.abs(range.getMax()))) * 100);
            
                // A range is printed as min - max; a single value is printed once.
                if (!singleValue) {
                    text.append(String.format("\n%s\t%f - %f (%f dB peak)", label, min, max, db / 100.0));
                } else {
                    text.append(String.format("\n%s\t%f (%f dB peak)", label, min, db / 100.0));
                }
                
            }            
            return text.toString();
        }
        
    }
    
    // Width needed for the vertical scale.
    public int getVerticalScaleWidth() {
        
        // Reports no width, so layouts reserve no room for the scale.
        return 0;
        
    }    
    
    // Paint this layer's part of the vertical scale onto the canvas.
    public void paintVerticalScale(boolean detailed) {
        
        // Draws labelled ticks at the right edge of each drawn lane. It uses the same getYForValue
        // mapping as the waveform and guides, so labels line up with them.
        if (m_model == null || !m_model.isOK()) return;

        // Arrange our channels
        MultipleValueReturns arrangement = getChannelArrangement();
        // No lanes means nothing to label, and the arrangement's other fields are absent.
        int channels = arrangement.i[0];
        if (channels == 0) return;
        int minChannel = arrangement.i[1];
        int maxChannel = arrangement.i[2];
        boolean mergingChannels = arrangement.b[0];
        boolean mixingChannels = arrangement.b[1];

        GraphicsContext gc = m_canvas.getGraphicsContext2D();
        // The font metrics give text height, ascent and descent for placing labels so they stay on
        // the canvas.
        FontMetrics fm = Toolkit.getToolkit().getFontLoader().getFontMetrics(gc.getFont());
        
        int h = getHeight();
        int w = getWidth();
        int textHeight = (int)fm.getLineHeight();
        // Moves the baseline so a label's text is vertically centred on its tick.
        int toff = -textHeight / 2 + (int)fm.getAscent() + 1; // Baseline offset
        
        // Starts from the user gain. The effective gain from the last paint replaces it for each
        // channel that has one, so labels follow auto-normalize.
        double gain = gainProperty.getValue();
        
        for (int ch = minChannel; ch <= maxChannel; ch++) {

            // -1 means no label has been drawn yet in this lane.
            int lastLabelledY = -1;
                
            if (ch < m_effectiveGains.size()) {
                gain = m_effectiveGains.get(ch);
            }
                
            // Ticks run from index 0 to 10. The meter case indexes meterdbs with i, which has
            // exactly eleven entries.
            int n = 10;

            // i is line number
            for (int i = 0; i <= n; ++i) {

                // nval is set only on the linear scale, where each label is repeated below the
                // centre line.
                double val = 0.0f;
                double nval = 0.0f;
                String text = "";

                switch(getScale())
                {
                    case LinearScale:
                    {

                        // Label text shows the unscaled fraction i/10. val includes gain, so at
                        // gain 2 the label 0.5 sits where a sample of 0.5 is drawn, at full lane
                        // height.
                        val = (i * gain) / n;
                        text = Double.toString(((double)i) / n);                                    
                        if (i == 0) {
                            text = "0.0";
                        } else {
                            nval = -val;
                        }
                        if (i == n) {
                            text = "1.0";
                        } 
                    }
                    break;

                    case MeterScale:
                    {
                        // Index 0 is labelled -Infinite and placed at value 0, the baseline. Index
                        // 10 is labelled 0dB.
                        val = AudioLevel.dB_to_multiplier(meterdbs[i]) * gain;
                        text = Double.toString(meterdbs[i]);
                        if (i == n) {
                            text = "0dB";
                        }
                        if (i == 0) {
                            text = "-Infinite";
                            val = 0.0f;
                        }
                    }
                    break;

                    case dBScale:
                    {
                        // Ticks run from -100 dB to 0 dB in 10 dB steps, with the lowest
                        // relabelled -Infinite at value 0.
                        val = AudioLevel.dB_to_multiplier((-10 * n) + (i * 10)) * gain;
                        text = Double.toString(-(10 * n) + (i * 10));
                        if (i == n) {
                            text = "0dB";
                        }
                        if (i == 0) {
                            text = "-Infinite";
                            val = 0.0f;
                        }
                    }
                    break;
                }
				
                // out of bounds
                if (val < -1 || val > 1) continue;

                int ny;
                // Uses the same channel arrangement as paint, so the tick lands on the drawn lane.
                int y = getYForValue(val, ch);

                ny = y;
                if (nval != 0) {
                    ny = getYForValue(nval, ch);
                }

                // A label is drawn only when it is at least one text height from the last labelled
                // tick. The others get a shorter unlabelled tick.
                boolean spaceForLabel = (i == 0 || Math.abs(y - lastLabelledY) >= textHeight - 1);

                if (spaceForLabel) {
                    // Linear labels sit at the left edge; the other scales right-align their
                    // labels 10 pixels from the right edge.
                    int tx = 3;
                    if (scaleProperty.getValue() != Scale.LinearScale) {
                        tx = w - 10 - (int)TextMeasure.textWidth(text, gc.getFont());
                    }
                    int ty = y;
                    // Labels near the top or bottom edge are pinned inside the canvas, not centred
                    // on the tick.
                    if (ty < (int)fm.getAscent()) {
                        ty = (int)fm.getAscent();
                    } else if (ty > h - (int)fm.getDescent()) {
                        ty = h - (int)fm.getDescent();
                    } else {
                        ty += toff;
                    }
                    gc.strokeText(text, tx, ty);

                    // Stored as the tick position, undoing the baseline offset, so the spacing
                    // test compares tick to tick.
                    lastLabelledY = ty - toff;

                    // The mirrored negative label for the linear scale uses the same edge
                    // clamping.
                    if (ny != y) {
                        ty = ny;
                        if (ty < (int)fm.getAscent()) {
                            ty = (int)fm.getAscent();
                        } else if (ty > h - (int)fm.getDescent()) {
                            ty = h - (int)fm.getDescent();
                        } else {
                            ty += toff;
                        }
                        gc.strokeText(text, tx, ty);
                    }

                    // Labelled ticks are 7 pixels long; unlabelled ones below are 4 pixels.
                    gc.strokeLine(w - 7, y, w, y);
                    if (ny != y) {
                        gc.strokeLine(w - 7, ny, w, ny);
                    }

                } else {
                    gc.strokeLine(w - 4, y, w, y);
                    if (ny != y) {
                        gc.strokeLine(w - 4, ny, w, ny);
                    }
                }
            }

        }
    }

    /**
     * Replaces the data source. null is accepted and makes paint and the query methods return
     * early.
     */
    public void setModel(RangeSummarisableTimeValueModel model) {
        
        boolean channelsChanged = false;



        // channelsChanged is only worked out when all channels are shown, as a change in channel
        // count between the old and new model.
        if (channelProperty.intValue() == -1) {
            if (m_model == null) {
                if (model != null) {
                    channelsChanged = true;
                }
            } else {
                if (model != null && m_model.getChannelCount() != model.getChannelCount()) {
                    channelsChanged = true;
                }
            }
        }

        // The colour scheme needs the new channel count before the next paint asks it for
        // per-channel colours.
        if (model != null) {
            colorScheme.setChannelCount(model.getChannelCount());
        }
        m_model = model;

        // Discarding the cache and the last render status makes the next paint draw the new model
        // rather than reuse old output.
        m_cacheValid = false;
        lastRenderStatus = null;

    }

    /**
     * Registers the repaint listeners. The constructor already calls this, and each further call
     * adds another set, so each property change would then trigger several paints.
     */
    public void initialize() {
        
        // repaint when the canvas changes
        widthProperty().addListener((observable, oldValue, newValue) -> {
            // With zoom fill on and a file model, a width change recomputes the zoom, and
            // zoomFill's setters do the painting. zoomFill casts to ReadOnlyWaveFileModel, which
            // is why the type is checked here.
            if (getZoomFill() && newValue.doubleValue() > 0 && 
                    m_model != null && m_model instanceof ReadOnlyWaveFileModel) {
                zoomFill();
                // don't paint here -- this will happen in zoomFill()
            } else {
                paint();
            }
        });
        
        // repaint when rendering settings change
        gainProperty.addListener(observable -> {
            // Each of these listeners repaints on any change to its property. None of them
            // invalidates the aggressive cache, so while that cache is valid paint keeps showing
            // the cached image.
            paint();
        });
        
        autoNormalizeProperty.addListener(observable -> {
            paint();
        });
        
        showMeansProperty.addListener(observable -> {
            paint();
        });
        
        showScaleGuidesProperty.addListener(observable -> {
            paint();
        });
        
        greyscaleProperty.addListener(observable -> {
            paint();
        });
        
        channelModeProperty.addListener(observable -> {
            paint();
        });
        
        channelProperty.addListener(observable -> {
            paint();
        });
        
        scaleProperty.addListener(observable -> {
            paint();
        });
        
        middleLineHeightProperty.addListener(observable -> {
            paint();
        });
        
        aggressiveProperty.addListener(observable -> {
            paint();
        });
        
        // if the height has changed, so do the scales.
        heightProperty().addListener(observable -> {
            // A new height changes every lane's m and my, so the whole view is redrawn.
            paint();
        });
        
    }
    
    // Setters and getters for things that the rendering engine keeps track of
    
    public void setGain(float gain) {
        // Gains of 0.1 or less are ignored and leave the current gain in place. That includes zero
        // and negative values.
        if (gain > 0.1) {
            gainProperty.set(gain);
        }
    }
    
    public float getGain() {
        return gainProperty.floatValue();
    }
    
    public void setAutoNormalize(boolean autoNormalize) {
        autoNormalizeProperty.setValue(autoNormalize);
    }
    
    public boolean getAutoNormalize() {
        return autoNormalizeProperty.getValue();
    }
    
    public void setShowMeans(boolean showMeans) {
        showMeansProperty.setValue(showMeans);
    }
    
    public boolean getShowMeans() {
        return showMeansProperty.getValue();
    }
    
    public void setUseGreyscale(boolean useGreyscale) {
        greyscaleProperty.setValue(useGreyscale);
    }
    
    public boolean getUseGreyscale() {
        return greyscaleProperty.getValue();
    }
    
    public void setChannelMode(ChannelMode channelMode) {
        channelModeProperty.setValue(channelMode);
    }
    
    public ChannelMode getChannelMode() {
        return channelModeProperty.getValue();
    }
    
    public void setChannel(int channel) {
        channelProperty.setValue(channel);
    }
    
    public int getChannel() {
        return channelProperty.getValue();
    }

    public void setScale(Scale scale) {
        scaleProperty.setValue(scale);
    }
    
    public Scale getScale() {
        return scaleProperty.getValue();
    }
    
    public void setMiddleLineHeight(double middleLineHeight) {
        middleLineHeightProperty.setValue(middleLineHeight);
    }
    
    public double getMiddleLineHeight() {
        return middleLineHeightProperty.getValue();
    }
    
    public void setAggressiveCaching(boolean aggressiveCaching) {
        aggressiveProperty.setValue(aggressiveCaching);
    }
    
    public boolean getAggressiveCaching() {
        return aggressiveProperty.getValue();
    }
    
    /**
     * Auto-normalizing ties the gain to the visible frames, so a scroll would change the drawing
     * scale.
     */
    public boolean isLayerScrollable() {
        // not scrollable while auto-normalizing, since the gain
        // depends on the visible range
        return !autoNormalizeProperty.getValue();
    }

    /**
     * Returns a percentage. A missing or failed model counts as complete, so callers waiting on
     * completion do not wait forever.
     */
    public int getCompletion() {
        
        // Also used as the general test for whether the model is
        // ready to plot

        if (m_model == null || !m_model.isOK()) {
            return 100;
        }
        
        if (m_model.isReady()) {
            return 100;
        } else {
            return m_model.getCompletion();
        }
    }
    
    /**
     * The result's boolean array holds one flag. When it is true, the double array holds the
     * minimum and maximum and the string array holds the unit.
     */
    public MultipleValueReturns getValueExtents() {
        
        // Return the minimum and maximum value for the scale together
        // with a units string; the boolean is false if the scale has no
        // extents.
                
        MultipleValueReturns result = new MultipleValueReturns();
        
        // A null scale is treated like the dB scale.
        if (null == getScale()) {
            result.d = new double[] { 
                AudioLevel.multiplier_to_dB(0), 
                AudioLevel.multiplier_to_dB(1) 
            };
            result.str = new String[] { "dB" };
        } else switch(getScale()) {
            case LinearScale:
                result.d = new double[] { 0.0, 1.0 };
                result.str = new String[] { "V" };
                break;
            case MeterScale:
                // Only the flag is set, so callers must check it before reading the value or unit
                // arrays.
                result.b = new boolean[] { false };
                return result; // The meter scale has no min or max value
            default:
                result.d = new double[] { 
                    AudioLevel.multiplier_to_dB(0), 
                    AudioLevel.multiplier_to_dB(1)
                };
                result.str = new String[] { "dB" };
                break;
        }
        // Reached by the null, linear and dB paths, all of which filled in values and a unit.
        result.b = new boolean[] { true };
        return result;
    }
  
    /**
     * Returns the value under canvas row y, with a unit, for a readout.
     */
    public MultipleValueReturns getYScaleValue(int y) {
        // Return the value corresponding to the vertical scale y-
        // coordinate and a unit string.
                
        MultipleValueReturns result = new MultipleValueReturns();
        
        MultipleValueReturns yValue = getValueForY(y);
        // When getValueForY finds no lanes, its flag is false and the value falls back to 0. On
        // the dB and meter scales that then shows as -50 dBV.
        int channel = yValue.b[0] ? yValue.i[0] : 0;
        double value = yValue.b[0] ? yValue.d[0] : 0;

        String unit;

        if (getScale() == Scale.dBScale ||
            getScale() == Scale.MeterScale) {
            // Converts the amplitude to dB as 10·log10 and floors the result at -50. For example
            // 0.1 gives -10 dBV, and any value of zero or less gives -50.
            if (value > 0.0) {
                value = 10.0 * Math.log10(value);
                 double thresh = -50.0;
                if (value < thresh) value = thresh;
            } else {
                 double thresh = -50.0;
                value = thresh;
            }
            unit = "dBV";
        } else {
            unit = "V";
        }

        result.b = new boolean[] { true };
        result.str = new String[] { unit };
        result.d = new double[] { value };
        return result;
    }

    /**
     * Returns the difference between two canvas rows. On the dB and meter scales this is the ratio
     * of the two values in dB. On the linear scale it is the absolute difference.
     */
    public MultipleValueReturns getYScaleDifference(int y0, int y1) {
    // Return the difference between the values corresponding to the
    // two vertical scale y-coordinates and a unit string.  The boolean
    // is false if the coordinates are in different channels.
        
        MultipleValueReturns result = new MultipleValueReturns();
        
        // Both rows are mapped with the current arrangement. A row that maps to no lane counts as
        // channel 0 with value 0.
        MultipleValueReturns yValue0 = getValueForY(y0);
        MultipleValueReturns yValue1 = getValueForY(y1);

        double v0 = yValue0.b[0] ? yValue0.d[0] : 0;
        int c0 = yValue0.b[0] ? yValue0.i[0] : 0;
        double v1 = yValue1.b[0] ? yValue1.d[0] : 0;
        int c1 = yValue1.b[0] ? yValue1.i[0] : 0;

        // Rows in different lanes cannot be compared, so the flag is false, with a placeholder
        // value and an empty unit.
        if (c0 != c1) {
            result.b = new boolean[] { false };
            result.d = new double[] { 0 };
            result.str = new String[] { "" };
            return result;
        }

        double diff;
        String unit;
        
        if (getScale() == Scale.dBScale ||
            getScale() == Scale.MeterScale) {
            
            double thresh = -50.0;

            // Equal values give the -50 floor rather than 0 dB, matching the floor used below.
            if (v1 == v0) {
                diff = thresh;
            } else {
                
                // The smaller value divides the larger one, so the ratio is at most 1 and the dB
                // result at most 0. For example 0.25 against 0.5 gives 0.5, or about -3.01 dB.
                if (v1 > v0) {
                    diff = v0 / v1;
                } else {
                    diff = v1 / v0;
                }
                
                diff = 10 * Math.log10(diff);

                if (diff < thresh) diff = thresh;
            }

            unit = "dBV";
            
        } else {
            diff = Math.abs(v1 - v0);
            unit = "V";
        }

        result.b = new boolean[] { true };
        result.d = new double[] { diff };
        result.str = new String[] { unit };
        return result;
    }
    
    /**
     * The vertical zoom runs from step 0 to step 100, mapped to gain in 1 dB steps.
     */
    public int getVerticalZoomSteps() {
        return 100;
    }
    
    public int getCurrentVerticalZoomStep() {
        // Step 50 is unity gain, and each step is 1 dB of gain. For example gain 10 gives
        // round(20) + 50 = 70. Results are clamped to the range 0 to 100.
        int val = (int)(Math.round(Math.log10(gainProperty.doubleValue()) * 20.0) + 50);
        if (val < 0) val = 0;
        if (val > 100) val = 100;
        return val;
    }
    
    public void setVerticalZoomStep(int step) {
        // The inverse of getCurrentVerticalZoomStep. For example step 70 gives gain 10. Low steps
        // give gains that setGain ignores: step 20 gives about 0.032, and the gain stays where it
        // was.
        setGain((float)Math.pow(10.0, (step - 50) / 20.0f));
    }
    
    public boolean canExistWithoutModel() {
        return true;
    }
    
    /**
     * Maps a sample magnitude to a height between 0 and m on a 50 dB range. The sign is dropped by
     * recursing on the negated value.
     */
    protected int dBscale(double sample, int m) {
        
        if (sample < 0.0) {
            return dBscale(-sample, m);
        }

        // A level below -50 dB gives 0 and a level above 0 dB gives m, so the result stays inside
        // the lane.
        double dB = AudioLevel.multiplier_to_dB(sample);

        if (dB < -50.0) {
            return 0;
        }

        // For example with m = 100, -20 dB gives (30 × 100 / 50) + 0.1 = 60.1, cast to 60.
        if (dB > 0.0) {
            return m;
        }

        // 0.1 is added so the int cast gives behaviour more
        // like a round than a floor

        // dB is -ve
        return (int)(((dB + 50.0) * m / 50.0) + 0.1);
    }

    // Calculate what channels to draw and how many, based on what 
    // channels are available and what channel mode is set
    //
    protected MultipleValueReturns getChannelArrangement() {
   
        // The int array holds lane count, first channel and last channel. The boolean array holds
        // the merging and mixing flags. Early returns fill only the lane count, with 0.
        MultipleValueReturns result = new MultipleValueReturns();
        
        if (m_model == null || !m_model.isOK()) {
            result.i = new int[] {0};
            return result;
        }
        // A model with no channels gives zero lanes, which every caller checks before reading the
        // rest.
        int channels = m_model.getChannelCount();

        if (channels == 0) {
            result.i = new int[] {0};
            return result;
        }

        // channels: how many channels to draw
        // rawChannels: how many channels exist 
        // minChannel, maxChannel: range of channels to draw from
        // mergingChannels: whether to mush all the channels together under an L+R display
        // mixingChannels: whether to mush all the channels together under a mono display
        int minChannel = 0;
        // By default every channel gets its own lane.
        int maxChannel = channels - 1;
        boolean merging = false;
        boolean mixing = false;

        // rawChannels counts the channels available to combine, so merge and mix can be turned off
        // when there are fewer than two.
        int rawChannels = channels;
        
        // With all channels selected, merge and mix draw a single lane whose first channel is 0.
        // The second channel is then read separately by paint.
        if (channelProperty.getValue() == -1) {
            if (channelModeProperty.getValue() == ChannelMode.MergeChannels ||
                channelModeProperty.getValue() == ChannelMode.MixChannels) {
                maxChannel = 0;
                channels = 1;
            }
        } else {
            // Selecting one channel gives one lane for that channel only. Setting rawChannels to 1
            // rules out merge and mix.
            minChannel = channelProperty.getValue();
            maxChannel = channelProperty.getValue();
            channels = 1;
            rawChannels = 1;
        }
        
        // The flags come from the mode alone and may be cleared just below.
        merging = (channelModeProperty.getValue() == ChannelMode.MergeChannels);
        mixing = (channelModeProperty.getValue() == ChannelMode.MixChannels);

        // A mono model, or a single chosen channel, can neither be merged nor mixed, even when the
        // mode asks for it.
        if (rawChannels < 2) {
            merging = false;
            mixing = false;
        }
        
        result.i = new int[] { channels, minChannel, maxChannel };
        result.b = new boolean[] { merging, mixing };
        return result;
    }        
    
    /**
     * Converts a sample value to a canvas row in the given channel's lane. The geometry must stay
     * in step with paint: m is the half-lane, or the full lane on the dB and meter scales when not
     * merging, and my is the centre or baseline.
     */
    protected int getYForValue(double value, int channel, int channels, int minChannel, int maxChannel,
        boolean mergingChannels, boolean mixingChannels) {
        
        // Uses the canvas height directly, the same value getHeight returns.
        int h = (int)m_canvas.getHeight();
        
        int m = h / channels / 2;

        if ((
                getScale() == Scale.dBScale
             || getScale() == Scale.MeterScale
            ) && getChannelMode() != ChannelMode.MergeChannels) {
            m = h / channels;
        }
        
        // For example with h = 200, two lanes and the linear scale, channel 1 has m = 50 and my =
        // 150.
        int my = m + (channel - minChannel) * h / channels;

        int vy = 0;

        switch(getScale())
        {
            case LinearScale:

                // Linear values above the centre give smaller rows. For example 0.5 in that lane
                // gives vy = 25 and row 125.
                vy = (int)(m * value);
                break;

            case MeterScale:
                
                // On the meter scale the height comes from AudioLevel.multiplier_to_preview with
                // the lane height m.
                vy = AudioLevel.multiplier_to_preview(value, m);
                break;

            case dBScale:
                
                // dBscale ignores sign, so on this scale negative values map to the same row as
                // positive ones.
                vy = dBscale(value, m);
                break;
        }

        // Canvas rows grow downwards, so the height is subtracted from the centre or baseline.
        return my - vy;
    }
    
    /**
     * Fetches the current arrangement and delegates. Row 0 is returned when there are no lanes or
     * the channel is before the first drawn one.
     */
    protected int getYForValue(double value, int channel) {
        
        // Arrange our channels
        MultipleValueReturns arrangement = getChannelArrangement();
        int channels = arrangement.i[0];
        if (channels == 0) return 0;
        int minChannel = arrangement.i[1];
        int maxChannel = arrangement.i[2];
        boolean mergingChannels = arrangement.b[0];
        boolean mixingChannels = arrangement.b[1];

        if (maxChannel < minChannel) {
            return 0;
        }
        
        if (channel < minChannel) {
            return 0;
        }
        
        // A channel past the last drawn channel is still mapped, to a row below the last lane.
        return getYForValue(value, channel, channels, minChannel, maxChannel, 
            mergingChannels, mixingChannels);
        
    }
    
    /**
     * The inverse of getYForValue. It finds the lane under y and turns the row offset back into a
     * value with the same scale mapping, then divides by the user gain.
     */
    protected MultipleValueReturns getValueForY(double y, int channels, int minChannel, int maxChannel,
        boolean mergingChannels, boolean mixingChannels) {
        
        MultipleValueReturns result = new MultipleValueReturns();
        // The lane height and centre are worked out exactly as in getYForValue, so a round trip
        // returns near the original value.
        int h = (int)m_canvas.getHeight();
        
        int m = h / channels / 2;

        if ((getScale() == Scale.dBScale
             || getScale() == Scale.MeterScale
            ) && getChannelMode() != ChannelMode.MergeChannels) {
            m = h / channels;
        }
        
        // The lane index is y·channels/h, truncated. For example y = 125, h = 200 and two lanes
        // gives 1.25, so channel 1.
        int channel = (int)(((y * channels) / h) + minChannel);
        int my = m + (channel - minChannel) * h / channels;

        // The offset from the lane's centre or baseline, positive above it. In the example above
        // it is 150 - 125 = 25.
        int vy = (int)(my - y);
        
        double value = 0.0;
        double thresh = -50.0;

        switch (scaleProperty.getValue()) {
            case LinearScale:                
                // For example 25 / 50 gives 0.5 before the gain is removed.
                value = (double)vy / (double)m;
                break;
            case MeterScale:                
                value = AudioLevel.preview_to_multiplier(vy, m);
                break;
            case dBScale:
                // The inverse of dBscale without the rounding nudge: the offset maps linearly onto
                // -50 to 0 dB and is then converted to a multiplier.
                value = -thresh * vy / m + thresh;
                value = AudioLevel.dB_to_multiplier(value);
                break;
        }

        result.b = new boolean[] { true };
        // Divides by the user gain property, not by the per-channel effective gain that paint uses
        // when auto-normalize is on.
        result.d = new double[] { value / gainProperty.getValue() };
        result.i = new int[] { channel };
        return result;
    }        
    
    /**
     * Fetches the current arrangement, sets the flag false when there is no lane, and otherwise
     * delegates with y widened to double.
     */
    protected MultipleValueReturns getValueForY(int y) {
        
        MultipleValueReturns result = new MultipleValueReturns();
        
        // Arrange our channels
        MultipleValueReturns arrangement = getChannelArrangement();
        int channels = arrangement.i[0];
        if (channels == 0) {
            result.b = new boolean[] { false };
            return result;
        }
        int minChannel = arrangement.i[1];
        int maxChannel = arrangement.i[2];
        boolean mergingChannels = arrangement.b[0];
        boolean mixingChannels = arrangement.b[1];

        if (maxChannel < minChannel) {
            result.b = new boolean[] { false };
            return result;
        }
        
        return getValueForY(y, channels, minChannel, maxChannel, mergingChannels, mixingChannels);
        
    }
    
    // Source frame range covered by pixel x, aligned to the model zoom level
    protected MultipleValueReturns getSourceFramesForX(int x, int modelZoomLevel) {
        
        // The long array holds the start and end frames of the span, both aligned down to
        // modelZoomLevel. The flag tells whether the column starts before the model's end frame.
        MultipleValueReturns result = new MultipleValueReturns();

        long viewFrame = getFrameForX(x);
        // Columns before frame 0 give a zero span with the flag false, so callers skip them.
        if (viewFrame < 0) {
            result.l = new long[] { 0, 0 };
            result.b = new boolean[] { false };
            return result;
        }
        long f0 = viewFrame;

        // Aligns down to a block boundary. For example frame 4224 with a block size of 100 becomes
        // 4200.
        f0 = (f0 / modelZoomLevel) * modelZoomLevel;

        // The span ends where the next column starts, so neighbouring columns share their boundary
        // frame.
        viewFrame = getFrameForX(x + 1);
        long f1 = viewFrame;

        f1 = (f1 / modelZoomLevel) * modelZoomLevel;

        result.l = new long[] { f0, f1 };
        // Needs an attached model; callers check for one first.
        result.b = new boolean[] { f0 < m_model.getEndFrame() };
        return result;
    }
    
    // Calculate the correct gain to normalise the given range data
    public float getNormalizeGain(int channel) {

        // determine the min/max range given the current frame bounds

        long startFrame = getStartFrame();
        // Uses the stored start and end frames, which are only updated when zoom or centre change
        // through their setters.
        long endFrame = getEndFrame(); 

        // For example a view of -500 to 12000 over a model of 0 to 10000 normalises over 0 to
        // 10000.
        long modelStart = m_model.getStartFrame();
        long modelEnd = m_model.getEndFrame();
        long rangeStart;
        long rangeEnd;
        
        // The visible span is clipped to the model's bounds and is never inverted. An empty span (a
        // canvas not laid out yet shows no frames) normalises over the whole model.
        if (startFrame < modelStart) rangeStart = modelStart;
        else rangeStart = startFrame;

        if (endFrame < 0) rangeEnd = 0;
        else if (endFrame > modelEnd) rangeEnd = modelEnd;
        else rangeEnd = endFrame;

        if (rangeEnd < rangeStart) rangeEnd = rangeStart;
        if (rangeEnd == rangeStart) { rangeStart = modelStart; rangeEnd = modelEnd; }

        // A single summary over the whole span, whatever the zoom.
        Range range = m_model.getSummary(channel, rangeStart, rangeEnd - rangeStart);

        // Arrange our channels
        MultipleValueReturns arrangement = getChannelArrangement();
        
        int minChannel = arrangement.i[1];
        int maxChannel = arrangement.i[2];
        boolean mergingChannels = arrangement.b[0];
        boolean mixingChannels = arrangement.b[1];

        // When merging or mixing, channel 1's peaks are included, so both halves of the display
        // share one gain.
        if (mergingChannels || mixingChannels) {
            Range otherRange = m_model.getSummary(1, rangeStart, rangeEnd - rangeStart);
            range.setMax(Math.max(range.getMax(), otherRange.getMax()));
            range.setMin(Math.min(range.getMin(), otherRange.getMin()));
            range.setAbsmean(Math.min(range.getAbsmean(), otherRange.getAbsmean()));
        }

        // The gain that takes the span's peak magnitude to full scale. For example a peak of 0.25
        // gives 4. A silent span has a peak of 0, and the float division then gives positive
        // infinity.
        return (float) (1.0 / Math.max(Math.abs(range.getMax()), Math.abs(range.getMin())));
    }
    
    /**
     * Only marks the cache stale; the next paint redraws.
     */
    protected void flagBaseColourChanged() {
        // for use after we changed the base colour; this throws away
        // the entire cache
        m_cacheValid = false;
    }
    
    WaveformColorScheme getColorScheme() {
        return colorScheme;
    }

    /**
     * Updates the scheme and repaints. While the aggressive cache is valid, that paint shows the
     * cached image instead.
     */
    public void setBaseColor(Color c) {
        colorScheme.setBaseColor(c);
        paint();
    }
    
    public void setBackgroundColor(Color c) {
        colorScheme.setBgColor(c);
        paint();
    }

    // Get the model frame number corresponding to a given x-coord
    // on the widget, at the current zoom level and without reference
    // to the model size etc.
    //
    public long getFrameForX(int x) {
        // Works in whole zoom steps. The left edge is the centre minus half the width in frames,
        // aligned to a multiple of z, and x is added in steps of z. For example centre 10000,
        // width 200 and z 64 give a left edge of 3600, aligned to 3584, so x = 10 maps to 4224.
        long z = getZoomLevel();
        long frame = getCentreFrame() - getWidth() / 2 * z;
        // Integer division truncates towards zero, so a negative left edge is aligned upwards, not
        // downwards.
        frame = (frame / z) * z;
        frame += x * z;
        return frame;
    }
    
    // Get the approximate width in frames of a given width in
    // pixels at the current zoom level.
    //
    public long getFramesForXSpan(int xspan) {
        // For example 10 pixels at zoom 64 is 640 frames.
        return getFrameForX(xspan) - getFrameForX(0);
    }

    // Get the corresponding widget x-coord for a given frame number
    //
    public int getXForFrame(long frame) {
        long z = getZoomLevel();
        // The inverse of getFrameForX using the same aligned left edge. With the numbers above,
        // frame 4224 gives (4224 - 3584) / 64 = 10.
        return (int)(((frame - (getCentreFrame() - getWidth() / 2 * z) / z * z) / z));
    }

    public int getZoomLevel() {
        return zoomLevelProperty.get();
    }
        
    /**
     * A level that is accepted updates the derived start and end frames before repainting, so
     * getNormalizeGain and the scale interval see the new span. A rejected level changes nothing.
     */
    public void setZoomLevel(int zoomLevel) {
        // only accept levels above 2 and, after a zoom fill,
        // below twice the fill level
        if (zoomLevel > 2 && (zoomFillLevel == 0 || zoomLevel < zoomFillLevel * 2)) {
            // For example after a zoom fill at level 90, levels from 3 to 179 are accepted.
            zoomLevelProperty.set(zoomLevel); 
            updateStartAndEndFrames();
            paint();
        }
    }
    
    public ReadOnlyIntegerProperty zoomLevelProperty() {
        return zoomLevelProperty;
    }
    
    public long getStartFrame() {
        return startFrameProperty.get();
    }
    
    public ReadOnlyLongProperty startFrameProperty() {
        return startFrameProperty;
    }
    
    public long getCentreFrame() {
        return centreFrameProperty.getValue();
    }
    
    /**
     * The centre is not clamped to the model, so the view can scroll past either end. Those
     * columns are left empty by paint.
     */
    public void setCentreFrame(long centreFrame) {
        centreFrameProperty.set(centreFrame);
        updateStartAndEndFrames();
        paint();
    }
    
    public ReadOnlyLongProperty centreFrameProperty() {
        return centreFrameProperty;
    }
    
    public long getEndFrame() {
        return endFrameProperty.getValue();
    }
    
    public ReadOnlyLongProperty endFrameProperty() {
        return endFrameProperty;
    }
   
    public boolean shouldShowScaleGuides() {
        return showScaleGuidesProperty.getValue();
    }
    
    public void setShowScaleGuides(boolean showScaleGuides) {
        showScaleGuidesProperty.setValue(showScaleGuides);
    }
    
    /**
     * Pixel sizes truncate the canvas's double size, so a width of 199.7 counts as 199.
     */
    public int getWidth() {
        return (int)m_canvas.getWidth();
    }
    
    public void setWidth(double w) {
        m_canvas.widthProperty().setValue(w);
    }
    
    public DoubleProperty widthProperty() {
        return m_canvas.widthProperty();
    }
        
    public int getHeight() {
        return (int)m_canvas.getHeight();
    }
    
    public void setHeight(double h) {
        m_canvas.heightProperty().setValue(h);
    }
    
    public DoubleProperty heightProperty() {
        return m_canvas.heightProperty();
    }
    
    public boolean getZoomFill() {
        return zoomFillProperty.getValue();
    }
    
    // if there is a model attached and it has a frame count,
    // zoom so that it fills the window's width
    public void setZoomFill(boolean fill) {
        // Turning fill off keeps the current zoom and leaves zoomFillLevel as it was, so the upper
        // zoom limit stays.
        zoomFillProperty.setValue(fill); 
        if (fill) {
            zoomFill();
        }
    }
        
    public Canvas getCanvas() {
        return m_canvas;
    }
    
    /**
     * The end frame is taken at x = width, one column past the last visible one, so it marks the
     * end of the visible span.
     */
    private void updateStartAndEndFrames() {
        startFrameProperty.set(getFrameForX(0));
        endFrameProperty.set(getFrameForX(getWidth()));
    }
    
    public void zoomFill() {
        // A canvas with no width yet cannot be fitted, so nothing changes.
        if (getWidth() <= 0) {
            return;
        } else {
            // Frames per pixel needed to show the whole file. The cast requires a
            // ReadOnlyWaveFileModel, which the width listener checks before calling.
            int zl = (int)(((ReadOnlyWaveFileModel)m_model).getFrameCount() / getWidth());
            double vzl = 1.0;
            // Files shorter than about two frames per pixel leave the zoom unchanged. A zl of
            // exactly 2 gives level 2, which setZoomLevel then rejects.
            if (zl > 1) {
                while (vzl < zl) vzl *= Math.sqrt(2.0);
                // The zoom grows in steps of √2 from 1 until it reaches zl. For example zl = 100
                // settles on the step after 90.5, about 128.
                long cf = getCentreFrame();
                // zoomFillLevel is set before setZoomLevel, so the new level passes that setter's
                // upper limit. The centre frame is saved first and set again afterwards, which
                // refreshes the start and end frames and repaints once more.
                zoomFillLevel = (int)vzl;
                setZoomLevel(zoomFillLevel);
                setCentreFrame(cf);
            }
        }
    }
    
    // Applies the rendering settings to the colour scheme and repaints
    public void setWaveformRenderingSettings(IWaveformRenderingSettings waveformRenderingSettings) {
        // Colours from the settings apply from this repaint on.
        colorScheme.setWaveformRenderingSettings(waveformRenderingSettings);
        paint();
    }
    
    protected int getXScaleFrameInterval() {

        // The visible span in milliseconds, from the stored start and end frames.
        double m = ((getEndFrame() - getStartFrame()) * 1000) / m_model.getSampleRate();

        int timeInterval;

        // The time covered by about 150 pixels, in milliseconds. For example 10 s on a 1000-pixel
        // canvas gives 1500.
        timeInterval = (int)(m * 150 / getWidth());

        // The interval is rounded up to the next of a fixed set of steps. Intervals above 60000 ms
        // become 300000.
        if (timeInterval <= 50) {
                timeInterval = 50;
        } else if (timeInterval <= 100) {
                timeInterval = 100;
        } else if (timeInterval <= 250) {
                timeInterval = 250;
        } else if (timeInterval <= 500) {
                timeInterval = 500;
        } else if (timeInterval <= 1000) {
                timeInterval = 1000;
        } else if (timeInterval <= 5000) {
                timeInterval = 5000;
        } else if (timeInterval <= 15000) {
                timeInterval = 15000;
        } else if (timeInterval <= 60000) {
            timeInterval = 60000;
        } else {
            timeInterval = 300000;
        }

        // Converts the chosen interval back to frames. For example 5000 ms at 44100 Hz is 220500
        // frames.
        return (int)(timeInterval * m_model.getSampleRate() / 1000.0);
    }

}
