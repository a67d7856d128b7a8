package com.zalnoren.mbs.impl.services.zigbee.commands.sets;

import com.zalnoren.mbs.impl.services.zigbee.commands.CommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.ConnectionTracker;
import com.zalnoren.mbs.impl.services.zigbee.commands.MessageBuilder;
import com.zalnoren.mbs.impl.services.zigbee.commands.Parser;
import com.zalnoren.mbs.impl.services.zigbee.commands.Util;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.CoordinatorInterface;
import com.zalnoren.mbs.services.zigbee.EndpointManager;
import com.zalnoren.mbs.services.zigbee.RSSIListener;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The class contains all commands that are related to the coordinator
 * connections and to the currently active connection.
 */
public class CoordinatorConnectionCommandSet implements CommandSet {
	// COMMANDS' NAMES
	public final static String[] COMMAND_NAMES_LIST_CONNECTIONS = new String[]{"listConnections", "lc"};
	public final static String[] COMMAND_NAMES_INFO_CONNECTION = new String[]{"infoConnection", "ic"};
	public final static String[] COMMAND_NAMES_SELECT_CONNECTION = new String[]{"selectConnection", "sc"};
	public final static String[] COMMAND_NAMES_PRINT_CHANNEL = new String[]{"printChannel", "pch"};
	public final static String[] COMMAND_NAMES_SWITCH_CHANNEL = new String[]{"switchChannel", "sch"};
	public final static String[] COMMAND_NAMES_LIST_ENDPOINTS = new String[]{"listEndpoints", "le"};
	public final static String[] COMMAND_NAMES_SET_ENDPOINT = new String[]{"setEndpoint", "se"};
	public final static String[] COMMAND_NAMES_GET_ENDPOINT = new String[]{"getEndpoint", "ge"};
	public final static String[] COMMAND_NAMES_RESET = new String[]{"reset", "rs"};

	private final CommandInfo[] infos = new CommandInfo[] {
			new CommandInfo(COMMAND_NAMES_LIST_CONNECTIONS,
					"Lists all available coordinator connections.",
					null), //no args
			new CommandInfo(COMMAND_NAMES_INFO_CONNECTION,
					"Print the info of the selected coordinator connection or the one with the specified index.",
					new String[]{"[index]", "The index of the connection whose information you wish to view."}),
			new CommandInfo(COMMAND_NAMES_SELECT_CONNECTION,
					"Selects a coordinator connection. Most commands require a selected connection.",
					new String[]{"index", "The index of the connection to be selected."}),
			new CommandInfo(COMMAND_NAMES_PRINT_CHANNEL,
					"Prints the current ZigBee channel of selected coordinator connection.",
					new String[]{"index", "The index of the connection to be selected."}),
			new CommandInfo(COMMAND_NAMES_LIST_ENDPOINTS,
					"Prints current active configurable endpoints.",
					new String[]{"index", "The index of the connection to be selected."}),
			new CommandInfo(COMMAND_NAMES_SET_ENDPOINT,
					"Activate or deactivate selected configurable endpoint.",
					new String[]{
							"index", "The index of the connection to be selected.",
							"[endpoint]", "The endpoint identifier.",
							"[state]", "The state of endpoint. True for active; false otherwise."}),
			new CommandInfo(COMMAND_NAMES_GET_ENDPOINT,
					"Prints the state of configurable endpoint.",
					new String[]{
							"index", "The index of the connection to be selected.",
							"[endpoint]", "The endpoint identifier."}),
			new CommandInfo(COMMAND_NAMES_SWITCH_CHANNEL,
					"Switch the current ZigBee channel of selected coordinator connection with the provided channel. If channel is not specified it will be search for the best channel with a small background noise.",
					new String[]{
							"index", "The index of the connection to be selected.",
							"[channel]",	"The index of new ZigBee channel, must be between 11-26 including. If channel is not specifiedit will be search for the best channel with small background noise."
					}),
			new CommandInfo(new String[]{"cleanBindingTable","cl"},
					"Cleans the binding table of the requested coordinator.",
					new String[] {"index", "The index of the connection to be selected. If missing, the currently active connection is used."}),
			new CommandInfo(COMMAND_NAMES_RESET,
					"Resets current coordinator connection. If reset command is invoked with -hard flag, this will reset to factory defaults, otherwise will perform soft reset.",
					new String[]{
					"index", "The index of the connection to be selected.",
					"[-hard]", "Flag indicates to reset to factory default. Hard reset.",
					"[-nostart]", "Flag indicates to NOT starting a new PAN with OSGi configuration." }),
			new CommandInfo(
					new String[]{
							"lqi"
					},
					"Prints a device's neighbor table.",
					new String[]{"id/IEEE address","The identifier of the zigbee device from the list of discovered devices or IEEE address of the device to whome a LQI request will be send."}
			),
			new CommandInfo(
					new String[]{
							"rssi"
					},
					"Manages RSSI listeners. With no arguments - lists indexes of RSSI listeners.",
					new String[]{"[-a]", "Indicates that RSSI listener will be added.",
							"[-r]", "Indicates that RSSI listener will be removed.",
							"[index],", "The index of the listener that should be removed."}
			) };

