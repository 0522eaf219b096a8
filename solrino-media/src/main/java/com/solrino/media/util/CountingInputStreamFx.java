/*
 * Wraps a stream so that each read and skip refreshes an observable integer copy of the byte count
 * kept by the Commons IO superclass. afterRead and skip both let the superclass update its count
 * first and then call update(), so listeners see the total after the bytes have arrived.
 */
package com.solrino.media.util;

import java.io.IOException;
import java.io.InputStream;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;

import org.apache.commons.io.input.CountingInputStream;

/**
 * A counting stream whose byte count is observable. The property changes on the reading thread.
 */
@SuppressWarnings("deprecation")
public class CountingInputStreamFx extends CountingInputStream {

    private final ReadOnlyIntegerWrapper count = new ReadOnlyIntegerWrapper();

    public CountingInputStreamFx(InputStream in) {
        super(in);
    }

    public ReadOnlyIntegerProperty countProperty() {
        return count.getReadOnlyProperty();
    }

    @Override
    protected synchronized void afterRead(int n) throws IOException {
        super.afterRead(n);
        update();
    }

    @Override
    public synchronized long skip(long length) throws IOException {
        long skipped = super.skip(length);
        update();
        return skipped;
    }

    private void update() {
        // Counts past Integer.MAX_VALUE saturate, e.g. a 3 GiB stream reports 2147483647 while
        // getByteCount() keeps the full long.
        count.set((int) Math.min(getByteCount(), Integer.MAX_VALUE));
    }
}
