/*
 * Gives each thread its own SecureRandom, held in a Guava cache keyed weakly by Thread so an entry
 * can go once its thread is collected. An entry is replaced by a fresh instance 30 minutes after
 * it was created, and entries are evicted as the cache nears 5000. Each call adds the current nano
 * and millisecond times to the generator's existing seed.
 */
package com.dorviza.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public final class ThreadLocalResources {

  private static final LoadingCache<Thread, SecureRandom> random = CacheBuilder.newBuilder()
                                .expireAfterWrite(30, TimeUnit.MINUTES)
                                .maximumSize(5000)
                                .weakKeys() // Clean when thread dies
                                .build(new CacheLoader<Thread, SecureRandom>() {
                                  @Override
                                  public SecureRandom load(Thread key) throws Exception {
                                    return new SecureRandom();
                                  }
                                });

  public static SecureRandom getLocalSecureRandom() {
    final SecureRandom out = random.getUnchecked(Thread.currentThread());
    out.setSeed(System.nanoTime());
    out.setSeed(System.currentTimeMillis());
    return out;
  }

}