	/** The ConnectionTracker that will be used for obtaining the proper
	 * coordinator connection (specified by passing in the command) */
	private final ConnectionTracker ccTracker;

	/** The map stores the coordinator connections, using the index they have
	 * when they are displayed with 'list connections' command as a key. */
	private final Map activeCCs;

	/** The currently active coordinator connection. All commands are invoked on
	 * it.*/
	private CoordinatorConnection activeCC;

	/** The map stores the RSSI listeners, using the index they have when they are displayed with the 'rssi' command as a key. */
	private final Map<Integer, RSSIListener> listeners = new HashMap<Integer, RSSIListener>();

	/** The index of every new RSSI listener, when is added.*/
	private int index = 1;


	/**
	 * Creates new CoordinatorConnectionCommandSet instance.
	 * 
	 * @param ccTracker
	 *            The ConnectionTracker that will be used for obtaining the
	 *            proper coordinator connection (specified by passing in the
	 *            command)
	 */
	public CoordinatorConnectionCommandSet(ConnectionTracker ccTracker) {
		this.ccTracker = ccTracker;
		// The tracker is given this set as its callback before the index map is created, so any
		// callback that runs during registration sees activeCCs still null.
		ccTracker.setCallback(this);
		activeCCs = new HashMap();
  }

	@Override
	public CommandInfo[] getCommandsInfo() {
		return infos;
	}
	
	/**
	 * Returns the selected coordinator connection.
	 * 
	 * @return The selected coordinator connection. If more than one connection is available,
	 * "listConnections" command has to be issued first to list
	 * all available connections and then one of them has to be selected using "selectConnection" command. 
	 */
	public CoordinatorConnection getActiveCoordinatorConnection() {
		return activeCC;
	}

	@Override
	public void executeCommand(String command, String[] params, PrintStream writer) {
		// Dispatch is by first letter, and the full name or alias is then matched within each
		// case. A name whose letter has no case, or whose alias is not listed, is ignored without
		// any message.
		switch (command.charAt(0)) {
			case 'c':
					// cleanBindingTable has no name constant, so its names are matched directly,
					// and they must stay in step with its CommandInfo entry.
					if ("cleanBindingTable".equals(command) || "cl".equals(command)) {
						cleanBindingTable(params, writer);
					};
				break;
			case 'g':
					if (Util.contains(COMMAND_NAMES_GET_ENDPOINT, command)) {
						getEndpointState(params, writer);
					}
				break;
			case 'i':
					if (Util.contains(COMMAND_NAMES_INFO_CONNECTION, command)) {
						infoConnection(params, writer);
					}
				break;
			case 'l':
					if (Util.contains(COMMAND_NAMES_LIST_CONNECTIONS, command)) {
						listConnections(params, writer);
					} else if (Util.contains(COMMAND_NAMES_LIST_ENDPOINTS, command)) {
						listActiveEndpoint(params, writer);
					} else if ("lqi".equals(command)) {
						getLQI(params, writer);
					}
				break;
			case 'p':
					if (Util.contains(COMMAND_NAMES_PRINT_CHANNEL, command)) {
						printChannel(params, writer);
					}
				break;
			case 'r':
					if (Util.contains(COMMAND_NAMES_RESET, command)) {
						reset(params, writer);
					} else if ("rssi".equals(command)) {
						rssi(params, writer);
					}
				break;
			case 's':
					if (Util.contains(COMMAND_NAMES_SELECT_CONNECTION, command)) {
						selectConnection(params, writer);
					} else if (Util.contains(COMMAND_NAMES_SWITCH_CHANNEL, command)) {
						switchChannel(params, writer);
					} else if (Util.contains(COMMAND_NAMES_SET_ENDPOINT, command)) {
						setEndpointState(params, writer);
					}
				break;
		}
	}

