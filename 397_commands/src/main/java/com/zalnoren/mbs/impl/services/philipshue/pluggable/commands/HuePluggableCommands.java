/*
 * Exposes Philips Hue bridge operations as console commands under the group name 'hue'. A console
 * host reads the metadata from getCommandsInfo, getGroupHelpMessage and getGroupName, then passes
 * each typed command, its parameters and an output stream to executeCommand. Three manager-wide
 * commands run there directly. Every other command goes to executeOperationOnConcreteBridge, which
 * takes the first parameter as a bridge MAC address, resolves that bridge through the shared
 * PhilipsHueBridgeManager, and switches on the command name to act on the manager, the bridge, one
 * of its lights or a group. Results and reported errors are written as text to the given stream.
 */
package com.zalnoren.mbs.impl.services.philipshue.pluggable.commands;

import com.zalnoren.mbs.services.philipshue.HSB;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridgeManager;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.PhilipsHueGroup;
import com.zalnoren.mbs.services.philipshue.PhilipsHueLight;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds no state apart from the manager reference. Parsing, validation and dispatch all happen
 * afresh on each call.
 */
public class HuePluggableCommands implements PluggableCommands {

	public static final String GROUP_NAME = "hue";
	public static final String GROUP_HELP = "This group holds console commands to manage Philips Hue devices on driver level.";
	private static final Pattern IP_PATTERN = Pattern.compile(
			"^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	/**
	 * Six two-digit hex pairs joined by ':' or '-', in either letter case, e.g.
	 * '00:17:88:18:4F:6D' or '00-17-88-18-4f-6d'. Each separator is checked on its own, so a mix
	 * of both also passes.
	 */
	private static final Pattern MAC_ADDRESS_PATTERN = Pattern.compile(
			"^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
	
	/**
	 * Source of bridges for every command. It is set once in the constructor and used both for
	 * manager-level operations and to look up the bridge a command targets.
	 */
	private PhilipsHueBridgeManager hueBridgeManager;

	public HuePluggableCommands(PhilipsHueBridgeManager hueManager) {
		this.hueBridgeManager = hueManager;
	}

	/**
	 * Help metadata for the console. Each entry gives the full command name and its short alias, a
	 * description, and a parameter array of alternating name and description strings, or null when
	 * there are none. Dispatch compares against the string literals in executeCommand and in the
	 * switch below, not against this table, so names here must be kept in step with those
	 * literals. For each bridge-level command the first parameter is bridgeMACAddress, which is
	 * what params[0] holds during dispatch.
	 */
	public static final CommandInfo[] GROUP_INFO = { 
			new CommandInfo(new String[] { "getState", "gs" }, "Gets the current state of Hue Bridge Manager.", null),
			new CommandInfo(new String[] { "searchBridges", "sb" }, "Search Hue bridges.", null), 
			new CommandInfo(new String[] { "getBridges", "gb" }, "Get found Philips Hue bridges.", null),
			new CommandInfo(new String[] { "pair", "p" }, "Pair Hue bridge with the specified MAC address.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge." }), 
			new CommandInfo(new String[] { "stopPair", "sp" },
					"Stop pairing Hue bridge with the specified MAC address.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge." }),
			new CommandInfo(new String[] { "unpair", "up" }, "Unpair Hue bridge with the specified MAC address.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge." }),
			new CommandInfo(new String[] { "remove", "r" },
					"Unpairs and removes from database the Hue bridge with the specified MAC address.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge." }),
			new CommandInfo(new String[] { "searchLights", "sl" }, "Search lights for the specified bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge." }),
			new CommandInfo(new String[] { "searchLightByNumber", "sln" }, "Search a light by serial number for the specified bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightSerialNumber", "The serial number of desired light." }),
			new CommandInfo(new String[] { "stopSearch", "ss" }, "Stop searching light(s) for the specified bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge." }),
			new CommandInfo(new String[] { "getLights", "gl" }, "Get lights for the specified bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge." }),
			new CommandInfo(new String[] { "removeLight", "rl" }, "Removes the light with the specified id from a concrete bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light" }),
			new CommandInfo(new String[] { "getLightState", "gls" }, "Gets light state for the specified light from a concrete bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light" }),
			new CommandInfo(new String[] { "setLightState", "sls" }, "Sets light state for the specified light from a concrete bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light", "state", "The state of light. Possible values are 2: 'on' and 'off'." }),
			new CommandInfo(new String[] { "setLightHSB", "slhsb" }, "Sets new color HSB value for the specified light from a concrete bridge. Allowed Hue values: between 0 and 65535. Allowed Saturation values: between 0 and 254. Allowed Brightness values: between 1 and 254. \nIt is recommended to call first 'getLights' command to check if the light supports 'color' feature.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light.", "hue", "Integer value of 'hue' parameter.", "saturation", "Integer value of 'saturation' parameter.", "brightness", "Integer value of 'brightness' parameter."}),
			new CommandInfo(new String[] { "getLightHSB", "glhsb" }, "Gets the HSB color value for the specified light from a concrete bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light" }),
			new CommandInfo(new String[] { "setLightColorTemperature", "slct" }, "Sets new color temperature value (integer number) for the specified light from a concrete bridge. Allowed Color Temperature values in mired units: between 153 and 500. It is recommended to call first 'getLights' command to check if the light supports 'color temperature' feature.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light.", "colorTemperature", "Integer value of 'colorTemperature' parameter."}),
			new CommandInfo(new String[] { "getLightColorTemperature", "glct" }, "Gets the color temperature value for the specified light from a concrete bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light" }),
			new CommandInfo(new String[] { "setLightBrightness", "slb" }, "Sets new brightnes value (integer number) for the specified light from a concrete bridge. Allowed Brightness values: between 1 and 254. It is recommended to call first 'getLights' command to check if the light supports 'brightnes' feature.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light.", "brightnes", "Integer value of 'brightnes' parameter."}),
			new CommandInfo(new String[] { "getLightBrightness", "glb" }, "Gets the brightness value for the specified light from a concrete bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light" }),
			new CommandInfo(new String[] { "getLightAlert", "gla" }, "Gets the alert value for the specified light from a concrete bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light" }),
			new CommandInfo(new String[] { "setLightAlert", "sla" }, "Sets new light alert for the specified light from a concrete bridge. Allowed Light Alert values: none, select, longselect.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light.", "alert", "The alert value."}),
			new CommandInfo(new String[] { "getLightEffect", "gle" }, "Gets the effect value for the specified light from a concrete bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light" }),
			new CommandInfo(new String[] { "setLightEffect", "sle" }, "Sets new light effect for the specified light from a concrete bridge. Allowed Light Effect values: none, colorloop.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "lightId", "The id of desired light.", "alert", "The effect value."}),
			new CommandInfo(new String[] { "createGroup", "cg" }, "Creates a group of lights for a concrete bridge.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "groupName", "The name of new group.", "<lightId1,...,lightIdN,...>", "A non empty list with the ids of the lights which will be included in the group." }),
			new CommandInfo(new String[] { "getGroups", "gg" }, "Gets the available groups of lights.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge." }),
			new CommandInfo(new String[] { "updateGroup", "ug" }, "Update a group of lights with the specified id. The group's name and the set of associated lights could be updated.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "groupId", "The id of desired group.", "newGroupName", "The new name of the group.", "<lightId1,...,lightIdN,...>", "A non-empty set with the new ids of lights which will be included in this group." }),
			new CommandInfo(new String[] { "removeGroup", "rg" }, "Removes the group of lights with the specified id.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "groupId", "The id of desired group." }),
			new CommandInfo(new String[] { "setGroupLightState", "sgls" }, "Sets the specified light properties to all lights which are included in the specified group.",
					new String[] { "bridgeMACAddress", "The MAC address of the target Hue Bridge.", "groupId", "The id of specified group.", 
							"state", "The state of lights in the group.", "stateValue", "Allowed 2 values: 'On' and 'Off'.", 
							"brightness", "The brightness of lights in the group.", "brightnessValue", "Brightness - Allowed integer values in the range: from 1 to 254.", 
							"colorTemperature", "The color temperature of lights in the group.", "colorTemperatureValue", "ColorTemperature - Allowed integer values in the range: from 153 to 500 mired units.",
							"hsb", "The HSB state of lights in the group.", "hueValue", "Hue - Allowed integer values in the range: from 0 to 65535.", "saturationValue", "Saturation - Allowed integer values in the range: from 0 to 254.", "brightnessValue", "Brightness - Allowed integer values in the range: from 1 to 254.", 
							"lightAlert", "The alert of lights in the group.", "lightAlertValue", "LightAlert - Allowed string values: NONE, SELECT, LONG_SELECT", 
							"lightEffect", "The effect of lights in the group.", "lightEffectValue", "LightEffect - Allowed string values: NONE, COLOR_LOOP." })
			};


	/**
	 * Returns the shared static array itself, so a change a caller makes to its elements is seen
	 * by every later caller.
	 */
	public CommandInfo[] getCommandsInfo() {
		return GROUP_INFO;
	}

	public String getGroupHelpMessage() {
		return GROUP_HELP;
	}

	public String getGroupName() {
		return GROUP_NAME;
	}

	/**
	 * Entry point for one console command. getState, getBridges and searchBridges, under their
	 * full name or alias, need no parameters and are answered from the manager. Any other name,
	 * including an unknown one, is forwarded with its parameters, and the bridge address is
	 * validated before the command name is checked. An unknown command given with no parameters
	 * therefore reports the missing bridgeMACAddress rather than an unknown command.
	 */
	public void executeCommand(String command, String[] params, PrintStream pStream) {

		if ("getState".equals(command) || "gs".equals(command)) {
			pStream.println("BridgeManager State: " + this.hueBridgeManager.getState());
			return;
		} else	if ("getBridges".equals(command) || "gb".equals(command)) {
			// Lists each bridge the manager currently returns, one line per bridge; nothing is
			// printed when the collection is empty.
			for (PhilipsHueBridge hueBridge : hueBridgeManager.getBridges()) {
				pStream.println("MAC Address: " + hueBridge.getMacAddress() + " ,  Bridge: " + hueBridge.toString());
			}
			return;
		} else if ("searchBridges".equals(command) || "sb".equals(command)) {
			// A failed search prints the exception message; a successful one prints nothing.
			try {
				this.hueBridgeManager.search();
			} catch (PhilipsHueException e) {
				pStream.println("Hue Bridge Manager failed to execute the operation. Exception: " + e.getMessage());
				return;
			}
		} else {
			
			executeOperationOnConcreteBridge(command, params, pStream);
		}
	}	
		
	/**
	 * Resolves the bridge named by params[0], then runs the bridge-level command on it. The checks
	 * run in a fixed order (parameter present, MAC format valid, lookup succeeded, bridge known),
	 * and each failure prints a message and returns, so the switch below always works on a
	 * non-null targetBridge. Every command here, pair and remove included, therefore needs the
	 * manager to know the bridge already. Remaining parameters are read by position: index 1 is
	 * usually a light or group id, and later indexes carry values.
	 */
	private void executeOperationOnConcreteBridge(String command, String[] params, PrintStream pStream) {
		if (params.length < 1) {
			pStream.println("Missing input parameter 'bridgeMACAddress'.");
			return;
		}
		String bridgeMacAddress = params[0];
		// Rejects strings such as '0017.8818.4F6D' before the manager is asked, so lookups only
		// see colon- or hyphen-separated addresses.
		if (!HuePluggableCommands.validateMacAddress(bridgeMacAddress)) {
			pStream.println("Incorrect MAC format of input parameter 'bridgeMACAddress'. Example for correct MAC address:  00:17:88:18:4F:6D");
			return;
		}
		
		PhilipsHueBridge targetBridge = null;
		// A lookup failure is reported without the exception's message and ends the command.
		try {
			targetBridge = hueBridgeManager.getBridge(bridgeMacAddress);
		} catch (PhilipsHueException e1) {
			pStream.println("Occurred error while getting bridge with MAC address: " + bridgeMacAddress);
			return;
		}
		// Null means the address is well-formed but the manager has no bridge with it.
		if (targetBridge == null) {
			pStream.println("Missing Hue Bridge with MAC address: " + bridgeMacAddress);
			return;
		}
		
		// The single catch at the end turns any exception from here on into one printed message.
		// That covers NumberFormatException from integer parsing, IllegalArgumentException from
		// enum valueOf, and index errors, so a bad value aborts only the current command.
		try {
			switch (command) {
			case "pair":
			case "p":
				// pair, stopPair, unpair and remove go through the manager by address rather than
				// through targetBridge; the lookup above only confirms the bridge exists.
				hueBridgeManager.pair(bridgeMacAddress);
				break;
			case "stopPair":
			case "sp":
				hueBridgeManager.stopPair(bridgeMacAddress);
				break;
			case "unpair":
			case "up":
				hueBridgeManager.unpair(bridgeMacAddress);
				break;
			case "remove":
			case "r":
				hueBridgeManager.remove(bridgeMacAddress);
				break;
			case "searchLights":
			case "sl":
				targetBridge.searchLights();
				break;
			case "searchLightByNumber":
			case "sln":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightSerialNumber'.");
					return;
				}
				String lightSerialNumber = params[1]; 
				// The serial number text is passed through unchanged; only its presence is
				// checked.
				targetBridge.searchLight(lightSerialNumber);
				break;
			case "stopSearch":
			case "ss":
				targetBridge.stopSearch();
				break;
			case "getLights":
			case "gl":
				// Prints each light's toString, one per line, in the set's iteration order.
				Set<PhilipsHueLight> lights = targetBridge.getLights();

				for (PhilipsHueLight philipsHueLight : lights) {
					pStream.println(philipsHueLight.toString());
				}
				break;
			case "removeLight":
			case "rl":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				String lightId = params[1]; 
				targetBridge.removeLight(lightId);
				break;
			case "getLightState":
			case "gls":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				// Each per-light command resolves the light from params[1] before checking for its
				// value parameters, so an unknown id is reported even when the values are also
				// missing.
				PhilipsHueLight philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				pStream.println(philipsHueLight.getState());
				break;
			case "setLightState":
			case "sls":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				if (params.length < 3) {
					pStream.println("Missing input parameter 'state'.");
					return;
				}
				String stateStr = params[2]; 
				// The state text is upper-cased and matched against the State constant names, so
				// 'on' and 'Off' both work. Any other text throws IllegalArgumentException, which
				// the outer catch prints.
				PhilipsHueLight.State state = PhilipsHueLight.State.valueOf(stateStr.toUpperCase());
				philipsHueLight.setState(state);
				break;
			case "setLightHSB":
			case "slhsb":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				// hue, saturation and brightness must all be present at params[2], params[3] and
				// params[4]. Only the count is checked here; the ranges from the help text are not
				// checked in this method.
				if (params.length < 5) {
					pStream.println("Missing input parameters for 'hue, saturation, brightness'.");
					return;
				}
				// new Integer parses decimal text, so '46920' becomes 46920. Non-numeric text
				// throws NumberFormatException, reported by the outer catch.
				int hue = new Integer(params[2]);
				int saturation = new Integer(params[3]);
				int brightness = new Integer(params[4]);
				HSB hsb = new HSB(hue, saturation, brightness);
				philipsHueLight.setHsb(hsb);
				break;
			case "getLightHSB":
			case "glhsb":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				pStream.println(philipsHueLight.getHsb());
				break;
			case "setLightColorTemperature":
			case "slct":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				if (params.length < 3) {
					pStream.println("Missing input parameter 'colorTemperature'.");
					return;
				}
				// Value in mired units per the help text. It is parsed here but not range-checked.
				Integer colorTemperature = new Integer(params[2]); 
				philipsHueLight.setColorTemperature(colorTemperature);
				break;
			case "getLightColorTemperature":
			case "glct":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				pStream.println("Color Temperature: " + philipsHueLight.getColorTemperature());
				break;
			case "setLightBrightness":
			case "slb":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				if (params.length < 3) {
					pStream.println("Missing input parameter 'brightness'.");
					return;
				}
				// Parsed like the other integers and handed to the light without a range check.
				Integer brightnessValue = new Integer(params[2]); 
				philipsHueLight.setBrightness(brightnessValue);
				break;
			case "getLightBrightness":
			case "glb":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				pStream.println("Brightness: " + philipsHueLight.getBrightness());
				break;
			case "getLightAlert":
			case "gla":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				pStream.println("Light Alert: " + philipsHueLight.getLightAlert());
				break;
			case "setLightAlert":
			case "sla":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				if (params.length < 3) {
					pStream.println("Missing input parameter 'alert'.");
					return;
				}
				String strAlert = params[2]; 
				PhilipsHueLight.LightAlert lightAlert = null;
				// Text is mapped by hand instead of through valueOf because the typed word
				// 'longselect' differs from the constant name LONG_SELECT. Matching ignores case,
				// and any other word prints the allowed values and stops before the light is
				// touched.
				if (strAlert.equalsIgnoreCase("none")) {
					lightAlert = PhilipsHueLight.LightAlert.NONE;
				} else if (strAlert.equalsIgnoreCase("select")) {
					lightAlert = PhilipsHueLight.LightAlert.SELECT;
				} else if (strAlert.equalsIgnoreCase("longselect")) {
					lightAlert = PhilipsHueLight.LightAlert.LONG_SELECT;
				} else {
					pStream.println("Incorrect input parameter for 'alert'. Allowed values: none, select, longselect.");
					return;
				}
				
				philipsHueLight.setLightAlert(lightAlert);
				break;
			case "getLightEffect":
			case "gle":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				pStream.println("Light Effect: " + philipsHueLight.getLightEffect());
				break;
			case "setLightEffect":
			case "sle":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'lightId'.");
					return;
				}
				lightId = params[1]; 
				philipsHueLight = targetBridge.getLight(lightId);
				if (philipsHueLight == null) {
					pStream.println("Missing a light with a such ID.");
					return;
				} 
				if (params.length < 3) {
					pStream.println("Missing input parameter 'effect'.");
					return;
				}
				String strEffect = params[2]; 
				PhilipsHueLight.LightEffect lightEffect = null;
				// Same hand mapping as for alerts: 'colorloop' in any case becomes COLOR_LOOP,
				// 'none' becomes NONE, and anything else is rejected.
				if (strEffect.equalsIgnoreCase("none")) {
					lightEffect = PhilipsHueLight.LightEffect.NONE;
				} else if (strEffect.equalsIgnoreCase("colorloop")) {
					lightEffect = PhilipsHueLight.LightEffect.COLOR_LOOP;
				} else {
					pStream.println("Incorrect input parameter for 'effect'. Allowed values: none, colorloop.");
					return;
				}
				
				philipsHueLight.setLightEffect(lightEffect);
				break;
			case "createGroup":
			case "cg":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'groupName'.");
					return;
				}
				// params[1] is the group name and every parameter after it is a light id. Ids go
				// into a HashSet, so repeats collapse: 'kitchen 1 2 2' yields the name 'kitchen'
				// with ids {1, 2}. With only a name given, an empty set is passed on.
				String groupName = params[1]; 
				Set<String> lightIds = new HashSet<String>();
				if (params.length > 2) {
					for (int i = 2; i < params.length; i++) {
						lightIds.add(params[i]);
					}
				}
				targetBridge.createGroup(groupName, lightIds);
				break;
			case "getGroups":
			case "gg":
				// Prints each group as its id, a dot and its toString.
				Set<PhilipsHueGroup> groups = targetBridge.getGroups();

				for (PhilipsHueGroup group : groups) {
					pStream.println(group.getId() + ". " + group.toString());
				}
				break;
			case "updateGroup":
			case "ug":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'groupId'.");
					return;
				}
				if (params.length < 3) {
					pStream.println("Missing input parameter 'newGroupName'.");
					return;
				}
				// Layout is groupId, newGroupName, then light ids from params[3] onward. With
				// params of length 5 the loop runs for i = 0 and 1 and copies params[3] and
				// params[4]; no ids at all gives an empty set.
				String groupId = params[1]; 
				String newGroupName = params[2];
				lightIds = new HashSet<String>();
				for (int i = 0; i < params.length - 3; i++) {
					lightIds.add(params[i+3]);
				}
				
				// The update is sent as a local PhilipsHueGroup built from the typed values, not
				// one read from the bridge.
				PhilipsHueGroup hueGroup = new PhilipsHueGroupImpl(groupId, newGroupName, lightIds);
				targetBridge.updateGroup(hueGroup);
				break;
			case "removeGroup":
			case "rg":
				// groupId comes straight from params[1]. When only the address was given, the
				// index error is printed through the outer catch.
				groupId = params[1]; 
				targetBridge.removeGroup(groupId);
				break;
			case "setGroupLightState":
			case "sgls":
				if (params.length < 2) {
					pStream.println("Missing input parameter 'groupId'.");
					return;
				}
				if (params.length < 3) {
					pStream.println("Incorrect input parameter. You should enter at least 1 light parameter which will be applied to all lights in the group.");
					return;
				}
				// Drops the MAC address and group id so the parser below sees only property names
				// and values, starting at index 0.
				String[] lightPropsArray = new String[params.length - 2];
				System.arraycopy( params, 2, lightPropsArray, 0, params.length - 2 );
				
				Map<String, Object> lightProperties = new HashMap<String, Object>();
				
				// Properties come as name/value pairs; 'hsb' takes three values
		    	for (int i = 0; i < lightPropsArray.length; ) {
		    		// The index advances by hand inside each case: by 2 for a name and its value,
		    		// by 4 for 'hsb'. For 'state on hsb 1000 200 100', the state case reads index
		    		// 1 and moves to 2, then hsb reads indexes 3 to 5 and moves to 6, which ends
		    		// the loop with both entries in the map. A repeated property name overwrites
		    		// its earlier map entry.
		    		String lightProperty = lightPropsArray[i];
		    		Object lightPropertyValue;
		    		switch (lightProperty) {
					case "state":
						// (i + 1) == length means the name is the last token and so has no value.
						if ((i + 1) == lightPropsArray.length) {
							pStream.println("A value of light property 'state' is missing.");
							return;
						}
						stateStr = lightPropsArray[i + 1];
						state = PhilipsHueLight.State.ON;
						// Any value other than 'On', ignoring case, turns the lights off, so 'onn'
						// sets OFF rather than failing.
						if (stateStr == null || !stateStr.equalsIgnoreCase("On")) {
							state = PhilipsHueLight.State.OFF;
						}
						lightPropertyValue = state;
						lightProperties.put("state", lightPropertyValue);
						i += 2;
						continue;
					case "brightness":
						if ((i + 1) == lightPropsArray.length) {
							pStream.println("A value of light property 'brightness' is missing.");
							return;
						}
						String brightnessStr = lightPropsArray[i + 1];
						lightPropertyValue = new Integer(brightnessStr);
						lightProperties.put("brightness", lightPropertyValue);
						i += 2;
						continue;
					case "colorTemperature":
						if ((i + 1) == lightPropsArray.length) {
							pStream.println("A value of light property 'colorTemperature' is missing.");
							return;
						}
						String colorTemperatureStr = lightPropsArray[i + 1];
						lightPropertyValue = new Integer(colorTemperatureStr);
						lightProperties.put("colorTemperature", lightPropertyValue);
						i += 2;
						continue;
					case "hsb":
						// Needs three values after the name. For an array of length 6 with 'hsb'
						// at index 2, i + 3 = 5 < 6 passes; with 'hsb' at index 3 it would need
						// index 6 and is rejected.
						if ((i + 3) >= lightPropsArray.length) {
							pStream.println("The 3 integer values(hue,saturation,brightness) of light property 'hsb' are incorrect inserted.");
							return;
						}
						hue = new Integer(lightPropsArray[i + 1]);
						saturation = new Integer(lightPropsArray[i + 2]);
						brightness = new Integer(lightPropsArray[i + 3]);
						lightPropertyValue = new HSB(hue, saturation, brightness);
						
						lightProperties.put("hsb", lightPropertyValue);
						i += 4;
						continue;
					case "lightAlert":
						if ((i + 1) == lightPropsArray.length) {
							pStream.println("A value of light property 'lightAlert' is missing.");
							return;
						}
						String lightAlertStr = lightPropsArray[i + 1];
						// Unlike setLightAlert, this uses the exact, case-sensitive constant name,
						// so 'LONG_SELECT' is accepted and 'longselect' throws
						// IllegalArgumentException into the outer catch.
						lightPropertyValue = PhilipsHueLight.LightAlert.valueOf(lightAlertStr);
						lightProperties.put("lightAlert", lightPropertyValue);
						i += 2;
						continue;
					case "lightEffect":
						if ((i + 1) == lightPropsArray.length) {
							pStream.println("A value of light property 'lightEffect' is missing.");
							return;
						}
						String lightEffectStr = lightPropsArray[i + 1];
						// Exact constant names again: 'COLOR_LOOP' is accepted, 'colorloop' is
						// not.
						lightPropertyValue = PhilipsHueLight.LightEffect.valueOf(lightEffectStr);
						lightProperties.put("lightEffect", lightPropertyValue);
						i += 2;
						continue;
					default:
						// An unknown name stops the whole command, so nothing is sent even if
						// earlier properties parsed correctly.
						pStream.println("Incorrect name of light property is entered.");
						return;
					}
		    	}
					
		    	groupId = params[1]; 
		    	// The literal id 'default' is routed to the bridge's default-group call; any other
		    	// id is passed through as a group id.
		    	if (groupId.equals("default")) {
		    		targetBridge.setDefaultGroupLightState(lightProperties);
		    	} else {
		    		targetBridge.setGroupLightState(groupId, lightProperties);
		    	}
		    	break;
			default:
				// Reached only for a name matching no case, and only after the bridge was
				// resolved.
				pStream.print("There is no such a command!" + "\n");
				break;
			}		
		} catch (Exception e) {
			
			pStream.println("Hue Bridge Manager failed to execute the operation. Exception: " + e.getMessage());
		}
	}
	
    /**
     * Local value object that carries the id, name and light ids for updateGroup. As a non-static
     * inner class, each instance also holds a reference to the enclosing HuePluggableCommands.
     */
    private class PhilipsHueGroupImpl implements PhilipsHueGroup {

    	private String name;
        private String id;
        private Set<String> lightIds;
        
        public PhilipsHueGroupImpl(String id, String name, Set<String> lightIds) {
        	this.id = id;
            this.name = name;
            // Copies the caller's set so later changes to it do not alter this group; getLightIds
            // hands out this internal copy.
            this.lightIds = new HashSet<String>(lightIds);
        }
        
		public String getName() {
			return name;
		}
        
        @Override
		public String getId() {
			return id;
		}
        
		public Set<String> getLightIds() {
			return lightIds;
		}
        
        @Override
		public String toString() {
			// Prints the light ids by converting the set to an array, so their order follows
			// HashSet iteration.
			return "PhilipsHueGroupImpl [id=" + id + ", name=" + name + ", lightIds=" + Arrays.deepToString(lightIds.toArray()) + "]";
		}
		
    }
	
	/** 
	 * Validate ip address with regular expression 
	 * @param ip ip address for validation 
	 * @return true valid ip address, false invalid ip address 
	 */ 
	private static boolean validateIP(final String ip){
		// IP_PATTERN is anchored at both ends, so surrounding spaces make the match fail.
		return IP_PATTERN.matcher(ip).matches();
	}
	
	/**
	 * Validate MAC address with regular expression 
	 * @param macAddress MAC address for validation 
	 * @return true valid MAC address, false invalid MAC address
	 */
	private static boolean validateMacAddress(final String macAddress) {
		// Anchored like the IP check, so ' 00:17:88:18:4F:6D' with a leading space is rejected.
		return MAC_ADDRESS_PATTERN.matcher(macAddress).matches();
	
	}
}
