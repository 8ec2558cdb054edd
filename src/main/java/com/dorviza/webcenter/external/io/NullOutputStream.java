/*
 * Sink that drops every byte. Overriding the array form avoids the base class writing each byte
 * through write(int) one by one.
 */
package com.dorviza.webcenter.external.io;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(final int b) {
        // discarded
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
        // discarded
    }
}
