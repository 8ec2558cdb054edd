/*
 * Drives ProcessManager's loop on its own thread, with a builder that counts its starts and a
 * process whose exit() sets a shared flag. In one test the first process ends at once; after the
 * restart, shutdown must call exit() on the running process and start no third. In the other,
 * shutdown is called from inside the builder. Both run the commands true or sleep, so those must
 * be on the path.
 */
package com.dorviza.webcenter.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.junit.Test;

public class ProcessManagerTest {

	@Test
	public void restartsAnEndedProcessUntilShutdownRunsTheExitHook() throws Exception {
		final AtomicInteger starts = new AtomicInteger();
		final AtomicBoolean exited = new AtomicBoolean();
		// the first process ends at once, the second runs until it is asked to exit
		final WrappedProcessBuilder builder = () -> new ManagedWrapper(new ProcessBuilder(
				starts.getAndIncrement() == 0 ? new String[] { "true" } : new String[] { "sleep", "60" }).start(), exited);
		// The manager runs as a Runnable on its own thread, so the test thread stays free to call
		// shutdown.
		final ProcessManager pm = new ProcessManager(builder, Logger.getLogger("test"), 0, p -> null);
		final Thread loop = new Thread(pm);
		loop.start();
		final long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 seconds for the restart; the 500 ms after it leave room for any further
		// start to be counted before the check for exactly two.
		while (starts.get() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		pm.shutdown();
		// The loop must end within 10 seconds of shutdown.
		loop.join(10000);
		assertFalse(loop.isAlive());
		assertTrue(exited.get());
		assertEquals(2, starts.get());
	}

	@Test
	public void aShutdownDuringAStartStillStopsTheNewProcess() throws Exception {
		final AtomicBoolean exited = new AtomicBoolean();
		// The builder reaches the manager through this reference, which is set only after the
		// manager is built.
		final AtomicReference<ProcessManager> pm = new AtomicReference<>();
		// shutdown() ends its rounds before the process it started under is registered
		final WrappedProcessBuilder builder = () -> {
			pm.get().shutdown();
			return new ManagedWrapper(new ProcessBuilder("sleep", "60").start(), exited);
		};
		pm.set(new ProcessManager(builder, Logger.getLogger("test"), 0, p -> null));
		final Thread loop = new Thread(pm.get());
		loop.start();
		loop.join(10000);
		assertFalse(loop.isAlive());
		// exit() must still reach a process whose start overlapped the shutdown.
		assertTrue(exited.get());
	}

	/**
	 * Wraps a real process, records in the shared flag that exit() was called, then destroys the
	 * process; exit() always reports success.
	 */
	static class ManagedWrapper extends ProcessWrapper implements ManagedProcess {
		private final AtomicBoolean exited;

		ManagedWrapper(Process wrapped, AtomicBoolean exited) {
			super(wrapped);
			this.exited = exited;
		}

		@Override
		public boolean exit() {
			exited.set(true);
			destroy();
			return true;
		}
	}
}
