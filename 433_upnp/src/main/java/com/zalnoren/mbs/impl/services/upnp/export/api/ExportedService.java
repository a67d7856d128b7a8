/*
 * Wraps an OSGi UPnPService belonging to an ExportedDevice and builds lazily cached views of it:
 * ServiceStateVariable wrappers with a name index, and per-action ActionArgument arrays keyed by
 * action name together with the list of action names. invokeAction uses the action table to check
 * and convert incoming string parameters against the declared input arguments before calling the
 * underlying UPnPAction. Any call to getActionNames or invokeAction first fills the action cache
 * through getActions.
 */
package com.zalnoren.mbs.impl.services.upnp.export.api;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPException;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

public class ExportedService {

  public UPnPService getSource() {
    return source;
  }
  private static int  ___dbgindex = Logger
      .addDebugProperty("mbs.upnp.debug.export.ExportedService");
  private final UPnPService source;
  private final ExportedDevice parent;
  /**
   * Action name to ActionArgument[] (inputs first, then outputs), built once by getActions.
   */
  private Map         actionArgs = null;
  /**
   * Name index over vars, filled together with it.
   */
  private Dictionary  nameVar    = null;
  private ServiceStateVariable[] vars = null;
  private String      encodedId;
  private String[]    actionNames;

  /**
   * Gets service state variables.
   * @return service state variables
   */
  public ServiceStateVariable[] getServiceStateVariables() {
    // If the source returns null, vars stays null and nameVar is left empty, so each later call
    // queries the source again and getSSVByName returns null.
    if (vars == null) {
      nameVar = new Hashtable(1);
      UPnPStateVariable[] tmp = source.getStateVariables();
      if (tmp != null) {
        vars = new ServiceStateVariable[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
          vars[i] = new ServiceStateVariable(tmp[i]);
          // If two variables share a name, the later one replaces the earlier in the index.
          nameVar.put(vars[i].getName(), vars[i]);
        }
      }
    }
    return vars;
  }

  public ServiceStateVariable getSSVByName(final String name) {
    if (vars == null) {
      getServiceStateVariables();
    }
    return (ServiceStateVariable) nameVar.get(name);
  }
  
  public ExportedService(final UPnPService source, final ExportedDevice parent) {
    super();
    this.source = source;
    this.parent = parent;
  }

  public String getEncodedID() {
    return encodedId == null ? encodedId = Shared.encode(getID()) : encodedId;
  }

  public String getID() {
    return source.getId();
  }

  public String getType() {
    return source.getType();
  }

  public String getVersion() {
    return source.getVersion();
  }

