package com.zalnoren.mbs.services.configtree;

/**
 * Holds short info about the error that occurred as result of a failed configuration operation.
 */
@Deprecated
public class CftError {

  /** unknown error code */
  public static final int UNKNOWN = 100;

  /**
   * error code that indicates that a method is not supported by a {@link Configurable Config} Service or
   * {@link ConfigProvider}
   */
  public static final int OPERATION_NOT_SUPPORTED = 101;

  /** error code that indicates that import is not supported by a {@link Configurable Config} Service */
  public static final int IMPORT_NOT_SUPPORTED = 102;

  /** error code that indicates that export is not supported by a {@link Configurable Config} Service */
  public static final int EXPORT_NOT_SUPPORTED = 103;

  /** error code that indicates missing {@link Configurable Config} Service */
  public static final int MISSING_CONFIGURABLE_SERVICE = 104;

  /** error code that indicates missing configuration {@link Configurable#getConfig() tree} */
  public static final int MISSING_CONFIGURATION = 105;

  /** error code that indicates that a {@link Configurable Config} Service is not supported */
  public static final int INVALID_CONFIGURABLE = 106;

  /** error code that indicates invalid configuration format for {@link Configurable} */
  public static final int INVALID_FORMAT = 107;

  /** error code that indicates invalid or missing content in the ZIP file */
  public static final int INVALID_ZIP = 108;

  /** error code that indicates internal errors */
  public static final int INTERNAL_EXCEPTION = 109;

  /**
   * error message
   */
  private final String message;

  /**
   * path to the treeNode that contains error
   */
  private final String[] path;

  /**
   * the property (key) where the error (exception) occurred (may be null)
   */
  private final String property;

  /**
   * XML (string) configuration of the property (may be null)
   */
  private final String stringValue;

  /**
   * the exception (can be null depending on error type)
   */
  private Throwable t;

  /**
   * error code
   */
  private final int errorCode;

  /**
   * Creates new instance of CftError with a specified message
   *
   * @param message {@link String} the error message
   */
  public CftError(String message) {
    // The null is cast to String[] path by overload choice, giving code UNKNOWN through the
    // four-argument chain.
    this(message, null);
  }

  /**
   * Creates new instance of CftError with a specified message and code
   *
   * @param message   {@link String} the error message
   * @param errorCode {@link Integer} the error code
   */
  public CftError(String message, int errorCode) {
    // Path is null here, so toString omits it.
    this(message, null, errorCode);
  }

  /**
   * Creates new instance of CftError with a specified message and path to a node
   *
   * @param message {@link String} the error message
   * @param path    path to the {@link TreeNode} of the cft model object that holds the erroneous property (cannot be
   *                null)
   */
  public CftError(String message, String[] path) {
    // Resolves to the (String, String[], String) overload, ending with code UNKNOWN.
    this(message, path, null);
  }

  /**
   * Creates new instance of CftError with a specified message, path, and error code
   *
   * @param message   {@link String} the error message
   * @param path      path to the {@link TreeNode} of the cft model object that holds the erroneous property (cannot be
   *                  null)
   * @param errorCode {@link Integer} the error code
   */
  public CftError(String message, String[] path, int errorCode) {
    this(message, path, null, errorCode);
  }

  /**
   * Creates new instance of CftError with a specified message, path, and property key
   *
   * @param message  {@link String} the error message
   * @param path     path to the {@link TreeNode} of the cft model object that holds the erroneous property (cannot be
   *                 null)
   * @param property key of the erroneous property (may be null)
   */
  public CftError(String message, String[] path, String property) {
    // Resolves to the value overload, which sets code UNKNOWN.
    this(message, path, property, null);
  }

  /**
   * Creates new instance of CftError with a specified message, path, property key, and error code
   *
   * @param message   {@link String} the error message
   * @param path      path to the {@link TreeNode} of the cft model object that holds the erroneous property (cannot be
   *                  null)
   * @param property  key of the erroneous property (may be null)
   * @param errorCode {@link Integer} the error code
   */
  public CftError(String message, String[] path, String property, int errorCode) {
    this(message, path, property, null, errorCode);
  }

