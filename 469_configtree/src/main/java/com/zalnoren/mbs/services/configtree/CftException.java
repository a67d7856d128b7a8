package com.zalnoren.mbs.services.configtree;

/**
 * Represents a class for reporting configuration errors.
 */
@Deprecated
public class CftException extends Exception {

  /** for serialization */
  private static final long serialVersionUID = -9037666490709815436L;

  /**
   * Configurable service type.
   * <p>
   * May be <code>null</code>.
   */
  private final String configurableType;

  /**
   * Path to the {@link ConfigNode} that holds erroneous property.
   * <p>
   * Can not be <code>null</code>.
   */
  private final String[] path;

  /**
   * The key of erroneous property.
   * <p>
   * May be <code>null</code>.
   */
  private final String property;

  /**
   * The value of erroneous property.
   * <p>
   * May be <code>null</code>.
   */
  private final String value;

  /**
   * Creates an instance of {@link com.zalnoren.mbs.services.configtree.CftException}.
   *
   * @param configurableType configurable service type (may be null)
   * @param path             path to the {@link ConfigNode} that holds erroneous property (cannot be null)
   * @param msg              error message
   * @param property         the key of erroneous property (may be null)
   * @param value            the value of erroneous property (may be null)
   */
  public CftException(String configurableType, String[] path, String msg, String property, String value) {
    // getMessage is overridden below, so callers get the base text followed by the bracketed
    // details.
    super(msg);
    this.configurableType = configurableType;
    this.path = path;
    this.property = property;
    this.value = value;
  }

  /**
   * Returns the detail message string.
   *
   * @return the detail message string of this throwable
   */
  public String getMessage() {
    StringBuffer sb = new StringBuffer();
    synchronized (sb) {
      // The base message is printed even when null, showing as "null".
      sb.append(super.getMessage()).append(": [");
      if (configurableType != null) {
        sb.append("type=").append(configurableType);
      }
      // Path elements are joined with '/'; an empty or null path adds nothing.
      if (path != null && path.length > 0) {
        sb.append(", path=").append(path[0]);
        for (int i = 1; i < path.length; i++) {
          sb.append('/').append(path[i]);
        }
      }
      if (property != null) {
        sb.append(", property=").append(property);
      }
      if (value != null) {
        sb.append(", value=").append(value);
      }
      sb.append(']');
      return sb.toString();
    }
  }

  /**
   * Gets the type of the configurable that generates this exception
   *
   * @return string type of the configurable that generates this exception (may be null)
   */
  public String getConfigurableType() {
    return configurableType;
  }

  /**
   * Gets the path to the {@link ConfigNode} that holds the erroneous property
   *
   * @return path to the {@link ConfigNode} that holds the erroneous property (cannot be null)
   */
  public String[] getPath() {
    return path;
  }

  /**
   * Gets the key of erroneous property
   *
   * @return the key of erroneous property (may be null)
   */
  public String getProperty() {
    return property;
  }

  /**
   * Gets the value of erroneous property
   *
   * @return value of erroneous property
   */
  public String getValue() {
    return value;
  }
}
