package com.zalnoren.mbs.impl.services.upnp.export.api;

import org.osgi.service.upnp.UPnPLocalStateVariable;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Wraps a UPnPStateVariable. Apart from the stored value, all data is read through from the source
 * on each call.
 */
public class ServiceStateVariable {
  public Object getValue() {
    // For a local state variable the live current value is returned and anything passed to
    // setValue is ignored.
    if (source instanceof UPnPLocalStateVariable) {
      return ((UPnPLocalStateVariable) source).getCurrentValue();
    }
    return value;
  }
  /**
   * The stored value is only visible through getValue when the source is not a
   * UPnPLocalStateVariable.
   */
  public void setValue(final Object v) {
    value = v;
  }
  public UPnPStateVariable getSource() {
    return source;
  }
  /**
   * Type codes start at 1.
   */
  public final static int TYPE_STRING        = 1;
  public final static int TYPE_INTEGER       = 2;
  public final static int TYPE_BOOLEAN       = 3;
  public final static int TYPE_BYTE_BLOCK    = 4;
  public final static int TYPE_FLOAT         = 5;
  public final static int TYPE_DOUBLE        = 6;
  public final static int TYPE_URI           = 7;
  public final static int TYPE_UUID          = 8;
  public final static int TYPE_TIME          = 9;
  public final static int TYPE_TIME_TZ       = 10;
  public final static int TYPE_DATE_TIME     = 11;
  public final static int TYPE_DATE_TIME_TZ  = 12;
  private final UPnPStateVariable source;
  private Object value = null;

  public ServiceStateVariable(final UPnPStateVariable source) {
    super();
    this.source = source;
  } 
  /**
   * Gets the type of the corresponding StateVariable as string.
   *
   * @return the string representation of the type of the
   *         corresponding StateVariable.
   */
  public String getTypeString() {
    return source.getUPnPDataType();
  }
  /**
   * Gets the default value for this state variable.
   *
   * @return the default value for this state variable.
   */
  public Object getDefaultValue() {
    return source.getDefaultValue();
  }
  /**
   * Gets the name of the corresponding StateVariable.
   *
   * @return the name of the corresponding StateVariable.
   */
  public String getName() {
    return source.getName();
  }
  /**
   * Gets the allowed values of this state variable.
   *
   * @return a list containing all allowed values for the corresponding
   *         StateVariable. Returns <code>null</code> if all values are
   *         allowed.
   */
  public Object[] getAllowedValueList() {
    return source.getAllowedValues();
  }
  /**
   * Defines whether this state variable is ranged.
   *
   * @return <code>true</code> if this state variable defines a range,
   *         <code>false</code> otherwise.
   */
  public boolean isRanged() {
    // Only the maximum is checked, so a variable with a minimum but no maximum reports as not
    // ranged.
    return source.getMaximum() != null;
  }
  /**
   * Defines whether this state variable is restricted to enumeration of
   * possible values.
   *
   * @return <code>true</code> if this state variable is restricted, <code>false</code> otherwise.
   */
  public boolean isRestricted() {
    // Restriction is judged only by a non-null allowed-values array; an empty array still counts
    // as restricted.
    return source.getAllowedValues() != null;
  }
  /**
   * Gets maximum allowed value for this state variable. Valid for ranged state
   * variable only.
   *
   * @return maximum value or <code>null</code> if this state variable is not ranged.
   */
  public Object getMaximum() {
    return source.getMaximum();
  }
  /**
   * Gets minimum allowed value for this state variable. Valid for ranged state
   * variable only.
   *
   * @return minimum value or <code>null</code> if this state variable is not ranged.
   */
  public Object getMinimum() {
    return source.getMinimum();
  }
  /**
   * Gets required step in value for this state variable. Valid for stepped
   * state variable only.
   *
   * @return step-value or <code>null</code> if this state variable is not stepped.
   */
  public Object getStep() {
    return source.getStep();
  }
  /**
   * Defines whether events should be sent after this state variable gets
   * modified.
   *
   * @return <code>true</code> if events are sent, <code>false</code> otherwise.
   */
  public boolean isSendEvents() {
    return source.sendsEvents();
  }
}
