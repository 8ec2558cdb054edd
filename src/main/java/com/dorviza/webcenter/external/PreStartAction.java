/*
 * An action run with a logger before a process starts.
 */
package com.dorviza.webcenter.external;

import java.util.logging.Logger;

public interface PreStartAction {
	void execute(Logger log);
}
