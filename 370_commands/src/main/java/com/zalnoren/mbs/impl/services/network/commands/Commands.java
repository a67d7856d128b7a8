/*
 * Provides the console command group named "network": seven commands that list adapter providers,
 * adapters and an adapter's connections, invoke public adapter or connection methods by
 * reflection, scan a WLAN adapter, and print network events for a topic. executeCommand maps a
 * command name or alias to one handler. The adapter handlers reach adapters through the manager
 * field, which must be assigned before any command runs, and pick them by their position in that
 * array. The events command registers this object as an event handler and shares eventService,
 * eventTopic and eventsPS with handleEvent and dispose.
 */
package com.zalnoren.mbs.impl.services.network.commands;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkEvent;
import com.zalnoren.mbs.services.network.NetworkManager;
import com.zalnoren.mbs.services.network.WLANAccessPoint;
import com.zalnoren.mbs.services.network.WLANAdapter;
import com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This class implements the pluggable commands holding by the commands bundle of the Network Manager. This allows 
 * debugging/troubleshooting network adapters operations, by dumping information regarding installed network adapters 
 * providers and network adapters.  
 */
public class Commands implements PluggableCommands, EventHandler {

    /**
     * Used to look up provider services and to register this object as an event handler.
     */
    private final BundleContext bc;
    /**
     * Built once by the constructor; each entry holds the names, description and parameter help
     * for one command.
     */
    private CommandInfo[] commands;
    // INSTANCE VARS (PRIVATE)
    // events listening command
    private ServiceRegistration eventService;
    private String eventTopic;
    /**
     * Stream of the console that started the listener; handleEvent writes every received event to
     * it and drops events while it is null.
     */
    private PrintStream eventsPS;

    /**
     * Package-private so the activator can assign it after construction; every adapter command
     * calls it without a null check.
     */
    NetworkManager manager;

    /**
     * Creates instance of class Commands.
     * 
     * @param bc
     *            - BundleContext
     */
    public Commands(BundleContext bc) {
        this.bc = bc;
        // Fills the command table before the object can be registered and queried through
        // getCommandsInfo.
        initCommands();
    }

    /**
     * Initializes the network commands.
     */
    private void initCommands() {
        // -------------------------------------------------------------------------------------

        commands = new CommandInfo[7];
        String[] names = new String[] { "providers", "pr" };
        String description = "Dumps all Network Adapter Providers.";
        // Parameter arrays alternate a placeholder and its help text; an empty array means the
        // command takes no arguments.
        String[] cmdParams = new String[] {};
        commands[0] = new CommandInfo(names, description, cmdParams);

        // -------------------------------------------------------------------------------------

        names = new String[] { "adapters", "ads" };
        description = "Dumps all present Network Adapters.";
        cmdParams = new String[] {};
        commands[1] = new CommandInfo(names, description, cmdParams);

        // -------------------------------------------------------------------------------------

        names = new String[] { "connections", "cons" };
        description = "Dumps network connections for a given adapter.";
        cmdParams = new String[] { "<id>", "Specifies the adapter id." };
        commands[2] = new CommandInfo(names, description, cmdParams);

        // -------------------------------------------------------------------------------------

        names = new String[] { "adapter", "ad" };
        description = "Manipulates a given Network Adapter.";
        // Two pairs: the adapter position and the method name; further arguments become the
        // method's parameters.
        cmdParams = new String[] { "<id>", "Specifies the adapter id.", "<method>",
                "Specifies the method name to invoke on the adapter (enable,disable,scan...)." };
        commands[3] = new CommandInfo(names, description, cmdParams);

        // -------------------------------------------------------------------------------------

        names = new String[] { "connection", "con" };
        description = "Manipulates a given network connections for a given adapter.";
        // Arguments after the method name are passed to the invoked method, or collected into
        // name/value pairs when that method is setProperties.
        cmdParams = new String[] { "<a>", "Specifies the adapter id.", "<c>", "Specifies the connection id.",
                "<method>",
                "Specifies the method name to invoke on the network connection (enable,disable,status,set).",
                "[<param_name>[ <param_value>]]",
                "The method 'set' must be called with two arguments: parameter name (ip, mask, gateway, host, dns) and parameter value." };
        commands[4] = new CommandInfo(names, description, cmdParams);

        // -------------------------------------------------------------------------------------

        names = new String[] { "events", "ev" };
        description = "Dumps generated network events filtered by specific topic.";
        // The first argument is the action word; the topic is only read for start.
        cmdParams = new String[] { "start/stop", "Starts or stops listening for network events.", "<event-topic>",
                "Specifies the event topic, (e.g. NetworkConnection/*)." };
        commands[5] = new CommandInfo(names, description, cmdParams);

        // -------------------------------------------------------------------------------------

        names = new String[] { "scan" };
        description = "Searches for Wi-Fi Access Points in range.";
        cmdParams = new String[] { "<a>", "Specifies the adapter id." };
        commands[6] = new CommandInfo(names, description, cmdParams);
    }

