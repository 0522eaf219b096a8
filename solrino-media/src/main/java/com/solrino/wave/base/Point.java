package com.solrino.wave.base;

/**
 * A point on a time line: a frame with an optional value and label.
 */
public abstract class Point {

    protected long frame;
    protected float value;
    protected String label;

    protected Point(long frame) {
        this.frame = frame;
    }

    protected Point(long frame, float value, String label) {
        this.frame = frame;
        this.value = value;
        this.label = label;
    }

    public long getFrame() {
        return frame;
    }

    public abstract int getDimensions();

    /** @return true when p1 sorts before p2 by all fields */
    public abstract boolean sortsBefore(Point p1, Point p2);

    /** @return true when p1 comes before p2 in time */
    public abstract boolean comesBefore(Point p1, Point p2);
}
