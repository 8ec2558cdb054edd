/*
 * Starts IOStreamTerminateableMCWrap with EchoMain and the argument a in a child JVM and drives it
 * through text command lines on its standard input. One test ends the child with an exit command
 * and checks the exit code. The other closes the input and checks that EchoMain's input ends and
 * the child exits with 0.
 */
package com.dorviza.webcenter.external.wrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.procrun.ChildJvm;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOStreamTerminateableMCWrapTest {

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void dataReachesTheWrappedMainAndExitEndsWithItsCode() throws Exception {
		Process p = ChildJvm.java(tmp.getRoot(), IOStreamTerminateableMCWrap.class.getName(),
				EchoMain.class.getName(), "a").start();
		try {
			OutputStream commands = p.getOutputStream();
			// The data line carries hex bytes that the test expects EchoMain to echo back as one
			// line.
			commands.write("data 68690A\n".getBytes("US-ASCII"));
			commands.flush();
			// null is the unset x; the awaited text uses \n line ends, as println writes them
			// outside Windows.
			ChildJvm.awaitOutput(tmp.getRoot(), "null a\necho hi\n");
			commands.write("exit 3\n".getBytes("US-ASCII"));
			commands.flush();
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			// exit 3 must end the child with code 3, even though EchoMain is still reading.
			assertEquals(3, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void endOfInputEndsTheWrappedMainsInput() throws Exception {
		Process p = ChildJvm.java(tmp.getRoot(), IOStreamTerminateableMCWrap.class.getName(),
				EchoMain.class.getName(), "a").start();
		try {
			p.getOutputStream().write("data 68690A\n".getBytes("US-ASCII"));
			// Closing the child's input is the only signal; no exit command is sent.
			p.getOutputStream().close();
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			// out.log is still complete after the exit, so the echo is checked afterwards.
			ChildJvm.awaitOutput(tmp.getRoot(), "null a\necho hi\n");
		} finally {
			p.destroyForcibly();
		}
	}
}
