/*
 * Provides the 'ble' console command group for a Bluetooth LE stack running under OSGi, and prints
 * the stack's events to the console. executeCommand routes each command name or alias to a
 * handler. The handler resolves devices and characteristics from console IDs through the default
 * controller and prints its results to the caller's stream. The same object is an EventHandler:
 * the subscribe toggles decide which topics it receives, while authentication topics stay
 * registered at all times. Pairing prompts are therefore stored per device address and can be
 * answered by the passkey, pincode and confirm commands until a timer or the pairing thread clears
 * them. The constructor registers both services and deinit unregisters them.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.commands;

import com.zalnoren.mbs.services.btle.AuthenticationEvent;
import com.zalnoren.mbs.services.btle.BluetoothException;
import com.zalnoren.mbs.services.btle.BluetoothLEController;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.utils.BtUtils;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.timer.TimerListener;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Acts as both the registered command group and the event handler, so console output and event
 * output share the writer field set by the last command.
 */
public class PCommands implements PluggableCommands, EventHandler {
	
    static final String GROUP_NAME = "ble";
    static final String GROUP_HELP = "This group holds console commands for Bluetooth Low Energy stack.";
    /**
     * Static and assigned by the constructor, so every instance sees the context passed to the
     * most recently constructed one.
     */
    private static BundleContext bc;

    /**
     * List of commands used to provide the info necessary for the help command.
     */
    static final CommandInfo[] GROUP_INFO = new CommandInfo[] {
    	new CommandInfo(
    		new String[]{"controller", "dev"},
    		"{dev}  List Bluetooth LE enabled HCI controllers / Set the default controller.",
    		new String[]{
         		"<no args>",   "List Bluetooth LE enabled HCI controllers.",
         		"[controller id or address]",   "Set the default controller."
    		}),
        new CommandInfo(
        	new String[]{"power", "pw"},
        	"{pw}  Print / Set the powered state of the default controller.",
        	new String[]{
        		"<no args>",   "Print the powered state of the default controller.",
        		"[on]",   "Power on the default controller.",
        		"[off]",   "Power off the default controller."
        	}),
        new CommandInfo(
        	new String[]{"lescan", "d"},
        	"{d}    Start / stop LE device scan.",
        	new String[]{
         		"[timeout]", "Run discovery for specified timeout ms. Default is " + PropertyUtils.getLong(bc, "bluetoothle.scan.timeout", 30000L).longValue() + " ms.",
         		"[-stop], [-s]", "Stop discovery and register found devices."
        	}
        ),
            new CommandInfo(
            	new String[]{"list", "ls"},
            	"{ls}   List discovered/known devices or Gatt Provider Hierarchy/GattIDs.",
            	new String[]{
             		"[<DevID> or <DevAddr>]", "Dump GATT for device with DevID from 'list' command or device address.",
             		"Options", "(with device argument):",
             		"  none", "List Gatt Hierarchy for specified device.",
             		"  [-f], [-F]", "List Full Gatt Hierarchy for specified device.",
             		"  [-t], [-T]", "List GattIDs for specified device."
            	}),
            new CommandInfo(
            	new String[]{"passkey", "pk"},
            	"{pk}   Enter a passkey requested during a pairing process.",
            	new String[]{
             		"<DevID> <passkey>", "A passkey displayed by the other pairing device."
            	}),
            new CommandInfo(
            	new String[]{"pincode"},
            	"{pc}   Enter a pin code requested during a pairing process.",
            	new String[]{
             		"<DevID> <pin code>", "A pin code displayed by the other pairing device."
            	}),
            new CommandInfo(
            	new String[]{"confirm", "conf"},
            	"{conf}   Confirms that the passkeys displayed by both pairing devices are the same.",
            	new String[]{
             		"<DevID> y|n", "'y' is for Yes/confirm 'n' is for No/reject."
            	}),
        new CommandInfo(
        	new String[]{"gatt", "g"},
        	"{g}    Dump device's raw GATT.",
        	new String[]{
         		"[<DevID> or <DevAddr>]", "Dump GATT for device with DevID from 'list' command or device address."
        	}),
        
        new CommandInfo(
        	new String[]{"remove", "rm"},
        	"{rm}   Remove device from driver's storage.",
        	new String[]{
         		"<DevID> or <DevAddr>", "DevID from 'list' command or device address."
        	}),
        new CommandInfo(
        	new String[]{"restart"},
        	"       Restart specified BTLE controller.",
        	new String[]{
         		"hci", "Controller's hci name e.g. 'hci0' or default controller if missing."
        	}),
        new CommandInfo(
        	new String[]{"reset"},
        	"       Reset specified BTLE controller.",
        	new String[]{
         		"hci", "Controller's hci name e.g. 'hci0' or default controller if missing."
        	}),
            
        new CommandInfo(
        	new String[]{"pair", "p"},
            "{p}  Pair a remote device.",
            new String[]{
            	"<DevID> or <DevAddr>", "DevID from 'list' command or device address."
               }),
            new CommandInfo(
            	new String[]{"connect", "con"},
	            "{con}  Connect to GATT Server on remote device.",
	            new String[]{
	            	"<DevID> or <DevAddr>", "DevID from 'list' command or device address.",
	            	"[security]", "Optional security for connection: low, medium, high."
	               }),
            new CommandInfo(
            	new String[]{"disconnect", "dis"},
	            "{dis}  Disconnect to GATT Server on remote device.",
	            new String[]{
	            	"<DevID> or <DevAddr>", "DevID from 'list' command or device address.",
	               }),
            new CommandInfo(
            	new String[]{"characteristics", "c", "ch"},
	            "{c}   Dump characteristics table for selected device index.",
	            new String[]{
             		"<DevID> or <DevAddr>", "DevID from 'list' command or device address.",
             		"[-f], [-F]", "Read and show characteristic values (could be slow)."
	            	}),
            new CommandInfo(
            	new String[]{"read", "r"},
	            "{r}    Read characteristic's value.",
	            new String[]{
	            	"<DevAddr/CharID> or <DevID/CharID>", "<DevAddr/CharID> from 'characteristics' command or <DevID/CharID>. e.g. 0/13."
	               }),
            new CommandInfo(
            	new String[]{"write", "w"},
	            "{w}    Write characteristic's value.",
	            new String[]{
	            	"<CharID> or <DevID>", "CharID from 'characteristics' command.",
	            	"<hex>", "Value in hex string format e.g. '0102030405060708090a0b0c0d0e0f10'.",
	               }),
            new CommandInfo(
            	new String[]{"notify", "n"},
	            "{n}    Enable/Disable characteristic value notification.",
	            new String[]{
	            	"CharID", "CharID from 'characteristics' command.",
	            	"1|0 or true|false", "1/true indicates enable, 0/false - disable."
	            }),
            //Event registration
            new CommandInfo(
            	new String[]{"subscribe", "sub"},
	                "{sub}  Subscribe to device('dev') / controller('hci') / characteristic('char') or all ('*') events.",
	                new String[]{
	            		"*", "Subscribe / unsubscribe for all Bluetooth LE events.",
	            		"hci", "Subscribe / unsubscribe for controller events.",
	            		"dev", "Subscribe / unsubscribe for device events.",
	            		"char", "Subscribe / unsubscribe for characteristic events.",
	            		"auth", "Subscribe / unsubscribe for authentication events.",
	            }), 
       
            new CommandInfo(
            	new String[]{"execute", "ex"},
	                "{ex}  Execute characteristic/descriptor method.",
	                new String[]{
	            		"<GattID>", "GattID for characteristic/descriptor method from 'list -t' command.",
	            		"[method parameters]", "Method parameters (if any).",
	               })
    };
    /**
     * Output stream of the console session that executed the last command.
     * Event output is printed to it as well. */
    PrintStream writer = System.out;
    /** ServiceRegistrations for the Event Handler and PluggableCommands
     * services */
    private ServiceRegistration srHandler;
    /**
     * Both registrations are created in the constructor and released by deinit; srHandler is also
     * the handle used to change the subscribed topics later.
     */
    private ServiceRegistration srCommands;
    /** Service references of the BluetoothLEController services obtained last */
    private ServiceReference[] srAdapters;  
    /** GATT data managers of the devices, keyed by device address. */
    private HashMap<String, GattDeviceDataManager> deviceGatt = new HashMap<>();

    /** Bluetooth constants */
    private static final String TOPIC_DEVICE_SERVICE_DATA_CHANGED = "mbs/btle/device/serviceData/changed"; 
    /**
     * These topic constants are used in both SUBSCRIBED_TOPICS and DEVICE_TOPICS, so the two lists
     * spell these topics the same way.
     */
    private static final String TOPIC_DEVICE_ADVERTISING_DATA_CHANGED = "mbs/btle/device/advertisingData/changed";
    private static final String TOPIC_DEVICE_TXPOWER_CHANGED = "mbs/btle/device/txpower/changed"; 