    public void executeCommand(String name, String[] params, PrintStream ps) {
        // Lowercasing makes names case-insensitive, so "PR" and "Providers" both reach
        // dumpProviders; a name matching no branch prints nothing.
        String cmdIgnoreCase = name.toLowerCase();
        // Any Throwable from a handler, such as NumberFormatException from a non-numeric index or
        // an exception raised by an invoked method, is printed with its stack trace to the
        // caller's stream instead of propagating.
        try {
            // get info for installed providers
            if ("pr".equals(cmdIgnoreCase) || "providers".equals(cmdIgnoreCase)) {
                dumpProviders(ps);

                // get info for all available network adapters
            } else if ("ads".equals(cmdIgnoreCase) || "adapters".equals(cmdIgnoreCase)) {
                dumpAdapters(ps);

            } else if ("cons".equals(cmdIgnoreCase) || "connections".equals(cmdIgnoreCase)) {
                dumpConnections(ps, params);

            } else if ("ad".equals(cmdIgnoreCase) || "adapter".equals(cmdIgnoreCase)) {
                modifyAdapter(ps, params);

            } else if ("con".equals(cmdIgnoreCase) || "connection".equals(cmdIgnoreCase)) {
                modifyConnection(ps, params);

            } else if ("ev".equals(cmdIgnoreCase) || "events".equals(cmdIgnoreCase)) {
                networkEvents(ps, params);

            } else if ("scan".equals(cmdIgnoreCase)) {
                wlanScan(ps, params);
            }

        } catch (Throwable t) {
            String error = "Error occurred while executing command '" + name + "' : " + t.getMessage();
            ps.println(error);
            t.printStackTrace(ps);
        }
    }

    /**
     * Dumps the network adapters providers information.
     * 
     * @param ps
     * @throws InvalidSyntaxException
     */
    private void dumpProviders(PrintStream ps) throws InvalidSyntaxException {
        // A null filter matches every provider registration; the framework returns null rather
        // than an empty array when there is none.
        ServiceReference[] refs = bc.getAllServiceReferences(NetworkAdapterProvider.class.getName(), null);
        if (refs == null || refs.length == 0) {
            ps.println("No providers found");
            return;
        }

        ps.println("Network Adapter Providers:");
        // The printed position is just the order of this array, not an identifier used by other
        // commands.
        for (int i = 0; i < refs.length; i++) {
            NetworkAdapterProvider provider = (NetworkAdapterProvider) bc.getService(refs[i]);
            ps.println("[" + i + "] ranking: " + provider.getRankingLevel() + ", name: " + provider.getProviderName()
                    + " -> " + provider.toString());
        }
    }

    /**
     * Dumps all present network adapters information.
     * 
     * @param ps
     * @throws InvalidSyntaxException
     */
    private void dumpAdapters(PrintStream ps) throws InvalidSyntaxException {
        // Adapters are numbered by their position in the manager's array; the connections,
        // adapter, connection and scan commands each fetch the array again and take this position
        // as their index.
        NetworkAdapter[] adapters = manager.getNetworkAdapters();
        if (adapters == null || adapters.length == 0) {
            ps.println("No adapters found");
            return;
        }

        ps.println("Network Adapters:");
        for (int i = 0; i < adapters.length; i++) {
            NetworkAdapter adapter = adapters[i];
            ps.println("[" + i + "]: " + adapter.toString());
        }
    }

    /**
     * Dump all present network connections for given target network adapter.
     * 
     * @param ps
     * @param args
     *            (Target network adapter)
     * @throws InvalidSyntaxException
     */
    private void dumpConnections(PrintStream ps, String[] args) throws InvalidSyntaxException {
        // The first argument is the adapter position printed by the adapters command.
        if (args.length == 0) {
            ps.println("Please specify adapter index!");
            return;
        }
        int index = Integer.parseInt(args[0]);

        NetworkAdapter[] adapters = manager.getNetworkAdapters();
        if (adapters == null || adapters.length == 0) {
            ps.println("No adapters found");
            return;
        }
        // With 3 adapters, positions 0 to 2 pass on, while 3 or more prints this message.
        if (index >= adapters.length) {
            ps.println("No adapter with index " + index);
            return;
        }

        ps.println("Network Connections:");
        NetworkAdapter adapter = adapters[index];
        // The raw list is expected to hold NetworkConnection objects; the cast in the loop relies
        // on it.
        List connections = adapter.getConnections();
        for (int i = 0; i < connections.size(); i++) {
            NetworkConnection connection = (NetworkConnection) connections.get(i);
            // The position printed here is what the connection command accepts as its second
            // argument.
            ps.println("[" + i + "] type:  ->: " + connection);
        }
    }