  /**
   * Invoke the given action, using specified set of
   * parameters.
   *
   * @param name
   *          Action name.
   * @param parameters
   *          Set of parameters.
   * @return A Dictionary object representing the returned value.
   * @throws UPnPException
   *          if the arguments are invalid or the action fails
   */
  public Dictionary invokeAction(final String name, final Dictionary parameters) throws UPnPException {

    final UPnPAction act = source.getAction(name);
    final ActionArgument[] args = (ActionArgument[]) getActions().get(name);
    Dictionary result = null;
    // If the action or its argument table is missing, nothing is invoked and null is returned.
    if (act != null && args != null) {
      final Object[] pResult = new Object[1];
      // Capacity is at least 1; a duplicate input argument name makes the action fail with code
      // 501.
      final Map inputActionArguments = new HashMap(args.length + (args.length == 0 ? 1 : 0));
      for(int i=0; i<args.length; i++) {
        if(ActionArgument.IN_DIR == args[i].getDirection()) {
          if(null != inputActionArguments.put(args[i].getName(), args[i])) {
            throw new UPnPException(501, "Action Failed");
          }
        }
      }
      final Dictionary invParams = new Hashtable(parameters.size() + (parameters.size() == 0 ? 1 : 0));
      for(final Enumeration argumentNamesEnum = parameters.keys(); argumentNamesEnum.hasMoreElements();) {
        final String argName = (String) argumentNamesEnum.nextElement();
        // Parameter values must be Strings; they are converted to the type named by the related
        // state variable.
        final String value = (String) parameters.get(argName);
        ActionArgument arg = (ActionArgument) inputActionArguments.get(argName);
        if(arg == null) {
          if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            Logger.trace(0, "ExportedService.java", 174, "ExportedService", "invokeAction",
                "Invalid input argument will be ignored: " + argName);
          }
        } else if(Shared.determineType(arg.getRelatedStateVariable().getTypeString(), value, pResult) != -1) {
          // Shared.determineType puts the converted value in pResult[0] and returns -1 when the
          // value does not fit the type.
          invParams.put(argName, pResult[0]);
        } else {
          throw new UPnPException(UPnPException.INVALID_ARGS, "Argument type is invalid: " + argName);
        }
      }
      // Only declared names reach invParams and keys are unique, so equal sizes mean every input
      // was supplied; for inputs A and B with parameters {A, X}, X is ignored and a size of 1
      // against 2 fails.
      if(inputActionArguments.size() != invParams.size()) {
        throw new UPnPException(UPnPException.INVALID_ARGS, "Valid input arguments are not enough: " + invParams.size());
      }
      try {
        result = act.invoke(invParams);
      } catch (final Exception e) {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "ExportedService.java", 184, "ExportedService", "invokeAction",
              "Action failed.", e);
        }
        // Any failure of the action, including a UPnPException it throws, is rethrown as code 501
        // with the cause attached.
        throw new UPnPException(501,
            "Action Failed", e);
      }
    }
    return result;
  }

  public void queryVars() {
  }

  public void queryVar(final ServiceStateVariable var) {
  }

  /**
   * Returns null when the source has no actions, since getActions then never fills actionNames.
   */
  public synchronized String[] getActionNames() {
    if (actionNames == null) {
      getActions();
    }
    return actionNames;
  }

  public synchronized Map getActions() {

    // Without actions from the source, null is returned on every call and nothing is cached.
    if (source.getActions() != null) {
      if (actionArgs == null) {
        final UPnPAction[] actions = source.getActions();
        actionNames = new String[actions.length];
        actionArgs = new HashMap(actions.length, 1.0f);
        for (int i = 0; i < actions.length; i++) {
          final String[] in = actions[i].getInputArgumentNames();
          final String[] out = actions[i].getOutputArgumentNames();
          final int x = (in == null ? 0 : in.length)
              + (out == null ? 0 : out.length);
          // One slot for each input and output name, filled in that order by the index j.
          final ActionArgument[] actArgs = new ActionArgument[x];
          int j = 0;
          if (in != null) {
            for (int z = 0; z < in.length; z++) {
              String nam = in[z];
              UPnPStateVariable tmp = actions[i].getStateVariable(nam);
              // An argument is marked retval when the action's return argument name equals the
              // name of the argument's state variable.
              String rtmp = actions[i].getReturnArgumentName();
              actArgs[j] = new ActionArgument(nam, ActionArgument.IN_DIR, new ServiceStateVariable(tmp),
                  rtmp != null && rtmp.equals(tmp.getName()));
              j++;
            }
          }
          if (out != null) {
            for (int z = 0; z < out.length; z++) {
              String nam = out[z];
              UPnPStateVariable tmp = actions[i].getStateVariable(nam);
              String rtmp = actions[i].getReturnArgumentName();
              actArgs[j] = new ActionArgument(nam, ActionArgument.OUT_DIR, new ServiceStateVariable(tmp),
                  rtmp != null && rtmp.equals(tmp.getName()));
              j++;
            }
          }
          actionNames[i] = actions[i].getName();
          actionArgs.put(actions[i].getName(), actArgs);
        }
      }
    } else { return null; }
    return actionArgs;
  }

  public ExportedDevice getParentDevice() {
    return parent;
  }
}
