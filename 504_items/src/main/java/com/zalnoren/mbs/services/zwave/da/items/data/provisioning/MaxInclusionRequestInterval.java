package com.zalnoren.mbs.services.zwave.da.items.data.provisioning;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Longest time, as the node codes it, between two inclusion requests of a node that is not yet
 * included in the network.
 */
@Version("1.0.0")
public final class MaxInclusionRequestInterval extends InformationType {
  private final int interval;

  @Constructor({"interval"})
  public MaxInclusionRequestInterval(int interval) {
    // Sets the type code to MAX_INCLUSION_REQUEST_INTERVAL; the interval is kept without a range
    // check.
    super(MAX_INCLUSION_REQUEST_INTERVAL);
    this.interval = interval;
  }

  public int getInterval() {
    return interval;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return interval == ((MaxInclusionRequestInterval) o).interval;
  }

  @Override
  public int hashCode() {
    // The interval itself is the hash; equals compares only the interval, as the type code is the
    // same for every instance.
    return interval;
  }

  @Override
  public String toString() {
    return "MaxInclusionRequestInterval{interval=" + interval + '}';
  }
}