	/**
	 * Activate/deactivate a configurable cluster endpoint. The first
	 * parameter is the id of the connection whose endpoint will be
	 * enabled/disabled. This is the index from the "listConnections" command
	 * output. The second parameter is the endpoint id and the third - a boolean
	 * value which specifies if the functionality has to be enabled or
	 * disabled.
	 * 
	 * @param params -
	 *            The index of the CC, id of the endpoint and its state.
	 * @param writer -
	 *            The writer used for output
	 * 
	 * @see #listActiveEndpoint(String[], PrintStream)
	 * @see #getEndpointState(String[], PrintStream)
	 */
	private void setEndpointState(String[] params, PrintStream writer) {
		EndpointManager em = getEndpointManager(params, writer, 2, 3);
		if(em != null) {
			int endpoint = -1;
			try {
				// The endpoint is read from the end of params, so its position is the same whether
				// or not a connection index was given first.
				endpoint = Integer.parseInt(params[params.length-2]);
			} catch (NumberFormatException e) {
				writer.println("Please specify a valid index.");
				return;
			}

			// Only "true" in any letter case activates the endpoint. Any other word, including
			// typos, deactivates it.
			boolean active = "true".equals(params[params.length-1].toLowerCase());
			try {
				if(active) {
					em.activate(endpoint);
				} else {
					em.deactivate(endpoint);
				}
			} catch (IOException e) {
				writer.println(e.getMessage() +":\n" + e.toString());
			}
			// The state is read back from the manager even after an IOException, so the printed
			// state is what the manager reports, not what was requested.
			writer.println("Endpoint " +endpoint +" is " + (em.isActive(endpoint) ? "activated." : "deactivated."));
		}
	}

	/**
	 * Gets current configurable cluster endpoint current state. The first parameter is the id
	 * of the connection whose endpoint will be checked. This is the index from
	 * the "listConnections" command output. The second parameter is the endpoint id.
	 * 
	 * @param params -
	 *            The index of the CC and id of the configurable endpoint
	 * @param writer -
	 *            The writer used for output
	 * 
	 * @see #listActiveEndpoint(String[], PrintStream)
	 * @see #setEndpointState(String[], PrintStream)
	 */
	private void getEndpointState(String[] params, PrintStream writer) {
		EndpointManager em = getEndpointManager(params, writer, 1, 2);
		if(em != null) {
			int endpoint = -1;
			try {
				endpoint = Integer.parseInt(params[params.length-1]);
			} catch (NumberFormatException e) {
				writer.println("Please specify a valid index.");
				return;
			}
			writer.println("Endpoint " +endpoint +" is " + (em.isActive(endpoint) ? "active." : "NOT active."));
		} 
	}

	/**
	 * Prints identifiers of all current active configurable cluster endpoint. The first
	 * parameter is the id of the connection whose active endpoints will be listed.
	 * This is the index from the "listConnections" command output.
	 * 
	 * @param params -
	 *            The index of the CC
	 * @param writer -
	 *            The writer used for output
	 * 
	 * @see #getEndpointState(String[], PrintStream)
	 * @see #setEndpointState(String[], PrintStream)
	 */
	private void listActiveEndpoint(String[] params, PrintStream writer) {
		EndpointManager em = getEndpointManager(params, writer, 0, 1);
		if(em != null) {
			StringBuilder sb = new StringBuilder("Active Endpoints [");
			// An empty array produces "Active Endpoints []".
			int[] activeEndpoints = em.getActivedEndpoints();
			for (int i = 0; i < activeEndpoints.length; i++) {
				if(i>0) {
					sb.append(", ");
				}
				sb.append(activeEndpoints[i]);
			}
			writer.println(sb.append(']'));
		}
	}

