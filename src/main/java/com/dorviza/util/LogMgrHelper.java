/*
 * Hands out java.util.logging Loggers and prefers com.dorviza.webcenter.log.LogMgr when that class
 * can be loaded. The static initializer looks up the class and both getLogger overloads by
 * reflection once. The getLogger methods then invoke them as static methods and fall back to
 * Logger.getLogger when the class is absent or a call fails.
 */
package com.dorviza.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogMgrHelper {
  private static Class<?> logMgr;
  private static Method classGetLogger;
  private static Method stringGetLogger;

  static {
    Class<?> helper = null;
    try {
      helper = LogMgrHelper.class.getClassLoader().loadClass("com.dorviza.webcenter.log.LogMgr");
    } catch (ClassNotFoundException e) {
      Logger.getGlobal().log(Level.INFO, "LogMgr class not available will revert to standard logging.");
    }
    Method cHelp = null;
    Method sHelp = null;
    if (helper != null) {
      try{
        cHelp = helper.getMethod("getLogger", Class.class);
      } catch (NoSuchMethodException | SecurityException e) {
        Logger.getGlobal().log(Level.WARNING, "LogMgr class found, but nog class param method found", e);
      }
      try{
        sHelp = helper.getMethod("getLogger", String.class);
      } catch (NoSuchMethodException | SecurityException e) {
        Logger.getGlobal().log(Level.WARNING, "LogMgr class found, but nog string param method found", e);
      }
    }

    // Reflection is used only if both overloads were found; otherwise all three fields stay null
    // and both getLogger methods use plain java.util.logging.
    if (helper != null && cHelp != null && sHelp != null) {
      logMgr = helper;
      classGetLogger = cHelp;
      stringGetLogger = sHelp;
    } else {
      logMgr = null;
      classGetLogger = null;
      stringGetLogger = null;
    }

  }

  public static Logger getLogger(Class<?> clazz) {
    if (logMgr != null) {
      try {
        // A failed reflective call is logged as a warning and falls through to the standard logger
        // for the class name, so these reflective exceptions never reach the caller.
        return (Logger) classGetLogger.invoke(null, clazz);
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        Logger.getGlobal().log(Level.WARNING, "failed to get class logger", e);
      }
    }
    return Logger.getLogger(clazz.getName());
  }

  public static Logger getLogger(String key) {
    if (logMgr != null) {
      try {
        return (Logger) stringGetLogger.invoke(null, key);
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        Logger.getGlobal().log(Level.WARNING, "failed to get string logger", e);
      }
    }
    return Logger.getLogger(key);
  }

}
