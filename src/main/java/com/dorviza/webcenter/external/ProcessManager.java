/*
 * Keeps a child process running. run() loops: it starts a process from the builder, starts the
 * copy threads the IO handler returns for it, waits for the process to end, then pauses and starts
 * it again until the running flag is cleared. Each started process gets a hook thread in a shared
 * set. shutdown() starts and joins the hooks in that set, repeating until a round finds the set
 * empty. run() only returns once running is false or a start fails, so shutdown() has to be called
 * from another thread.
 */
package com.dorviza.webcenter.external;

import com.dorviza.util.HashUtilHelper;
import com.dorviza.webcenter.external.io.CopyThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessManager implements Runnable {

	/**
	 * Default for secondsToWait: how long a hook waits for the process to end, and how long run()
	 * sleeps before waiting for it.
	 */
	private static final long DEFAULT_SECONDS_TOWAIT = 10;
	/**
	 * Pause between a process ending and its restart, 3 s here, slept as 3000 ms.
	 */
	private static final long DEFAULT_SECONDS_TO_MORN = 3;
	
	/**
	 * Static, so ids keep counting across every manager in the JVM; the hex form prefixes each log
	 * line for that run.
	 */
	private static final AtomicLong processCounter = new AtomicLong(0);

	/**
	 * May return null, which counts as no threads; null entries in the array are skipped.
	 */
	public static interface ProcessIOHandler {
		CopyThread[] handle(ProcessWrapper p);
	}

	/**
	 * Guarded by locking the set itself; run() adds and removes hooks while shutdown() drains the
	 * set from another thread.
	 */
	private HashSet<Thread> shutdownHooks = new HashSet<>();
	/**
	 * Volatile because shutdown() and the hook threads clear it while the run() thread reads it.
	 */
	private volatile boolean running = true;

	private final Logger log;
	private final WrappedProcessBuilder builder;
	private final ProcessIOHandler ioHandler;
	private final long secondsToWait;

	public ProcessManager(final WrappedProcessBuilder builder, final Logger logger, final long secondsToWait,
			final ProcessIOHandler ioHandler) {
		this.builder = builder;
		this.log = logger;
		this.ioHandler = ioHandler;
		this.secondsToWait = secondsToWait;
	}

	public ProcessManager(final WrappedProcessBuilder builder, final ProcessIOHandler ioHandler) {
		this(builder, Logger.getLogger(ProcessManager.class.getName()), DEFAULT_SECONDS_TOWAIT, ioHandler);
	}

	/**
	 * Takes a copy of the set and clears it under the lock, then starts and joins the hooks
	 * outside it, so run() is not blocked while hooks wait for processes.
	 */
	public void shutdown() {
		this.running = false;
		ArrayList<Thread> shutdownHooks = new ArrayList<>();
		do {
			shutdownHooks.clear();

			synchronized (this.shutdownHooks) {
				shutdownHooks.addAll(this.shutdownHooks);
				this.shutdownHooks.clear();
			}

			for (Thread t : shutdownHooks) {
				try {
					t.start();
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error when trying to start a shutdown hook", e);
				}
			}

			// Joins only after all are started, so the hooks of one round run side by side.
			for (Thread t : shutdownHooks) {
				try {
					t.join();
				} catch (Exception e) {
					log.log(Level.SEVERE, "Error when joining a shutdown hook", e);
				}
			}
		} while (!shutdownHooks.isEmpty());
	}

	private void addShutdownHook(Thread hook) {
		synchronized (shutdownHooks) {
			shutdownHooks.add(hook);
		}
	}

	/**
	 * The boolean decides ownership: only the caller that actually removes a hook may run it.
	 */
	private boolean removeShutdownHook(Thread hook) {
		synchronized (shutdownHooks) {
			return shutdownHooks.remove(hook);
		}
	}

	@Override
	public void run() {
		// First hook only clears running, so the loop ends even if the process hook was never
		// registered.
		addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				running = false;
			}
		}));
		while (running) {
			final ProcessWrapper p;
			final long pid = processCounter.getAndIncrement();
			final String hexPID = HashUtilHelper.long2hex(pid);
			log.info(hexPID + ": starting process");
			try {
				p = builder.start();
			} catch (IOException e1) {
				log.log(Level.SEVERE, hexPID + ": failed to start process", e1);
				// A failed start ends run() with this exception and is not retried.
				throw new RuntimeException(e1);
			}
			final CopyThread[] copyThreads;
			{
				CopyThread[] temp = ioHandler.handle(p);
				// Copied so the threads ended here stay fixed whatever happens to the handler's
				// array; null becomes an empty array.
				copyThreads = temp == null ? new CopyThread[0] : Arrays.copyOf(temp, temp.length);
			}

			for (CopyThread cp : copyThreads) {
				if (cp != null) {
					cp.start();
				}
			}

			final Thread shutdownHook = new Thread(new Runnable() {

				@Override
				public void run() {
					p.ofType(ManagedProcess.class).exit();
					final CountDownLatch latch = new CountDownLatch(1);
					// Waits for the process, ends each copy thread and joins each for up to 1 s,
					// then releases the latch. It is a daemon so it cannot keep the JVM alive if
					// the process never ends.
					Thread watcher = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								p.waitFor();
								for (CopyThread cp : copyThreads) {
									if (cp != null) {
										cp.end();
									}
								}
								for (CopyThread cp : copyThreads) {
									if (cp != null) {
										cp.join(1000);
									}
								}
								latch.countDown();
							} catch (InterruptedException e) {
								log.log(Level.SEVERE, "interupted in shutdown hook?", e);
							}
						}
					});
					watcher.setDaemon(true);
					watcher.start();
					try {
						// With secondsToWait 10, a process that ends after 4 s releases the latch
						// and is left alone; one still running at 10 s is destroyed. If the
						// watcher is interrupted it never counts down, so the wait times out and
						// destroys.
						if (!latch.await(secondsToWait, TimeUnit.SECONDS)) {
							p.destroy();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						p.destroy();
					}
				}
			});

			addShutdownHook(shutdownHook);
			// A shutdown() that ended its rounds before the hook was added never sees it, so it runs here.
			if (!running && removeShutdownHook(shutdownHook)) {
				shutdownHook.run();
			}

			// Retries the whole wait while running if a sleep or waitFor is interrupted.
			boolean interrupted = true;
			do
				try {
					if (running) {
						// With the default 10 this sleeps 10000 ms before waiting on the process.
						Thread.sleep(1000 * secondsToWait);
					}
					log.info(hexPID + ": start wait for process");
					p.waitFor();
					log.info(hexPID + ": process ended");
					if (running) {
						log.info(hexPID + ": " + "wait for " + DEFAULT_SECONDS_TO_MORN + " seconds to restart");
						Thread.sleep(1000 * DEFAULT_SECONDS_TO_MORN);
					}
					interrupted = false;
				} catch (InterruptedException e) {
					log.log(Level.SEVERE, hexPID + ": unexpected", e);
				}
			while (interrupted && running);

			for (CopyThread cp : copyThreads) {
				if (cp != null) {
					cp.end();
				}
			}

			// Once the process has ended its hook is no longer needed; after shutdown the hook is
			// left to shutdown(), which may already hold it.
			if (running) {
				removeShutdownHook(shutdownHook);
			}
		}
	}
}
