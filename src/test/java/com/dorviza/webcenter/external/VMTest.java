/*
 * Off Windows, both X86 and X64 of VM must give plain java from exe().
 */
package com.dorviza.webcenter.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import org.junit.Test;

public class VMTest {

	@Test
	public void fallsBackToJavaWithoutJavaExe() {
		// assumeFalse marks the test as skipped, not failed, on Windows.
		assumeFalse(System.getProperty("os.name").startsWith("Windows"));
		assertEquals("java", VM.X86.exe());
		assertEquals("java", VM.X64.exe());
	}
}
