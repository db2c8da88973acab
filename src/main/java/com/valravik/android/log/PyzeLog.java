/*
 * Gates Android log output behind one global on/off switch and a numeric verbosity level from 1 to
 * 4, both held in static fields that every method reads. Each logging method passes its message to
 * android.util.Log only when its gate is open and returns that call's result, and returns 0 when
 * it is suppressed. Callers turn output on with setEnabled and choose verbosity by name through
 * setLevelName.
 */
package com.valravik.android.log;

import android.util.Log;

public final class PyzeLog {

  /**
   * Starts false, so every logging method returns 0 until setEnabled(true) is called, whatever the
   * level is.
   */
  private static boolean enabled = false;

  /**
   * Info and warn depend only on enabled. Error needs level 2 (errors) or higher, and debug needs
   * 3 (warnings) or higher, so the default of 1 suppresses both.
   */
  private static int level = 1;
  public static final String PYZE_APPS ="Pyze Android Agent";

  /**
   * The 0 on suppression lets callers tell a dropped message from a written one. For example, with
   * level 2 this returns 0 while errorMessage logs.
   */
  public static int debugMessage(String debugMessage) {
    if (enabled && level >= 3) {
      return Log.d(PYZE_APPS, debugMessage);
    }
    return 0;
  }

  public static int debugWithTag(String tag,String debugMessage) {
    if (enabled && level >= 3) {
      return Log.d(tag, debugMessage);
    }
    return 0;
  }

  public static int infoMessage(String infoMessage ) {
    if (enabled) {
      return Log.i(PYZE_APPS, infoMessage);
    }
    return 0;
  }

  public static int infoWithTag(String tag, String message) {
    if (enabled) {
      return Log.i(tag, message);
    }
    return 0;
  }

  public static int warnWithTag(String tag, String message) {
    if (enabled) {
      return Log.w(tag, message);
    }
    return 0;
  }

  public static int errorMessage(String errorMessage) {
    if (enabled && level >= 2) {
      return Log.e(PYZE_APPS, errorMessage);
    }
    return 0;
  }

  public static int errorWithTag(String tag, String errorMessage) {
    if (enabled && level >= 2) {
      return Log.e(tag, errorMessage);
    }
    return 0;
  }

  /**
   * Same gate as errorMessage; the throwable's stack trace goes into the same log entry as the
   * message.
   */
  public static int logError(String message, Throwable error) {
    if (enabled && level >= 2) {
      return Log.e(PYZE_APPS, message, error);
    }
    return 0;
  }

  /**
   * Any level outside 1 to 3 reports as "PyzelogLevelAll". setLevelName stores 4 for that name, so
   * the two methods round-trip.
   */
  public static String getLevelName() {
    if (level == 1) {
      return "PyzelogLevelMinimal";
    } else if (level == 2) {
      return "PyzelogLevelErrors";
    } else if (level == 3) {
      return "PyzelogLevelWarnings";
    } else {
      return "PyzelogLevelAll";
    }
  }

  /**
   * Names match case-insensitively, so "pyzeloglevelerrors" sets 2. An unknown or null name
   * matches no branch and leaves the current level unchanged.
   */
  public static void setLevelName(String levelName) {
    if ("PyzelogLevelMinimal".equalsIgnoreCase(levelName)) {
      level = 1;
    } else if ("PyzelogLevelErrors".equalsIgnoreCase(levelName)) {
      level = 2;
    } else if ("PyzelogLevelWarnings".equalsIgnoreCase(levelName)) {
      level = 3;
    } else if ("PyzelogLevelAll".equalsIgnoreCase(levelName)) {
      level = 4;
    }
  }

  public static void setEnabled(boolean enabled) {
    PyzeLog.enabled = enabled;
  }
}