	/**
	 * Prints the current ZigBee channel of selected coordinator connection. The first
	 * parameter is the id of the connection whose channel will be printed.
	 * This is the index from the "listConnections" command output.
	 * 
	 * @param params -
	 *            The index of the CC
	 * @param writer -
	 *            The writer used for output
	 */
	private void printChannel(String[] params, PrintStream writer) {
		// At most one param is accepted, and it is the connection index.
		if (!Util.checkParameters(params, writer, 0, 1)) {
			return;
		}
		CoordinatorConnection cc = getActiveConnection(params, writer);
		if (cc != null) {
			try {
				int currentChannel = cc.getCoordinatorInterface().getCurrentChannel();
				writer.println(MessageBuilder.buildSimpleConnectionInfo(cc)
						+" - current ZigBee channel: " +currentChannel);
			} catch (IOException e) {
				writer.println(e.getMessage() +":\n" + e.toString());
			}
		}
	}

	/**
	 * Switches the current ZigBee channel of selected coordinator connection with the provided
	 * one. If new channel is not provided, it will be search for the best channel with small
	 * background noise.
	 * 
	 * @param params -
	 *            The index of the CC and new channel, if provided
	 * @param writer -
	 *            The writer used for output
	 */
	private void switchChannel(String[] params, PrintStream writer) {
		// The connection index is required here. The channel is optional.
		if (!Util.checkParameters(params, writer, 1, 2)) {
			return;
		}
		CoordinatorConnection cc = getActiveConnection(params, writer);
		if (cc != null) {
			// A one-element array gives the anonymous callback a mutable completion flag, and
			// doubles as the monitor that the calling thread waits on.
			final boolean[] callbackSync = new boolean[1];
			CoordinatorInterface.CoordinatorCallback callback = new CoordinatorInterface.CoordinatorCallback() {
				public void success(Object result) {
					// The flag is set and all waiters are notified under the same lock. A
					// completion that arrives before the caller starts waiting is then still seen
					// by the while loop, and is not lost.
					synchronized(callbackSync) {
						callbackSync[0] = true;
						callbackSync.notifyAll();
					}
					// The message is printed after the waiter is released, so it may appear after
					// the command has already returned.
					writer.println("Channel was successfully changed. Current channel: " +result);
				}
				public void failure(int error) {
					synchronized(callbackSync) {
						callbackSync[0] = true;
						callbackSync.notifyAll();
					}
					writer.println("Can't switch channel. Failed with error: " +error);
				}
			};
			try {
				// With two params, the second is the target channel. With only the index, the
				// coordinator chooses the channel itself.
				if(params.length == 2) {
					int channel;
					try {
						// The channel is not range-checked here, and values are passed on as
						// parsed.
						channel = Parser.parseInt(params[1]);
					} catch (NumberFormatException nfe) {
						writer.println("Please specify a valid index.");
						return;
					}
					cc.getCoordinatorInterface().switchChannel(channel, callback);
				} else {
					cc.getCoordinatorInterface().switchChannel(callback);
				}
				// The loop re-checks the flag after every wakeup, so a timeout or spurious wakeup
				// does not end the wait early. The command returns once success or failure has
				// been reported, or when the waiting thread is interrupted.
				synchronized(callbackSync) {
					while (!callbackSync[0]) {
						try {
							// Each wait lasts at most 20000 ms, after which the flag is
							// re-checked. An interrupt restores the thread's interrupt status and
							// ends the wait.
							callbackSync.wait(20000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							writer.println("Interrupted while waiting for the channel switch result.");
							return;
						}
					}
				}
			} catch (IOException e) {
				writer.println(e.getMessage() +":\n" + e.toString());
			}
		}
	}

	/**
	 * Resets current coordinator connection. If reset command is invoked with -hard flag, this
	 * will reset to factory defaults, otherwise will perform soft reset.
	 * 
	 * @param params -
	 *            The index of the CC and flag
	 * @param writer -
	 *            The writer used for output
	 */
	private void reset(String[] params, PrintStream writer) {
		// Between one and three params are accepted: the index, then optional -hard and -nostart
		// flags.
		if (!Util.checkParameters(params, writer, 1, 3)) {
			return;
		}
		CoordinatorConnection cc = getActiveConnection(params, writer);
		if (cc != null) {
			try {
				// A single param is just the connection index, so it means a soft reset.
				if(params.length == 1) {
					cc.getCoordinatorInterface().softReset();
				} else if(params.length == 2 && "-hard".equals(params[1])) {
					// Passing true here is the -hard case without -nostart, where a new PAN is
					// started after the factory reset.
					cc.getCoordinatorInterface().hardReset(true);
				} else if(params.length == 3 && "-hard".equals(params[1]) && "-nostart".equals(params[2])) {
					cc.getCoordinatorInterface().hardReset(false);
				}
			} catch (IOException e) {
				writer.println(e.getMessage() +":\n" + e.toString());
			}
		}
	}

   	/**
	* Gets EndpointManager from selected connection. If passed parsms length is
	* not equal to the max value, the active (selected)
	* connection will be used. The specified parameters are checked and if they are not
	* valid, null value is returned  
	*
	* @param params -
	*            The index of the CC and id of the configurable cluster endpoint
	* @param writer -
	*            The writer used for output
	* @param min -
	*            The minimal number of parameters
	* @param max -
	*            The maximal number of parameters
	* @return -
	*            EndpointManager instance or null if an error occurs
	*/
	private EndpointManager getEndpointManager(String[] params, PrintStream writer, int min, int max) {
		if (!Util.checkParameters(params, writer, min, max)) {
			return null;
		}
		// Connection indexes come first in params, so an explicit index is present only when the
		// full maximum count was given. For setEndpoint, 3 params mean index, endpoint and state,
		// while 2 mean endpoint and state on the selected connection.
		CoordinatorConnection cc = getActiveConnection((params.length == max) ?  params : null, writer);
		if (cc != null) {
			EndpointManager em = cc.getEndpointManager();
			if (em != null) {
				return em;
			}
			 writer.println("EndpointManager is not available for selected CoordinatorConnaction!");
		}
		return null;
	}

	/**
	 * Gets the CoordinatorConnection by the index provided in the parameteres.
	 * If no index is specified, the currently active connection is used.
	 * If the index is not valid, NULL is returned.
	 * 
	 * @param params -
	 *            might be null, zero-length or
	 *            containing the index of the connection whose info is needed
	 * @param writer -
	 *            The writer used for output
	 * @return the specified coordinator connection if such is found, the active
	 *         coordinator connection if is set, or NULL if no connection can be
	 *         obtained
	 */
	private CoordinatorConnection getActiveConnection(String[] params, PrintStream writer) {
		// An empty or null params falls back to the selected connection. A non-empty params always
		// treats its first element as a connection index, even when a later element holds other
		// data.
		if (params != null && params.length != 0) {
			int idx = 0;
			try {
				idx = Parser.parseInt(params[0]);
			} catch (NumberFormatException nfe) {
				writer.println("Please specify a valid index.");
				return null;
			}
			// The index map is filled from the tracker only when it is empty. A cached numbering
			// stays in use until listConnections or reselect rebuilds it, so indexes match the
			// last listing the user saw.
			if (activeCCs.isEmpty()) {
				Object[] services = ccTracker.getServices();
				activeCCs.clear();
				if (services == null) {
					writer.println("No registered coordinator connections found.");
					return null;
				}
				for (int i = 0; i < services.length; i++) {
					// Indexes are 1-based, in the order the tracker returns its services. For
					// example, three services get keys 1, 2 and 3.
					activeCCs.put(new Integer(i+1), services[i]);
				}
			}
			// An index of 0, a negative index or one past the last connection finds no entry, and
			// the lookup yields null.
			CoordinatorConnection cc = (CoordinatorConnection) activeCCs.get(new Integer(idx));
			if (cc == null) { // invalid index for a coordinator connection
				writer.println("Failed to find the coordinator connection with the specified index.");
				return null;
			}
			return cc;
		} else {
			if (activeCC != null) {
				return activeCC;
			} else {
				writer.println("No coordinator connection selected or the selected connection disappeared.");
				return null;
			}
		}
	}

	/**
	 * Displays detailed info about the currently active connection or about
	 * one whose index is given as a parameter.
	 * 
	 * @param params
	 *            Can be null or contain the index of the connection whose
	 *            info is to be displayed
	 * @param writer
	 *            The specified by command writer.
	 */
	private void infoConnection(String[] params, PrintStream writer) {
		if (!Util.checkParameters(params, writer, 0, 1)) {
			return;
		}
		if (params != null && params.length != 0) {
			int idx = 0;
			try {
				idx = Parser.parseInt(params[0]);
			} catch (NumberFormatException nfe) {
				writer.println("Please specify a valid index.");
				return;
			}
			// This repeats the lazy index-map fill of getActiveConnection, so both commands
			// resolve the same index to the same connection.
			if (activeCCs.isEmpty()) {
				Object[] services = ccTracker.getServices();
				activeCCs.clear();
				if (services == null) {
					writer.println("No registered coordinator connections found.");
					return;
				}
				for (int i = 0; i < services.length; i++) {
					activeCCs.put(new Integer(i+1), services[i]);
				}
			}
			CoordinatorConnection cc = (CoordinatorConnection) activeCCs.get(new Integer(idx));
			if (cc == null) { // invalid index for a coordinator connection
				writer.println("Failed to find the coordinator connection with the specified index.");
				return;
			}
			writer.println(MessageBuilder.buildDetailedConnectionString(cc));
		} else {
			if (activeCC != null) {
				writer.println(MessageBuilder.buildDetailedConnectionString(activeCC));
			} else {
				writer.println("No coordinator connection selected or the selected connection disappeared.");
			}
		}
	}

	/**
	 * Lists all available connections.
	 * 
	 * @param params
	 *            The passed params - can be null, but it is not checked
	 * @param writer
	 *            The writer instqance
	 */
	private void listConnections(String[] params, PrintStream writer) {
		// listConnections takes no arguments, and any argument makes checkParameters reject the
		// call.
		if (!Util.checkParameters(params, writer, 0, 0)) {
			return;
		}
		Object[] services = ccTracker.getServices();
		// The cache is cleared before the null check, so when no services are registered, stale
		// indexes do not survive.
		activeCCs.clear();
		if (services == null) {
			writer.println("No registered coordinator connections found.");
			return;
		}
		for (int i = 0; i < services.length; i++) {
			activeCCs.put(new Integer(i+1), services[i]);
		}
		writer.println(MessageBuilder.buildConnectionsString(services));
	}

	/**
	 * Selects a coordinator connection. Most commands are invoked on 
	 * the selected connection.  
	 * 
	 * @param params
	 *            The index of the connection to be selected.
	 * @param writer
	 *            Writer instance.
	 */
	private void selectConnection(String[] params, PrintStream writer) {
		// selectConnection takes exactly one argument, the connection index.
		if (!Util.checkParameters(params, writer, 1, 1)) {
			return;
		}
		int idx = 0;
		try {
			idx = Parser.parseInt(params[0]);
		} catch (NumberFormatException nfe) {
			writer.println("Please specify a valid index.");
			return;
		}
		//keep the previous selection in case the index is not found
		CoordinatorConnection cc = activeCC;
		if (activeCCs.isEmpty()) {
			Object[] services = ccTracker.getServices();
			activeCCs.clear();
			if (services == null) {
				writer.println("No registered coordinator connections found.");
				return;
			}
			for (int i = 0; i < services.length; i++) {
				activeCCs.put(new Integer(i+1), services[i]);
			}
		}
		// An unknown index leaves activeCC null only briefly; the else branch puts the previous
		// value back.
		activeCC = (CoordinatorConnection) activeCCs.get(new Integer(idx));
		if (activeCC != null) {
			writer.println("Successfully selected coordinator connection!");
		} else {
			activeCC = cc;
			writer.println("Failed to find the coordinator connection with the specified index.");
		}
	}
	
	/**
	 * Cleans the binding table of the requested coordinator.
	 * 
	 * @param params
	 * The index of the connection to be selected.
	 * If missing, the currently active connection is selected.
	 * @param writer
	 * Writer instance.
	 */
	private void cleanBindingTable(String[] params, PrintStream writer) {
		// With no index, the selected connection is used.
		if (!Util.checkParameters(params, writer, 0, 1)) {
			return;
		}
		CoordinatorConnection cc = getActiveConnection(params, writer);
		if (cc != null) {
			CoordinatorInterface coordInterface = cc.getCoordinatorInterface();
			try {
				coordInterface.cleanBindingTable();
				writer.println("Binding table successfully cleaned!");
			} catch (IOException e) {
				writer.println("Exception occured while executing the command: "
						+ e.getMessage());
				// The stack trace is written to the command writer, not to the process error
				// stream.
				e.printStackTrace(writer);
			}
		}
	}

	/**
	 * Closes the internal ConnectionTracker.
	 */
	public void clean() {
		// After the tracker is closed, lookups that refill the index map depend on what the closed
		// tracker returns.
		ccTracker.close();
	}

	/**
	 * Resets the active coordinator connection and empties the cache
	 * of the coordinator connections, but DOESN'T reset the connection
	 * references in the ConnectionTracker. 
	 */
	public void deselect() {
		// Clearing the cache makes the next index lookup rebuild it from the tracker's current
		// services.
		activeCCs.clear();
		activeCC = null;
	}
	
	/**
	 * Reselect the active coordinator connection, using the ConnectionTracker as
	 * a source of coordinator connections and selecting the first available one.
	 * This will select the active connection if one is available or NULL if no
	 * coordinator connection is found.
	 */
	public void reselect() {
		//remove the rssi listeners from the active connection
		if(!listeners.isEmpty() && activeCC != null){
			Iterator<RSSIListener> i = listeners.values().iterator();
			while(i.hasNext()){
				activeCC.getCoordinatorInterface().removeRSSIListener(i.next());
			}
		}
		// The map is cleared even when no connection was selected. The index counter is not reset,
		// so new listeners continue numbering from the last index.
		listeners.clear();

		deselect();
		Object[] services;
		if (ccTracker != null && (services = ccTracker.getServices()) != null) {
			for (int i = 0; i < services.length; i++) {
				activeCCs.put(new Integer(i+1), services[i]);
			}
			// The first tracked service, with key 1, becomes the active connection. When the
			// tracker has none, activeCC stays null after deselect.
			activeCC = (CoordinatorConnection) activeCCs.get(new Integer(1));
		}
	}

	/**	Select concrete CoordinatorConnection object
	 * @param cc the coordinator connection to be selected.
	 */
	public void selectCC(CoordinatorConnection cc) {
		// The index map is left unchanged here, so this connection may not appear under any listed
		// index.
		this.activeCC = cc;
	}
	
	/**
	 * If no parameters are passed invoke method listRSSIListener.
	 * If the flag is '-a' invoke method addRSSIListener,
	 * if the flag is '-r' invoke method removeRSSIListener.
	 * If Arguments are invalid,print a message for valid input.
	 * @param params  Contains the input arguments that need check.
	 * @param writer Writes the sting of information,
	 * which should be shown by the method
	 */
	private void rssi(String[] params, PrintStream writer) {
		if (!Util.checkParameters(params, writer, 0, 2)) {
			return;
		}

		// params is indexed without a null check, so this relies on checkParameters rejecting or
		// replacing null.
		if (params.length == 0) {//				 No arguments.
			listRSSIListener(writer);

		} else if ("-a".equals(params[0])) { // Adding new Listener.
			if (params.length != 1) {//				Invalid input.
				writer.println("Wrong number of arguments provided!");
				return;
			}
			addRSSIListener(writer);//			 call the method for adding new Listener

		} else if ("-r".equals(params[0])) {//			Removing  Listener.
			if (params.length != 2) {//				Invalid input.
				writer.println("Wrong number of arguments provided!");
				return;
			}
			removeRSSIListener(params, writer);//			  call the method for removing  Listener
		} else {//			invalid input
			writer.println("Illegal arguments.");
		}
	}

	/**
	 * lists all listeners with index that is printed on screen.
	 * @param writer Writes the sting of information,
	 * which should be shown by the method
	 */
	private void listRSSIListener(PrintStream writer) {
		writer.println(MessageBuilder.buildRSSIListeners(listeners));
	}

	/**
	 * Adds new RSSI listener and append it in map 'listeners',
	 * which will be invoked when some RSSI is received.
	 * @param writer Writes the sting of information,
	 * which should be shown by the method
	 */
	private void addRSSIListener(final PrintStream writer) {
		if(activeCC == null) {
			writer.println("No coordinator connection selected or the selected connection disappeared.");
			return;
		}
		// The index is captured before the increment, so each listener's reports and the
		// confirmation message carry its own number. The first listener gets 1.
		final int listenerIndex = index;
		/** Listener responsible for writing the RSSI report. */
		RSSIListener listener = new RSSIListener() {
			public void notifyRSSI(byte[] nwkAddress, byte[] ieeeAddress, int rssi) {
				writer.println(MessageBuilder.buildRSSIReport(nwkAddress, ieeeAddress, rssi, listenerIndex));
			}
		};
		//put the Listener in map, increase index and add new Listener in coordinator.
		listeners.put(index, listener);
		index++;
		// The listener is attached to whichever connection is active now. Selecting another
		// connection with selectConnection or selectCC does not move it.
		activeCC.getCoordinatorInterface().addRSSIListener(listener);

		writer.println("Added a RSSI listener with index: " + listenerIndex);
	}

	/**
	 * Removes the Listener, whose index was type.
	 * If there is no listener whose index match inputIndex - notify with information in PrintStream
	 * @param params Contains the index of the listener,that must be removed.
	 * @param writer Writes the sting of information,
	 * which should be shown by the method
	 */
	private void removeRSSIListener(String[] params, PrintStream writer) {
		int index = 0;
		try {
			index = Integer.valueOf(params[1]);
		} catch (NumberFormatException fe) {
			writer.println("Please specify a valid index for the RSSI Listener you want to remove.");
			return;
		}
		// The entry is removed from the map before the connection is checked. If no connection is
		// active, the listener leaves the map but stays registered wherever it was added.
		RSSIListener listener = listeners.remove(Integer.valueOf(index));
		if (listener == null) {
			writer.println("No RSSI listener with index: " + index);
		} else {
			if(activeCC == null){writer.println("No coordinator connection selected or the selected connection disappeared.");
				return;
			}
			// The removal is sent to the currently active connection, which may not be the one the
			// listener was added to.
			if (activeCC.getCoordinatorInterface().removeRSSIListener(listener)) {
				writer.println("Removed RSSI listener with index: " + index);
			} else {//			In case if it can't removes the Listener.
				writer.println("Could not remove RSSI listener with index: " + index);
			}
		}
	}
	
	/**
	 * Print a device's neighbor table.
	 * If an exception has occurred while method execution, the stack trace is written in the passed PrintStream.
	 * @param params
	 * The passed params - must be specified.
	 * @param writer
	 * The writer used to write info messages
	 */
	private void getLQI(String[] params,PrintStream writer) {

		if (!Util.checkParameters(params, writer, 1, 1)) {
			return;
		}
		if(activeCC == null) {
			writer.println("No coordinator connection selected or the selected connection disappeared.");
			return;
		}

		// A device is looked up only on the selected connection, and a connection index is not
		// accepted here.
		ZigBeeDevice device = Util.getDevice(writer, params[0], activeCC);

		if(device == null) {
			writer.println("Specified device not found. " +
					"Make sure a coordinator is selected and the passed identifier/IEEE address is valid.");
			return;
		}

		NeighborTableEntry[] neighbours = null;

		try {
			neighbours = activeCC.getCoordinatorInterface().getLQI(device.getIEEEAddress());	
		} catch (Exception e) {
			writer.println("Error when getting LQI.");
			e.printStackTrace(writer);
			return;
		}

		// A null result and an empty array are both reported as an empty table.
		if(neighbours == null || neighbours.length == 0) {
			writer.println("The device's neighbor table is empty.");
		} else {
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < neighbours.length; j++) {
				// Neighbor entries are numbered from 1 in the order the coordinator returned them.
				sb.append(MessageBuilder.buildNeighborEntryString(j+1, neighbours[j])).append('\n');
			}
			writer.println("Successfully read the device's neighbor table: \n" + sb.toString());
		}
	}

}