     /** All Bluetooth LE event topics */
    static final String[] SUBSCRIBED_TOPICS = new String[] {
		    	
    		"mbs/btle/controller/state/changed",
    		"mbs/btle/controller/restart",
    		"mbs/btle/controller/reset",
    		"mbs/btle/controller/alias/changed",

            "mbs/btle/device/added",
            "mbs/btle/device/removed",

            "mbs/btle/controller/HCI_ADDED",
            "mbs/btle/controller/HCI_REMOVED",
            
            "com/zalnoren/util/driver/EventConstants/*",
                         
            "mbs/btle/device/state/changed",
            "mbs/btle/device/manufacturerData/changed",
            TOPIC_DEVICE_SERVICE_DATA_CHANGED,
            "mbs/btle/device/rssi/changed",
            "mbs/btle/device/alias/changed",
            TOPIC_DEVICE_ADVERTISING_DATA_CHANGED,
            TOPIC_DEVICE_TXPOWER_CHANGED,
            "mbs/btle/device/advertisingflags/changed",

            "mbs/btle/service/changed",
            "mbs/btle/service/resolved",
            
            "mbs/btle/characteristic/changed",

        };
    /** Each event group has its own events as well,so we keep track of them */
    static final String[] CONTROLLER_TOPICS = new String[] { 
            "mbs/btle/controller/state/changed",
            "mbs/btle/controller/restart",
            "mbs/btle/controller/reset",
            "mbs/btle/controller/alias/changed",

            "mbs/btle/device/added",
            "mbs/btle/device/removed",

            "mbs/btle/controller/HCI_ADDED",
            "mbs/btle/controller/HCI_REMOVED",
            
            "com/zalnoren/util/driver/EventConstants/*",
    };
    /**
     * Topics added to the handler's registration while the device toggle is on.
     */
    static final String[] DEVICE_TOPICS = new String[] { 
            "mbs/btle/device/state/changed",
            "mbs/btle/device/manufacturerData/changed",
            TOPIC_DEVICE_SERVICE_DATA_CHANGED,
            "mbs/btle/device/rssi/changed",
            "mbs/btle/device/alias/changed",
            TOPIC_DEVICE_ADVERTISING_DATA_CHANGED,
            TOPIC_DEVICE_TXPOWER_CHANGED,
            "mbs/btle/device/advertisingflags/changed",           
    };
    /**
     * Topics added while the characteristic toggle is on.
     */
    static final String[] CHARACTERISTIC_TOPICS = new String[] { 
    		"mbs/btle/characteristic/changed",
    };
    /**
     * Topics added while the service toggle ('s' or 'services') is on.
     */
    static final String[] SERVICE_TOPICS = new String[] { 
    		"mbs/btle/service/changed",
    		"mbs/btle/service/resolved",
    };
    /**
     * Always part of the registration, from the constructor onward, so pairing prompts reach
     * handleEvent whether or not the user subscribed to them; the 'auth' toggle only controls
     * whether they are also printed in full.
     */
    static final String[] AUTHENTICATION_TOPICS = new String[] {
    		"mbs/btle/device/notify/passkey",
    		"mbs/btle/device/notify/pinCode",
    		"mbs/btle/device/request/confirmation",
    		"mbs/btle/device/request/passkey",
    		"mbs/btle/device/request/pincode",
    };
    /**
     * Registration properties whose "event.topics" entry is the current topic list;
     * updateRegisteredEvents replaces the whole Hashtable instead of editing it, and the
     * no-argument form of 'subscribe' reads the list back from here.
     */
    Dictionary<String, Object> subscribedProps;
    /** The constructor. Registers this object as a commands group and as an
     * event handler for the authentication topics.
     * 
     * @param bc
     *            the BundleContext */
    protected PCommands(BundleContext bc) {
        // Goes through the instance but writes the static field, so the new context replaces any
        // earlier one.
        this.bc = bc;        
        // register myself as a commands group target.
        srCommands = bc.registerService(PluggableCommands.class.getName(), this,
                null);
        // Set up our EventHandler service
        subscribedProps = new Hashtable<>(3);
        // Starts with only the authentication topics, which matches what updateRegisteredEvents
        // would build with all subscribe flags false.
        List<String> topicsList = new ArrayList();
        addTopics(topicsList, AUTHENTICATION_TOPICS);
        subscribedProps.put("event.topics", topicsList);
        // Registered after the topic list is in place so the handler receives authentication
        // events from its first delivery.
        srHandler = bc.registerService(EventHandler.class.getName(), this,
                subscribedProps);
    }

    /**
     * Subscription toggles; all start false, matching the authentication-only registration made by
     * the constructor.
     */
    private boolean subDeviceEvents = false; 
    private boolean subCharEvents = false;
    private boolean subContrEvents = false;
    private boolean subServiceEvents = false;
    /**
     * Controls only whether authentication events are printed in full; their topics stay
     * registered either way.
     */
    private boolean subAuthenticationEvents = false;
    /**
     * Lifetime of a stored authentication event: 35 * 1000 = 35000 ms, passed to the timer when
     * the event arrives.
     */
    private static final long EVENT_EXPIRATION_TIMEOUT = 35 * 1000;
    
    /**
     * Subscribe to Device/Controller/Characteristic/* events 
     * Make this a toggle.
     * */
    private void handleSubscribe(String[] params, PrintStream writer) {
        // With no argument nothing is toggled; the topic list currently in the registration
        // properties is printed.
        if (params == null || params.length < 1) {
        	List<String> subscribed = (List<String>) subscribedProps.get("event.topics");
        	writer.println("Subscribed events:");
        	for (String topic : subscribed) {
        		writer.println("  " + topic);
        	}
            return;
        }
        String arg = params[0];
        // '*' covers only the controller, device, characteristic and service groups, not 'auth'.
        // It turns all four off only when all four are on; otherwise all four are turned on, e.g.
        // with only devices on, '*' switches all four on.
        if("*".equals(arg)) {
        	if (subContrEvents && subCharEvents && subDeviceEvents && subServiceEvents) {
        		subServiceEvents = false;
            	subCharEvents = false;
	            subDeviceEvents = false;
	            subContrEvents = false;
        	} else {
        		subServiceEvents = true;
            	subCharEvents = true;
	            subDeviceEvents = true;
	            subContrEvents = true;
        	}
        } else if("hci".equals(arg) || "controller".equals(arg)) {
        	// The other arguments each flip a single flag, so repeating the same 'subscribe hci'
        	// alternates between on and off.
        	subContrEvents = !subContrEvents;
        } else if("dev".equals(arg) || "devices".equals(arg)) {
        	subDeviceEvents = !subDeviceEvents;
        } else if("char".equals(arg) || "characteristics".equals(arg)) {
        	subCharEvents = !subCharEvents;
        } else if("s".equals(arg) || "services".equals(arg)) {
        	subServiceEvents = !subServiceEvents;
        } else if("auth".equals(arg)) {
        	subAuthenticationEvents = !subAuthenticationEvents;
        } else {
            // An unknown argument returns before updateRegisteredEvents, leaving the registration
            // unchanged.
            writer.print("'subscribe' requires controller | devices | characteristics | services | * arguments");
            return;
        }
        // Every accepted argument rebuilds the topic list from all flags, so the registration
        // always reflects the complete current flag set.
        updateRegisteredEvents(writer);
    }
    
    /**
     * Builds the topic list from the flags in a fixed order (device, characteristic, controller,
     * service, then authentication) and pushes it to the handler registration.
     */
    private void updateRegisteredEvents(PrintStream writer) {
    	List<String> topicsList = new ArrayList();
        if (subDeviceEvents) {
        	addTopics(topicsList, DEVICE_TOPICS);
        }
        if (subCharEvents) {
        	addTopics(topicsList, CHARACTERISTIC_TOPICS);
        }
        if (subContrEvents) {
        	addTopics(topicsList, CONTROLLER_TOPICS);
        }
        if (subServiceEvents) {
        	addTopics(topicsList, SERVICE_TOPICS);
        }
       	// Authentication topics are appended unconditionally so pairing events keep arriving even
       	// with every toggle off.
       	addTopics(topicsList, AUTHENTICATION_TOPICS);
        
        subscribedProps = new Hashtable<>(3);
        subscribedProps.put("event.topics", topicsList); 
        // A null writer skips the printout but still updates the registration.
        if (writer != null) {
	        writer.println("Subscribed events:");
	    	for (String topic : topicsList) {
	    		writer.println("  " + topic);
	    	}
        }
        // setProperties on the existing registration changes which topics the handler receives
        // without unregistering it.
        if (srHandler != null) {
        	srHandler.setProperties(subscribedProps);
        }
    }
    
