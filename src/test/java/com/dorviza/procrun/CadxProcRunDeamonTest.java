/*
 * Runs CadxProcRunDeamon in a child JVM whose working folder and out.log are in the temporary
 * folder, then checks three things through ChildJvm.awaitServer. The server the daemon starts must
 * answer. A server killed from outside must be replaced by a new process. Ending the daemon must
 * also end its server.
 */
package com.dorviza.procrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The daemon as the README starts it: it keeps the CAD server running and takes it down on exit.
 */
public class CadxProcRunDeamonTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsTheServerRunningAndStopsItOnExit() throws Exception {
        final ProcessBuilder builder = ChildJvm.java(tmp.getRoot(), CadxProcRunDeamon.class.getName());
        // The java launcher reads JDK_JAVA_OPTIONS and reports on standard error that it picked
        // them up, so that note also lands in out.log.
        builder.environment().put("JDK_JAVA_OPTIONS", "-XX:+IgnoreUnrecognizedVMOptions");
        final Process daemon = builder.start();
        try {
            assertEquals("pdf", ChildJvm.awaitServer().GetOutputDefExt("PDF", (short) 0));
            // findFirst takes the daemon's first direct child; get throws NoSuchElementException
            // if there is none, which fails the test.
            final ProcessHandle first = daemon.toHandle().children().findFirst().get();
            ChildJvm.awaitOutput(tmp.getRoot(), "CadX server ready");
            // By the time the ready line is in out.log, the log must already hold the
            // ConnectException message.
            assertTrue(ChildJvm.read(new File(tmp.getRoot(), "out.log")).contains("Expected ConnectException"));

            // a server that ends is started again
            first.destroyForcibly();
            assertEquals("pdf", ChildJvm.awaitServer().GetOutputDefExt("PDF", (short) 0));
            final ProcessHandle second = daemon.toHandle().children().findFirst().get();
            // A differing pid shows that the server now answering is a new process, not the killed
            // one.
            assertNotEquals(first.pid(), second.pid());

            // SIGTERM: the shutdown hook has the server kill itself
            daemon.destroy();
            // The daemon has 30 seconds to end after destroy asks it to terminate.
            assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
            // onExit().get throws TimeoutException if the server is still running 10 seconds
            // later.
            second.onExit().get(10, TimeUnit.SECONDS);
            assertFalse(second.isAlive());
            ChildJvm.awaitOutput(tmp.getRoot(), "Expected UnmarshalException arrived");
        } finally {
            // Ends the daemon if an assertion failed first; on a process that has already ended it
            // does nothing.
            daemon.destroyForcibly();
        }
    }
}
