/*
 * Copies raw bytes from an input stream to an output stream on a daemon thread. It stops at end of
 * input, on an I/O error, or once the inherited active flag is cleared. Both streams are wrapped
 * in buffers twice the chunk size. Each pass reads chunks until a short read and then flushes, so
 * data that has arrived reaches the output promptly instead of waiting in the buffer.
 */
package com.dorviza.webcenter.external.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteCopyThread extends CopyThread {
    private static final int BUFFER_SIZE = 1024;

    private final InputStream in;
    private final OutputStream out;
    private final int bufferSize;

    public ByteCopyThread(final InputStream in, final OutputStream out) {
        this(in, out, BUFFER_SIZE, null);
    }

    public ByteCopyThread(final InputStream in, final OutputStream out, final int bufferSize) {
        this(in, out, bufferSize, null);
    }

    public ByteCopyThread(final InputStream in, final OutputStream out, final String name) {
        this(in, out, BUFFER_SIZE, name);
    }

    public ByteCopyThread(final InputStream in, final OutputStream out, final int bufferSize, final String name) {
        if (name != null) {
            setName(ByteCopyThread.class.getName() + ": " + name);
        } else {
            setName(ByteCopyThread.class.getName());
        }
        setDaemon(true);

        if (in == null) {
            throw new IllegalArgumentException("in can not be null");
        }
        if (out == null) {
            throw new IllegalArgumentException("out can not be null");
        }

        // A zero or negative size becomes 1; for example, bufferSize 0 gives 1-byte reads and
        // 2-byte stream buffers.
        this.bufferSize = Math.max(1, bufferSize);
        this.in = new BufferedInputStream(in, 2 * this.bufferSize);
        this.out = new BufferedOutputStream(out, 2 * this.bufferSize);
    }

    @Override
    public void run() {
        final byte buffer[] = new byte[bufferSize];
        try {
            int read = 0;

            while (active) {
                read = 0;
                // Reading continues while each read fills the whole buffer. A short read, for
                // example 300 of 1024 bytes, means nothing more was immediately available, so the
                // loop exits to flush.
                do {
                    read = in.read(buffer);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                    }

                    // in case of stop request, leave reading right now so we do not block in a read call
                    if (!active) {
                        break;
                    }

                } while (read == buffer.length);

                // Flushing after each burst passes the data on without waiting for the output
                // buffer to fill.
                out.flush();

                // A negative count means end of input; the outer loop ends only after the final
                // flush above.
                if (read < 0) {
                    break;
                }
            }
        } catch (final IOException ioe) {
            // thread terminated by some reason, so we can end  the loop
        }
    }
}