    /**
     * Copies the topics in array order; no duplicates are removed.
     */
    private void addTopics(List<String> list, String[] topics) {
    	for (String topic : topics) {
    		list.add(topic);
    	}
    }
    /*
     * Deinitialization
     * 
     */
    protected void deinit() {
        // Each registration is nulled after unregistering, so a second deinit call does nothing.
        if (srHandler != null) {
            srHandler.unregister();
            srHandler = null;
        }
        if (srCommands != null) {
            srCommands.unregister();
            srCommands = null;
        }
    }
    /** The executing command method */
    public void executeCommand(String command, String[] params, PrintStream writer) {
        // Remembered for output produced outside this call: event printing and the pairing thread
        // write to the console that ran the most recent command.
        this.writer = writer;
        // Each command is matched by its full name and its aliases; the first match runs and
        // returns, so the order of these checks only matters for names shared by two commands.
        if ("list".equals(command) || "ls".equals(command)) {
        	handleList(params, writer);
            return;
        }
        if ("gatt".equals(command) || "g".equals(command)) {
        	handleListDevice(params, writer);
            return;
        }
        if ("characteristics".equals(command) || "c".equals(command) || "ch".equals(command)) {
        	handleCharacteristics(params, writer);
            return;
        }
        if ("lescan".equals(command) || "d".equals(command)) {
        	handleLeScan(params, writer);
            return;
        }
        if ("remove".equals(command) || "rm".equals(command)) {
        	handleRemove(params, writer);
            return;
        }
        if ("subscribe".equals(command) || "sub".equals(command)) {
            handleSubscribe(params, writer);
            return;
        }
        // 'dev' here is an alias of 'controller'; as an argument to 'subscribe' it means device
        // events instead.
        if ("controller".equals(command) || "dev".equals(command)) {
            handleController(params, writer);
            return;
        }
        if ("restart".equals(command)) {
        	handleRestart(params, writer);
        	return;
        }
        if ("reset".equals(command)) {
        	handleReset(params, writer);
        	return;
        }
        if ("connect".equals(command) || "con".equals(command)) {
        	handleConnect(params, writer);
        	return;
        }
        if ("pair".equals(command) || "p".equals(command)) {
        	handlePair(params, writer);
        	return;
        }
        if ("passkey".equals(command) || "pk".equals(command)) {
        	handlePasskey(params, writer);
        	return;
        }
        if ("pincode".equals(command)) {
        	handlePincode(params, writer);
        	return;
        }
        if ("confirm".equals(command) || "conf".equals(command)) {
        	handleConfirm(params, writer);
        	return;
        }
        if ("disconnect".equals(command) || "dis".equals(command)) {
        	handleDisconnect(params, writer);
        	return;
        }
        if ("read".equals(command) || "r".equals(command)) {
        	handleRead(params, writer);
        	return;
        }
        if ("write".equals(command) || "w".equals(command)) {
        	handleWrite(params, writer);
        	return;
        }
        if ("notify".equals(command) || "n".equals(command)) {
        	handleNotify(params, writer);
        	return;
        }
        if ("execute".equals(command) || "ex".equals(command)) {
        	handleExecCommand(params, writer);
        	return;
        }
        if ("power".equals(command) || "pw".equals(command)) {
        	handlePower(params, writer);
        	return;
        }
        // Reached only when no name or alias above matched.
        writer.println("Invalid command: " + command);
    }
  
    
    /**
     * Print list of all neighboring devices or GATT table for given DevID/DevAddr.
     * 'list' - list all neighboring devices.
     * 'list <DevID> or <DevAddr>' - dump GATT Hierarchy for specific device.
     * 'list -f <DevID> or <DevAddr>' - dump Full GATT Hierarchy for specific device.
     * 'list -t <DevID> or <DevAddr>' - dump GattIDs for specific device.
     * */
    private void handleList(String[] params, PrintStream writer) {
    	// A missing or empty argument array lists devices; any arguments go to the GATT dump
    	// modes.
    	if (params == null || params.length == 0) {
    		handleListDevices(writer);
    	} else {
    		//dump gatt table
    		handleGatt(params, writer);
    	}
    }
    
