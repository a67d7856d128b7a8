package com.zalnoren.mbs.services.configtree;

import java.util.ArrayList;
import java.util.List;

/**
 * Configurable update status information. It holds a<code>List&lt;CftError&gt;</code> with
 * all errors that have occured.
 * There are pre defined status codes FAIL, WARRNING and SUCCESS and it must be
 * instantiated only by calling method <code>createStatus(int stutus,
 * String configurableType)</code>.
 */
@Deprecated
public final class Status {

  /**
   * Status code - fail.
   */
  public final static int FAIL = 0;

  /**
   * Status code - success.
   */
  public final static int SUCCESS = 1;

  /**
   * Status code - unsupported type.
   */
  public final static int NOT_SUPPORTED = 2;

  /**
   * Status code - warrning.
   */
  public final static int WARRNING = 3;
  /**
   * Status code - warning.
   */
  public final static int WARNING = 3;

  /*
   * List&lt;CftError&gt; containing all errors that have occured.
   */
  private List<CftError> errorList;

  /**
   * Status code.
   */
  private final int state;

  /**
   * Type of the configurable this status refers to.
   */
  private final String configurableType;

  /**
   * Private constructor. Use createStatus() method to create instances of this class.
   */
  private Status(int state, String configurableType){
    this.configurableType = configurableType;
    this.state = state;
  }

  /**
   * Creates a new status with the specified <code>state</code> and
   * <code>configurableType</code>
   * @param state - one of the predefined status codes FAIL, SUCCESS and
   * WARNING.
   * @param configurableType - the configurable type.
   * @return Status instance.
   */
  public static Status createStatus(int state, String configurableType){
    // The state is not checked, so any int is accepted; unknown codes are shown as "Status#n" by
    // toString.
    return new Status(state, configurableType);
  }
  
  /**
   * Checks if the status code is SUCCESS.
   */
  public boolean isOK(){
    // Only SUCCESS counts as OK; warnings and NOT_SUPPORTED report false.
    return state == SUCCESS;
  }

  /**
   * Gets the status code.
   */
  public int getStatusCode(){
    return state;
  }

  /**
   * Gets the configurable type.
   */
  public String getConfigurableType(){
    return configurableType;
  }

  /**
   * Adds CftError instance to this Status instance.
   */
  public void addError(CftError err){
    // Created lazily, so a status without errors keeps no list.
    if(errorList == null){
     errorList = new ArrayList<CftError>(10);
    }
    errorList.add(err);
  }

  /**
   * Returns array with all CftError instances included in this Status
   * instance or null if no errors are available.
   * @return array with all CftError instances included in this Status
   * instance or null if no errors are available.
   */
  public CftError[] getErrors(){
    if(errorList == null){
      return null;
    }
    CftError[] aErr = new CftError[errorList.size()];
    // Returns a fresh array each call, so changes to it do not affect this status.
    return errorList.toArray(aErr);

  }

  /**
   * Returns String representation of this status.
   * {@inheritDoc}
   */
  public String toString(){
    StringBuffer sb = new StringBuffer(30);
    sb.append("Status: ");
    int code = getStatusCode();
    switch(code){
      case Status.FAIL: sb.append("Fail "); break;
      case Status.SUCCESS: sb.append("Success "); break;
      case Status.NOT_SUPPORTED: sb.append("Not Supported "); break;
      default: sb.append("Status#").append(code).append(' ');
    }
    sb.append("ConfigurableType=").append(getConfigurableType());

    // The error block is added only when at least one error exists, with one indented line per
    // error.
    if(errorList != null){
      sb.append("{\n");
      for(int i = 0; i < errorList.size(); i++){
        sb.append("    ").append(errorList.get(i)).append('\n');
      }
      sb.append('}');
    }

    return sb.toString();
  }
}
