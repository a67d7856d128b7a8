/*
 * Holds the localized message strings of this package as public static fields, grouped by the
 * class that uses them. The static initializer hands BUNDLE_NAME and this class to
 * NLS.initializeMessages, and it runs before any field can be read. The constructor is private, so
 * the class is never instantiated.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * NLSMessages - helper class for getting localized messages for this bundle.
 */
public final class NLSMessages extends NLS {
  /**
   * Passed to NLS.initializeMessages as the resource name for this class's messages.
   */
  private static final String BUNDLE_NAME = "com.zalnoren.tools.iagent.ext.rpc.internal.messages"; //$NON-NLS-1$

  //<IAgentCommsListener>
  public static String IAgentCommsListener_ControllerNotAvailError;
  public static String IAgentCommsListener_CommsNotAvailError;
  /**
   * This and several other messages are used as prefixes that callers append a value to, e.g. the
   * nonzero code returned by bind.
   */
  public static String IAgentCommsListener_FailedToRegisterComms;
  public static String IAgentCommsListener_GetPmpPortDebug;
  public static String IAgentCommsListener_UnknownCommsMessageError;
  public static String IAgentCommsListener_CannotProcessMessageError;
  public static String IAgentCommsListener_MissingPortPropError;
  public static String IAgentCommsListener_UnrecognizedPortValue;
  //</IAgentCommsListener>
 
  //<RemoteTEEAdminImpl>
  public static String RemoteTEEAdminImpl_TEEError;
  public static String RemoteTEEAdminImpl_IOError;
  public static String RemoteTEEAdminImpl_EventSynchronizedDisabled;
  //</RemoteTEEAdminImpl>

  //<RemoteVMAdminImpl>
  public static String RemoteVMAdminImpl_StartupScriptNotFound;
  public static String RemoteVMAdminImpl_CannotRead;
  public static String RemoteVMAdminImpl_CannotWrite;
  public static String RemoteVMAdminImpl_NoPermissions;
  //</RemoteVMAdminImpl>
  
  //<RemoteRMAppAdminImpl>
  public static String RemoteRMAppAdminImpl_InstallFailed;
  public static String RemoteRMAppAdminImpl_MgmtAgentNotAvail;
  public static String RemoteRMAppAdminImpl_AppNotAvail;
  public static String RemoteRMAppAdminImpl_UninstallFailed;
  //</RemoteRMAppAdminImpl>
  
  //<Activator>
  public static String Activator_LDAPParseFailed;
  public static String Activator_CommsRegFailed;
  //</Activator>
  
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
  }

  private NLSMessages() {
    // empty
  }
}