    /**
     * Dumps the GATT data of a device.
     * 'list <DevID> or <DevAddr>' - dump GATT Hierarchy for specific device.
     * 'list -f <DevID> or <DevAddr>' - dump Full GATT Hierarchy for specific device.
     * 'list -t <DevID> or <DevAddr>' - dump GattIDs for specific device.
     * */
    private void handleGatt(String[] params, PrintStream writer) {
    	//dump gatt table
        if (params == null || params.length < 1 || params.length > 2) {
        	writer.println("'list' accepts '<DevID/DevAddr>' '-f <DevID/DevAddr>' or '-t <DevID/DevAddr>' arguments!");
        }
    	// getParamOption blanks the option it finds in params, so the device argument extracted
    	// later by getParamArgument is never mistaken for "-t" or "-f".
    	boolean isTable = getParamOption(params, "-t"); 
    	boolean isFull = getParamOption(params, "-f");
    	
        // '-t' is checked before '-f', so when both are given the GattID table is printed.
        if(isTable) {
    		handleGattTableDevice(params, writer);
    	}
        else if(isFull) {
    		handleGattFullDevice(params, writer);
        }
        else {
        	handleGattDevice(params, writer);
        }	
	}
    /**
     * This command removes a device from the driver database (storage).
     * 'remove <DevID> or <DevAddr>'
     * */
    private void handleRemove(String[] params, PrintStream writer) {
        // Exactly one argument is accepted; e.g. 'remove 0 1' prints the usage message.
        if (params == null || params.length != 1) {
        	writer.println("'remove' requires <ID/devAddr> argument");
            return;
        }
        BluetoothLEDevice device = getListDevice(params[0], writer);
        if (device == null) {
        	return;
        }
        BluetoothLEController controller = Activator.getDefaultController();
	    if (controller == null) {
	    	writer.println("Can't find default btle controller!");
	        return;
	    }
        // The device text is captured before removal so the confirmation can still describe the
        // device afterwards.
        String devDump = device.toString();
        try {
        	controller.removeDevice(device.getAddress());   
        	writer.println("Device removed: " + devDump);
        }
        catch (Exception ex) {
            ex.printStackTrace(writer);
        }
    }
	/** Print list of current controllers / set default controller.
     * 'controller' - print list of bluetooth controllers.
     * 'controller <HCI address | name>' - Sets the controller with specified hci name / address as default. */
	private void handleController(String[] params, PrintStream writer) {
        //print list of adapters
        BluetoothLEController[] hci = listControllers(null, writer);
        // The controller list is fetched first in both modes; with exactly one argument it is
        // searched for a controller whose hci name or address equals the argument, and the first
        // match becomes the default.
        if (params != null && params.length == 1) {
            //set adapter
        	if (hci != null) {
        		for (BluetoothLEController c : hci) {
        			if (c.getHci().equals(params[0]) || 
        					c.getAddress().equals(params[0])) {
        				writer.println("Default controller selected: " + c.getAddress());
        				Activator.setDefaultController(c);
        				return;
        			}
        		}
        	}
        	// Also printed when no controllers were found at all, since the loop never runs then.
        	writer.println("No controller with address/hci " + params[0]);
            return;
        }
        //print hci list
		List<String[]> entries = new ArrayList();
		entries.add(new String[]{"[ControllerID]", "[Device Address]", "[State]", "[discovering]"});
		for (int i = 0; hci!=null && i<hci.length; i++) {
			BluetoothLEController adapter = hci[i];
		    entries.add(new String[]{
		    		adapter.getHci(), 
		    		adapter.getAddress(),
		    		Utils.controllerState(adapter.getState()),
		    		"" + adapter.isDiscovering(),
		    });
		}	
	    dumpTable(writer, entries);
	    writer.println();
		
	}	
    /** Restarts a controller.
     * 'restart' - restarts the default controller.
     * 'restart <hci>' - restarts the controller with specified hci name. */
	private void handleRestart(String[] params, PrintStream writer) {
		BluetoothLEController controller = null;
        // Only exactly one argument names a controller; no arguments or two or more fall back to
        // the default controller.
        if (params != null && params.length == 1) {
        	String hci = params[0];
            // The lookup filters controller services by their HCI property, so an address is not
            // accepted here even though 'controller' accepts one.
            controller = getController(hci, writer);
            if (controller == null) {
                writer.println("Can't find Bluetooth LE controller: " + hci);
                return;
            }
        }
        else {
	        controller = Activator.getDefaultController();
	        if (controller == null) {
	        	writer.println("Default controller unavailable, 'restart' requires args <hci> arg");
	            return;
	        }
        }
        // A BluetoothException is reported with its stack trace; other exceptions are not caught
        // here.
        try {
        	controller.restartController();
        } catch (BluetoothException e) {
        	writer.println("restarting " + controller + " failed");
        	e.printStackTrace(writer);
        }
    }	
    /** Resets a controller.
     * 'reset' - resets the default controller.
     * 'reset <hci>' - resets the controller with specified hci name. */
	private void handleReset(String[] params, PrintStream writer) {
		BluetoothLEController controller = null;
        // Same argument rules as 'restart': one argument is an hci name, anything else means the
        // default controller.
        if (params != null && params.length == 1) {
        	String hci = params[0];
            controller = getController(hci, writer);
            if (controller == null) {
                writer.println("Can't find Bluetooth LE controller: " + hci);
                return;
            }
        }
        else {
	        controller = Activator.getDefaultController();
	        if (controller == null) {
	        	writer.println("Default controller unavailable, 'reset' requires args <hci> arg");
	            return;
	        }
        }
        try {
        	controller.resetController();
        } catch (BluetoothException e) {
        	writer.println("resetting " + controller + " failed");
        	e.printStackTrace(writer);
        }
    }
    /** 
     * 'notify CharID(from read list) bool(true/false)'
     * */
    private void handleNotify(String[] params, PrintStream writer) {
        if (params == null || params.length != 2) {
        	writer.println("'notify' requires <charID> <value> arguments");
            return;
        }
        // The ID may end in '*', but notify acts only when exactly one characteristic is resolved;
        // a list of any other size ends the command without further output.
        List<GattCharacteristic> chars = getListCharacteristics(params[0], writer);
        if (chars == null || chars.size() != 1) {
        	return;
        }
        GattCharacteristic ch = chars.get(0);
        String enabled = params[1]; //"1", "true"
        boolean notificationsEnabled = false;
        // Only "1" or "true" in any letter case enables; every other value, e.g. "yes" or "2",
        // disables.
        if("1".equals(enabled) || "true".equalsIgnoreCase(enabled)) {
        	notificationsEnabled = true;
        }
		try {
			ch.setNotificationEnabled(notificationsEnabled);
        	writer.println("Notifications " + (notificationsEnabled? "enabled" : "disabled") + " on: " + ch);
        } catch (GattException e) {
        	writer.println("setNotificationEnabled failed! : " + ch);
            e.printStackTrace(writer);
        }
    }    
    /** This command reads characteristic value.
     * 'read <CharID> (for example, '6/0')'. */
    private void handleRead(String[] params, PrintStream writer) {
        if (params == null || params.length != 1) {
        	writer.println("'read' requires <charID> argument");
            return;
        }
        List<GattCharacteristic> chars = getListCharacteristics(params[0], writer);
        if (chars == null) {
        	return;
        }
        GattCharacteristic ch = null;
        for (int i = 0; i < chars.size(); i++) {
			try {
				ch = chars.get(i);
				// 0x02 - read property
				if ((ch.getProperties() & 2) != 0) {
					
					writer.println("Reading " + ch + " ...");
					byte[] value = ch.getValue();
					// A null value is printed as "<null>" rather than as an empty hex string.
					writer.println("Value: " + (value != null? "0x[" + Utils.bytesToHexstring(value) + "]" : "<null>"));
			    } else {
			    	writer.println("Skipped non-readable " + ch);
			    }
			} catch (GattException e) {
				writer.println("Reading " + ch + " failed!");
		    	e.printStackTrace(writer);
		    	// Error code 101 ends the whole loop, reported as a disconnect, while any other
		    	// read failure moves on to the next characteristic.
		    	if (e.getErrorCode() == 101) {
                        writer.println("Reading aborted: disconnected.");
                        return;
                    }
			}
		}
    }
    /** This command writes characteristic value.
     * 'write <CharID (for example, '6/0')> <hexvalue (for example, '0102030405060708090a0b0c0d0e0f10')>'. */
    private void handleWrite(String[] params, PrintStream writer) {
        if (params == null || params.length != 2) {
        	writer.println("'write' requires <charID> <hexValue> arguments");
            return;
        }
        List<GattCharacteristic> chars = getListCharacteristics(params[0], writer);
        // Like 'notify', write needs exactly one resolved characteristic, so a '*' index that
        // yields several does nothing.
        if (chars == null || chars.size() != 1) {
        	return;
        }
        GattCharacteristic ch = chars.get(0);
    	String hex = params[1];
    	writer.println("Writing '" + hex + "' to " + ch);
		try {
			// The hex text is converted before writeValue; only GattException is caught, so a
			// conversion failure is not reported by this handler.
			byte[] value = Utils.hexstringToBytes(hex);
			ch.writeValue(value);
			writer.println("value written.");
        } catch (GattException e) {
			writer.println("Writing " + ch + " failed!");
	    	e.printStackTrace(writer);
	    	
		}
    }

    /**
     * Maps the security names to 0, 1 and 2, matching case exactly, e.g. "Low" gives -1, which
     * handleConnect rejects.
     */
    private int parseSecLevel(String param) {
        if ("low".equals(param)) {
            return 0;
        }
        if ("medium".equals(param)) {
            return 1;
        }
        if ("high".equals(param)) {
            return 2;
        }
        return -1;
    }

    /**
     * Pairs with the remote device in a separate thread.
     * 'pair <DevID or DevAddr>' 
     * */
    private void handlePair(String[] params, PrintStream writer) {
        // Extra arguments after the device are ignored.
        if (params == null || params.length < 1) {
        	writer.println("'pair' requires <DevID> argument");
            return;
        }
        final BluetoothLEDevice device = getListDevice(params[0], writer);
        if (device == null) {
        	return;
        }
		// pair() runs on a new thread so the console command returns at once, leaving the console
		// free to run 'passkey', 'pincode' or 'confirm' while the pairing proceeds.
		Thread th = new Thread(new PairingTask(device));
		th.start();
    }
    
    /**
     * Pairs one device off the console thread and reports through the writer field, i.e. the
     * console of the latest command rather than necessarily the one that started the pairing.
     */
    class PairingTask implements Runnable {
    	private BluetoothLEDevice device;
    	
    	public PairingTask(BluetoothLEDevice device) {
    		this.device = device;
    	}
    	public void run() {
            try {
                writer.println("Pairing " + device + " in state: " + Utils.devState(device.getState()));
                device.pair();
                writer.println("Device Paired.");
            } catch (Exception e) {
                writer.println("Failed to pair device " + device);
                e.printStackTrace(writer);
            } finally {
            	// Runs whether pairing succeeded or threw, dropping any stored authentication
            	// event and its expiry timer for this address.
            	cleanTimerListener(device.getAddress());
            }
		}
    }
    
    /**
     * Enter a passkey requested during a pairing process.
     * 'passkey <DevID or DevAddr> <passkey>' 
     * */
    private void handlePasskey(String[] params, PrintStream writer) {
        // Extra arguments after the passkey are ignored.
        if (params == null || params.length < 2) {
        	writer.println("'passkey' requires <DevID> and <passkey> arguments");
            return;
        }
        BluetoothLEDevice device = getListDevice(params[0], writer);
        if (device == null) {
        	return;
        }
        // Events are keyed by device address, so a DevID is first resolved to its device and the
        // device's address is used for the lookup; the entry exists only between an authentication
        // event and its expiry or the end of pairing.
        AuthenticationEvent event = events.get(device.getAddress());
        if(event == null) {
        	writer.println("No matching authentication event for device with id " + params[0]);
        } else {
            try {
            	// The passkey must parse as a decimal int, e.g. "123456"; "12ab" prints the
            	// numeric error instead of answering.
            	Integer passkey = Integer.valueOf(params[1]);
    			event.providePasskey(passkey);
    		} catch (NumberFormatException nfe) {
    			writer.println("passkey must be numeric!");
            } catch (BluetoothException e) {
        		writer.println("Error while providing passkey!");
        		e.printStackTrace(writer);
    		}
        }
    }
    
