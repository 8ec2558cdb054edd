/*
 * Lets writers keep a single stream reference while the real destination is replaced at run time.
 * swap and every stream operation share one lock, so a write finishes on one target before a swap
 * takes effect. swap never closes the old stream.
 */
package com.dorviza.webcenter.external.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the stream currently set; swap() puts another stream in its place.
 */
public class SwappableOutputStream extends OutputStream {

    private OutputStream out;

    public SwappableOutputStream(final OutputStream out) {
        this.out = out;
    }

    /**
     * @return the stream that was replaced, for the caller to close
     */
    public synchronized OutputStream swap(final OutputStream next) {
        final OutputStream previous = out;
        // A swap during a write waits for the lock, so no write is split between two targets.
        out = next;
        return previous;
    }

    @Override
    public synchronized void write(final int b) throws IOException {
        out.write(b);
    }

    @Override
    public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        out.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        // Only the current target is closed; streams returned by earlier swaps are left to their
        // callers.
        out.close();
    }
}
