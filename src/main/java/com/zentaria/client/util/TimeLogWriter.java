package com.zentaria.client.util;

import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.methods.FlFileUtil;

import java.io.File;

/**
 * Takes a TimeProfiler and writes out the time log to the time log file,
 * if such a file has been set. Otherwise it does nothing.
 *
 * Uses SystemUtil.getClientTimeLog() to get the time log file.
 *
 * See com.zentaria.systemutils.SystemUtil
 */
public class TimeLogWriter
{
  private static TimeLogWriter instance;

  private TimeLogWriter() {}

  /**
   * Lazily created singleton. The synchronization ensures only one instance is ever made.
   */
  public static synchronized TimeLogWriter getInstance() {
    if( instance==null ) instance = new TimeLogWriter();
    return instance;
  }

  public synchronized void writeLog( TimeProfiler tp ) {
    writeLogWithSuffix(tp, "");
  }
  /**
   * Synchronized on the single instance, so appends made through this writer do not interleave.
   * Nothing is written when no log file is set or the total time is zero, for example when stop
   * was never called.
   */
  public synchronized void writeLogWithSuffix( TimeProfiler tp, String suffix ) {
    String timeLogFile = SystemUtil.getClientTimeLog();
    if( timeLogFile==null ) return;
    if( tp.getTotalTime()<=0 ) return;
    FlFileUtil.appendLines( new File(timeLogFile), new String[]{ tp.toString()+suffix } );
  }
}