    /**
     * Answers a pin code request of a pairing device.
     * 'pincode <DevID or DevAddr> <pin code>'
     * */
    private void handlePincode(String[] params, PrintStream writer) {
        if (params == null || params.length < 2) {
        	writer.println("'pincode' requires <DevID> and <pin code> arguments");
            return;
        }
        BluetoothLEDevice device = getListDevice(params[0], writer);
        if (device == null) {
        	return;
        }
        // Lookup follows the same address-keyed rule as 'passkey'; the pin code text is passed on
        // unchanged.
        AuthenticationEvent event = events.get(device.getAddress());
        if(event == null) {
        	writer.println("No matching authentication event for device with id " + params[0]);
        } else {
            try {
    			event.providePinCode(params[1]);
            } catch (BluetoothException e) {
        		writer.println("Error while providing pin code!");
        		e.printStackTrace(writer);
    		}
        }
    }
    
    /**
     * Confirms that the passkeys displayed by both pairing devices are the same.
     * 'confirm <DevID or DevAddr> y | n' 
     * */
    private void handleConfirm(String[] params, PrintStream writer) {
        if (params == null || params.length < 2) {
        	writer.println("'confirm' requires <DevID> and y|n arguments");
            return;
        }
        BluetoothLEDevice device = getListDevice(params[0], writer);
        if (device == null) {
        	return;
        }
        AuthenticationEvent event = events.get(device.getAddress());
        if(event == null) {
        	writer.println("No matching authentication event for device with id " + params[0]);
        } else {
	        try {
	        	String yesOrNo = params[1];
	        	// Only a lowercase "y" confirms; anything else, including "Y" or "yes", rejects
	        	// the pairing.
	        	if ("y".equals(yesOrNo)) {
	        		event.confirm();
	        	} else {
	        		event.reject();
	        	}
		    } catch (BluetoothException e) {
		    	writer.println("Error while giving confirmation!");
		    	e.printStackTrace(writer);
		    }
        }
    }
    
    /**
     * Connects to Gatt server on specified device.
     * 'connect <DevID or DevAddr> [security]' 
     * */
    private void handleConnect(String[] params, PrintStream writer) {
        if (params == null || params.length < 1) {
        	writer.println("'connect' requires <DevID> argument");
            return;
        }
        BluetoothLEDevice device = getListDevice(params[0], writer);
        if (device == null) {
        	return;
        }
        // Security defaults to "low" (0) when no second argument is given; extra arguments beyond
        // the second are ignored.
        String secLevel = params.length > 1 ? params[1] : "low";
        int security = parseSecLevel(secLevel);
        if (security == -1) {
        	writer.println("security constant invalid:" + secLevel);
        	return;
        }
        try {
            writer.println("Connecting " + device + " in state: " + Utils.devState(device.getState()));
            // Any exception from the state query or connectGatt is caught and printed with its
            // stack trace.
            device.connectGatt(security);
            writer.println("Gatt Server Connected.");
        } catch (Exception ex) {
            writer.println("Failed to connect to " + device);
            ex.printStackTrace(writer);
        }
    }
    
    /**
     * Disconnects to Gatt server on specified device.
     * 'disconnect <DevID or DevAddr>' 
     * */
    private void handleDisconnect(String[] params, PrintStream writer) {
        // Exactly one argument is accepted, unlike 'connect', which tolerates more.
        if (params == null || params.length != 1) {
        	writer.println("'disconnect' requires <DevID> argument");
            return;
        }
        BluetoothLEDevice device = getListDevice(params[0], writer);
        if (device == null) {
        	return;
        }
        try {
            writer.println("Disconnecting " + device);
            device.disconnectGatt();
            writer.println("Gatt Server Disconnected.");
        } catch (Exception ex) {
            writer.println("Failed to disconnect " + device);
            ex.printStackTrace(writer);
        }
    }
    
    /**
     * Start a remote device discovery for specified timeout or stop it.
     * 'lescan [timeout]' 
     * 'lescan -stop' 
     * */
    private void handleLeScan(String[] params, PrintStream writer) {
		int state;
        long to = -1;
        String timeout = null;
        // Both option spellings are checked, and the matched one is blanked in params, so it
        // cannot later be read as a timeout. The || stops at the first found, so "-s" wins if both
        // appear.
        boolean stop =(getParamOption(params, "-s") || getParamOption(params, "-stop"));
        
        // The count includes blanked options, so two arguments of any kind, e.g. "lescan -s 100",
        // print the usage message.
        if (params != null  && params.length > 1) {
        	writer.println("Usage: lescan <timeout> ms or lescan -stop");
            return;
        }
        BluetoothLEController controller = Activator.getDefaultController();
	    if (controller == null) {
	    	writer.println("Can't find default btle controller!");
	        return;
	    }
	    state = controller.getState();
        // Stopping is attempted only when the controller state equals 1, the state the message
        // treats as a running scan; any other state prints a note and returns.
        if (stop) {
            //stop scan
            if (state != 1) {
            	writer.println("Scan not running, nothing to stop");
            } else {
                try {
                	controller.stopLeScan();
                } catch (Exception ex) {
                	writer.println("stopLeScan failed");
                    ex.printStackTrace(writer);
                }
            }
            return;
        }
        //start scan
        if (state != 1 
        		&& state != 0) {
        	writer.println("Can't start scan on controller in state " + Utils.controllerState(state));
        	return;
        }  
        
        // Returns the first remaining argument not starting with '-', so a value such as "-5" is
        // never taken as a timeout and an unbounded scan starts instead.
        timeout = getParamArgument(params);

        try {
        	if (timeout != null) {
        		try {
        			// e.g. "lescan 5000" parses to 5000 and starts a scan with that timeout;
        			// "lescan 5s" prints the invalid value message and starts nothing.
        			to = Long.parseLong(timeout);
        		} catch(NumberFormatException ne) {
        			writer.println("Invalid timeout value!");
        	        return;
        		}
	        	controller.startLeScanTimeout(to);
	        	writer.println("BluetoothLE scan started for " + to + "ms.");
	        	return;
        	}
        	// The message is printed before startLeScan here, whereas the timed branch prints
        	// after starting.
        	writer.println("BluetoothLE scan started");
            controller.startLeScan();
        } catch(Exception ex) {
        	writer.println("Start LE Scan failed");
            ex.printStackTrace(writer);
        }
    }

    /**
     * Lists the discovered devices with their properties.
     * 'list' */
    private void handleListDevices(PrintStream writer) {
        BluetoothLEController controller = Activator.getDefaultController();
        if (controller == null) {
            writer.println("Can't find default btle controller!");
            return;
        }
        // A DevID is just the position in the array getDevices returns now; getListDevice resolves
        // an ID by calling getDevices again, so an ID names the same device only while that array
        // keeps the same order.
        BluetoothLEDevice[] devs = controller.getDevices();
		List<String[]> entries = new ArrayList();
		entries.add(new String[]{"[DevID]", "[Device Address]", "[Type]", "[RSSI]", "[Name]", "[State]", "[Connected]"});
		for (int i = 0; devs != null && i < devs.length; i++) {
			BluetoothLEDevice dev = devs[i];
			// A fresh data manager replaces any cached one for each listed address; 'execute'
			// later reuses whichever manager is cached.
			GattDeviceDataManager man = new GattDeviceDataManager(dev);
			deviceGatt.put(dev.getAddress(), man);

			String type = dev.getAddrTypeString();
		    // The row order must match the header: ID, address, type, RSSI, quoted name, state,
		    // connected flag.
		    entries.add(new String[]{
		    		(" "+i), 
		    		dev.getAddress(), 
		    		type, 
		    		" "+dev.getRssi(), 
		    		("\"" + dev.getName() + "\""), 
		    		Utils.devState(dev.getState()),
		    		""+dev.isConnected()});
	    }
        
        dumpTable(writer, entries);
	    writer.println();
    }
    
    /**
     * Print list of the device's services.
     * 'gatt <DevID> or <DevAddr>'
     */
    private void handleListDevice(String[] params, PrintStream writer) {
    	// Takes the first argument not starting with '-'; with no such argument the device lookup
    	// receives null.
    	String devId = getParamArgument(params);
    	BluetoothLEDevice device = getListDevice(devId, writer);
    	if (device == null) {
    		return;
    	}
        GattService[] services = device.getServices();
        // Services are printed in the order the device returns them, one line each.
        for (GattService gattService : services) {
        	writer.println("  Service UUID: " + gattService.getUuid() + ", name: " + gattService.getAssignedName() + ", class: " + gattService.toString());
        }
    }
    
    /**
     * Print device info and list of services in raw dump format.
     * 'list <DevID> or <DevAddr>'
     */
    private void handleGattDevice(String[] params, PrintStream writer) {
    	String devId = getParamArgument(params);
    	BluetoothLEDevice device = getListDevice(devId, writer);
    	if (device == null) {
    		return;
    	}
        writer.println("--------------------------------------------");
    	writer.println("["+device.getAddress()+"] " + device.getName());
    	writer.println("--------------------------------------------");
    	// A new manager is built on every dump and cached, replacing the previous one for this
    	// address.
    	GattDeviceDataManager man = new GattDeviceDataManager(device);
    	deviceGatt.put(device.getAddress(), man);
    	String id =  devId;
    	// The console argument, not the device address, is passed to print, so the dump carries
    	// the ID form the user typed.
    	man.print(null, id, writer, false, true);
    	
    }
    
