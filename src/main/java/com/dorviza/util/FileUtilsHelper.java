/*
 * Polls the file system every FILE_WAIT_INTERVAL milliseconds until a file exists with non-zero
 * size or a timeout passes. The File overload converts to a Path and delegates, so both share one
 * loop, its logging and its false-on-error behaviour.
 */
package com.dorviza.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Utility Class that adds extra functionality to {@link java.io.File} and {@link java.nio.file.Files}.
 *
 */
public class FileUtilsHelper {
  private static final Logger log = LogMgrHelper.getLogger(FileUtilsHelper.class);
  /** 50 ms */
  public static final int FILE_WAIT_INTERVAL = 50;

  /**
   * Waits until the file with the given name appears on the file system,
   * or the given amount of time has elapsed.
   * @param file the file whose creation needs to be awaited.
   * @param unit the {@link java.util.concurrent.TimeUnit} of wait
   * @param wait the amount of units to wait
   * @see java.io.File
   * @return false if the file was not found after the time elapsed, true otherwise.
   * (the latter implies that the file exists at the time of returning,
   * a former not however)
   */
  public static boolean waitForFileToAppear(File file, TimeUnit unit, long wait) {
    return waitForFileToAppear(file.toPath(), unit, wait);
  }

  /**
   * Waits until the file with the given name appears on the file system,
   * or the given amount of time has elapsed.
   * @param file the file whose creation needs to be awaited.
   * @param unit the {@link java.util.concurrent.TimeUnit} of wait
   * @param wait the amount of units to wait
   * @see java.nio.file.Path
   * @return false if the file was not found after the time elapsed, true otherwise.
   * (the latter implies that the file exists at the time of returning,
   * a former not however)
   */
  public static boolean waitForFileToAppear(final Path file, TimeUnit unit, long wait) {
    // Number of sleeps allowed: for a 1 second wait, 1000 / 50 = 20, giving up to 21 checks. A
    // wait under 50 ms gives 0, so the file is checked once without sleeping.
    long count = unit.toMillis(wait) / FILE_WAIT_INTERVAL;
    boolean result = false;
    long i = 0;

    //polling until the file has appeared (non-empty), or the timeout has elapsed
    try {
      while (true) {
        // An empty file counts as not yet appeared. An IOException from size, for example when the
        // file vanishes between the two calls, ends the wait with false.
        result = Files.exists(file) && Files.size(file) > 0;
        if (result || i >= count) {
          if (result) {
            log.log(Level.INFO, "file found: {0}; size = {1}",
                new Object[]{file, Long.toString(Files.size(file))});
          }
          break;
        }
        try {
          Thread.sleep(FILE_WAIT_INTERVAL);
          i++;
        } catch (InterruptedException e) {
          log.log(Level.SEVERE, "interupted while waiting for a file to appear", e);
          // Interruption ends the wait at once with false, even before the timeout.
          return false;
        }
      }
    } catch (IOException e) {
      log.log(Level.SEVERE, "error checking file size of " + file.toString(), e);
      return false;
    }

    //debug output
    if (result) {
      if (i > 0) {
        // Elapsed time is the sleep count times the interval and ignores time spent checking;
        // nothing is logged when the file was already there on the first check.
        log.log(Level.INFO, "waited for {0} ms, for file to appear: {1}",
            new Object[]{i * FILE_WAIT_INTERVAL, file});
      }
    } else {
      log.log(Level.WARNING, "waited for {0} ms, but file did not appear: {1}",
          new Object[]{i * FILE_WAIT_INTERVAL, file});
    }

    return result;
  }
}
