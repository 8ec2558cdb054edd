/*
 * Checks that LogMgrHelper names a class's logger by the full class name and a string key's logger
 * by the key itself.
 */
package com.dorviza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LogMgrHelperTest {

  @Test
  public void withoutLogMgrTheStandardLoggersAreUsed() {
    assertEquals(LogMgrHelperTest.class.getName(), LogMgrHelper.getLogger(LogMgrHelperTest.class).getName());
    assertEquals("key", LogMgrHelper.getLogger("key").getName());
  }
}