    /**
     * Print device info and list of services in raw dump format with read operations for all readable
     * characteristics.
     * 'list -f <DevID> or <DevAddr>'
     */
    private void handleGattFullDevice(String[] params, PrintStream writer) {
    	String devArg = getParamArgument(params);
    	BluetoothLEDevice device = getListDevice(devArg, writer);
    	if (device == null) {
    		return;
    	}
    	String id = devArg;
        writer.println("--------------------------------------------");
    	writer.println("["+device.getAddress()+"] " + device.getName());
    	writer.println("--------------------------------------------");
    	// Same as the plain dump except that the fourth argument to print is true.
    	GattDeviceDataManager man = new GattDeviceDataManager(device);
    	deviceGatt.put(device.getAddress(), man);
    	man.print(null, id, writer, true, true);
    	writer.println();
    }
    
    /**
     * Print device info and a table of the device's GattIDs with their descriptions.
     * 'list -t <DevID> or <DevAddr>'
     */
    private void handleGattTableDevice(String[] params, PrintStream writer) {
    	String devArg = getParamArgument(params);
    	BluetoothLEDevice device = getListDevice(devArg, writer);
    	if (device == null) {
    		return;
    	}
    	String id = devArg;
        writer.println("--------------------------------------------");
    	writer.println("["+device.getAddress()+"] " + device.getName());
    	writer.println("--------------------------------------------");
    	// The header-only row list is handed to print, and dumpTable then prints whatever rows it
    	// holds.
    	List<String[]> entries = new ArrayList();
    	entries.add(new String[]{"[GattID]", "| [Description]"});
    	GattDeviceDataManager man = new GattDeviceDataManager(device);
    	deviceGatt.put(device.getAddress(), man);
    	man.print(entries, id, writer, true, false);
		dumpTable(writer, entries);
	    writer.println();
    }
    
    /*
     * Prints the characteristics table of a device.
     * 'characteristics <DevID> or <DevAddr>'
     *    -f or -r - also read and print the characteristic values (the device must be connected).
     */
    private void handleCharacteristics(String[] params, PrintStream writer) {
        // Either '-f' or '-r' selects the full table; both are blanked in params before the device
        // argument is taken.
        boolean full = getParamOption(params, "-f") || getParamOption(params, "-r");
        String devArg = getParamArgument(params);
        if (devArg == null) {
            writer.println("'characteristics' requires <DevID> argument");
            return;
        }
        BluetoothLEDevice device = getListDevice(devArg, writer);
        if (device == null) {
        	return;
        }
        // The full mode needs a connected device because it reads values and notification state;
        // unconnected devices are refused before any read.
        if (full && !device.isConnected()) {
            writer.println("Device " + device + " should be connected, when '-f' is specified");
            return;
        }
        // Row indexes come from this flattened list, so each ID printed below is the same index
        // that 'read', 'write' and 'notify' resolve.
        List<GattCharacteristic> characteristics = getFlattenCharacteristics(device);
        
		List<String[]> entries = new ArrayList();
		if(full) {
			entries.add(new String[]{"[CharID]", "[Name]", "[Properties]", "[Notified]", "[UUID]","[Descr]","[Value]"});
		} else {
			entries.add(new String[]{"[CharID]", "[Name]", "[Properties]", "[UUID]","[Descr]"});
		}
        for (int i = 0; i < characteristics.size(); i++) {
        	GattCharacteristic ch = characteristics.get(i);

            // The ID is "<address>/<index>", e.g. "AA:BB:CC:DD:EE:FF/3", and uses the device
            // address even when the device was chosen by DevID.
            String id = ch.getService().getDevice().getAddress() + "/" + i + " ";
            String name = ch.getAssignedName();
            if (name == null) {
            	name = "n/a";
            }
            String not = null;
            if (full) {
                // 0x10 - notify, 0x20 - indicate
                if ((ch.getProperties() & 0x10) == 0 &&
                        (ch.getProperties() & 0x20) == 0) {
                	not = "No";
                } else {
                	not = (ch.isNotificationEnabled()? "Enabled" : "Disabled");
                }
            }
            int cp = ch.getProperties();
            // Properties are shown as at least two hex digits, e.g. 2 becomes "02" and 0x1a stays
            // "1a", followed by the decoded flag letters.
            String prop = Integer.toHexString(cp);
            if(prop.length() < 2) {
            	prop = "0"+prop;
            }
            prop = ("0x" + prop) + " (" + BtUtils.dumpCharProperties(cp) + ")";
            String descr = "n/a";
            // 0x2901 - Characteristic User Description
            GattDescriptor userDescr = ch.getDescriptor("2901");
            if(userDescr != null) {
            	try {
            		byte[] buf = userDescr.getValue();
            		descr = "'" + Utils.stringFromBytes(buf, true) + "'";
            	} catch (GattException e) {
            		writer.println("Reading descriptor for " + ch + " failed!");
            	}
            }
            String value = null;
            byte[] buf = null;
            if(full) {
                // Only characteristics with the read bit 0x02 are read; a failed or skipped read
                // leaves buf null and the value column "n/a".
                if ((ch.getProperties() & 2) != 0) {
                	try {
                		buf = ch.getValue();
                	} catch (GattException e) {
                		writer.println("Reading " + ch + " failed!");
                		buf = null;
                	}
                	
                }
                if(buf != null) {
    	            String hex = Utils.bytesToHexstring(buf);
    	    		// Hex text longer than 63 characters is cut to its first 60 plus "...", e.g.
    	    		// 64 characters become 60 + "...", while 63 are kept whole.
    	    		if (hex.length() > (60+3)) {
    	    			hex = hex.substring(0, 60) + "..."; 
    	    		}
    	    		value = ("0x[" + hex + "]");
    	            String ascii = Utils.stringFromBytes(buf, true);
    	            // The ASCII form is appended only when stringFromBytes returns non-null.
    	            if (ascii != null) {
    	            	value += " '" + ascii + "'"; 
    	            }
                } else {
                	value = "n/a";
                }
            }
            if(full) {
            	entries.add(new String[]{id, name, prop, not, ch.getUuid(), descr, value});
            } else {
            	entries.add(new String[]{id, name, prop, ch.getUuid(), descr});
            }
        }
        writer.println("##");
        writer.println("# Property flags: (r-readable, w-writeable, W-write no.resp, s-signed write, n-notify, b-broadcast, i-indicate, e-extended)");
        writer.println("##");
        dumpTable(writer, entries);
	    writer.println();
    }
    
    /**
     * Runs a characteristic or descriptor method through the device's GATT data manager, using an
     * ID of the form printed by 'list -t'.
     */
    private void handleExecCommand(String[] params, PrintStream writer) {
        if (params == null || params.length < 1) {
        	writer.println("'exec' requires <GattID> from 'ls -t' command!");
            return;
        }
        String gattID = params[0];

		// StringTokenizer skips empty tokens, so "0//1/2" counts three parts and is rejected.
		StringTokenizer st = new StringTokenizer(gattID, "/");
		int nodes = st.countTokens();
		// Four parts mean device/service/characteristic/method; five mean
		// device/service/characteristic/descriptor/method, e.g. "0/1/2/3" targets method 3 of
		// characteristic 2 in service 1 of device 0.
		if (nodes != 4 && nodes != 5) {
    		writer.println("Invalid GattID: " + gattID);
    	    return;
    	}
		String deviceID = st.nextToken();
		String serviceID = st.nextToken();
		String characteristicID = st.nextToken();
		
		String descriptorID = null;
		String methodID = null;
		if(nodes == 4) {
			methodID = st.nextToken();
		} else {
			descriptorID = st.nextToken();
			methodID = st.nextToken();
		}
		
		// Every console argument after the GattID becomes a method parameter in order; with none,
		// null is passed rather than an empty array.
		String[] methodParameters = null;
		int paramsLength = params.length;
		if(paramsLength > 1) {
			methodParameters = new String[paramsLength - 1];
			for(int i = 0; i < methodParameters.length; i++) {
				methodParameters[i] = params[i + 1];
			}
		}
		
		BluetoothLEDevice device = getListDevice(deviceID, writer);
		if (device == null) {
			return;
		}
		// The manager cached by a list command is reused so IDs keep meaning what that listing
		// printed; one is created only if no list command has cached one for this address.
		GattDeviceDataManager man = deviceGatt.get(device.getAddress());
		if(man == null) {
			man = new GattDeviceDataManager(device);
			deviceGatt.put(device.getAddress(), man);
		}
		
		if(nodes == 4) {
			man.execute(serviceID, characteristicID, methodID, methodParameters, writer);
		} else {
			man.execute(serviceID, characteristicID, descriptorID, methodID, methodParameters, writer);
		}
		
    }	
    
