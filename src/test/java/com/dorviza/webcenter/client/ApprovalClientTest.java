/*
 * Checks where isLegacyMode draws its line, that it refuses a version that is not a number, and
 * that close works with and without a topic connection.
 */
package com.dorviza.webcenter.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.TopicConnection;

import org.junit.Test;

public class ApprovalClientTest {

	@Test
	public void legacyModeIsBelow18Point1() {
		ApprovalClient client = new ApprovalClient();
		// A three-part version such as 17.1.0 is accepted; 18.0 is still legacy and 18.1 is the
		// first that is not.
		assertTrue(client.isLegacyMode("17.1.0"));
		assertTrue(client.isLegacyMode("18.0"));
		assertFalse(client.isLegacyMode("18.1"));
		assertFalse(client.isLegacyMode("19.0"));
	}

	@Test(expected = RuntimeException.class)
	public void versionThatIsNotANumberIsRefused() {
		// Any RuntimeException passes, a NumberFormatException included.
		new ApprovalClient().isLegacyMode("abc");
	}

	@Test
	public void closeClosesTheTopicConnectionIfAny() throws Exception {
		// A client that never got a topic connection must close without throwing.
		new ApprovalClient().close();

		final AtomicInteger closes = new AtomicInteger();
		ApprovalClient client = new ApprovalClient();
		// The test sets the field directly to a proxy that answers null to every call and counts
		// the calls to close.
		client.topicConnection = (TopicConnection) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { TopicConnection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("close")) {
						closes.incrementAndGet();
					}
					return null;
				});
		client.close();
		// close must close the connection exactly once.
		assertEquals(1, closes.get());
	}
}