    /**
     * Manipulates network adapter operations by running invoked by the user, commands.
     * 
     * @param ps
     * @param args
     * @throws InvalidSyntaxException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private void modifyAdapter(PrintStream ps, String[] args) throws InvalidSyntaxException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        if (args.length == 0) {
            ps.println("Please specify adapter index!");
            return;
        }
        int index = Integer.parseInt(args[0]);

        NetworkAdapter[] adapters = manager.getNetworkAdapters();
        if (adapters == null || adapters.length == 0) {
            ps.println("No adapters found");
            return;
        }
        if (index >= adapters.length) {
            ps.println("No adapter with index " + index);
            return;
        }

        NetworkAdapter adapter = adapters[index];
        // getMethods returns all public methods, including those inherited from Object, which is
        // why names are filtered through isForbiddenMethod.
        Method[] methods = adapter.getClass().getMethods();

        // With only the position given, the command lists invocable method names instead of
        // calling one.
        if (args.length == 1) {
            ps.println("adapter[" + index + "]: " + adapter.toString());
            ps.println("supported methods:");
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                String methodName = method.getName();

                if (isForbiddenMethod(methodName)) {
                    continue;
                }
                ps.println("  '" + methodName + "'");
            }
            return;
        }
        // args[1] names the method and arguments from index 2 on become its parameters, e.g. "ad 0
        // disable" calls disable() on adapter 0.
        invokeNetworkMethod(ps, args, adapter, methods, args[1], 2);
    }

    /**
     * Manipulates network connection operations by running invoked by the user, commands.
     * 
     * @param ps
     * @param args
     * @throws InvalidSyntaxException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private void modifyConnection(PrintStream ps, String[] args) throws InvalidSyntaxException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if (args.length == 0) {
            ps.println("Please specify adapter index!");
            return;
        }
        // Both the adapter and the connection position are required before anything is looked up.
        if (args.length == 1) {
            ps.println("Please specify connection index for this adapter!");
            return;
        }
        int index = Integer.parseInt(args[0]);

        NetworkAdapter[] adapters = manager.getNetworkAdapters();
        if (adapters == null || adapters.length == 0) {
            ps.println("No adapters found");
            return;
        }
        if (index >= adapters.length) {
            ps.println("No adapter with index " + index);
            return;
        }

        NetworkAdapter adapter = adapters[index];
        List connections = adapter.getConnections();
        // The connection position is parsed only after the adapter is resolved, and indexes that
        // adapter's connection list.
        int conIndex = Integer.parseInt(args[1]);
        if (conIndex >= connections.size()) {
            ps.println("No connection with index " + conIndex + " for adapter " + index);
            return;
        }

        NetworkConnection connection = (NetworkConnection) connections.get(conIndex);
        Method[] methods = connection.getClass().getMethods();

        // Exactly two arguments list the connection's invocable methods.
        if (args.length == 2) {
            ps.println("connection[" + conIndex + "]: " + connection.toString());
            ps.println("supported methods:");
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                String methodName = method.getName();

                if (isForbiddenMethod(methodName)) {
                    continue;
                }
                ps.println("  '" + methodName + "'");
            }
            return;
        }
        // args[2] names the method and arguments from index 3 on are its parameters, e.g. "con 0 1
        // status" calls status() on connection 1 of adapter 0.
        invokeNetworkMethod(ps, args, connection, methods, args[2], 3);
    }

    /**
     * Invokes a command provided by the user. Invokes a method with the name equal to the given one and gets the method 
     * parameters from the input array.
     * 
     * @param ps print stream
     * @param args command arguments
     * @param classObject object of the class
     * @param methods defined class methods list 
     * @param action defined method name
     * @param paramsIndex current parameter index of the invoked action description
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private static void invokeNetworkMethod(PrintStream ps, String[] args, Object classObject, Method[] methods,
            String action, int paramsIndex) throws IllegalAccessException, InvocationTargetException {
        // Method names are matched case-insensitively and the first listed public method with that
        // name wins; with overloads, which one that is depends on the order getMethods returns,
        // which is unspecified.
        String actionToLowerCase = action.toLowerCase();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            String methodName = method.getName();

            // Filtered names cannot be invoked even when typed in another case, because the check
            // uses the declared name.
            if (isForbiddenMethod(methodName)) {
                continue;
            }

            if (methodName.equalsIgnoreCase(actionToLowerCase)) {
                // Parameters are built only for the matched method, so their count follows its
                // declared signature.
                Object[] actionParams = getMethodParams(method, methodName, args, paramsIndex);

                // Name and arguments are echoed before the call so the output shows what ran even
                // if the call throws.
                ps.println("execute method '" + methodName + "'");
                ps.println("method params: " + arrayToString(actionParams));

                // A null parameter array is accepted for no-argument methods; all parameters are
                // Strings, so a method declaring other parameter types fails with
                // IllegalArgumentException, which executeCommand reports.
                Object result = method.invoke(classObject, actionParams);

                ps.println("method result: ");
                Class c = result != null ? result.getClass() : null;
                // Array results are printed space-separated through arrayToString, other results
                // through their toString, and null results, including those of void methods, as
                // <void>.
                if (c != null && c.isArray()) {
                    ps.println(arrayToString((Object[]) result));
                } else if (result != null) {
                    ps.println(result);
                } else {
                    ps.println("<void>");
                }
                return;
            }
        }
        // Reached when no non-filtered public method has the given name.
        ps.println("not supported method '" + action + '\'');
    }

    /**
     * Returns current parameters for specific command.
     * 
     * @param method command
     * @param methodName name of the command
     * @param args command arguments
     * @param paramsIndex current parameter index of the invoked action description
     * @return array of parameters
     */
    private static Object[] getMethodParams(Method method, String methodName, String[] args, int paramsIndex) {
        Object[] actionParams = null;

        // Compared against the declared method name, so a user typing setproperties still gets
        // this branch after the case-insensitive match.
        if ("setProperties".equals(methodName)) {
            // setProperties(Dictionary dictionary);
            int setArgs = args.length - paramsIndex;
            // setArgs counts the arguments after the method name; none at all is rejected.
            if (setArgs <= 0) {
                throw new IllegalArgumentException("method 'setProperties' requires at least two parameters");
            }
            // An odd count leaves a name without a value, e.g. "ip x mask" gives 3 and is
            // rejected.
            if (setArgs % 2 != 0) {
                throw new IllegalArgumentException(
                        "method 'setProperties' requires even count of parameters: name and value, given params are "
                                + setArgs + " starting with '" + args[paramsIndex] + '\'');
            }
            // Turns the argument count into a pair count: 4 arguments give 2 pairs, read from
            // offsets paramsIndex+0/+1 and +2/+3.
            setArgs = (setArgs / 2);

            // The initial capacity only sizes the table; any number of pairs fits, and a repeated
            // name keeps its last value.
            Hashtable table = new Hashtable(5);
            for (int p = 0; p < setArgs; p++) {
                Object propName = args[paramsIndex + p * 2];
                Object propValue = args[paramsIndex + p * 2 + 1];
                table.put(propName, propValue);
            }
            // The whole table is passed as the single argument of setProperties.
            actionParams = new Object[] { table };

        } else {
            // Any other method receives exactly as many String arguments as it declares; extra
            // trailing arguments are ignored, e.g. a one-parameter method given "a b" receives
            // only "a".
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes != null && parameterTypes.length > 0) {
                int neededParams = parameterTypes.length;
                // Too few arguments are rejected before invoke; a method with no parameters leaves
                // actionParams null.
                if (neededParams > args.length - paramsIndex) {
                    throw new IllegalArgumentException("method '" + methodName + "' requires " + neededParams
                            + " parameters");
                }
                actionParams = new Object[neededParams];
                for (int p = 0; p < actionParams.length; p++) {
                    actionParams[p] = args[paramsIndex + p];
                }
            }
        }
        return actionParams;
    }

    /**
     * Handles the network events.
     * 
     * @param ps
     * @param args
     * @throws InvalidSyntaxException
     */
    private void networkEvents(PrintStream ps, String[] args) throws InvalidSyntaxException {
        int neededParams = 1;
        // Without arguments the command only reports whether a listener is active and for which
        // topic.
        if (args.length < neededParams) {
            if (eventService != null) {
                ps.println("Listener started for events: " + eventTopic);
            } else {
                ps.println("Events listener not started.");
            }
            return;
        }

        // unregister previous event service
        if (eventService != null) {
            // Any action word first removes an active listener, so stop only has to print, start
            // replaces the previous topic, and an unknown word also ends listening.
            eventService.unregister();
            eventService = null;
            eventsPS = null;
            eventTopic = null;
        }

        String command = args[0];
        if ("start".equals(command)) {
            neededParams = 2;
            if (args.length < neededParams) {
                ps.println("Please specify event topic!");
                return;
            }
            // The listener writes to the stream of the console that issued start, not to later
            // callers.
            this.eventsPS = ps;
            this.eventTopic = args[1];
            Hashtable serviceProps = new Hashtable();
            serviceProps.put("event.topics", new String[] { eventTopic });
            // Registering this object makes handleEvent the receiver; the registration is kept in
            // eventService so a later events call or dispose can remove it.
            eventService = bc.registerService(EventHandler.class.getName(), this, serviceProps);

            ps.println("Started listener for events: " + eventTopic);

        } else if ("stop".equals(command)) {
            // The listener was already removed above; this branch only reports it.
            ps.println("Listener stopped.");

        } else {
            ps.println("Unknown action for events listener!");
            ps.println("Please specify action: start/stop !");
        }
    }

    private void wlanScan(PrintStream ps, String[] args) throws InvalidSyntaxException {
        if (args.length == 0) {
            ps.println("Please specify adapter index!");
            return;
        }
        int index = Integer.parseInt(args[0]);

        NetworkAdapter[] adapters = manager.getNetworkAdapters();
        if (adapters == null || adapters.length == 0) {
            ps.println("No adapters found");
            return;
        }
        if (index >= adapters.length) {
            ps.println("No adapter with index " + index);
            return;
        }

        NetworkAdapter adapter = adapters[index];
        // Only WLAN adapters support scanning; other types print a message instead.
        if (!(adapter instanceof WLANAdapter)) {
            ps.println("Not a WLAN adapter " + adapter);
            return;
        }

        // The returned array's length is printed first, then each access point by position.
        WLANAccessPoint[] wlans = ((WLANAdapter) adapter).scan();

        ps.println("found " + wlans.length + " Wi-Fi Access points");

        for (int i = 0; i < wlans.length; i++) {
            WLANAccessPoint wlan = wlans[i];
            ps.println("[" + i + "] wlan: " + wlan);
        }
    }

    /**
     * Return Array as String.
     * 
     * @param array
     * @return the elements separated by spaces
     */
    public static String arrayToString(Object[] array) {
        // Joins elements with single spaces, e.g. {a, b, null} gives "a b null"; a null array
        // gives an empty string.
        StringBuffer result = new StringBuffer();
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    result.append(' ');
                }
                result.append(array[i]);
            }
        }
        return result.toString();
    }

    /**
     * Checks whether a command is forbidden.
     * 
     * @param methodName name of the method
     * @return true, false
     */
    private static boolean isForbiddenMethod(String methodName) {
        // Hides Object's methods and dispatchPrivileged from both the method listings and
        // invocation; the comparison is exact and case-sensitive on the declared name.
        return "wait".equals(methodName) || "notify".equals(methodName) || "notifyAll".equals(methodName)
                || "equals".equals(methodName) || "getClass".equals(methodName) || "hashCode".equals(methodName)
                || "toString".equals(methodName) || "dispatchPrivileged".equals(methodName);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public CommandInfo[] getCommandsInfo() {
        // Returns the array built in initCommands, not a copy.
        return commands;
    }

    public String getGroupHelpMessage() {
        return "Holds the pluggable commands of the Network Manager.";
    }

    /**
     * Also read by the activator as the group property of the registration.
     */
    public String getGroupName() {
        return "network";
    }

    public void handleEvent(Event event) {
        // The field is read once so the null check and the prints use the same stream even if
        // another thread clears it meanwhile.
        PrintStream ps = eventsPS;
        if (null == ps) {
            // detached
            return;
        }
        ps.println("NetworkCommands: Received event " + event.getTopic());
        // Network events print their connection when present, otherwise their adapter; other
        // events print only the topic line.
        if (event instanceof NetworkEvent) {
            NetworkEvent ne = (NetworkEvent) event;
            NetworkConnection con = ne.getNetworkConnection();
            if (con != null) {
                ps.println("NetworkEvent: connection: " + con);
            } else {
                NetworkAdapter adapter = ne.getNetworkAdapter();
                ps.println("NetworkEvent: adapter: " + adapter);
            }
        }
    }

    /**
     * Removes an active event listener and detaches the output stream, so handleEvent drops any
     * event that still arrives.
     */
    public void dispose() {
        if (eventService != null) {
            eventService.unregister();
            eventService = null;
            eventsPS = null;
        }
    }

}
