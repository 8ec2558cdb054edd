/*
 * Copies text line by line from a reader to a writer on a daemon thread. Each line is written with
 * the platform line separator and flushed at once. The loop stops at end of input, on an I/O
 * error, or after end() clears active, but that check only runs once the current readLine returns.
 */
package com.dorviza.webcenter.external.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class LineCopyThread extends CopyThread {

    private final BufferedReader in;
    private final BufferedWriter out;

    public LineCopyThread(final BufferedReader in, final BufferedWriter out) {
        this(in, out, null);
    }

    public LineCopyThread(final BufferedReader in, final BufferedWriter out, final String name) {
        if (name != null) {
            setName(LineCopyThread.class.getName() + ": " + name);
        } else {
            setName(LineCopyThread.class.getName());
        }
        setDaemon(true);

        if (in == null) {
            throw new IllegalArgumentException("in can not be null");
        }
        if (out == null) {
            throw new IllegalArgumentException("out can not be null");
        }

        // The given reader and writer are used as they are, with no extra buffering added.
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        String buffer = null;
        try {
            // The flag is tested only after the write, so a line that has already been read is
            // still forwarded before the thread stops.
            do {
                buffer = in.readLine();

                if (buffer != null) {
                    out.write(buffer);
                    out.newLine();
                    out.flush();
                }

            } while ((active) && (buffer != null));

        } catch (final IOException ioe) {
            // thread terminated by some reason, so we can end  the loop
        }
    }

}
