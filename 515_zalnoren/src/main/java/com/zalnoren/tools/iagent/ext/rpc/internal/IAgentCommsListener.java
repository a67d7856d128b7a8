/*
 * Binds itself to the comms module under a fixed module ID and answers each incoming comms message
 * with one response carrying an int. The constructor looks up Core through the bundle context,
 * takes the comms instance from it and binds, throwing if any step fails, so a constructed
 * listener is bound. process maps the message int to a command. The only known command reads the
 * "port" property of the PMP server service reference; any other value, or any exception, is
 * answered with -1. unregister disposes comms and clears the field.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.core.Core;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.tools.iagent.pmp.PMPServer;
import com.zalnoren.tools.iagent.util.DebugUtils;
import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Comms listener that answers requests for the port of the PMP server.
 */
public final class IAgentCommsListener implements CommsListener, Unregisterable {
  /**
   * Used both as the module ID passed to bind and as the module ID of every response.
   */
  private static final String IAGENT_MODULE_ID = "com.zalnoren.tools.iagent.ext";
  
  //<commands> 
  private static final int CMD_UNKNOWN = -1;
  /**
   * Unknown commands and failures are answered with -1, so a caller can tell them from a port; a
   * port that cannot be found is answered with 0.
   */
  private static final int CMD_GET_PMP_PORT = 1000;
  //</commands>
  
  private final BundleContext context;
  private Comms comms;
  
  public IAgentCommsListener(final BundleContext context, final Object servObject) throws Exception {
    this.context = context;
 
    // The Core reference is released in the finally as soon as the comms instance is taken from
    // it, so only comms is kept.
    final ServiceReference sr = context.getServiceReference(Core.class.getName()); 
    if (sr == null) {
      throw new RuntimeException(NLSMessages.IAgentCommsListener_ControllerNotAvailError);
    } else {
      try {
        final Core core = (Core) context.getService(sr);
        this.comms = (Comms) core.getInstance("com.zalnoren.mbsa.comms");
      } finally {
        context.ungetService(sr);
      }
    }
    
    if (this.comms == null) {
      throw new RuntimeException(NLSMessages.IAgentCommsListener_CommsNotAvailError);
    }
    // bind returns 0 on success; any other code is appended to the exception message.
    final int res = comms.bind(IAGENT_MODULE_ID, this);
    if (res != 0) {
      throw new RuntimeException(NLSMessages.IAgentCommsListener_FailedToRegisterComms + res);
    }
  }
  
  public void unregister() {
    if (comms != null) {
      comms.dispose();
      comms = null;
    }
  }

  public void process(final TargetID sourceTargetId, final CommsMessage message, final int responseId) {
    final CommsMessage response = new CommsMessage();
    try {
      response.setModuleID(IAGENT_MODULE_ID);
      switch(message.getMessageInt()) {
        case CMD_GET_PMP_PORT: final int port = getPmpPort();
                               if (DebugUtils.DEBUG_ENABLED) {
                                 DebugUtils.debug(this, NLSMessages.IAgentCommsListener_GetPmpPortDebug + port);
                               }
                               response.setMessageInt(port);
                               break;
        default: if (DebugUtils.DEBUG_ENABLED) {
                   DebugUtils.debug(this, NLSMessages.IAgentCommsListener_UnknownCommsMessageError + message);
                 }
                 response.setMessageInt(CMD_UNKNOWN);
      }
    } catch (Exception e) { 
      DebugUtils.error(this, NLSMessages.IAgentCommsListener_CannotProcessMessageError + message, e);
      response.setMessageInt(CMD_UNKNOWN);
    } finally {
      // complete runs in finally, so the caller gets a response for responseId even when building
      // it throws; the response holds the port or -1.
      comms.complete(responseId, response);
    } 
  }
  
  private int getPmpPort() {
    Object port = null;
    final ServiceReference pmpSrvRef = context.getServiceReference(PMPServer.class.getName());
    if (pmpSrvRef != null) {
      // The port may be an Integer or any object whose toString parses as an int, e.g. the String
      // "1449" gives 1449; a missing service, a missing property or an unparsable value gives 0.
      port = pmpSrvRef.getProperty("port");
    }
    if (port == null) {
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, NLS.fmt(NLSMessages.IAgentCommsListener_MissingPortPropError, "port"));
      }
      return 0;
    } if (port instanceof Integer) {
      return ((Integer) port).intValue();
    } else {
      try {
        return Integer.parseInt(port.toString());
      } catch (final NumberFormatException nfe) {
        DebugUtils.error(this, NLSMessages.IAgentCommsListener_UnrecognizedPortValue + port, nfe);
      }
      return 0;
    }
  }
}
