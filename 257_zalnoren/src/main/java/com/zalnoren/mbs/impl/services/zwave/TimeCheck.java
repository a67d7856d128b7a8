/*
 * Measures the time elapsed since construction against a fixed limit, using Time.getTick() as the
 * clock. passed() is true only once strictly more than time_ms has passed: with a limit of 500, an
 * elapsed 500 gives false and 501 gives true.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.time.Time;

@LogSource
public class TimeCheck
{
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(TimeCheck.class);

  private final long time_ms;

  private final long startTime_ms;

  public TimeCheck(long time_ms) {
    this.time_ms = time_ms;
    startTime_ms = Time.getTick();
  }

  public boolean passed() {
    return Time.getTick() - startTime_ms > time_ms;
  }

  public long getStartTime() {
    return startTime_ms;
  }

  public long getCurrentTime() {
    return Time.getTick();
  }

  public long getPassedTime() {
    return Time.getTick() - startTime_ms;
  }
}
