package com.zalnoren.mbs.impl.services.upnp.export.api;

/**
 * Immutable description of one action argument. Direction is stored as given and never checked, so
 * values other than IN_DIR and OUT_DIR pass through. ExportedService builds these with inputs
 * first, then outputs.
 */
public class ActionArgument {

  public String getName() {
    return name;
  }


  public int getDirection() {
    return direction;
  }


  public ServiceStateVariable getRelatedStateVariable() {
    return relatedVariable;
  }


  /**
   * True when the related state variable's name equals the action's return argument name, as
   * computed in ExportedService.getActions.
   */
  public boolean isRetval() {
    return retval;
  }

  /**
   * String representation of input argument direction (<code>in</code>).
   */
  static final String  IN_DIR_STR   = "in";

  /**
   * String representation of output argument direction (<code>out</code>).
   */
  static final String  OUT_DIR_STR  = "out";

  /**
   * Direction value for input arguments.
   */
  public static final int     IN_DIR     = 0;

  /**
   * Direction value for output arguments.
   */
  public static final int     OUT_DIR    = 1;

  /**
   * Action argument name.
   */
  private final String        name;

  /**
   * Value representing the direction of the argument.
   */
  private final int           direction;

  /**
   * {@link ServiceStateVariable} associated with this action argument.
   */
  private final ServiceStateVariable relatedVariable;

  /**
   * Flag defining whether this action argument shall be considered as retval.
   */
  private final boolean       retval;

  public ActionArgument(final String name, final int direction, final ServiceStateVariable relatedVariable, final boolean retval) {
    super();
    this.name = name;
    this.direction = direction;
    this.relatedVariable = relatedVariable;
    this.retval = retval;
  }
}
