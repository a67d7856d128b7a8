/*
 * Serves the "zigbee" console command group by sending each command name to the command set that
 * declared it. The sets are built lazily, on the first getCommandsInfo or executeCommand call,
 * into a map from name to set and a flat list of CommandInfo. executeCommand then looks the name
 * up and runs it, and prints any failure to the caller's stream instead of throwing. The bundle
 * context, metadata service and connection tracker given to the constructor are handed on to the
 * sets. clean is passed on to the three sets kept in fields.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.impl.services.zigbee.commands.sets.CoordinatorConnectionCommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.sets.GroupCommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.sets.NodeDiscoveryServiceCommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.sets.TransmitServiceCommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.sets.XMLParserCommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.sets.ZCLMetaDataCommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.sets.ZigBeeDeviceCommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.sets.ZigBeeEventsCommandSet;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * A Commands implementation of the PluggableCommands interface.
 */
class Commands implements PluggableCommands {

	/**
	 * The name of our PluggableCommands.
	 */
	private static final String NAME = "zigbee";

	/**
	 * The description of our PluggableCommands.
	 */
	private static final String DESCRIPTION = "Zigbee related commands.";

	/**
	 * The bundle context we will use.
	 */
	private final BundleContext bc;
	
	/**
	 * The meta data service we will use.
	 */
	private final ZCLMetaDataService zclMD;
	
	/**
	 * The connection tracker used to track the availability of connections.
	 */
	private final ConnectionTracker ccTracker;

	/**
	 * Created first in initCommands and passed into most of the later sets, so it must exist
	 * before they are constructed.
	 */
	private CoordinatorConnectionCommandSet ccc;

	/**
	 * Null until initCommands has run, and set back to null by executeCommand when that run fails.
	 * Non-null therefore means the sets were built. Every name of every CommandInfo maps to the
	 * set that owns it.
	 */
	private Map/*<String, CommandSet>*/ commandNameToCommand;

	/**
	 * CommandInfo objects of all sets, in the order the sets were added; getCommandsInfo copies
	 * this list.
	 */
	private List/*<CommandInfo>*/ commandInfos;
	/**
	 * Kept, with zdc, only so that clean can reach these sets.
	 */
	private ZigBeeEventsCommandSet zec;
	private ZigBeeDeviceCommandSet zdc;

	/**
	 * Creates this pluggable command instance.
	 * 
	 * @param bc
	 *            a BundleContext object.
	 */
	public Commands(BundleContext bc, ZCLMetaDataService zclMetaData, ConnectionTracker ccTracker) {
		this.bc = bc;
		this.zclMD = zclMetaData;
		this.ccTracker = ccTracker;
	}

	// PluggableCommands

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
	 */
	public String getGroupName() {
		return NAME;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
	 */
	public String getGroupHelpMessage() {
		return DESCRIPTION;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
	 */
	public CommandInfo[] getCommandsInfo() {
		// Builds the sets on the first call, so commandInfos is non-null before it is copied.
		this.initCommands();
		
		CommandInfo[] commandsInfo = new CommandInfo[this.commandInfos.size()];
		return (CommandInfo[])this.commandInfos.toArray(commandsInfo);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String,
	 *      java.lang.String[], java.io.PrintStream)
	 */
	public void executeCommand(String command, String[] params, PrintStream writer) {
		// Set construction happens here on first use. A RuntimeException, including the
		// duplicate-name error from addCommandSet, is written to the stream instead of reaching
		// the caller.
		try {
			this.initCommands();
		} catch (RuntimeException e) {
			/*
			 * We haven't finished initializing; print the exception to the
			 * command line instead of swallowing it.
			 */
			this.commandNameToCommand = null;
			writer.println("Exception while initing commands: ");
			e.printStackTrace(writer);
			return;
		}
		
		// Lookup is by exact string, case included, because HashMap compares keys with equals.
		CommandSet commandObj = (CommandSet)this.commandNameToCommand.get(command);
		if (null == commandObj) {
			writer.println("The command is not supported: " + command);
			return;
		}
		
		// Catching Throwable keeps an error inside one set on the output stream and out of the
		// caller of the pluggable-commands service.
		try {
			commandObj.executeCommand(command, params, writer);
		} catch (Throwable t) {
			writer.println("An unexpected error occured!");
			t.printStackTrace(writer);
		}
	}
	
	private void initCommands() {
		// Makes construction happen once. After a failed run the map is nulled, so the next call
		// rebuilds every set from scratch.
		if (null != this.commandNameToCommand) {
			return;
		}

		// Both collections are fresh objects, so a rebuild does not keep entries from an earlier
		// failed attempt.
		this.commandNameToCommand = new HashMap();
		this.commandInfos = new ArrayList();
		/*
		 * Add device set commands.
		 */
		this.addCommandSet(this.ccc = new CoordinatorConnectionCommandSet(this.ccTracker));
		this.addCommandSet(new NodeDiscoveryServiceCommandSet(this.bc, this.ccc, this.zclMD));
		this.addCommandSet(this.zdc = new ZigBeeDeviceCommandSet(this.bc, this.ccc, this.zclMD));
		this.addCommandSet(new ZCLMetaDataCommandSet(this.zclMD));
		this.addCommandSet(new TransmitServiceCommandSet(this.bc, this.ccc, this.zclMD));
		this.addCommandSet(this.zec = new ZigBeeEventsCommandSet(this.bc, this.zclMD));
		this.addCommandSet(new GroupCommandSet(this.ccc, this.zclMD));
		this.addCommandSet(new XMLParserCommandSet(this.bc, this.ccc, this.zclMD));
	}

	/**
	 * Adds the command set
	 * 
	 * @param commandSet
	 */
	private void addCommandSet(CommandSet commandSet) {
		// A CommandInfo may carry several names; for example, if one info lists two names, both
		// keys point to this same set.
		CommandInfo[] infos = commandSet.getCommandsInfo();
		for (int i = 0; i < infos.length; i++) {
			String[] commandNames = infos[i].getNames();
			for (int j = 0; j < commandNames.length; j++) {
				// A name repeated inside the same set also throws. Names this set already put stay
				// in the map, because only executeCommand nulls it afterwards.
				if (this.commandNameToCommand.get(commandNames[j]) != null) {
					throw new RuntimeException("Duplicate command name! " + commandNames[j]);
				}
				this.commandNameToCommand.put(commandNames[j], commandSet);
			}
		}
		
		// The infos are appended only after all of their names were accepted.
		this.commandInfos.addAll(Arrays.asList(infos));
	}

	/**
	 * Cleans the command.
	 */
	public void clean() {
		// Each set is cleaned only if initCommands created it; zec and zdc go first and ccc goes
		// last.
		if (this.zec != null) {
			this.zec.clean();
		}
		
		if (this.zdc != null) {
			this.zdc.clean();
		}
		
		if (this.ccc != null) {
			this.ccc.clean();
		}
	}
}
