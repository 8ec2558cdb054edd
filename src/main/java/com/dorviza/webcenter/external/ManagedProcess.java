/*
 * Lets a process wrapper be asked to end itself.
 */
package com.dorviza.webcenter.external;

public interface ManagedProcess {
	boolean exit();
}