    private void handlePower(String[] params, PrintStream writer) {
        BluetoothLEController controller = Activator.getDefaultController();
	    if (controller == null) {
	    	writer.println("Can't find default btle controller!");
	        return;
	    }
	    // Only "on" and "off" change power; any other first argument is rejected before the
	    // controller is touched, and further arguments are ignored.
	    if(params != null && params.length > 0) {
	    	try {
	    		if("on".equals(params[0])) {
	    			controller.powerOn();
	    		} else if("off".equals(params[0])) {
	    			controller.powerOff();
	    		} else {
	    			writer.println("Bad parameter " + params[0] + ". Use \"on\" of \"off\"!");
	    			return;
	    		}
	    		// The message is printed after the call returns, whether or not the power state
	    		// has already changed.
	    		writer.println("Controller " + controller.getAddress() + " will be powered " + params[0]);
	    	} catch (BluetoothException exc) {
	    		writer.println("Error executing power " + params[0] + " operation on controller " + controller.getAddress() + " : " + exc.getMessage());
	    	}
	    } else {
	    	// With no argument the current powered state is reported without changing it.
	    	writer.println("Controller " + controller.getAddress() + " is powered " + (controller.isPowered() ? "on" : "off"));
	    }
    }
    
    /**
     * Resolves a console device argument through the default controller: address-shaped text is
     * looked up by address, any other text must be a decimal index into getDevices. Every failure
     * prints its own message and returns null.
     */
    private BluetoothLEDevice getListDevice(String param, PrintStream writer) {
        BluetoothLEController controller = Activator.getDefaultController();
	    if (controller == null) {
	    	writer.println("Can't find default btle controller!");
	        return null;
	    }
	    // Text matching the six-pair colon pattern is treated as an address; a missing device
	    // prints a message but null is still returned to the caller.
	    if (BtUtils.matchPattern(param, "??:??:??:??:??:??")) {
	        BluetoothLEDevice dev = controller.getDevice(param);
	        if(dev == null) {
	        	writer.println("Device with address <" + param + "> not found!");
	        }
	        return dev;
	    }
	    int ind = -1;
		try {
			// e.g. "abc" prints "Invalid deviceID value!"; a null argument also ends up here and
			// gets the same message.
			ind = Integer.parseInt(param);
		} catch(NumberFormatException ne) {
			writer.println("Invalid deviceID value!");
	        return null;
		}
        BluetoothLEDevice[] devs = controller.getDevices();
        // Negative or too-large indexes are refused, e.g. "3" with two known devices prints
        // "Device ID 3 is invalid!".
        if(ind < 0 || devs == null || ind >= devs.length) {
        	writer.println("Device ID " + ind + " is invalid!");
        	return null;
        }
        BluetoothLEDevice device = devs[ind];
        return device;
    }
    
    private List<GattCharacteristic> getListCharacteristics(String param, PrintStream writer) {
        BluetoothLEController controller = Activator.getDefaultController();
	    if (controller == null) {
	    	writer.println("Can't find default btle controller!");
	        return null;
	    }
	    int slashind = param.indexOf('/');
	    // A missing slash, a slash at the start or one at the end, e.g. "/3" or "0/", rejects the
	    // ID before any lookup.
	    if (slashind == -1 || slashind == 0 || slashind == (param.length() - 1)) {
	    	writer.println("Characteristic ID format is invalid!");
	        return null;
	    }
	    String address = param.substring(0, slashind);
	    String index = param.substring(slashind + 1, param.length());
	    int ind = -1;
	    // ind stays -1 only for '*'; a negative number such as "0/-2" parses and is later reported
	    // as out of range.
	    if(!"*".equals(index)) {
			try {
				ind = Integer.parseInt(index);
			} catch(NumberFormatException ne) {
				writer.println("Invalid char index: " + index);
		        return null;
			}
	    }
        // The device part goes through getListDevice, which prints its own reason, so a bad device
        // prints two lines.
        BluetoothLEDevice device = getListDevice(address, writer);
        if (device == null) { 
        	writer.println("Device with address <" + address + "> is not found!");
        	return null;
        }
        // Indexes count through the flattened list, the same numbering the 'characteristics' table
        // shows.
        List<GattCharacteristic> characteristics = getFlattenCharacteristics(device);
        if(ind == -1 && "*".equals(index)) {
        	return characteristics;
        }
        if(ind >= 0 && ind < characteristics.size()) {
        	List<GattCharacteristic> result = new ArrayList<GattCharacteristic>();
        	result.add(characteristics.get(ind));
        	return result;
        }
    	writer.println("Characteristic ID: " + ind + " out of range"); 
        return null;
    }
    

    
    /**
     * Concatenates each service's characteristics in service order, so indexes run across
     * services; e.g. with three characteristics in the first service and two in the second, the
     * second service's last one is index 4. Null service or characteristic arrays contribute
     * nothing.
     */
    private List<GattCharacteristic> getFlattenCharacteristics(BluetoothLEDevice device) {
    	GattService[] services = device.getServices();
        List<GattCharacteristic> characteristics = new ArrayList<GattCharacteristic>();
        for (int i = 0; services!=null && i<services.length; i++) {
            GattCharacteristic[] schars = services[i].getCharacteristics();
            for (int c = 0; schars!=null && c<schars.length; c++) {
                characteristics.add(schars[c]);
            }
        }
        return characteristics;
    }
    
    /**
     * Returns the first controller with the specified hci name, or null if there is none.
     * */
    private BluetoothLEController getController(String adapterHci, PrintStream writer) {
    	BluetoothLEController adapter = null;
    	// The HCI name becomes a service filter, so at most the first matching controller service
    	// is returned, or null if there is none.
    	BluetoothLEController[] hci = listControllers(adapterHci, writer);
        if (hci!=null && hci.length > 0) {
            adapter = hci[0];
        }
        return adapter;
    }

    /**
     * Looks up BluetoothLEController services through Activator's bundle context, optionally
     * filtered by HCI name, and returns their service objects in reference order, or null when
     * none match or the context is missing.
     */
    private BluetoothLEController[] listControllers(String hciMatch, PrintStream writer) {
		BundleContext bc = Activator.bc;
        if (bc != null) {
            try {
            	// The references obtained by the previous call are released first; every call gets
            	// each service again, so the use counts of OSGi services stay balanced.
            	if(srAdapters != null) {
            		for (int i = 0; srAdapters != null && i < srAdapters.length; i++) {
            			bc.ungetService(srAdapters[i]);
            		}
            	}
                String filter = null;
                if(hciMatch != null) {
                	// e.g. "hci0" gives the filter "(HCI=hci0)", matched against the controller
                	// services' properties.
                	filter = "(HCI=" + hciMatch + ")";
                }
                srAdapters = bc.getServiceReferences(BluetoothLEController.class.getName(), filter);
                // No matching service leaves srAdapters null, so the next call has nothing to
                // release.
                if (srAdapters == null) {
                	return null;
                }
                BluetoothLEController[] hci = new BluetoothLEController[srAdapters.length];
                for (int i = 0; srAdapters!=null && i < srAdapters.length; i++) {
                	hci[i] = (BluetoothLEController)bc.getService(srAdapters[i]);
                }
                return hci;
            } catch (InvalidSyntaxException e) {
                writer.println("listAdapters failed!");
                e.printStackTrace(writer);
                return null;
            }
        }
        return null;
    }

    
    /**
     * Returns only the padding, not s itself: width minus the length of s copies of padChar, e.g.
     * ("ab", ' ', 5) gives three spaces.
     */
    static String paddedString(String s, char padChar, int width) {
    	StringBuilder pad = new StringBuilder(width - s.length());
	    for (int i = s.length(); i<width; i++) { 
	    	pad.append(padChar);
	    }
	    return pad.toString();
	}

