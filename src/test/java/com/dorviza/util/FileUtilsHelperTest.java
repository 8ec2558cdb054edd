/*
 * Checks both outcomes of waitForFileToAppear: true once the file appears during the wait, and
 * false only after the full timeout has passed.
 */
package com.dorviza.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsHelperTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void fileWrittenDuringTheWaitIsFound() throws Exception {
    final File file = new File(tmp.getRoot(), "late.txt");
    // The writer creates the file 200 ms after it starts, well inside the 10 second wait; an
    // exception here ends only that thread, and the wait would then give false.
    Thread writer = new Thread(() -> {
      try {
        Thread.sleep(200);
        Files.write(file.toPath(), new byte[] {1});
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    writer.start();
    assertTrue(FileUtilsHelper.waitForFileToAppear(file, TimeUnit.SECONDS, 10));
    writer.join();
  }

  @Test
  public void fileThatNeverAppearsGivesFalseAfterTheWait() {
    long start = System.nanoTime();
    assertFalse(FileUtilsHelper.waitForFileToAppear(
        new File(tmp.getRoot(), "never.txt"), TimeUnit.MILLISECONDS, 200));
    // nanoTime is taken before the call, so this proves the method waited at least 200 ms before
    // giving false.
    assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
  }
}
