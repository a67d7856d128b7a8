package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Describes the capabilities of the device as it follows:
 * <ul>
 *   <li><strong>Maximum wake up interval</strong> - The max acceptable wake up
 *       interval of a corresponding device.</li>
 *   <li><strong>Minimum wake up interval</strong> - The min acceptable wake up
 *       interval of a corresponding device.</li>
 *   <li><strong>Default wake up interval</strong> - The default wake up interval
 *       value that is preconfigured for a corresponding device.</li>
 *   <li><strong>Wake up interval step</strong> - The wake up successive step
 *       between two acceptable wake up intervals.</li>
 * </ul>
 *
 * @version 1.0.0
 */
@Version("1.0.0")
public final class WakeUpIntervalCapabilities {
  /**
   * The constructor checks no bounds, so min, max, default and step are kept exactly as given,
   * even when min exceeds max or step is zero or negative.
   */
  private final long maxValue;
  private final long minValue;
  private final long defaultValue;
  private final long step;

  /**
   * Constructs a new <code>WakeUpIntervalCapabilities</code>,
   * which describes the capabilities of the device as follows:
   * <ul>
   *   <li><strong>Maximum wake up interval</strong> - The max acceptable wake up
   *       interval of a corresponding device.</li>
   *   <li><strong>Minimum wake up interval</strong> - The min acceptable wake up
   *       interval of a corresponding device.</li>
   *   <li><strong>Default wake up interval</strong> - The default wake up interval
   *       value that is preconfigured for a corresponding device.</li>
   *   <li><strong>Wake up interval step</strong> - The wake up successive step
   *       between two acceptable wake up intervals.</li>
   * </ul>
   *
   * @param maxValue
   *          the max acceptable wake up interval in milliseconds of some device.
   * @param minValue
   *          the min acceptable wake up interval in milliseconds of some device.
   * @param defaultValue
   *          the default wake up interval value that is set to some device by default.
   * @param step
   *          the step between two possible successive values of device wake up interval.
   */
  @Constructor(
      {
        "maxValue", "minValue", "defaultValue", "step"
      }
  )
  public WakeUpIntervalCapabilities(long maxValue,
                                    long minValue,
                                    long defaultValue,
                                    long step) {
    // The @Constructor names must stay in the same order as these parameters, since the annotation
    // maps names to constructor arguments by position.
    this.maxValue = maxValue;
    this.minValue = minValue;
    this.defaultValue = defaultValue;
    this.step = step;
  }

  /**
   * Returns the max acceptable value of a corresponding device wakeup interval
   * in milliseconds.
   *
   * @return the max wake up interval in milliseconds.
   */
  @Description("The max wake up interval value in milliseconds.")
  public long getMaxValue() {
    return maxValue;
  }

  /**
   * Returns the min acceptable value of a corresponding device wakeup interval
   * in milliseconds.
   *
   * @return the min wake up interval in milliseconds.
   */
  @Description("The min wake up interval value in milliseconds.")
  public long getMinValue() {
    return minValue;
  }

  /**
   * Returns the wakeup default value of a corresponding device wakeup interval
   * in milliseconds.
   *
   * @return the default wake up interval in milliseconds.
   */
  @Description("The default wake up interval value in milliseconds.")
  public long getDefaultValue() {
    return defaultValue;
  }

  /**
   * Returns the step between two acceptable wake up intervals of some device.
   *
   * @return the successive items step.
   */
  @Description("The wake up interval step.")
  public long getStep() {
    return step;
  }

  @Override
  public int hashCode() {
    // Fields are mixed in the same order equals compares them; any field added to equals must be
    // added here too, or equal objects could hash apart.
    final int prime = 31;
    int result = 1;
    // Each long is folded to an int by XOR of its high and low halves, the same fold Long.hashCode
    // uses, so equal values always hash alike.
    result = prime * result + (int) (defaultValue ^ (defaultValue >>> 32));
    result = prime * result + (int) (maxValue ^ (maxValue >>> 32));
    result = prime * result + (int) (minValue ^ (minValue >>> 32));
    result = prime * result + (int) (step ^ (step >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // instanceof is enough here because the class is final, so no subclass can break symmetry of
    // equals.
    if (!(obj instanceof WakeUpIntervalCapabilities))
      return false;
    WakeUpIntervalCapabilities other = (WakeUpIntervalCapabilities) obj;
    if (defaultValue != other.defaultValue)
      return false;
    if (maxValue != other.maxValue)
      return false;
    if (minValue != other.minValue)
      return false;
    if (step != other.step)
      return false;
    return true;
  }
}