	/**
	 * Prints entries as an aligned text table; the first row is the header and sets the column
	 * count, and a second line of dashes follows it.
	 */
	public static void dumpTable(PrintStream writer, List<String[]> entries) {
    	if (entries == null || entries.isEmpty()) {
    		return;
    	}
    	
	    String[] header = entries.get(0);
		int[] widths = new int[header.length];
	    //find widths
		for (int i = 0; i<entries.size(); i++) {
			String[] row = entries.get(i);
			for (int w = 0; w<header.length; w++) {
				if(row[w] == null) {
					row[w] = "<null>";
				}
				if(row[w].length() > widths[w]) {
					widths[w] = row[w].length();
				}
			}
		}
		StringBuilder sb = new StringBuilder();
	    for (int w = 0; w<header.length; w++) {
	    	sb.append(header[w]); 
	    	// Each cell is followed by padding up to its column width and one space, e.g. in a
	    	// column 7 wide, " 0" gets five spaces plus the separator.
	    	sb.append(paddedString(header[w], ' ', widths[w]));
	    	sb.append(' ');
	    }
	    writer.println(sb.toString());
	    sb.setLength(0);
	    for (int w = 0; w<header.length; w++) {
	    	// The dash row uses the same widths, so each dash run lines up under its column.
	    	sb.append(paddedString("", '-', widths[w]));
	    	sb.append(' ');
	    }
	    writer.println(sb.toString());
		// Data rows start after the header, which was already printed.
		for (int i = 1; i<entries.size(); i++) {
			String[] row = entries.get(i);
			sb.setLength(0);
		    for (int w = 0; w<header.length; w++) {
		    	sb.append(row[w]);
		    	sb.append(paddedString(row[w], ' ', widths[w]));
		    	sb.append(' ');
		    }
		    writer.println(sb.toString());
		}
    }
    																										 
    /** Returns an array listing all commands, supported by this group along with
     * their help messages */
    public final CommandInfo[] getCommandsInfo() {
        // Returned to the framework to build the help text for this group.
        return GROUP_INFO;
    }
    /** Returns the help message about this particular commands group */
    public final String getGroupHelpMessage() {
        return GROUP_HELP;
    }
    /** Returns the command group name */
    public final String getGroupName() {
        return GROUP_NAME;
    }

    //--------------------------------- EVENTS ---------------------------//
    /** Prints received events. Authentication events are stored per device
     * address for a limited time, and the user is told how to respond to them.
     * 
     * @param event
     */    
    public void handleEvent(Event event) {
    	// A local copy of the writer is used so the null check and later prints use the same
    	// stream even if a command replaces the field meanwhile.
    	PrintStream wr = writer;
		if(wr == null) {
			return;
		}
		// Any non-authentication topic reaching this handler was registered through a subscribe
		// toggle, so it is printed and nothing is stored.
		if(!Utils.contains(event.getTopic(), AUTHENTICATION_TOPICS)) {
			printEvent(event);
			return;
		}
		if(subAuthenticationEvents) {
			printEvent(event);
		}
		// The latest AuthenticationEvent per device address is kept so that 'passkey', 'pincode' and
		// 'confirm' can answer it. A newer event for the same address replaces the older one.
		String deviceAddress = (String) event.getProperty("Address");
		AuthenticationEvent authenticationEvent = (AuthenticationEvent) event.getProperty("AuthenticationEvent");
		// A newer event for the same address replaces the older one, so the answering commands
		// always respond to the latest request.
		events.put(deviceAddress, authenticationEvent);
		TimerListener timerListener = listeners.get(deviceAddress);
		// The old expiry timer is removed first; otherwise it could fire after the replacement and
		// drop the newer event before its 35000 ms have passed.
		if(timerListener != null) {
			Activator.getTimer().removeListener(timerListener, 0);
		}
		timerListener = new TimerListenerImpl(deviceAddress);
		listeners.put(deviceAddress, timerListener);
		// The timer is given EVENT_EXPIRATION_TIMEOUT; when it fires, TimerListenerImpl clears
		// both the stored event and the listener for this address.
		Activator.getTimer().addNotifyListener(timerListener, 5, 0, EVENT_EXPIRATION_TIMEOUT, 0);
		
		String displayMessage = null;
		
		if("mbs/btle/device/request/confirmation".equals(event.getTopic())) {
			Integer passkey = (Integer) event.getProperty("passkey");
			displayMessage = "Confirm passkey " + passkey + ". Use 'confirm " + deviceAddress + " y' command.";
		} else if("mbs/btle/device/notify/passkey".equals(event.getTopic())) {
			Integer passkey = (Integer) event.getProperty("passkey");
			Integer entered = (Integer) event.getProperty("entered");
			// An "entered" count of 0 asks the user to type the shown passkey on the peer; any
			// other count reports how many digits were entered there.
			if(entered.intValue() == 0) {
				displayMessage = "Enter passkey " + passkey + " on peer device.";
			} else {
				displayMessage = "Entered passkey digits on peer device: " + entered + ".";
			}
		} else if("mbs/btle/device/notify/pinCode".equals(event.getTopic())) {
			String pinCode = (String) event.getProperty("pinCode");
			displayMessage = "Enter pin code " + pinCode + " on peer device.";
		} else if("mbs/btle/device/request/passkey".equals(event.getTopic())) {
			displayMessage = "Enter passkey displayed on peer device. Use 'passkey " + deviceAddress + " <passkey>' command.";
		} else if("mbs/btle/device/request/pincode".equals(event.getTopic())) {
			// Each request topic prints the command, with the device address filled in, that
			// answers the stored event.
			displayMessage = "Enter pin code displayed on peer device. Use 'pincode " + deviceAddress + " <passkey>' command.";
		}
		
		if(displayMessage != null) {
			wr.println(displayMessage);
		}
    }

	/**
	 * Prints an event's topic and its properties sorted by name, leaving out "event.topics"; byte
	 * arrays appear as "0x" followed by hex, other values through toString.
	 */
	private void printEvent(Event event) {
    	PrintStream wr = writer;
		if(wr == null) {
			return;
		}
		String[] props = event.getPropertyNames();
		// An event with no property names prints nothing at all, not even its topic.
		if(props == null || props.length <= 0) {
			return;
		}
        StringBuilder sb = new StringBuilder();
        // Sorting gives a stable property order from one event to the next, which keeps the lines
        // comparable.
        Arrays.sort(props);
        sb.append('{');
        for (int i = 0; i < props.length; i++) {
        	if("event.topics".equals(props[i])) {
        		continue;
        	}
            Object prop = event.getProperty(props[i]);
            sb.append(props[i]).append('=');
            if (prop instanceof byte[]) {
                sb.append("0x");
                sb.append(Utils.bytesToHexstring((byte[])prop));
            } else {
                sb.append(prop.toString());
            }
            sb.append(',');
        }
        // Removes the trailing comma; if only "event.topics" was present the builder still holds
        // just "{", so the output is "{}".
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append('}');
        wr.println("### Event [" + event.getTopic() +"]\n# Properties: " + sb.toString() + "\n");
	}

	//---------------------------- utils -------------------------------------------------------//
    
    private boolean getParamOption(String[] params, String option) {
        for (int i = 0; i < (params == null ? 0 : params.length); i++) {
        	if(option.equalsIgnoreCase(params[i])) {
        		params[i] = null;
        		return true;
        	}
        }
        return false;
    }
    
    /**
     * Takes the first non-null argument that does not start with '-' and blanks it, so called
     * after getParamOption it returns the positional argument; with none left it returns null.
     */
    private String getParamArgument(String[] params) {
        for (int i = 0; i < (params == null ? 0 : params.length); i++) {
        	String arg = params[i];
        	if(arg != null && !arg.startsWith("-")) {
        		params[i] = null;
        		return arg;
        	}
        }
        return null;
    }
    /**
     * Expiry timers and pending authentication events, both keyed by device address; they are
     * filled by handleEvent and cleared together by cleanTimerListener.
     */
    private HashMap<String, TimerListener> listeners = new HashMap<>();
    private HashMap<String, AuthenticationEvent> events = new HashMap<>(); 
    
    /**
     * Cancels any pending expiry timer and drops the stored authentication event for one address;
     * called on timer expiry and when a pairing thread ends, and a second call for the same
     * address finds nothing to remove.
     */
    private void cleanTimerListener(String deviceAddress) {
		TimerListener prevListener = listeners.remove(deviceAddress);
		if(prevListener != null) {
			Activator.getTimer().removeListener(prevListener, 0);
		}
		events.remove(deviceAddress);
    }
    /**
     * Expiry timer for one device's authentication event; handleEvent creates a new one for each
     * event and removes the old one first.
     */
    private class TimerListenerImpl implements TimerListener {
		private final String deviceAddress;
		
		TimerListenerImpl(String deviceAddress) {
			this.deviceAddress = deviceAddress;
		}
		
		/**
		 * The timer's argument is ignored; firing simply clears this address's stored event and
		 * listener.
		 */
		public void timer(int i) {
			cleanTimerListener(deviceAddress);
		}
    }
}
