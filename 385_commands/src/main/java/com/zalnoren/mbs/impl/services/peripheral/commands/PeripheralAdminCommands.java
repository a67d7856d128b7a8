package com.zalnoren.mbs.impl.services.peripheral.commands;

import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.PeripheralError;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.security.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

/**
 * The peripheral and peripheral descriptor commands.
 * 
 */
public class PeripheralAdminCommands {

  /** 
   * The "associate" peripheral command usage.
   */
  private static final String ASSOCIATE_USAGE_MESSAGE = "Usage:" //$NON-NLS-1$
      + "\nassociate <PeripheralUID> <DescriptorUID>" //$NON-NLS-1$
      + "\nor" + "\nassociate -u <PeripheralUID>"; //$NON-NLS-1$ 

  /**
   * The property key for hiding the peripherals that are not associated.
   */
  private static final String PERIPHERAL_HIDE_NOT_ASSOCIATED = "peripheral.hide.notAssociated";
  
  /**
   * The filter key of the peripheral status property.
   */
  private static final String PERIPHERAL_STATUS = "peripheral.status";
  
  /**
   * The length used when printing the additional (specific, non-well-known) peripheral properties.
   */
  private static final int SPECIFIC_PROPS_LENGTH = 18;
  
  /**
   * The length used when printing the peripheral properties.
   */
  private static final int PROPERTIES_LENGTH = 10;
  
