/*
 * Stacks a WaveformCanvas under an AnchorPane overlay that draws a selection rectangle, two
 * selection edge lines, a cursor line and three time labels. Cursor frame, selection begin and
 * selection span live in long properties. Listeners on these, and on the canvas centre frame, zoom
 * level and the root's max width, convert frames to canvas x positions and move the overlay
 * shapes. A change of cursor frame may also recentre the canvas on the cursor. The cursor line is
 * not moved until a wave file model is set, and visible selection labels read their time text from
 * that model.
 */
package com.solrino.wave.gui;

import com.solrino.media.IWaveformRenderingSettings;
import com.solrino.wave.model.ReadOnlyWaveFileModel;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ReadOnlyLongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaveformView {

    private static final Logger LOGGER = LoggerFactory.getLogger(WaveformView.class);

    /**
     * Starts false, so the selection time labels stay hidden until a subclass turns this on.
     */
    private boolean selectionLabelVisible = false;

    protected StackPane root;
    protected WaveformCanvas waveformCanvas;

    protected AnchorPane overlayPane;
    protected Rectangle selectionWindow;
    protected Label selectionBeginLabel;
    protected Label selectionEndLabel;
    protected Label selectionSpanLabel;
    protected Line cursorLine;
    protected Line selectionBeginLine;
    protected Line selectionEndLine;

    protected ReadOnlyWaveFileModel waveFileModel;
    protected IWaveformRenderingSettings waveRenderingSettings;
    protected final BooleanProperty cursorVisibleProperty = new SimpleBooleanProperty(true);
    protected final BooleanProperty selectedProperty = new SimpleBooleanProperty(false);
    protected final LongProperty cursorFrameProperty = new SimpleLongProperty(0);
    protected final LongProperty selectionBeginFrameProperty = new SimpleLongProperty(0);
    protected final LongProperty selectionSpanProperty = new SimpleLongProperty(0);

    /**
     * These paints are read once in the constructor; assigning a new paint to a field afterwards
     * does not restyle the shapes already created.
     */
    protected Paint cursorLineStroke = Color.YELLOW;
    protected Paint selectionWindowStroke = Color.rgb(255, 0, 255);
    protected Paint selectionWindowFill = Color.rgb(255, 179, 255, 0.2);
    protected Paint selectionLabelTextStroke = Color.GREENYELLOW;

    public WaveformView() {
        
        // create waveform canvas
        waveformCanvas = new WaveformCanvas();

        // selection window rectangle
        selectionWindow = new Rectangle();
        // Field initialisers run before this body, so the paint fields already hold their values
        // here.
        selectionWindow.setFill(selectionWindowFill);
        selectionWindow.setStroke(selectionWindowStroke);

        // selection edges / vertical line
        selectionBeginLine = new Line();
        selectionBeginLine.setStroke(selectionWindowStroke);
        // Both edge lines show only while selectedProperty is true, regardless of the span.
        selectionBeginLine.visibleProperty().bind(selectedProperty);

        selectionEndLine = new Line();
        selectionEndLine.setStroke(selectionWindowStroke);
        selectionEndLine.visibleProperty().bind(selectedProperty);

        // current cursor position vertical line
        cursorLine = new Line();
        cursorLine.setStroke(cursorLineStroke);

        // selection time labels
        selectionBeginLabel = new Label();
        selectionEndLabel = new Label();
        selectionSpanLabel = new Label();

        // selection labels should be one color
        selectionBeginLabel.setTextFill(selectionLabelTextStroke);
        selectionEndLabel.setTextFill(selectionLabelTextStroke);
        selectionSpanLabel.setTextFill(selectionLabelTextStroke);

        // hide selection labels
        selectionBeginLabel.setVisible(false);
        selectionEndLabel.setVisible(false);
        selectionSpanLabel.setVisible(false);

        // add overlay-like elements to an anchor pane
        overlayPane = new AnchorPane(selectionWindow, cursorLine,
                selectionBeginLabel, selectionEndLabel, selectionSpanLabel, selectionBeginLine,
                selectionEndLine);

        AnchorPane.setTopAnchor(selectionBeginLabel, 5.0);
        AnchorPane.setTopAnchor(selectionEndLabel, 5.0);
        AnchorPane.setTopAnchor(selectionSpanLabel, 5.0);

        // overlay waveformCanvas and the overlayPane above it (ie, labels)
        root = new StackPane(waveformCanvas.getCanvas(), overlayPane);
        // Ties the overlay's maximum size to the root's, so the overlay never grows past the area
        // the canvas is sized to.
        overlayPane.maxWidthProperty().bind(root.maxWidthProperty());
        overlayPane.maxHeightProperty().bind(root.maxHeightProperty());
        StackPane.setAlignment(waveformCanvas.getCanvas(), Pos.TOP_LEFT);
        StackPane.setAlignment(overlayPane, Pos.TOP_LEFT);

        // update the selection window height according to the waveformCanvas height
        selectionWindow.heightProperty().bind(waveformCanvas.heightProperty().subtract(1));
        AnchorPane.setTopAnchor(selectionWindow, 0.0);

        // Each indicator runs from y = 0 to canvas height minus one and keeps that length as the
        // canvas height changes.
        initIndicatorLine(cursorLine);
        initIndicatorLine(selectionBeginLine);
        initIndicatorLine(selectionEndLine);

        cursorLine.visibleProperty().bind(cursorVisibleProperty);

        // stay in sync with WaveformCanvas state
        cursorFrameProperty.addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            updateCursorFrameIndicator(true);
        });

        // handlers for window overlay updating
        InvalidationListener selectionRelatedPropertiesInvalidationListener = (Observable e) -> {
            updateSelectionWindow();
            updateCursorFrameIndicator(false);
        };
        selectionBeginFrameProperty.addListener(selectionRelatedPropertiesInvalidationListener);
        selectionSpanProperty.addListener(selectionRelatedPropertiesInvalidationListener);
        waveformCanvas.centreFrameProperty.addListener(selectionRelatedPropertiesInvalidationListener);
        waveformCanvas.zoomLevelProperty.addListener(selectionRelatedPropertiesInvalidationListener);

        // update waveformCanvas size on rootPane change
        root.maxWidthProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            waveformCanvas.setWidth(newValue.doubleValue());
            updateCursorFrameIndicator(false);
            updateSelectionWindow();
        });

        // Height only resizes the canvas; the lines and the selection rectangle follow through
        // their height bindings.
        root.maxHeightProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
            waveformCanvas.setHeight(newValue.doubleValue());
        });
    }

    public StackPane getRoot() {
        return root;
    }

    public WaveformCanvas getWaveformCanvas() {
        return waveformCanvas;
    }

    public Rectangle getSelectionWindow() {
        return selectionWindow;
    }

    public ReadOnlyWaveFileModel getWaveFileModel() {
        return waveFileModel;
    }

    public void setWaveFileModel(ReadOnlyWaveFileModel waveFileModel) {
        // The field is read by the cursor and label updates; the canvas keeps its own reference
        // for drawing.
        this.waveFileModel = waveFileModel;
        waveformCanvas.setModel(waveFileModel);
    }

    public Boolean isCursorVisible() {
        return cursorVisibleProperty.getValue();
    }

    public void setCursorVisible(Boolean value) {
        cursorVisibleProperty.setValue(value);
    }

    public Long getCursorFrame() {
        return cursorFrameProperty.getValue();
    }

    public LongProperty cursorFrameProperty() {
        return cursorFrameProperty;
    }

    public void setCursorFrame(long frame) {
        cursorFrameProperty.setValue(frame);
    }

    /**
     * Each setValue fires the selection listener on its own, so the overlay is redrawn once with
     * the new begin and the old span before the span is applied. Unlike setSelectionStartFrame,
     * this leaves selectedProperty unchanged.
     */
    public void setSelectionFrames(long beginFrame, long span) {
        selectionBeginFrameProperty.setValue(beginFrame);
        selectionSpanProperty.setValue(span);
    }

    public Long getSelectionStartFrame() {
        return selectionBeginFrameProperty.getValue();
    }

    public LongProperty selectionStartFrameProperty() {
        return selectionBeginFrameProperty;
    }

    public void setSelectionStartFrame(Long frame) {
        selectionBeginFrameProperty.setValue(frame);
        // Marks the view as selected, which makes the bound lines visible; clearSelectionFrames
        // sets it back to false.
        selectedProperty.set(true);
    }

    public Long getSelectionEndFrame() {
        // The end is exclusive of nothing extra: begin 1000 with span 500 gives 1500.
        return selectionBeginFrameProperty.getValue() + selectionSpanProperty.getValue();
    }

    public Long getSelectionSpan() {
        return selectionSpanProperty.getValue();
    }

    public ReadOnlyLongProperty selectionSpanProperty() {
        return selectionSpanProperty;
    }

    public void setSelectionSpan(Long span) {
        selectionSpanProperty.setValue(span);
    }

    public AnchorPane getOverlayPane() {
        return overlayPane;
    }

    public void setWaveformRenderingSettings(IWaveformRenderingSettings waveformRenderingSettings) {
        this.waveRenderingSettings = waveformRenderingSettings;
    }

    public long getCentreFrame() {
        return waveformCanvas.getCentreFrame();
    }

    public void setCentreFrame(long centreFrame) {
        // Also repositions the cursor line for the new centre without letting it recentre the
        // canvas again.
        waveformCanvas.setCentreFrame(centreFrame);
        updateCursorFrameIndicator(false);
    }

    public ReadOnlyLongProperty centreFrameProperty() {
        return waveformCanvas.centreFrameProperty();
    }

    /**
     * @return the selectionLabelVisible
     */
    protected boolean isSelectionLabelVisible() {
        return selectionLabelVisible;
    }

    /**
     * @param selectionLabelVisible the selectionLabelVisible to set
     */
    protected final void setSelectionLabelVisible(boolean selectionLabelVisible) {
        this.selectionLabelVisible = selectionLabelVisible;
    }

    protected void moveCursorLine(int x) {
        moveIndicatorLine(cursorLine, x);

    }

    protected void moveIndicatorLine(Line line, int x) {
        // Start and end share the same x, so the line is vertical; its y extent comes from
        // initIndicatorLine.
        line.setStartX(x);
        line.setEndX(x);
    }  

    protected final void initIndicatorLine(Line line) {
        line.setStartY(0);
        line.endYProperty().bind(waveformCanvas.heightProperty().subtract(1));    
    }

    // determine a useable position for a label relative to its anchor position
    protected double calculateLabelPositionX(Label label, double anchorX, LabelPosition position) {

        double padding = 2.0;
        double w = label.getWidth();

        // Center ignores the pane edges, so a centred label can run past either side.
        if (position == LabelPosition.Center) {
            return anchorX - w / 2;
        } else {

            // Edge checks take precedence over the preference. For a 40-pixel label at anchor 30,
            // 30 - 40 - 2 is negative, so it goes right at 32 even when left is preferred.
            if (anchorX - w - padding < 0) {
                return anchorX + padding;
            } else if (anchorX + w + padding > overlayPane.getWidth()) {
                return anchorX - w - padding;
            } else {
                if (position == LabelPosition.PreferRight) {
                    return anchorX + padding;
                } else {
                    return anchorX - w - padding;
                }
            }
        }
    }

    private void updateSelectionWindow() {
        // selected region?
        if (selectionSpanProperty.getValue() > 0) {
            selectionWindow.setVisible(true);

            // Frames that fall outside the visible range can map to x values beyond either edge,
            // so both ends are clamped before drawing.
            int x0 = waveformCanvas.getXForFrame(selectionBeginFrameProperty.getValue());
            int x1 = waveformCanvas.getXForFrame(selectionBeginFrameProperty.getValue() + selectionSpanProperty.getValue());

            if (x0 < 0) {
                x0 = 0;
            }

            if (x1 > waveformCanvas.getWidth()) {
                x1 = waveformCanvas.getWidth();
            }

            AnchorPane.setLeftAnchor(selectionWindow, (double) x0);
            // The width is one less than the pixel distance: x0 = 100 and x1 = 300 give a
            // 199-pixel-wide rectangle starting at 100.
            selectionWindow.setWidth(x1 - x0 - 1);

            // selection bound lines
            moveIndicatorLine(selectionBeginLine, x0);
            moveIndicatorLine(selectionEndLine, x1);

            // Requires a wave file model, because the label text comes from its time converter.
            if (selectionLabelVisible) {
                selectionBeginLabel.setText(waveFileModel.getTimeConverter().convertFrameToTimeStr(getSelectionStartFrame()));
                selectionEndLabel.setText(waveFileModel.getTimeConverter().convertFrameToTimeStr(getSelectionEndFrame()));
                selectionSpanLabel.setText(waveFileModel.getTimeConverter().convertFrameToTimeStr(getSelectionSpan()));

                AnchorPane.setLeftAnchor(selectionBeginLabel, calculateLabelPositionX(selectionBeginLabel, x0, LabelPosition.PreferLeft));
                AnchorPane.setLeftAnchor(selectionEndLabel, calculateLabelPositionX(selectionEndLabel, x1, LabelPosition.PreferRight));
                // The span label is centred on the integer midpoint of the clamped ends, for
                // example (100 + 301) / 2 = 200.
                AnchorPane.setLeftAnchor(selectionSpanLabel, calculateLabelPositionX(selectionSpanLabel, (x0 + x1) / 2, LabelPosition.Center));

                selectionBeginLabel.setVisible(true);
                selectionEndLabel.setVisible(true);
                selectionSpanLabel.setVisible(true);
            }
        } else {
            // With no span, the edge lines still move: the begin line goes to the begin frame and
            // the end line goes to the right edge. They are only visible if selectedProperty is
            // true.
            selectionWindow.setWidth(0);
            selectionWindow.setVisible(false);
            selectionBeginLabel.setVisible(false);
            selectionEndLabel.setVisible(false);
            selectionSpanLabel.setVisible(false);

            int x0 = waveformCanvas.getXForFrame(selectionBeginFrameProperty.getValue());
            moveIndicatorLine(selectionBeginLine, x0);
            moveIndicatorLine(selectionEndLine, waveformCanvas.getWidth() - 1);

        }
    }

    // update position of cursor indicator, or followCursor when set
    // and the cursor frame is out of the waveformCanvas coverage
    private void updateCursorFrameIndicator(boolean followCursor) {

        // nothing to see here
        if (!cursorVisibleProperty.getValue() || waveFileModel == null) {
            // Without a model or with the cursor hidden, the line keeps its last position.
            return;
        }

        // find the indicator x position
        long cf = cursorFrameProperty.longValue();
        int x = waveformCanvas.getXForFrame(cf);

        // The range check is inclusive at both ends, so x equal to the canvas width still counts
        // as on screen.
        if (x <= waveformCanvas.getWidth() && x >= 0) {
            moveCursorLine(x);
        } else if (followCursor) {
            // Centring the canvas on the cursor frame puts the cursor at the canvas midpoint,
            // which is where the line is placed next.
            waveformCanvas.setCentreFrame(cf);

            // Integer division: a width of 801 gives x = 400.
            x = getWaveformCanvas().getWidth() / 2;
            moveCursorLine(x);
        } else {
            // the indicator is out of range; put it on the left edge
            moveCursorLine(0);
        }
    }

    /**
     * PreferLeft and PreferRight give way near the pane edges, while Center always centres on the
     * anchor.
     */
    protected enum LabelPosition {
        PreferLeft, PreferRight, Center
    }
}
