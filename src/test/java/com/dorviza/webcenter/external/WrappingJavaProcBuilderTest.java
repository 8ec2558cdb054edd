/*
 * Builds a process with two pre-start actions, the first of which throws, and two ProcessWrapper
 * subclasses whose MainClassWrapper annotations name the main classes to run. It then checks the
 * order of the actions, the nesting of the wrappers and the child's first line of output.
 */
package com.dorviza.webcenter.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorviza.webcenter.external.wrap.EchoMain;
import com.dorviza.webcenter.external.wrap.IOStreamTerminateableMCWrap;
import com.dorviza.webcenter.external.wrap.MainClassWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WrappingJavaProcBuilderTest {

	/**
	 * Outer's annotation gives IOStreamTerminateableMCWrap and Inner's gives EchoMain; Outer is
	 * listed first when the builder is made.
	 */
	@MainClassWrapper(IOStreamTerminateableMCWrap.class)
	public static class Outer extends ProcessWrapper {
		public Outer(Process wrapped) {
			super(wrapped);
		}
	}

	@MainClassWrapper(EchoMain.class)
	public static class Inner extends ProcessWrapper {
		public Inner(Process wrapped) {
			super(wrapped);
		}
	}

	@Test
	public void startsTheCommandInOrderAndWrapsTheProcessFirstOutermost() throws Exception {
		final List<String> actions = new ArrayList<>();
		// The first action throws, yet the second still runs and the process still starts.
		final List<PreStartAction> preStart = Arrays.asList(log -> {
			actions.add("failing");
			throw new IllegalStateException("fails");
		}, log -> actions.add("second"));
		final WrappingJavaProcBuilder builder = new WrappingJavaProcBuilder(preStart,
				Arrays.asList(Outer.class, Inner.class), VM.X64, Arrays.asList("-Dx=1"), "a", "b");

		// The child prints EchoMain's first line: the value of x from -Dx=1, followed by a and b.
		final ProcessWrapper p = builder.start();
		try {
			assertEquals(Arrays.asList("failing", "second"), actions);
			// The first listed wrapper is the outermost object returned, and ofType finds Inner
			// from it.
			assertTrue(p instanceof Outer);
			assertTrue(p.ofType(Inner.class) != null);
			// java -Dx=1 -cp ... IOStreamTerminateableMCWrap EchoMain a b
			assertEquals("1 a b", new BufferedReader(new InputStreamReader(p.getInputStream())).readLine());
		} finally {
			// EchoMain keeps reading its input, so without this the child would keep running.
			p.destroy();
		}
	}
}
