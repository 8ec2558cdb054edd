/*
 * Checks that getLocalSecureRandom gives the same SecureRandom on repeated calls in one thread and
 * a different one in another thread.
 */
package com.dorviza.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ThreadLocalResourcesTest {

  @Test
  public void oneSecureRandomPerThread() throws Exception {
    final SecureRandom mine = ThreadLocalResources.getLocalSecureRandom();
    assertSame(mine, ThreadLocalResources.getLocalSecureRandom());
    final AtomicReference<SecureRandom> other = new AtomicReference<>();
    final Thread thread = new Thread(() -> other.set(ThreadLocalResources.getLocalSecureRandom()));
    thread.start();
    // join makes the other thread's result visible here before it is compared.
    thread.join();
    assertNotSame(mine, other.get());
  }
}
