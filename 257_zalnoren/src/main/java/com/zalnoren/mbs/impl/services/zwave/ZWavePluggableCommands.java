/*
 * Maps console command names and short aliases to singleton CommandEx handlers and runs the one
 * named by each request against the currently selected Z-Wave controller. A request enters
 * executeCommand, optionally inside a privileged action, and passes to wrappedExecuteCommand,
 * which looks the name up in the shared static map. The names sec and secureexecute instead take
 * the first parameter as the command name and rerun it on a companion instance whose isSecure flag
 * is true. Handlers receive the instance itself and use its ctrl and controller fields plus the
 * send, command-class and association helpers, which choose secure or plain behaviour from that
 * flag. The static enableUnsafe flag, toggled by the enableunsafe command, gates the raw-frame and
 * reset commands for every instance.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commands.CommandEx;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExALARM;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWADDNODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWCTRLSHIFT;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExALLOWREMOVENODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExAPPNIF;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExASSOCIATION;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExBARRIEROPERATOR;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExBATTERY;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELADDNODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREMOVENODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExCANCELREPLACENODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExCC;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLIMATESCHEDULE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExCLOCK;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExCOLORSWITCH;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExCONFIG;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExCRC16;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCK;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExDOORLOCKLOGGING;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExFWUPDATE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExGETSTATE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExINDICATOR;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExISFAILED;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExLQ;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExLS;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExMETER;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNEL;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExMULTICHANNELASSOCIATION;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExNEIGHBOURINFO;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExNETMAINTENANCE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExOFF;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExON;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExPOWERLEVEL;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExPROTECTION;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVEFAILEDNODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExREMOVENODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExREPLACEFAILEDNODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExSEND;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExSENDNIF;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETLEARNMODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExSETSUC;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExSTATUS;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANMODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATFANSTATE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATMODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETBACK;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSETPOINT;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExTHERMOSTATSTATE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExTIMEPARAMETERS;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExUSERCODE;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExVERSION;
import com.zalnoren.mbs.impl.services.zwave.commands.CommandExWAKEUP;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.osgi.service.cm.ConfigurationException;

/**
 * This class is responsible for executing all the commands of the pluggable commands sub-system.
 * 
 */
