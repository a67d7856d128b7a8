/*
 * Wraps a GATT time-summary value as the device-access TimeSummary item, passing the start and end
 * time getters through unchanged.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl;

import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.TimeSummary;

public class TimeSummaryImpl implements TimeSummary {
  private final com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.TimeSummary ts;

  public TimeSummaryImpl(com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.TimeSummary ts) {
    this.ts = ts;
  }

  @Override
  public int getStartTime() {
    return ts.getStartTime();
  }

  @Override
  public int getEndTime() {
    return ts.getEndTime();
  }
}
