package com.zalnoren.mbs.impl.services.peripheral.commands;

import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * The peripheral commands.
 */
public class PeripheralCommands implements PluggableCommands {

  private final PeripheralAdminCommands perAdminCommands;
  private final PeripheralEventCommands eventCommands;
  private final DriverCommands driverCommands;
  private CommandInfo[] commandsInfo;

  /** The commands group name. */
  public static final String PERIPHERAL_COMMANDS_GROUP = "per"; //$NON-NLS-1$

  /** The group help message. */
  public static final String GROUP_HELP_MESSAGE = "Holds the Peripheral commands."; //$NON-NLS-1$

  /**
   * Constructs the peripheral commands.
   * 
   * @param perAdmin
   *          the peripheral admin service.
   * @param bc
   *          the bundle context.
   */
  public PeripheralCommands(PeripheralAdmin perAdmin, BundleContext bc) {
    this.perAdminCommands = new PeripheralAdminCommands(perAdmin);
    this.eventCommands = new PeripheralEventCommands(bc);
    this.driverCommands = new DriverCommands(perAdmin);
    commandsInfo = null;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
   */
  public String getGroupName() {
    return PERIPHERAL_COMMANDS_GROUP;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
   */
  public String getGroupHelpMessage() {
    return GROUP_HELP_MESSAGE;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String, java.lang.String[], java.io.PrintStream)
   */
  public void executeCommand(String command, String[] params, PrintStream out) {
    // first try to execute as peripheral admin command
    if (this.perAdminCommands.executeCommand(command, params, out)) {
      return;
    }
    // then try to execute as event command
    if (this.eventCommands.executeCommand(command, params, out)) {
      return;
    }
    // then try to execute as driver command
    if (this.driverCommands.executeCommand(command, params, out)) {
      return;
    }
    
    // not found
    out.println("No such command : " + command); //$NON-NLS-1$
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
   */
  public CommandInfo[] getCommandsInfo() {
    // The array is built once and cached. Calling this from more than one thread at once can build
    // it twice, and each call returns the same array instance.
    if (this.commandsInfo == null) {
      ArrayList commandsInfoList = new ArrayList(3);
      fillCommandInfo(commandsInfoList);
      this.commandsInfo = new CommandInfo[commandsInfoList.size()];
      commandsInfoList.toArray(this.commandsInfo);
    }

    return commandsInfo;
  }

  /**
   * Method for filling the provided list with the commands information.
   * 
   * @param list
   *          the list in which the commands information will be filled.
   */
  private static void fillCommandInfo(List list) {
    // The order here sets the order in which commands appear in help.
    PeripheralAdminCommands.fillCommandInfo(list);
    PeripheralEventCommands.fillCommandInfo(list);
    DriverCommands.fillCommandInfo(list);
  }
}