  /**
   * Creates new instance of CftError with a specified message, path, and property
   *
   * @param message  {@link String} the error message
   * @param path     path to the {@link TreeNode} of the cft model object that holds the erroneous property (cannot be
   *                 null)
   * @param property key of the erroneous property (may be null)
   * @param value    {@link String} property value (may be null)
   */
  public CftError(String message, String[] path, String property, String value) {
    // Errors built without an explicit code are reported as UNKNOWN.
    this(message, path, property, value, UNKNOWN);
  }

  /**
   * Creates new instance of CftError with a specified message, path, property, property value and error code
   *
   * @param message  {@link String} the error message
   * @param path     path to the {@link TreeNode} of the cft model object that holds the erroneous property (cannot be
   *                 null)
   * @param property key of the erroneous property (may be null)
   * @param value    {@link String} property value (may be null)
   */
  public CftError(String message, String[] path, String property, String value, int errorCode) {
    this.path = path;
    this.property = property;
    stringValue = value;
    this.message = message;
    this.errorCode = errorCode;
  }

  /**
   * Creates new instance of CftError with a specified exception
   *
   * @param e the {@link CftException}
   */
  public CftError(CftException e) {
    this(e, UNKNOWN);
  }

  /**
   * Creates new instance of CftError with a specified exception and error code
   *
   * @param e         the {@link CftException}
   * @param errorCode {@link Integer} the error code
   */
  public CftError(CftException e, int errorCode) {
    // Copies the exception's message, path, property and value; the configurable type is not kept.
    this(e.getMessage(), e.getPath(), e.getProperty(), e.getValue(), errorCode);
    // The cause is kept so toString can append it.
    t = e;
  }

  /**
   * Gets path to the {@link TreeNode} of the cft model object that holds the erroneous property
   *
   * @return path to the {@link TreeNode} of the cft model object that holds the erroneous property. May be null.
   */
  public String[] getPath() {
    return path;
  }

  /**
   * Gets the TreeNode key of the erroneous property
   *
   * @return the key of the erroneous property or null if the error isn't related to a TreeNode property.
   */
  public String getProperty() {
    return property;
  }

  /**
   * Gets the string value of the TreeNode property that errs
   *
   * @return the string value of the TreeNode property that errs. May be null.
   */
  public String getStringValue() {
    return stringValue;
  }

  /**
   * Gets the error message
   *
   * @return String error message
   */
  public String getMessage() {
    return message;
  }

  /**
   * Gets the error object
   *
   * @return the error object. May be null.
   */
  public Throwable getThrowable() {
    return t;
  }

  /**
   * Gets the error code
   *
   * @return int error code.
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Sets the error object
   *
   * @param e the exception to set. May be null.
   */
  public void setThrowable(Throwable e) {
    t = e;
  }

  /**
   * Exports the {@link CftError} to string.
   *
   * @return string exported {@link CftError}
   */
  public String toString() {
    // The lock on a local buffer guards nothing shared; it only wraps the building steps.
    StringBuffer sb = new StringBuffer();
    synchronized (sb) {
      sb.append('[');
      if (message != null) {
        sb.append("message=").append(message);
      }
      sb.append(", errorCode=").append(errorCode);
      if (path != null) {
        sb.append(", path='");
        // An empty path denotes the root and is printed as "/".
        if (path.length > 0) {
          sb.append(ConfigUtils.treeToPath(path));
        } else {
          sb.append('/');
        }
        sb.append('\'');
      }
      if (property != null) {
        sb.append(", property=").append(property);
      }
      if (stringValue != null) {
        sb.append(", val=").append(stringValue);
      }
      if (t != null) {
        // The throwable is printed on a new line after the fields.
        sb.append(", \n").append(t);
      }
      sb.append(']');
      return sb.toString();
    }
  }
}
