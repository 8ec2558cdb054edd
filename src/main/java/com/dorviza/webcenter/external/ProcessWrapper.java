/*
 * Decorator for Process: every override forwards to the wrapped process, so a subclass can
 * intercept selected calls and let the rest pass through. ofType walks the chain inward to find a
 * wrapper of a given kind.
 */
package com.dorviza.webcenter.external;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Process that passes every call on to the Process it wraps. Wrappers form a chain, the
 * outermost one being what WrappedProcessBuilder.start() returns.
 */
public class ProcessWrapper extends Process {

	private final Process wrapped;

	public ProcessWrapper(final Process wrapped) {
		this.wrapped = wrapped;
	}

	/**
	 * Returns the first wrapper in the chain, from the outside in, that is of the given type, or
	 * null if there is none.
	 */
	public <T> T ofType(final Class<T> type) {
		// The walk starts at this wrapper and checks each wrapper before stepping inward.
		Process p = this;
		// The loop ends at the first object that is not a wrapper. That innermost process is never
		// tested, so asking for Process.class returns this outermost wrapper, not the real
		// process.
		while (p instanceof ProcessWrapper) {
			if (type.isInstance(p)) {
				return type.cast(p);
			}
			p = ((ProcessWrapper) p).wrapped;
		}
		return null;
	}

	@Override
	public OutputStream getOutputStream() {
		return wrapped.getOutputStream();
	}

	@Override
	public InputStream getInputStream() {
		return wrapped.getInputStream();
	}

	@Override
	public InputStream getErrorStream() {
		return wrapped.getErrorStream();
	}

	@Override
	public int waitFor() throws InterruptedException {
		return wrapped.waitFor();
	}

	@Override
	public int exitValue() {
		return wrapped.exitValue();
	}

	@Override
	public void destroy() {
		wrapped.destroy();
	}
}