  /**
   * The names here must stay in step with the literals tested in executeCommand, which dispatches
   * on the strings directly rather than on these arrays.
   */
  private static final String[] LIST_COMMAND_NAMES = new String[] {"list", "ls"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  private static final String LIST_COMMAND_DESCRIPTION = "List available peripherals and descriptors."; //$NON-NLS-1$
  private static final String[] LIST_COMMAND_PARAMS_DESCR = new String[] {"-p", "(Default) List peripherals.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          "-d", "List descriptors.", "<filter>", "The <filter> may be a part of the UID or a valid LDAP filter with any of these keys:" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
              + "\ncontroller.id," //$NON-NLS-1$
              + "\nperipheral.descriptor.uid," //$NON-NLS-1$
              + "\nperipheral.interface," //$NON-NLS-1$
              + "\nperipheral.model," //$NON-NLS-1$
              + "\nperipheral.name," //$NON-NLS-1$
              + "\nperipheral.status," //$NON-NLS-1$
              + "\nperipheral.type," //$NON-NLS-1$
              + "\nperipheral.uid," //$NON-NLS-1$
              + "\nperipheral.vendor," //$NON-NLS-1$
              + "\nperipheral.version."}; //$NON-NLS-1$

  private static final String[] DETAILS_COMMAND_NAMES = new String[] {"details", "d"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  private static final String DETAILS_COMMAND_DESCRIPTION = "Display details about a peripheral or descriptor."; //$NON-NLS-1$
  private static final String[] DETAILS_COMMAND_PARAMS_DESCR = new String[] {"-p", "(Default) Display details about peripheral.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          "-d", "Display details about descriptors.", "<UID>", "UID of peripheral or descriptor to be displayed."}; //$NON-NLS-1$ //$NON-NLS-2$

  private static final String[] CREATE_COMMAND_NAMES = new String[] {"create"}; //$NON-NLS-1$
  private static final String CREATE_COMMAND_DESCRIPTION = "Create a peripheral with the given UID and properties.\nFor example: create my.peripheral.device vendor=me,version=1.0"; //$NON-NLS-1$
  private static final String[] CREATE_COMMAND_PARAMS_DESCR = new String[] {"<UID>", "The UID of the peripheral to be created.", //$NON-NLS-1$ //$NON-NLS-2$
      "[key1=val1],[key2=val2]...", "Comma separated list of key=val pairs of properties and their values."}; //$NON-NLS-1$ //$NON-NLS-2$

  private static final String[] REMOVE_COMMAND_NAMES = new String[] {"remove", "rm"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  private static final String REMOVE_COMMAND_DESCRIPTION = "Remove the peripheral with the given UID.\nFor example: remove my.peripheral.device"; //$NON-NLS-1$
  private static final String[] REMOVE_COMMAND_PARAMS_DESCR = new String[] {"<UID>", "The UID of the peripheral to be removed."}; //$NON-NLS-1$ //$NON-NLS-2$

  private static final String[] ENABLE_COMMAND_NAMES = new String[] {"enable", "en"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  private static final String ENABLE_COMMAND_DESCRIPTION = "Enable the peripheral or descriptor with the given UID.\nFor example: enable my.peripheral.device"; //$NON-NLS-1$
  private static final String[] ENABLE_COMMAND_PARAMS_DESCR = new String[] {"-p", "(Default) Enable peripheral.", //$NON-NLS-1$ //$NON-NLS-2$
          "-d", "Enable descriptor.", "<UID>", "UID of peripheral or descriptor that will be enabled."}; //$NON-NLS-1$ //$NON-NLS-2$

  private static final String[] DISABLE_COMMAND_NAMES = new String[] {"disable", "dis"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  private static final String DISABLE_COMMAND_DESCRIPTION = "Disable the peripheral or descriptor with given UID.\nFor example: disable my.peripheral.device"; //$NON-NLS-1$
  private static final String[] DISABLE_COMMAND_PARAMS_DESCR = new String[] {"-p", "(Default) Disable peripheral.", //$NON-NLS-1$ //$NON-NLS-2$
          "-d", "Disable descriptor.", "<UID>", "UID of peripheral or descriptor that will be disabled."}; //$NON-NLS-1$ //$NON-NLS-2$
  
  private static final String[] ASSOC_COMMAND_NAMES = new String[] {"associate", "assoc"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  private static final String ASSOC_COMMAND_DESCRIPTION = "Manually associate the peripheral to the descriptor.\n" + ASSOCIATE_USAGE_MESSAGE; //$NON-NLS-1$
  private static final String[] ASSOC_COMMAND_PARAMS_DESCR = new String[] {"<PeripheralUID>", "The UID of the peripheral to be associated.", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          "[<DescriptorUID>]", "The UID of the target descriptor.", "-u", "Remove association of peripheral."}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  private final PeripheralAdmin perAdmin;
  private final PeripheralDescriptorCommands descrAdminCommands;

  /**
   * Constructs the peripheral and peripheral descriptor commands.
   * 
   * @param perAdmin
   *          the peripheral admin service.
   */
  public PeripheralAdminCommands(PeripheralAdmin perAdmin) {
    this.perAdmin = perAdmin;
    this.descrAdminCommands = new PeripheralDescriptorCommands(perAdmin);
  }

  /**
   * Method for executing a peripheral admin command.
   * 
   * @param command
   *          the command name.
   * @param params
   *          the command parameters.
   * @param out
   *          the print stream.
   * @return <code>true</code> if the command is a peripheral admin command and <code>false</code> otherwise.
   */
  public boolean executeCommand(String command, String[] params, PrintStream out) {
    // Each branch returns true once the name matches, even when the parameters turn out to be
    // wrong, so the caller stops looking in other command groups.
    if ("list".equals(command) || "ls".equals(command)) { //$NON-NLS-1$ //$NON-NLS-2$
      listCommand(params, out);
      return true;
    }

    if ("details".equals(command) || "d".equals(command)) { //$NON-NLS-1$ //$NON-NLS-2$
      detailsCommand(params, out);
      return true;
    }

    if ("create".equals(command)) { //$NON-NLS-1$
      createPerCommand(params, out);
      return true;
    }

    if ("remove".equals(command) || "rm".equals(command)) { //$NON-NLS-1$ //$NON-NLS-2$
      removePerCommand(params, out);
      return true;
    }

    if ("enable".equals(command) || "en".equals(command)) { //$NON-NLS-1$ //$NON-NLS-2$
      doEnableDisable(true, params, out);
      return true;
    }

    if ("disable".equals(command) || "dis".equals(command)) { //$NON-NLS-1$ //$NON-NLS-2$
      doEnableDisable(false, params, out);
      return true;
    }

    if ("associate".equals(command) || "assoc".equals(command)) { //$NON-NLS-1$ //$NON-NLS-2$
      associatePerCommand(params, out);
      return true;
    }

    // False lets PeripheralCommands offer the same name to the event and driver commands next.
    return false;
  }

  /**
   * Method for filling the provided list with the information about the peripheral admin commands.
   * 
   * @param list
   *          the list in which the commands information will be filled.
   */
  public static void fillCommandInfo(List<CommandInfo> list) {
    list.add(new CommandInfo(LIST_COMMAND_NAMES, LIST_COMMAND_DESCRIPTION, LIST_COMMAND_PARAMS_DESCR));
    list.add(new CommandInfo(DETAILS_COMMAND_NAMES, DETAILS_COMMAND_DESCRIPTION, DETAILS_COMMAND_PARAMS_DESCR));
    list.add(new CommandInfo(CREATE_COMMAND_NAMES, CREATE_COMMAND_DESCRIPTION, CREATE_COMMAND_PARAMS_DESCR));
    list.add(new CommandInfo(REMOVE_COMMAND_NAMES, REMOVE_COMMAND_DESCRIPTION, REMOVE_COMMAND_PARAMS_DESCR));
    list.add(new CommandInfo(ENABLE_COMMAND_NAMES, ENABLE_COMMAND_DESCRIPTION, ENABLE_COMMAND_PARAMS_DESCR));
    list.add(new CommandInfo(DISABLE_COMMAND_NAMES, DISABLE_COMMAND_DESCRIPTION, DISABLE_COMMAND_PARAMS_DESCR));
    list.add(new CommandInfo(ASSOC_COMMAND_NAMES, ASSOC_COMMAND_DESCRIPTION, ASSOC_COMMAND_PARAMS_DESCR));
  }

  /***************************************************************************************************
   ******************************************* List command ******************************************
   **************************************************************************************************/

  /**
   * Method for describing the list peripherals command.
   * 
   * @param params
   *          the command parameters.
   * @param systemOut
   *          the output stream.
   */
  private void listCommand(String[] params, PrintStream systemOut) {
    String filterString = null;
    boolean listPeripherals = false;
    boolean listDescriptors = false;

    // Flags may appear in any position and in any case. The first other argument becomes the
    // filter; later ones are reported and dropped.
    for (int p = 0; p < params.length; p++) {
      if ("-d".equalsIgnoreCase(params[p])) { //$NON-NLS-1$
        listDescriptors = true;
        continue;
      }
      if ("-p".equalsIgnoreCase(params[p])) { //$NON-NLS-1$
        listPeripherals = true;
        continue;
      }
      if (filterString == null) {
        filterString = params[p];
        continue;
      }
      systemOut.println("Argument " + params[p] + " ignored. For more detailed filtering, use LDAP syntax."); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // if no type is selected, list peripherals
    if (!listPeripherals && !listDescriptors) {
      listPeripherals = true;
    }

    // Descriptors are listed before peripherals when both -d and -p are given.
    if (listDescriptors) {
      descrAdminCommands.listDescrCommand(filterString, systemOut);
    }

    if (!listPeripherals) {
      return;
    }

    // create the filter string
    boolean hideNotAssociated = false;
    // Any failure reading the property leaves unassociated peripherals visible, since listing
    // should not fail over a configuration lookup.
    try {
      hideNotAssociated = new SecurityUtil(false).getBooleanProperty(PERIPHERAL_HIDE_NOT_ASSOCIATED);
    } catch (Exception e) {
    }
    if (filterString != null) {
      try {
        // A string that parses as an LDAP filter is passed on in its normalized form. Anything
        // else is treated as a UID fragment, so "abc" becomes (peripheral.UID=*abc*).
        Filter f = Activator.getContext().createFilter(filterString);
        filterString = f.toString();
      } catch (InvalidSyntaxException e) {
        filterString = "(peripheral.UID=*" + filterString + "*)"; //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    if (hideNotAssociated) {
      if (filterString != null) {
        // Wraps the user filter in an AND with a negated status test, so "(x=1)" becomes
        // "(&(x=1)(!(peripheral.status=2)))". This code treats status 2 as not associated.
        filterString = "(&" + filterString + "(!(" + PERIPHERAL_STATUS + "=" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Peripheral.STATUS_NOT_ASSOCIATED + ")))"; //$NON-NLS-1$
      } else {
        filterString = "(!(" + PERIPHERAL_STATUS + "=" + //$NON-NLS-1$ //$NON-NLS-2$
            Peripheral.STATUS_NOT_ASSOCIATED + "))"; //$NON-NLS-1$
      }
    }

    // list the peripherals
    Peripheral[] peripherals = perAdmin.getPeripherals(filterString);
    // A null or empty result is reported the same way.
    if (peripherals == null || peripherals.length == 0) {
      systemOut.println("No peripherals"); //$NON-NLS-1$
      return;
    }

    // The buffer is reset and written out on each pass but is never filled here, so writeTo adds
    // no output. The only checked exception it covers is the IOException from writeTo.
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream(4096);
    printPeripheralShortInfo("Peripheral UID", "Name", "Status", systemOut); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    try {
      PCommandsUtils.printChars(systemOut, '-', 100, true);
      for (int i = 0; i < peripherals.length; i++) {
        byteArray.reset();

        printPeripheralShortInfo(peripherals[i].getUID(), peripherals[i].getName(), PeripheralCommandsUtils
            .getPeripheralStatus(peripherals[i].getStatus()), systemOut);

        // print the values from the byte array
        byteArray.writeTo(systemOut);
      }
      PCommandsUtils.printChars(systemOut, '-', 100, true);
    } catch (IOException ioe) {
    }
  }

  /***************************************************************************************************
   ****************************************** Details Command ****************************************
   **************************************************************************************************/

  /**
   * Method for describing the details command.
   * 
   * @param params
   *          the command parameters.
   * @param systemOut
   *          the output stream.
   */
  private void detailsCommand(String[] params, PrintStream systemOut) {
    boolean detailPeripheral = false;
    boolean detailDescriptor = false;
    String entityUID = null;

    // Parsing matches listCommand: flags in any order, first other argument is the UID, extra ones
    // ignored with a notice.
    for (int p = 0; p < params.length; p++) {
      if ("-d".equalsIgnoreCase(params[p])) { //$NON-NLS-1$
        detailDescriptor = true;
        continue;
      }
      if ("-p".equalsIgnoreCase(params[p])) { //$NON-NLS-1$
        detailPeripheral = true;
        continue;
      }
      if (entityUID == null) {
        entityUID = params[p];
        continue;
      }
      systemOut.println("Argument " + params[p] + " ignored. Type \"details ?\" to see command usage."); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // if no type is selected, show peripheral details
    if (!detailDescriptor && !detailPeripheral) {
      detailPeripheral = true;
    }

    if (detailDescriptor) {
      if (entityUID == null) {
        // Unlike listCommand, this path and the peripheral path below do not check for a null
        // array.
        PeripheralDescriptor[] descriptors = perAdmin.getDescriptors();
        if (descriptors.length > 0) {
          PCommandsUtils.printChars(systemOut, '-', 100, true);
          for (int i = 0; i < descriptors.length; i++) {
            descrAdminCommands.printPeripheralDescritorInfo(descriptors[i], systemOut);
            PCommandsUtils.printChars(systemOut, '-', 100, true);
          }
        } else {
          systemOut.println("No descriptors."); //$NON-NLS-1$
        }
      } else {
        PeripheralDescriptor descriptor = perAdmin.getDescriptor(entityUID);
        if (descriptor != null) {
          systemOut.println("Descriptor(s):"); //$NON-NLS-1$
          PCommandsUtils.printChars(systemOut, '-', 100, true);
          descrAdminCommands.printPeripheralDescritorInfo(descriptor, systemOut);
          PCommandsUtils.printChars(systemOut, '-', 100, true);
        } else {
          // When both -d and -p were given, a miss on one side is not reported, because the UID is
          // expected to name only one kind of entity.
          if (!(detailDescriptor && detailPeripheral)) {
            systemOut.println("Descriptor " + entityUID + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
      }
    }
    if (detailPeripheral) {
      if (entityUID == null) {
        Peripheral[] peripherals = perAdmin.getPeripherals(null);
        if (peripherals.length > 0) {
          PCommandsUtils.printChars(systemOut, '-', 100, true);
          for (int i = 0; i < peripherals.length; i++) {
            printPeripheralInfo(peripherals[i], systemOut);
            PCommandsUtils.printChars(systemOut, '-', 100, true);
          }
        } else {
          systemOut.println("No peripherals."); //$NON-NLS-1$
        }
      } else {
        Peripheral peripheral = perAdmin.getPeripheral(entityUID);
        if (peripheral != null) {
          systemOut.println("Peripheral(s):"); //$NON-NLS-1$
          PCommandsUtils.printChars(systemOut, '-', 100, true);
          printPeripheralInfo(peripheral, systemOut);
          PCommandsUtils.printChars(systemOut, '-', 100, true);
        } else {
          if (!(detailDescriptor && detailPeripheral)) {
            systemOut.println("Peripheral " + entityUID + " not found."); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
      }
    }
  }

  /***************************************************************************************************
   ****************************************** Create Peripheral Command ******************************
   **************************************************************************************************/

  /**
   * Method for describing the create peripheral command.
   * 
   * @param params
   *          the command parameters.
   * @param systemOut
   *          the output stream.
   */
  private void createPerCommand(String[] params, PrintStream systemOut) {
    // Only params[0] and params[1] are read. Any later arguments are silently ignored.
    if ((null == params) || (0 == params.length)) {
      systemOut.println("Usage: create <UID> <key1>=<val1>,<key2>=<val2>,..."); //$NON-NLS-1$
      return;
    }

    String uid = params[0];

    // check if such peripheral already exists
    Peripheral[] peripherals = perAdmin.getPeripherals("(peripheral.uid=" + escapeFilterValue(uid) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    if (peripherals != null && peripherals.length > 0) {
      systemOut.println("Peripheral " + uid + " already exists"); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }

    Map<String, String> properties = new HashMap<String, String>();
    if (params.length > 1) {
      StringTokenizer tok = new StringTokenizer(params[1], ","); //$NON-NLS-1$
      while (tok.hasMoreTokens()) {
        // A pair is kept only if it has exactly one '=' with text on both sides. "a=b=c", "a=" and
        // "=b" are dropped silently, and a repeated key keeps its last value.
        StringTokenizer perTok = new StringTokenizer(tok.nextToken().trim(), "="); //$NON-NLS-1$
        if (perTok.countTokens() == 2) {
          properties.put(perTok.nextToken().trim(), perTok.nextToken().trim());
        }
      }
    }
    // The existence check and the add are two separate calls, so nothing here stops another caller
    // from adding the same UID in between.
    perAdmin.addPeripheral(uid, properties, null);
    systemOut.println("Peripheral " + uid + " created successfully"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /***************************************************************************************************
   ***************************************** Remove Peripheral Command *******************************
   **************************************************************************************************/

  /**
   * Method for describing the remove peripheral command.
   * 
   * @param params
   *          the command parameters.
   * @param systemOut
   *          the output stream.
   */
  private void removePerCommand(String[] params, PrintStream systemOut) {
    if ((null == params) || (0 == params.length)) {
      systemOut.println("Usage: remove <UID>"); //$NON-NLS-1$
      return;
    }
    String uid = params[0];

    // check if such peripheral exists
    Peripheral[] peripherals = perAdmin.getPeripherals("(peripheral.uid=" + escapeFilterValue(uid) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    if (peripherals == null || peripherals.length == 0) {
      systemOut.println("Peripheral " + uid + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }
    perAdmin.removePeripheral(uid);
    systemOut.println("Peripheral " + uid + " removed successfully"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /***************************************************************************************************
   ********************************************* Enable/Disable Command ******************************
   **************************************************************************************************/

  /**
   * Method for describing the enable and disable peripheral and descriptor commands.
   * 
   * @param enable
   *          <code>true</code> if the peripheral or the descriptor will be enabled and <code>false</code> otherwise.
   * @param params
   *          the command parameters.
   * @param systemOut
   *          the output stream.
   */
  private void doEnableDisable(boolean enable, String[] params, PrintStream systemOut) {
    // The prefix is joined with "able" to form both command words in messages: "en"+"able",
    // "dis"+"able".
    String actionPrefix = enable ? "en" : "dis"; //$NON-NLS-1$ //$NON-NLS-2$

    boolean isPer = false;
    boolean isDescr = false;
    String entityUID = null;

    // Unlike list and details, a null params array is tolerated here and leads to the usage
    // message.
    for (int p = 0; (params != null) && (p < params.length); p++) {
      if ("-d".equalsIgnoreCase(params[p])) { //$NON-NLS-1$
        isDescr = true;
        continue;
      }
      if ("-p".equalsIgnoreCase(params[p])) { //$NON-NLS-1$
        isPer = true;
        continue;
      }
      if (entityUID == null) {
        entityUID = params[p];
        continue;
      }

      systemOut.println("Argument " + params[p] + //$NON-NLS-1$ 
          " ignored. Type \"" + actionPrefix + "able ?\" to see command usage."); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (null == entityUID) {
      systemOut.println("Usage: " + actionPrefix + "able [-p | -d] <UID>"); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }
    
    // if no type is selected, enable or disable both the peripheral and the descriptor with that UID
    if (!isPer && !isDescr) {
      isPer = true;
      isDescr = true;
    }

    if (isPer) {
      Peripheral peripheral = perAdmin.getPeripheral(entityUID);
      if (peripheral != null) {
        // change the state only if the peripheral is not already in the requested state (6 is disabled)
        if ((peripheral.getStatus() == Peripheral.STATUS_DISABLED) == enable) {
          peripheral.setEnabled(enable);
          systemOut.println("Peripheral " + entityUID + " " + actionPrefix + "abled successfully"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
          systemOut.println("Peripheral " + entityUID + " already " + actionPrefix + "abled"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      } else {
        systemOut.println("Peripheral " + entityUID + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    if (isDescr) {
      PeripheralDescriptor pd = perAdmin.getDescriptor(entityUID);
      if (pd != null) {
        // The descriptor's enabled flag is asked of the admin, not of the descriptor object.
        if (enable != perAdmin.isDescriptorEnabled(entityUID)) {
          perAdmin.setDescriptorEnabled(entityUID, enable);
          systemOut
              .println("Descriptor " + entityUID + " " + actionPrefix + "abled successfully"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
          systemOut.println("Descriptor " + entityUID + " already " + actionPrefix + "abled");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

      } else {
        systemOut.println("Descriptor " + entityUID + " not found"); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /***************************************************************************************************
   ***************************************************** associate command ***************************
   **************************************************************************************************/

  /**
   * Method for describing the associate command.
   * 
   * @param params
   *          the command parameters.
   * @param systemOut
   *          the output stream.
   */
  private void associatePerCommand(String[] params, PrintStream systemOut) {
    boolean unset = false;
    String pUID = null;
    String dUID = null;

    // Exactly two arguments are required in every form: "<per> <descr>", "-u <per>" or "<per> -u".
    if ((null == params) || (2 != params.length)) {
      systemOut.println("Incorrect arguments. Type \"associate ?\" to see command usage."); //$NON-NLS-1$
      return;
    }
    if ("-u".equalsIgnoreCase(params[0])) { //$NON-NLS-1$
      unset = true;
      pUID = params[1];
    } else {
      // A trailing -u also means unset, with the UID taken from the first argument.
      if ("-u".equalsIgnoreCase(params[1])) { //$NON-NLS-1$
        unset = true;
      }
      pUID = params[0];
    }

    Peripheral per = perAdmin.getPeripheral(pUID);
    if (per == null) {
      systemOut.println("Peripheral " + pUID + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
      return;
    }

    if (unset) {
      perAdmin.associatePeripheral(per, null);
      systemOut.println("Peripheral " + per.getUID() + " is now not associated"); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      dUID = params[1];
      PeripheralDescriptor descr = perAdmin.getDescriptor(dUID);
      if (descr == null) {
        systemOut.println("Descriptor " + dUID + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        perAdmin.associatePeripheral(per, descr);
        systemOut.println("Peripheral " + per.getUID() + //$NON-NLS-1$ 
            " is now associated to Descriptor " + per.getDescriptor().getUID()); //$NON-NLS-1$
      }
    }
  }

  /***************************************************************************************************
   ****************************************** Common Functions ***************************************
   **************************************************************************************************/

  /**
   * Escapes the characters that have a special meaning in an LDAP filter value.
   * 
   * @param value
   *          the value to be escaped.
   * @return the escaped value.
   */
  private static String escapeFilterValue(String value) {
    // Only backslash, '*', '(' and ')' get a backslash before them, so "a*b" becomes "a\*b". The
    // backslash itself is escaped too, so existing escapes are not misread.
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '*' || c == '(' || c == ')') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Method for showing the details of the provided peripheral.
   * 
   * @param peripheral
   *          the peripheral.
   * @param out
   *          the output stream.
   */
  private static void printPeripheralInfo(Peripheral peripheral, PrintStream out) {
    // Offset 0 prints the block without indentation. Nullable fields are passed through as null
    // and left to printPropertyInfo to handle.
    int offset = 0;

    String uid = peripheral.getUID();
    PeripheralCommandsUtils.printPropertyInfo("UID", uid, true, out, 30, offset); //$NON-NLS-1$

    String persID = peripheral.getPersistentID();
    PeripheralCommandsUtils.printPropertyInfo("Persistent ID", persID, true, out, 30, offset); //$NON-NLS-1$

    String name = peripheral.getName();
    PeripheralCommandsUtils.printPropertyInfo("Name", name, true, out, 30, offset); //$NON-NLS-1$

    String status = PeripheralCommandsUtils.getPeripheralStatus(peripheral.getStatus());
    PeripheralCommandsUtils.printPropertyInfo("Status", status, true, out, 30, offset); //$NON-NLS-1$

    PeripheralDescriptor descriptor = peripheral.getDescriptor();
    String descriptorUID = descriptor == null ? null : descriptor.getUID();
    PeripheralCommandsUtils.printPropertyInfo("Descriptor", descriptorUID, true, out, 30, offset); //$NON-NLS-1$

    Object peer = peripheral.getPeer();
    String peerString = peer == null ? null : peer.toString();
    PeripheralCommandsUtils.printPropertyInfo("Peer", peerString, true, out, 30, offset); //$NON-NLS-1$

    PeripheralError err = peripheral.getError();
    if (err != null) {
      String errorCode = PeripheralCommandsUtils.getPeripheralError(err.getCode());
      PeripheralCommandsUtils.printErrorInfo(err, out, "PeripheralError", errorCode, offset); //$NON-NLS-1$
    } else {
      PeripheralCommandsUtils.printPropertyInfo("PeripheralError", null, true, out, 30, offset); //$NON-NLS-1$
    }
    String deviceType = peripheral.getType();
    PeripheralCommandsUtils.printPropertyInfo("Type", deviceType, true, out, 30, offset); //$NON-NLS-1$

    String vendor = peripheral.getVendor();
    PeripheralCommandsUtils.printPropertyInfo("Vendor", vendor, true, out, 30, offset); //$NON-NLS-1$

    String version = peripheral.getVersion();
    PeripheralCommandsUtils.printPropertyInfo("Version", version, true, out, 30, offset); //$NON-NLS-1$

    String deviceModel = peripheral.getModel();
    PeripheralCommandsUtils.printPropertyInfo("Model", deviceModel, true, out, 30, offset); //$NON-NLS-1$

    String configuredPID = peripheral.getConfiguredPID();
    PeripheralCommandsUtils.printPropertyInfo("ConfiguredPID", configuredPID, true, out, 30, offset); //$NON-NLS-1$
    
    String interfaceType = PeripheralCommandsUtils.getInterfaceTypeName(peripheral.getInterface());
    PeripheralCommandsUtils.printPropertyInfo("Interface", interfaceType, true, out, 30, offset); //$NON-NLS-1$

    Map specProps = peripheral.getSpecificProperties();
    PeripheralCommandsUtils.printProperties("Specific Properties", specProps, offset, out, SPECIFIC_PROPS_LENGTH); //$NON-NLS-1$

    Map matchProps = peripheral.getProperties();
    PeripheralCommandsUtils.printProperties("Interface Properties", matchProps, offset, out, PROPERTIES_LENGTH); //$NON-NLS-1$

  }

  /**
   * Method for printing the principal information of the provided peripheral.
   * 
   * @param uid
   *          the peripheral UID.
   * @param name
   *          the peripheral name.
   * @param status
   *          the peripheral status.
   * @param out
   *          the output stream.
   */
  private static void printPeripheralShortInfo(String uid, String name, String status, PrintStream out) {
    int offset = 0;
    // Status is fed through length(), so it must not be null. The width 100 - status.length()
    // keeps the status column ending at column 100, matching the separator lines.
    PeripheralCommandsUtils.printPropertyInfo(uid + "(" + name + ")", status, true, out, 100 - status.length(), offset); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