@LogSource
public class ZWavePluggableCommands implements PluggableCommands {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWavePluggableCommands.class);

    /**
     * Contains all zwave commands with several name aliases.
     */
    private static HashMap<String, CommandEx> map = new HashMap<>();

    static {
	// Several keys point at the same singleton, so a handler is reached by its long name or its
	// short alias. Lookups use HashMap.get, which is case-sensitive, so "zwCtrl" must be typed
	// with that capital. Because getCommandsInfo builds the help list from this map, removing a
	// handler's last key also drops it from help.
	map.put("aan", CommandExALLOWADDNODE.getInstance());
	map.put("allowaddnode", CommandExALLOWADDNODE.getInstance());
	map.put("allowremovenode", CommandExALLOWREMOVENODE.getInstance());
	map.put("arn", CommandExALLOWREMOVENODE.getInstance());
	map.put("acs", CommandExALLOWCTRLSHIFT.getInstance());
	map.put("allowctrlshift", CommandExALLOWCTRLSHIFT.getInstance());
	map.put("asso", CommandExASSOCIATION.getInstance());
	map.put("association", CommandExASSOCIATION.getInstance());
	map.put("mcasso", CommandExMULTICHANNELASSOCIATION.getInstance());
	map.put("multichannelassociation", CommandExMULTICHANNELASSOCIATION.getInstance());
	map.put("can", CommandExCANCELADDNODE.getInstance());
	map.put("canceladdnode", CommandExCANCELADDNODE.getInstance());
	map.put("cancelremovenode", CommandExCANCELREMOVENODE.getInstance());
	map.put("cfg", CommandExCONFIG.getInstance());
	map.put("climateschedule", CommandExCLIMATESCHEDULE.getInstance());
	map.put("clsch", CommandExCLIMATESCHEDULE.getInstance());
	map.put("config", CommandExCONFIG.getInstance());
	map.put("crn", CommandExCANCELREMOVENODE.getInstance());
	// The low-level, unsafe, info, reset and controller handlers are the nested classes below;
	// calling getInstance here initializes them while this class is loaded.
	map.put("ell", CommandExEXECUTELOWLEVEL.getInstance());
	map.put("enableunsafe", CommandExENABLEUNSAFE.getInstance());
	map.put("eu", CommandExENABLEUNSAFE.getInstance());
	map.put("execlowlevel", CommandExEXECUTELOWLEVEL.getInstance());
	map.put("getstate", CommandExGETSTATE.getInstance());
	map.put("gs", CommandExGETSTATE.getInstance());
	map.put("i", CommandExINFO.getInstance());
	map.put("if", CommandExISFAILED.getInstance());
	map.put("info", CommandExINFO.getInstance());
	map.put("isfailed", CommandExISFAILED.getInstance());
	map.put("list", CommandExLS.getInstance());
	map.put("ls", CommandExLS.getInstance());

	map.put("off", CommandExOFF.getInstance());
	map.put("on", CommandExON.getInstance());
	map.put("r", CommandExRESET.getInstance());
	map.put("replacefailednode", CommandExREPLACEFAILEDNODE.getInstance());
	map.put("cancelreplacenode", CommandExCANCELREPLACENODE.getInstance());
	map.put("crpfn", CommandExCANCELREPLACENODE.getInstance());
	map.put("removefailednode", CommandExREMOVEFAILEDNODE.getInstance());
	map.put("rpfn", CommandExREPLACEFAILEDNODE.getInstance());
	map.put("reset", CommandExRESET.getInstance());
	map.put("rfn", CommandExREMOVEFAILEDNODE.getInstance());
	map.put("s", CommandExSEND.getInstance());
	map.put("send", CommandExSEND.getInstance());
	map.put("crc16", CommandExCRC16.getInstance());
	map.put("setlearnmode", CommandExSETLEARNMODE.getInstance());
	map.put("slm", CommandExSETLEARNMODE.getInstance());
	map.put("sendnif", CommandExSENDNIF.getInstance());
	map.put("sn", CommandExSENDNIF.getInstance());
	map.put("appnif", CommandExAPPNIF.getInstance());
	map.put("stat", CommandExSTATUS.getInstance());
	map.put("status", CommandExSTATUS.getInstance());
	map.put("thermostatsetpoint", CommandExTHERMOSTATSETPOINT.getInstance());
	map.put("tsp", CommandExTHERMOSTATSETPOINT.getInstance());
	map.put("wakeup", CommandExWAKEUP.getInstance());
	map.put("wu", CommandExWAKEUP.getInstance());
	map.put("lq", CommandExLQ.getInstance());
	map.put("linkquality", CommandExLQ.getInstance());
	map.put("batterylevel", CommandExBATTERY.getInstance());
	map.put("bl", CommandExBATTERY.getInstance());
	// These two keys must stay equal to the two names wrappedExecuteCommand accepts when no
	// controller is selected; otherwise no controller could be chosen from that state.
	map.put("controller", CommandExCONTROLLER.getInstance());
	map.put("zwCtrl", CommandExCONTROLLER.getInstance());
	map.put("neighbourinfo", CommandExNEIGHBOURINFO.getInstance());
	map.put("ni", CommandExNEIGHBOURINFO.getInstance());
	map.put("netmaintain", CommandExNETMAINTENANCE.getInstance());
	map.put("nm", CommandExNETMAINTENANCE.getInstance());
	map.put("removenode", CommandExREMOVENODE.getInstance());
	map.put("rn", CommandExREMOVENODE.getInstance());
	map.put("thermostatfanmode", CommandExTHERMOSTATFANMODE.getInstance());
	map.put("tfm", CommandExTHERMOSTATFANMODE.getInstance());
	map.put("thermostatmode", CommandExTHERMOSTATMODE.getInstance());
	map.put("tm", CommandExTHERMOSTATMODE.getInstance());
	map.put("thermostatstate", CommandExTHERMOSTATSTATE.getInstance());
	map.put("ts", CommandExTHERMOSTATSTATE.getInstance());
	map.put("thermostatfanstate", CommandExTHERMOSTATFANSTATE.getInstance());
	map.put("tfs", CommandExTHERMOSTATFANSTATE.getInstance());
	map.put("thermostatsetback", CommandExTHERMOSTATSETBACK.getInstance());
	map.put("tsb", CommandExTHERMOSTATSETBACK.getInstance());
	map.put("clock", CommandExCLOCK.getInstance());
	map.put("cl", CommandExCLOCK.getInstance());
	map.put("commandclasses", CommandExCC.getInstance());
	map.put("cc", CommandExCC.getInstance());
	map.put("setsuc", CommandExSETSUC.getInstance());
	map.put("sets", CommandExSETSUC.getInstance());
	map.put("multichannel", CommandExMULTICHANNEL.getInstance());
	map.put("mc", CommandExMULTICHANNEL.getInstance());
	map.put("powerlevel", CommandExPOWERLEVEL.getInstance());
	map.put("pl", CommandExPOWERLEVEL.getInstance());
	map.put("doorlock", CommandExDOORLOCK.getInstance());
	map.put("dl", CommandExDOORLOCK.getInstance());
	map.put("doorlocklogging", CommandExDOORLOCKLOGGING.getInstance());
	map.put("dll", CommandExDOORLOCKLOGGING.getInstance());
	map.put("usercode", CommandExUSERCODE.getInstance());
	map.put("uc", CommandExUSERCODE.getInstance());
	map.put("protection", CommandExPROTECTION.getInstance());
	map.put("prot", CommandExPROTECTION.getInstance());
	map.put("version", CommandExVERSION.getInstance());
	map.put("ver", CommandExVERSION.getInstance());
	map.put("meter", CommandExMETER.getInstance());
	map.put("mtr", CommandExMETER.getInstance());
	map.put("timeparameters", CommandExTIMEPARAMETERS.getInstance());
	map.put("timeparams", CommandExTIMEPARAMETERS.getInstance());
	map.put("alarm", CommandExALARM.getInstance());
	map.put("alm", CommandExALARM.getInstance());
	map.put("colorswitch", CommandExCOLORSWITCH.getInstance());
	map.put("cs", CommandExCOLORSWITCH.getInstance());
	map.put("fwu", CommandExFWUPDATE.getInstance());
	map.put("barrieroperator", CommandExBARRIEROPERATOR.getInstance());
	map.put("bo", CommandExBARRIEROPERATOR.getInstance());
	map.put("ind", CommandExINDICATOR.getInstance());
	map.put("indicator", CommandExINDICATOR.getInstance());
    }

    /**
     * Sends a raw Serial API command to the controller.
     * 
     */
    private static class CommandExEXECUTELOWLEVEL implements CommandEx {
	/**
	 * Created once when the nested class initializes; every alias in the map shares this instance,
	 * which has no instance fields.
	 */
	private static CommandEx in = new CommandExEXECUTELOWLEVEL();

	public static CommandEx getInstance() {
	    return in;
	}

	@Override
	public CommandInfo getCommandInfo() {
	    // These names only feed the help text; dispatch goes through the static map, so both must
	    // be changed together.
	    String[] names = { "execlowlevel", "ell" };
	    String msg = "Sends a zwave API command to the controller! Use " + "with EXTREME CAUTION. Using this "
		    + "command you can execute any Z-Wave Serial API command!";
	    msg += "\nUSE ONLY IF YOU KNOW WHAT ARE YOU DOING";
	    // Alternates a parameter label with its description, as every params array in this class
	    // does.
	    String[] params = { "HEX number", "The command id", "[data_hex]", "The command parameters if any" };

	    CommandInfo info = new CommandInfo(names, msg, params);
	    return info;
	}

	@Override
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {

	    // Reads the shared static flag, so enabling unsafe mode through any instance, secure or
	    // not, unlocks this command for all of them.
	    if (!ZWavePluggableCommands.enableUnsafe) {
		pStream.println("To enable this command please read the help for enableunsafe command!");

		return;
	    }

	    // The first argument is parsed as base 16 with no prefix: "13" gives command id 19, while
	    // "0x13" makes parseInt throw NumberFormatException, which wrappedExecuteCommand catches
	    // and prints. An empty params array fails the same way with
	    // ArrayIndexOutOfBoundsException.
	    int command = Integer.parseInt(params[0], 16);
	    // The whole array is passed with start index 1, so the command id itself is not part of
	    // the payload; only the later arguments are.
	    byte[] param = Util.hexStringToByteArray(params, 1);

	    // The frame is bound to self.ctrl as selected at call time, so switching controllers first
	    // changes which device receives it.
	    ZWaveDataFrame frame = ZWaveDataFrame.getFrame();
	    frame.init(self.ctrl, command);
	    frame.addPayload(param);
	    try {
		// Writes straight to the selected controller's serial link instead of going through the
		// message and response handling that send uses; no reply is awaited, and an IOException is
		// printed to the console and logged.
		self.ctrl.serial.write(frame);
	    } catch (IOException e) {
		pStream.println("Exception while sending command:");
		e.printStackTrace(pStream);
		logger.trace_error_new("ZWavePluggableCommands.java", 385, 26, e,
			"An exception was thrown while getting command: %s", new Object[] { command });
	    }
	}

    }

    /**
     * Resets the selected controller after first leaving any add or remove mode, and refuses while
     * in learn mode. It is gated by the shared enableUnsafe flag like the raw-frame command.
     */
    private static class CommandExRESET implements CommandEx {
	private static CommandEx in = new CommandExRESET();

	public static CommandEx getInstance() {
	    return in;
	}

	@Override
	public CommandInfo getCommandInfo() {
	    String[] names = { "reset", "r" };
	    String msg = "Resets the controller. This has a potential to"
		    + " break the existing ZWave network.";

	    CommandInfo info = new CommandInfo(names, msg, null);
	    return info;
	}

	@Override
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {

	    if (!ZWavePluggableCommands.enableUnsafe) {
		pStream.println("To enable this command please read the help for enableunsafe command!");

		return;
	    }

	    // Any state other than 1, 2 or 20 skips the switch and goes straight to the reset.
	    int state = self.controller.getControllerState();

	    switch (state) {
	    case 1: { // adding node
		// A failed cancel is only logged, at debug level when logging is on; the reset still
		// proceeds, so an exception here never blocks it.
		try {
		    self.controller.cancelAddNode();
		} catch (Exception e) {
		    if (logger.enabled) {
			logger.trace_debug_new("ZWavePluggableCommands.java", 439, 18, e,
				"An exception was thrown while cancellation of adding mode!", new Object[0]);
		    }
		}
		break;
	    }
	    case 2: { // removing node
		try {
		    self.controller.cancelRemoveNode();
		} catch (Exception e) {
		    if (logger.enabled) {
			logger.trace_debug_new("ZWavePluggableCommands.java", 426, 18, e,
				"An exception was thrown while cancellation of removing mode!", new Object[0]);
		    }
		}
		break;
	    }
	    // Learn mode is the one state that aborts: the method returns before resetController, so
	    // the user must leave learn mode first.
	    case 20: { // learn mode
		pStream.println("Reset canceled. Controler state: Learn");

		return;
	    }
	    }

	    // Only IOException is handled here; any other exception propagates to the Throwable
	    // handler in wrappedExecuteCommand, which prints it as well.
	    try {
		self.controller.resetController();
	    } catch (IOException ioe) {
		pStream.println("An exception was thrown while resetting controller!");
		ioe.printStackTrace(pStream);
	    }
	}

    }

    /**
     * Prints the role, ids and network flags of the selected controller, adding the serial
     * capabilities when "-v" is the only argument.
     */
    private static class CommandExINFO implements CommandEx {
	private static CommandEx in = new CommandExINFO();

	public static CommandEx getInstance() {
	    return in;
	}

	@Override
	public CommandInfo getCommandInfo() {
	    String[] names = { "info", "i" };
	    String msg = "Dumps information about the ZWave Controller.";
	    String[] params = { "[-v]", "Dumps detailed information related with Serial API capabilities of controller." };

	    CommandInfo info = new CommandInfo(names, msg, params);
	    return info;
	}

	@Override
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {

	    String ctrlRole = null;
	    // Role codes 0 to 4 map to fixed labels; any other value prints UNKNOWN rather than
	    // failing.
	    switch (self.controller.getRole()) {
	    case 0:
		ctrlRole = "Primary";

		break;
	    case 1:
		ctrlRole = "Secondary";

		break;
	    case 2:
		ctrlRole = "Inclusion";

		break;
	    case 3:
		ctrlRole = "SUC";

		break;
	    case 4:
		ctrlRole = "SIS";

		break;
	    default:
		ctrlRole = "UNKNOWN";
	    }

	    pStream.println("Controller ROLE: " + ctrlRole + " Z-Wave Controller.");
	    pStream.println("Node  ID: " + self.controller.getNodeId());
	    // The house id is printed as uppercase hex without leading zeros, so an id of 255 shows as
	    // FF.
	    pStream.println("House ID: " + Integer.toHexString(self.controller.getHouseId()).toUpperCase());
	    pStream.println("Is RealPrimary: " + self.controller.isRealPrimary());
	    pStream.println("Is Secondary: " + self.controller.isSecondary());
	    pStream.println("Is SUC: " + self.controller.isSUC());
	    pStream.println("Is SIS Present: " + self.controller.isSUCPresent());
	    pStream.println("On Other Network: " + self.controller.isOnOtherNetwork());

	    // "-v" is recognized only as the sole argument; "info -v x" prints the short form. The
	    // capabilities come from self.ctrl, while every line above comes from self.controller.
	    if (params.length == 1 && params[0].equals("-v")) {
		pStream.println("Serial API Capabilities:\r\n" + self.ctrl.getSerialAPICapabilities());
	    }

	}

    }

    /**
     * Unsafe commands are enabled only after repeated invocation: a countdown in count must reach
     * zero first, and a call made while they are enabled turns them off instead.
     */
    private static class CommandExENABLEUNSAFE implements CommandEx {
	private static CommandEx in = new CommandExENABLEUNSAFE();

	/**
	 * Static, so the countdown is shared by all instances and kept between calls. Starting from 2,
	 * the first two calls only count down and the third enables. After a disable it is set to 1,
	 * so re-enabling then takes two calls: one to reach 0 and one to enable.
	 */
	private static int count = 2;

	public static CommandEx getInstance() {
	    return in;
	}

	@Override
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
	    // A call while enabled always disables, whatever the current count.
	    if (ZWavePluggableCommands.enableUnsafe) {
		pStream.println("Unsafe operations have been disabled!");
		ZWavePluggableCommands.enableUnsafe = false;

		count = 1;

		return;
	    } else if (count > 0) {
		// The message shows count before it is decremented: after the first call it says "2 more
		// times", and exactly two further calls are needed.
		pStream
			.println("As this command name implies it will enable "
				+ "potentially unsafe operations (like reseting your controller).\n"
				+ "To really enable the unsafe operations please execute this command " + count + " more "
				+ (count == 1 ? "time" : "times"));
		count--;

		return;
	    } else {
		pStream.println("Unsafe operations have been enabled!");
		ZWavePluggableCommands.enableUnsafe = true;

		return;
	    }
	}

	@Override
	public CommandInfo getCommandInfo() {
	    String[] names = { "enableunsafe", "eu" };
	    String msg = "Enables potentially unsafe operations like reseting your controller.";
	    // An empty array rather than null, since this command takes no parameters; reset passes
	    // null, so CommandInfo receives both forms.
	    String[] params = {};

	    CommandInfo info = new CommandInfo(names, msg, params);
	    return info;
	}
    }

    /**
     * This command is responsible for swithing between the different controllers when more than one zwave controller is connected to the
     * system.
     * 
     */
    private static class CommandExCONTROLLER implements CommandEx {
	private static CommandEx in = new CommandExCONTROLLER();

	public static CommandEx getInstance() {
	    return in;
	}

	@Override
	public CommandInfo getCommandInfo() {
	    String[] names = { "controller", "zwCtrl" };
	    String msg = "Lists controllers or switches between controllers.";
	    String[] params = { "list", "List available controllers", "switch", "Switch between controllers", "[port]",
		    "Specifies the port of the controller which will be switched "
			    + "as active controller. The 'switch' and 'port' parameters are used together."
			    + " To see the available controllers and their ports " + "execute this command with parameter 'list'." };

	    CommandInfo info = new CommandInfo(names, msg, params);
	    return info;
	}

	@Override
	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
	    try {
		// Accepts exactly "list" or "switch <port>"; any other argument count or first word prints
		// usage and changes nothing.
		if (params.length == 0 || params.length > 2) {
		    pStream.println("USAGE:\tzwCtrl list/switch [port]");
		    return;
		}

		if (params[0].equals("list")) {
		    if (params.length != 1) {
			pStream.println("USAGE:\tzwCtrl list");
			return;
		    }

		    // self.ctrls comes from setCtrls; if it was never set, this dereference throws
		    // NullPointerException, which the outer catch prints as an error line. Each value must
		    // be an Activator.ZWaveCtrlInfo for the cast to succeed, and the numbering follows
		    // Hashtable enumeration order, not any fixed id.
		    Enumeration en = self.ctrls.elements();
		    int ctrlCounter = 0;
		    while (en.hasMoreElements()) {
			Activator.ZWaveCtrlInfo ctrlInfo = (Activator.ZWaveCtrlInfo) en.nextElement();

			ctrlCounter++;
			// The active entry is found by equals against self.ctrl; when ctrl is null, no entry
			// is marked active.
			boolean current = ctrlInfo.zwCtl.equals(self.ctrl);
			pStream.println(ctrlCounter + ". Controller #" + ctrlCounter + (current ? " (active)" : ""));
			pStream.println("\tPort: " + ctrlInfo.zwCtl.getZWaveControllerEx().getComPort());
			pStream.println("\tController ID: " + ctrlInfo.zwCtl.getControllerId());
			pStream.println("\tHouse ID: " + ctrlInfo.zwCtl.getZWaveControllerEx().getHouseId());
			pStream.println("\tZWave SerialAPI version: " + ctrlInfo.zwCtl.getZWaveControllerEx().getZWaveVersion());
			pStream.println("\tController Version: " + ctrlInfo.zwCtl.getZWaveControllerEx().getControllerVersionString());
			pStream.println("\tChip Version: " + ctrlInfo.zwCtl.getZWaveControllerEx().getChipVersion());
			pStream.println();
		    }
		    return;
		}
		if (params[0].equals("switch")) {
		    if (params.length != 2) {
			pStream.println("USAGE:\tzwCtrl switch [port]");
			return;
		    }
		    String port = params[1];
		    Enumeration e = self.ctrls.elements();
		    boolean found = false;
		    while (e.hasMoreElements()) {
			Activator.ZWaveCtrlInfo ctrlInfo = (Activator.ZWaveCtrlInfo) e.nextElement();

			// Ports match case-insensitively, so "com3" selects "COM3", and the first match ends
			// the search.
			if (ctrlInfo.port.equalsIgnoreCase(port)) {
			    // Switching changes only this instance; the secure companion takes its
			    // controller from this instance on each secure command.
			    self.ctrl = ctrlInfo.zwCtl;
			    self.controller = ctrlInfo.zwCtl.getZWaveControllerEx();
			    found = true;
			    break;
			}
		    }
		    // On a failed match, ctrl and controller keep their previous values.
		    if (!found) {
			pStream.println("USAGE:\tNo such controller.");
			pStream.println("USAGE:\tzwCtrl list/switch [port]");
		    }
		    return;
		}

		pStream.println("USAGE:\tzwCtrl list/switch [port]");
	    } catch (Exception ioe) {
		pStream.println("Unable to list/switch contollers. . Error: " + ioe.getMessage());
	    }
	}
    }

    /**
     * Public and static, so it is shared by the normal and secure instances and by every object of
     * this class. Within this class, only the enableunsafe handler changes it.
     */
    public static boolean enableUnsafe = false;

    /**
     * The selected controller; null means none is selected, and then wrappedExecuteCommand
     * dispatches only the controller command. The controller command reassigns it together with
     * controller so the two stay paired.
     */
    public ZWaveCtrl ctrl;

    /**
     * The extended interface obtained from ctrl by getZWaveControllerEx; it must always be
     * reassigned together with ctrl.
     */
    public ZWaveController controller;
    /**
     * A raw Hashtable whose values are Activator.ZWaveCtrlInfo, supplied by setCtrls and read only
     * by the controller command.
     */
    private Hashtable ctrls;

    /**
     * The handler map is static and filled at class load, so once this cache is built it never
     * goes stale.
     */
    private CommandInfo[] infos; // Generated once on first request.

    /**
     * A boolean denoting whether we are executing in context of secure command
     */
    public final boolean isSecure;

    /**
     * A reference to a ZWavePluggableCommands object designated for secured commands execution
     */
    private final ZWavePluggableCommands secureZwpc; // Created together with the owning ZWavePluggableCommands object.

    /**
     * A service registrator facility providing a convenient way of creating, updating and registering ManagedService(Factories)
     */
    public ServiceRegistrator sReg;

    /**
     * Builds the normal instance and, at once, its secure companion bound to the same controller.
     * ctrl must be non-null, since getZWaveControllerEx is called on it immediately.
     */
    public ZWavePluggableCommands(ZWaveCtrl ctrl, ServiceRegistrator sReg) {
	// Every ZWavePluggableCommands object is always associated with a ZWCtrl. Eager initialize.
	this.ctrl = ctrl;
	this.controller = ctrl.getZWaveControllerEx();

	// This is an instance to the "parent" ZWavePluggableCommands object
	this.isSecure = false;

	// Eager initialize sec subservient object.
	this.sReg = sReg;
	// The companion is built through the private constructor, which creates no further companion,
	// so construction stops after one level.
	secureZwpc = new ZWavePluggableCommands(ctrl, true, sReg);
    }

    /**
     * Used only for the secure companion. Because secureZwpc points to itself, a sec command
     * issued through the companion reruns on that same secure instance rather than starting a
     * chain.
     */
    private ZWavePluggableCommands(ZWaveCtrl ctrl, boolean isSecure, ServiceRegistrator sReg) {
	this.ctrl = ctrl;
	this.controller = ctrl.getZWaveControllerEx();

	// This is a secure instance of the ZWavePluggableCommands
	this.secureZwpc = this;

	this.isSecure = isSecure;
    }

    /**
     * The table is stored by reference, so later changes the caller makes to it are seen by the
     * controller command. Only the instance this is called on receives it.
     */
    public void setCtrls(Hashtable ctrls) {
	this.ctrls = ctrls;
    }

    @Override
    public void executeCommand(final String name, final String[] params, final PrintStream pStream) {
	// When a Java security manager is reported available, the command runs inside doPrivileged, so
	// handlers act with this code's own permissions rather than those of the caller's stack;
	// otherwise it runs directly. Both paths end in wrappedExecuteCommand.
	if (Activator.isJavaSecurityAvailable()) {
	    AccessController.doPrivileged(new PrivilegedAction<Void>() {
		@Override
		public Void run() {
		    ConfigurationException result = null;
		    wrappedExecuteCommand(name, params, pStream);
		    return null;

		}
	    });
	} else {
	    wrappedExecuteCommand(name, params, pStream);
	}
    }

    public void wrappedExecuteCommand(String name, String[] params, PrintStream pStream) {
	// With no controller selected, only the two controller aliases are dispatched. This branch
	// sits before the try, so an exception from that handler is not caught here, although that
	// handler catches its own.
	if (ctrl == null) {
	    if (name.equals("controller") || name.equals("zwCtrl")) {
		CommandEx controllerCommand = map.get(name);
		controllerCommand.execute(this, params, pStream);
	    } else {
		pStream
			.println("The current controller is missing. Please execute the command 'controller' to " + "list and switch to some other available controller.");
	    }
	    return;
	}

	try {
	    // A null lookup means either the secure prefix or an unknown name; sec and secureexecute
	    // are not map keys, so they always land here.
	    CommandEx command = map.get(name);
	    if (command == null) {
		if (name.equals("sec") || name.equals("secureexecute")) {

		    if (logger.enabled) {
			logger.trace_debug_new("ZWavePluggableCommands.java", 749, 12, "Command not found but it's sec",
				new Object[0]);
		    }
		    if (params == null || params.length == 0) {
			pStream.println("Incorrect parameters, no command found for security execution!");
			return;
		    }

		    // Shifts the arguments: "sec cfg 5 1" arrives as name "sec" with params [cfg, 5, 1]
		    // and reruns as name "cfg" with params [5, 1]. "sec ls" gets an empty array rather
		    // than null.
		    name = params[0];
		    if (params.length > 1) {
			String[] tmpParams = new String[params.length - 1];
			System.arraycopy(params, 1, tmpParams, 0, tmpParams.length);
			params = tmpParams;
		    } else {
			params = new String[0];
		    }

		    // Syncing here, just before each secure call, keeps the companion pointed at the same
		    // controller as this instance.
		    secureZwpc.ctrl = ctrl;
		    secureZwpc.controller = controller;
		    // Going through executeCommand again reapplies the privileged wrapper. Inside the
		    // companion, the handler receives the secure instance, so its helper calls look up
		    // secure command classes and pass isSecure as true.
		    secureZwpc.executeCommand(name, params, pStream);
		    return;
		} else {

		    pStream.println("Unrecognized command: " + name);
		    return;
		}

	    } else {

		if (logger.enabled) {
		    logger.trace_debug_new("ZWavePluggableCommands.java", 744, 12, "Command found: %s",
			    new Object[] { command });
		}
		// Handlers receive this instance, so a normal call uses plain lookups in
		// getZWaveCommandClass and passes isSecure as false to the association helpers.
		command.execute(this, params, pStream);
	    }
	} catch (Throwable t) {
	    // Because Throwable is caught, any handler failure, including parse and array-bound
	    // errors, is logged and printed to the console instead of reaching the caller.
	    logger.trace_error_new("ZWavePluggableCommands.java", 776, 12, t,
		    "An exception was thrown while getting command", new Object[0]);

	    pStream.println("An exception was thrown while getting command!");
	    t.printStackTrace(pStream);
	}
    }

    private void dump(String[] params) {
	for (int i = 0; i < params.length; i++) {
	    System.out.println(params[i]);
	}
    }

    @Override
    public CommandInfo[] getCommandsInfo() {
	// Built on the first call. Keys are sorted with String.compareTo, and each handler is added at
	// its first alias in that order, so help lists handlers by their smallest key. For example,
	// config enters at "cfg" before climateschedule enters at "climateschedule", because 'f' sorts
	// before 'l'.
	if (infos == null) {
	    // With capacity map.size() and load factor 1.0, the set can hold every key's handler
	    // without rehashing.
	    Set commandExSet = new LinkedHashSet(map.size(), 1.0f); // Keeps the sorted order and drops duplicate aliases.
	    String[] keys = map.keySet().toArray(new String[map.size()]);

	    Arrays.sort(keys);

	    for (int i = 0; i < keys.length; i++) {
		commandExSet.add(map.get(keys[i]));
	    }

	    infos = new CommandInfo[commandExSet.size() + 1]; // Reserve extra slot for extra secure command handler.
	    int i = 0;
	    for (Iterator it = commandExSet.iterator(); it.hasNext();) {
		CommandEx cex = (CommandEx) it.next();
		infos[i++] = cex.getCommandInfo();
	    }

	    // The secure-execute entry is always last and has no handler object; its names must match
	    // the two strings checked in wrappedExecuteCommand.
	    infos[i] = new CommandInfo(new String[] { "secureexecute", "sec" }, "Secure execute command.", new String[] { "command",
		    "Command with parameters." });

	}

	// Concurrent calls will cause redundant but not harmful work.
	// No need to synchronize here.

	return infos;
    }

    @Override
    public String getGroupHelpMessage() {
	return "Z-Wave Pluggable commands.";
    }

    @Override
    public String getGroupName() {
	return "zw";
    }

    /**
     * Sends one command to a node by id. When resp is null the message is posted and the method
     * returns at once; otherwise it blocks in sendWithResponse with a 65000 ms timeout, handing
     * resp over for the reply. An unknown node id only prints a line and sends nothing.
     */
    public void send(PrintStream ps, int node, int cmdClass, int cmd, byte[] param, ZWaveMessage[] resp) throws IOException {
	// The device is looked up on ctrl but the message goes through controller, so the pair must
	// refer to the same controller, as the controller command keeps them.
	ZWaveDevice dev = ctrl.getDeviceById(node);
	if (dev != null) {
	    ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(dev, cmdClass, cmd, 37, param);
	    if (resp == null) {
		controller.post(msg);
	    } else {
		controller.sendWithResponse(msg, resp, 65000L);
	    }
	} else {
	    ps.println("There is no node with id " + node);
	}
    }

    /**
     * Prefers the secure variant and falls back to the plain one whatever isSecure is; it returns
     * null only when the device has neither for that class and instance.
     */
    public ZWaveCommandClass getSecureCommandClassIfAvailable(ZWaveDevice dev, int cc, int instance) {
	ZWaveCommandClass zwcc = dev.getSecureZWaveCommandClass(cc, instance);

	if (zwcc == null) {
	    zwcc = dev.getZWaveCommandClass(cc, instance);
	}

	return zwcc;
    }

    /**
     * Returns a command class of the device, secure or not depending on the option isSecure that was set in the
     * ZWavePluggableCommands instance.
     */
    public ZWaveCommandClass getZWaveCommandClass(ZWaveDevice dev, int cc, int instance) {

	if (logger.enabled) {
	    logger.trace_debug_new("ZWavePluggableCommands.java", 888, 8, "searching for %s command class: %d in channel: ",
		    new Object[] { isSecure ? "secure" : "", cc, instance });
	}

	ZWaveCommandClass zwcc = null;

	// There is no fallback here: a secure instance returns null for a class the device supports
	// only unsecured, unlike getSecureCommandClassIfAvailable.
	if (isSecure) {
	    zwcc = dev.getSecureZWaveCommandClass(cc, instance);
	} else {
	    zwcc = dev.getZWaveCommandClass(cc, instance);
	}

	return zwcc;
    }

    /**
     * Every association helper forwards this instance's isSecure flag, so the same handler call is
     * secure when reached through sec and plain otherwise.
     */
    public void createAssociation(ZWaveDevice source, int sourceChannel, int groupid, ZWaveDevice target,
	    int targetChannel) throws IOException {
	controller.createAssociation(source, sourceChannel, groupid, target, targetChannel, isSecure);
    }

    public void removeAssociation(ZWaveDevice source, int sourceChannel, int groupid, ZWaveDevice target,
	    int targetChannel) throws IOException {
	controller.removeAssociation(source, sourceChannel, groupid, target, targetChannel, isSecure);
    }

    public void createAssociation(ZWaveDevice source, int groupid, ZWaveDevice target) throws IOException {
	controller.createAssociation(source, groupid, target, isSecure);
    }

    /**
     * The overloads take the target either as a device or as a raw node id; the id form is passed
     * on as given, with no device lookup in this class.
     */
    public void removeAssociation(ZWaveDevice source, int groupid, int target) throws IOException {
	controller.removeAssociation(source, groupid, target, isSecure);
    }

    public void removeAssociation(ZWaveDevice source, int groupid, ZWaveDevice target) throws IOException {
	controller.removeAssociation(source, groupid, target, isSecure);
    }

    public void createAssociation(ZWaveDevice source, int groupid, int target) throws IOException {
	controller.createAssociation(source, groupid, target, isSecure);
    }
}
