/*
 * Checks the host, port and object name that CadXServerConfig.getInstance gives when no properties
 * file sets them.
 */
package com.dorviza.webcenter.doctypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CadXServerConfigTest {

	@Test
	public void defaultsWithoutPropertiesFile() {
		CadXServerConfig config = CadXServerConfig.getInstance();
		assertEquals("127.0.0.1", config.getHost());
		// The port is kept as a string.
		assertEquals("2052", config.getPort());
		assertEquals("CadXServer", config.getObjectName());
	}
}
