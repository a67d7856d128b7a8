/*
 * Reports a start time and an end time, both in minutes, which UserpageService returns from
 * getTimeSummary with no way to set them.
 */
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl;

import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

import org.osgi.annotation.versioning.ProviderType;

/** The time summary. */
@Version("1.0.0")
@ProviderType
public interface TimeSummary {

  @Description("The start time (in minutes).")
  int getStartTime();

  @Description("The end time (in minutes).")
  int getEndTime();
}
