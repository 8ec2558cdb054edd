/*
 * Lets the process tests start a JVM with the current java binary and class path, then poll for
 * what that child produces. They can wait for a server reachable through
 * CadxProcWrap.getCadXInterface, or for a text in the child's out.log. Both waits poll until a
 * deadline and then fail with the last error or with the log's contents.
 */
package com.dorviza.procrun;

import com.dorviza.webcenter.cadxserver.CadXInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a JVM on the tests' class path, and reaches the CAD server as the daemon does.
 */
public final class ChildJvm {

    /**
     * The command is the running JVM's own java binary, then -cp with this JVM's class path, then
     * the main class and its arguments. Standard error is merged into standard output, and both go
     * to dir/out.log, which starting the process creates or truncates.
     */
    public static ProcessBuilder java(final File dir, final String... mainAndArgs) {
        final List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(mainAndArgs));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "out.log"));
    }

    /**
     * Tries every 200 ms for 60 seconds, then rethrows the last exception from getCadXInterface;
     * at least one attempt is always made.
     */
    public static CadXInterface awaitServer() throws Exception {
        final long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return CadxProcWrap.getCadXInterface();
            } catch (final Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Waits until the child's output holds the text. */
    public static void awaitOutput(final File dir, final String text) throws Exception {
        // Reads the whole log again on each 100 ms poll, for up to 30 seconds.
        final long end = System.currentTimeMillis() + 30000;
        while (!read(new File(dir, "out.log")).contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + text + " in " + read(new File(dir, "out.log")));
            }
            Thread.sleep(100);
        }
    }

    public static void write(final File file, final String text) throws IOException {
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Decodes the file as UTF-8 in one read; a file that does not exist throws
     * NoSuchFileException.
     */
    public static String read(final File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
