/*
 * Starts a process and returns it wrapped.
 */
package com.dorviza.webcenter.external;

import java.io.IOException;

public interface WrappedProcessBuilder {
	ProcessWrapper start() throws IOException;
}
