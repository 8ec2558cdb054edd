/*
 * Uses NativeLibUtil's own class file as the resource, which is on the class path because the
 * class is loaded. It checks that loadFromClassPath copies that file byte for byte into a folder
 * that did not exist before.
 */
package com.dorviza.webcenter.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeLibUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesClassPathResourceIntoTargetFolder() throws Exception {
		File target = new File(tmp.getRoot(), "lib");
		NativeLibUtil.loadFromClassPath(NativeLibUtil.class, "com/dorviza/webcenter/util/",
				"NativeLibUtil.class", target, false);

		byte[] expected;
		// The expected bytes come from the same resource, looked up relative to NativeLibUtil's
		// package.
		try (InputStream in = NativeLibUtil.class.getResourceAsStream("NativeLibUtil.class")) {
			expected = in.readAllBytes();
		}
		assertArrayEquals(expected, Files.readAllBytes(new File(target, "NativeLibUtil.class").toPath()));
	}
}
