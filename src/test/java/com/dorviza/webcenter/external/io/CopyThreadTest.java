/*
 * Checks that ByteCopyThread and LineCopyThread each copy their whole source to their target and
 * then end.
 */
package com.dorviza.webcenter.external.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Random;

import org.junit.Test;

public class CopyThreadTest {

    @Test
    public void byteCopyThreadCopiesToTheEndOfTheStream() throws Exception {
        // 3000 bytes through a 1024 byte buffer take at least three reads, the last filling only
        // 952 bytes; the fixed seed gives the same data on each run.
        final byte[] data = new byte[3000];
        new Random(1).nextBytes(data);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteCopyThread copy = new ByteCopyThread(new ByteArrayInputStream(data), out, 1024);
        copy.start();
        // If copying has not ended within 5 seconds, the comparison below fails.
        copy.join(5000);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void lineCopyThreadCopiesEachLineToTheEndOfTheStream() throws Exception {
        final StringWriter text = new StringWriter();
        final BufferedWriter out = new BufferedWriter(text);
        // readLine splits at \r\n and also returns the last line, which has no line end.
        final LineCopyThread copy = new LineCopyThread(new BufferedReader(new StringReader("a\r\nb")), out);
        copy.start();
        copy.join(5000);
        // Each line is written with the platform's line separator, and the text only reaches the
        // StringWriter if the thread flushes or closes out.
        assertEquals("a" + System.lineSeparator() + "b" + System.lineSeparator(), text.toString());
    }
}
