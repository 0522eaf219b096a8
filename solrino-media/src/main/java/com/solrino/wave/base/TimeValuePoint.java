/*
 * Holds a point with a frame, a float value and a label, reporting two dimensions, and orders such
 * points either fully by frame, value and label or by frame alone.
 */
package com.solrino.wave.base;

import org.apache.commons.lang3.StringUtils;

public class TimeValuePoint extends Point {

    public TimeValuePoint(long _frame) {
        super(_frame);
    }

    public TimeValuePoint(long _frame, float _value, String _label) {
        super(_frame, _value, _label);
    }

    @Override
    public int getDimensions() {
        return 2;
    }

    @Override
    public boolean sortsBefore(Point p1, Point p2) {
        // Both casts fail for any other Point type.
        TimeValuePoint tp1 = (TimeValuePoint)p1;
        TimeValuePoint tp2 = (TimeValuePoint)p2;
        if (tp1.getFrame() != tp2.getFrame()) {
            return tp1.getFrame() < tp2.getFrame();
        }
        else if (tp1.value != tp2.value) {
           return tp1.value < tp2.value;
        }
        else {
            // A null label sorts before any non-null label.
            return StringUtils.compare(tp1.label, tp2.label) < 0;
        }
    }

    @Override
    public boolean comesBefore(Point p1, Point p2) {
        // Orders by frame alone, ignoring value and label.
        return p1.getFrame() < p2.getFrame();
    }
}
