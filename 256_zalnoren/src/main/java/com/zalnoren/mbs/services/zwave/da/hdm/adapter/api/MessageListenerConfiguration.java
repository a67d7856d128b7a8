package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Both constructors copy the command-class map into a fresh HashMap, so later changes to the
 * caller's map are not seen. The channel array and the per-class command arrays are stored as
 * given, not copied.
 */
public final class MessageListenerConfiguration {

	final int[] channels;

	final Map<Integer, int[]> ccToCommands;

	/**
	 * Creates a new {@link MessageListenerConfiguration} object that describes
	 * the channels and a list of command classes and their respective commands
	 * for which the listener should be invoked
	 * 
	 * @param channels
	 *            the channels for which the listener should be invoked, e.g.
	 *            {@link ZWaveMetaDeviceClass#getMessageListenerChannels()}
	 * @param ccToCommands
	 *            a list of command classes and their respective commands for
	 *            which the listener should be invoked
	 */
	public MessageListenerConfiguration(int[] channels, Map<Integer, int[]> ccToCommands) {
		// The channels array is kept by reference and returned as-is by getChannels, so a caller
		// who changes it changes this configuration. A null value passes through unchecked.
		this.channels = channels;
		this.ccToCommands = new HashMap<Integer, int[]>();
		// putAll throws NullPointerException when ccToCommands is null.
		this.ccToCommands.putAll(ccToCommands);
	}

	/**
	 * Creates a new {@link MessageListenerConfiguration} object that describes
	 * the channels and a single command class and its respective commands for
	 * which the listener should be invoked
	 * 
	 * @param channels
	 *            the channels for which the listener should be invoked, e.g.
	 *            {@link ZWaveMetaDeviceClass#getMessageListenerChannels()}
	 * @param commandClassId
	 *            the command class id for which the listener should be invoked
	 * @param ccCommandIds
	 *            the commands of the command class commandClassId for which the
	 *            listener should be invoked
	 */
	public MessageListenerConfiguration(int[] channels, int commandClassId, int... ccCommandIds) {
		this.channels = channels;
		ccToCommands = new HashMap<Integer, int[]>();
		// With no command ids given, varargs passes an empty array rather than null, so
		// getCommands returns an empty array for this class.
		ccToCommands.put(commandClassId, ccCommandIds);
	}

	/**
	 * Can be used to query command classes for which listener should be invoked.
	 * 
	 * @return an int array containing the configured command class ids, or
	 *         <code>null</code> if there are none.
	 */
	public int[] getCommandClassIds() {
		// When the map is empty this returns null rather than an empty array, so callers must
		// check for null. The second constructor always adds one entry and never reaches this
		// case.
		if (ccToCommands.size() == 0)
			return null;

		int[] ccIds = new int[ccToCommands.keySet().size()];
		int i = 0;
		// The order of the ids follows HashMap iteration, which is unspecified. Unboxing a null
		// key would throw NullPointerException here.
		for (Integer ccId : ccToCommands.keySet())
			ccIds[i++] = ccId;
		return ccIds;
	}

	/**
	 * Can be used to query the channels for which listener has been set to be
	 * invoked for.
	 * 
	 * @return an int array containing the channels
	 */
	public int[] getChannels() {
		return channels;
	}

	/**
	 * Can be used to query for commands of a command class for which listener
	 * should be invoked.
	 * 
	 * @param commandClassId
	 *            the command class id for which commands should be returned
	 * @return an int array containing commands of command class
	 *         <i>commandClassId</i>, or <code>null</code> if the command class
	 *         is not configured
	 */
	public int[] getCommands(int commandClassId) {
		// The int argument is autoboxed to an Integer key. A class that was never configured
		// returns null.
		return ccToCommands.get(commandClassId);
	}
}
