/*
 * Plugs the "fim" command group into the pluggable-command framework and tracks FunctionalItem
 * services for it. The constructor opens a service tracker, builds a cache of the items present at
 * that moment numbered in UID order, and only then creates the FICommands and FIEventCommands
 * objects, both of which receive this object. executeCommand offers each command to FICommands
 * first and then to FIEventCommands; setHelper and close forward to them. When a tracked item goes
 * away, removedService disposes its cache entry. The static helpers parse comma lists and print
 * keys and values in aligned columns, and both command sets and EventHandlerImpl use them.
 */
package com.zalnoren.mbs.impl.services.fim.commands;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.ldap.LDAPFilterUtil;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Main Functional Item commands implementation. Plugs in the <code>FunctionalItem</code> commands.
 *
 */
public class FICommandsCommon implements PluggableCommands, ServiceTrackerCustomizer {

    /**
     * WIDTH_30 is the key column used by the three-argument printKeyValuePair.
     */
    public static final int WIDTH_15 = 15;
    public static final int WIDTH_30 = 30;

    public static final String FI_SERVICE_NAME;
    /**
     * Closed with ')' in getFunctionalItem after the UID has been escaped.
     */
    private static final String FI_UID_FILTER_PFX = "(uid=";
    private static final String SERVICE_FILTER;
    static {
        FI_SERVICE_NAME = FunctionalItem.class.getName();
        SERVICE_FILTER = "(objectClass=" + FI_SERVICE_NAME + ')';
    }

    BundleContext bc;
    private final FICommands fiCommands;
    private final FIEventCommands fiEventCommands;
    private ServiceTracker fiTracker;
    /**
     * Stays null until initFIList finds at least one item; entries carry 1-based ids in UID order.
     */
    private List<FIInfo> cachedFIs;

    /**
     * Printed under the subscription header of each event EventHandlerImpl prints.
     */
    final static String LINE_SEPARATOR = "-----------------------------------------------------------------------------------------------------------------------";
    final static String INDENT = "    "; // 4 spaces
    final static int INDENT_LENGTH = INDENT.length();

    public FICommandsCommon(BundleContext bc) {
        this.bc = bc;
        try {
            // Passing this as the customizer routes service arrivals and departures to
            // addingService and removedService; if the filter fails to parse, fiTracker stays null
            // and close skips it.
            fiTracker = new ServiceTracker(bc, bc.createFilter(SERVICE_FILTER), this);
            fiTracker.open();
        } catch (InvalidSyntaxException ise) {
        }
        // The cache is filled before the command objects are created, so they can rely on it from
        // the start.
        initFIList();
        this.fiCommands = new FICommands(this);
        this.fiEventCommands = new FIEventCommands(this);
    }

    public void setHelper(FunctionalItemHelper helper) {
        this.fiCommands.setHelper(helper);
        this.fiEventCommands.setHelper(helper);
    }

    public void close() {
        if (fiEventCommands != null) {
            fiEventCommands.close();
        }
        if (fiTracker != null) {
            fiTracker.close();
        }
    }

    public String getGroupHelpMessage() {
        return "Holds the Functional Item commands."; //$NON-NLS-1$
    }

    public String getGroupName() {
        return "fim"; //$NON-NLS-1$
    }

    /**
     * The cache is filled once from the services present now; addingService does not add later
     * arrivals to it.
     */
    private void initFIList() {
        try {
            ServiceReference[] refs = bc.getServiceReferences(FunctionalItem.class.getName(), null);
            if (refs != null && refs.length > 0) {
                Map<String, FIInfo> items = getFIStructure(refs);

                List<String> fiList = new ArrayList<String>(items.keySet());
                Collections.sort(fiList);

                List<FIInfo> cacheFIs = new ArrayList<FIInfo>();
                // Ids follow sorted UID order; for example UIDs "b" and "a" become a=1 and b=2.
                for (int i = 0, size = fiList.size(); i < size; i++) {
                    FIInfo fi = items.get(fiList.get(i));
                    fi.setId(i + 1);
                    cacheFIs.add(fi);
                }
                setCachedFIs(cacheFIs);
            }
        } catch (InvalidSyntaxException ignore) {
        }
    }

    public CommandInfo[] getCommandsInfo() {
        ArrayList<CommandInfo> commands = new ArrayList<CommandInfo>();
        fiCommands.fillCommandsInfo(commands);
        fiEventCommands.fillCommandsInfo(commands);
        return commands.toArray(new CommandInfo[commands.size()]);
    }

    /**
     * The first command set that returns true handles the command; if neither does, an
     * unknown-command line is printed.
     */
    public void executeCommand(String command, String[] params, PrintStream out) {
        if (fiCommands.executeCommand(command, params, out)) {
            return;
        }
        if (fiEventCommands.executeCommand(command, params, out)) {
            return;
        }
        out.println("Unknown command: " + command);
    }

    public FIInfo getFunctionalItem(String fuUID, boolean includeMetdata, PrintStream out) {
        FIInfo fi = null;
        try {
            // The UID is escaped so filter special characters in it match literally; when several
            // services match, the first reference is used, and the id -1 marks an entry not taken
            // from the cache.
            ServiceReference[] refs = bc.getServiceReferences(FI_SERVICE_NAME, FI_UID_FILTER_PFX + LDAPFilterUtil.escapeValue(fuUID) + ')');
            if (refs != null && refs.length > 0) {
                fi = new FIInfo(-1, (FunctionalItem) bc.getService(refs[0]));
            }
        } catch (InvalidSyntaxException e) {
            out.println("Error getting functional item with UID '" + fuUID + "'. Invalid syntax: " + e.getMessage());
        }
        return fi;
    }

    /**
     * Returns null both when nothing matches and when the filter is invalid, after printing a
     * message; a null filter matches every FunctionalItem service, as OSGi defines.
     */
    public Map<String, FIInfo> getFunctionalItems(String filter, boolean includeMetdata, PrintStream out) {
        ServiceReference[] refs;
        try {
            refs = bc.getServiceReferences(FI_SERVICE_NAME, filter);
            if (refs == null || refs.length == 0) {
                out.println("No matching functional items");
                return null;
            }
            return getFIStructure(refs);
        } catch (InvalidSyntaxException e) {
            out.println("Error getting functional items with filter '" + filter + "'. Invalid syntax: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keyed by UID, so when two services share a UID the later reference wins; every entry gets id
     * -1.
     */
    private Map<String, FIInfo> getFIStructure(ServiceReference[] refs) {
        Map<String, FIInfo> allFIs = new HashMap<String, FIInfo>(refs.length, 1f);
        for (ServiceReference ref : refs) {
            FunctionalItem fi = (FunctionalItem) bc.getService(ref);
            allFIs.put(fi.getUID(), new FIInfo(-1, fi));
        }
        return allFIs;
    }

    /**
     * The returned object is what the tracker later passes back to removedService.
     */
    public Object addingService(ServiceReference ref) {
        return bc.getService(ref);
    }

    public void modifiedService(ServiceReference ref, Object service) {
    }

    /**
     * Matches by equals, disposes only the first matching entry and leaves it in the list; any
     * error during the scan is ignored.
     */
    public void removedService(ServiceReference ref, Object service) {
        if (service instanceof FunctionalItem) {
            FunctionalItem functionalItem = (FunctionalItem) service;
            if (cachedFIs != null) {
                try {
                    for (FIInfo fiInfo : cachedFIs) {
                        if (functionalItem.equals(fiInfo.getFunctionalItem())) {
                            fiInfo.dispose();
                            return;
                        }
                    }
                } catch (Throwable ignore) {
                }
            }
        }
    }

    final static String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Gets a string array from a given string. String tokens are delimited with the comma and the space symbols. If token
     * is * (all) then empty string array is returned as a value.
     *
     * @param list a string value.
     *
     * @return a string array.
     */
    static final String[] getStringArray(String list) {
        // Both comma and space act as delimiters, so "a, b" gives [a, b] and an empty string gives
        // a zero-length array.
        StringTokenizer st = new StringTokenizer(list, ", ", false);
        String[] result = new String[st.countTokens()];
        int index = 0;
        while (st.hasMoreTokens()) {
            result[index++] = st.nextToken();
            // A "*" in any position, even after other tokens, returns the shared empty array; for
            // example "a,*" gives [].
            if (result[index - 1].equals("*")) //$NON-NLS-1$
            {
                return EMPTY_STRING_ARRAY;
            }
        }
        return result;
    }

    /**
     * Parses the 'list' in form <code>key0=value0, key1=value1, .... keyN=valueN</code> to a map.
     *
     * @param out the stream to which the error messages are printed. Must be not <code>null</code>.
     * @param list the list to be parsed.
     *
     * @return the resulting map.
     */
    static final Map getMap(PrintStream out, String list) {
        // Only commas split pairs, and each pair splits at its first '=', so "k=a=b" maps k to
        // "a=b"; both sides are trimmed.
        StringTokenizer st = new StringTokenizer(list, ",", false);
        int tokentsCount = st.countTokens();
        HashMap result = new HashMap(tokentsCount, 1.0f);
        if (tokentsCount == 0) {
            return result;
        }
        boolean hasInvalidPair = false;
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int indexEquals = pair.indexOf('=');
            if (indexEquals == -1) {
                hasInvalidPair = true;
                out.println("Property '" + pair + "' has missing value"); //$NON-NLS-1$
            } else {
                String key = pair.substring(0, indexEquals).trim();
                String value = pair.substring(indexEquals + 1).trim();
                result.put(key, value);
            }
        }

        // Every pair without '=' is reported first; then a single bad pair makes the whole result
        // null, while empty input returns an empty map.
        return hasInvalidPair ? null : result;
    }

    /**
     * Prints a key-value pair to the specified <code>PrintStream</code>
     *
     * @param out output stream
     * @param key key to print
     * @param value value to print
     */
    protected static final void printKeyValuePair(PrintStream out, String key, Object value) {
        printKeyValuePair(out, key, value, WIDTH_30);
    }

    protected static final void printKeyValuePair(PrintStream out, String key, Object value, int keyColumnSize) {
        printKeyValuePair(out, key, value, keyColumnSize, false);
    }

    /**
     * With addIndent, the 4-space indent uses up part of the key column, so a column of 42 leaves
     * 38 for the key; collections get the original column back for their continuation lines.
     */
    protected static final void printKeyValuePair(PrintStream out, String key, Object value, int keyColumnSize, boolean addIndent) {
        if (addIndent) {
            out.print(INDENT);
            keyColumnSize -= INDENT_LENGTH;
        }
        out.print(key);
        PCommandsUtils.printSpaces(out, keyColumnSize, key.length());
        // A String[] prints one element per line and ends the line itself; collections and plain
        // values end their lines through printValue.
        if (value instanceof String[]) {
            printStringArray(out, (String[]) value, keyColumnSize);
            out.println();
        } else if (value instanceof Collection) {
            printCollection(out, (Collection) value, addIndent ? (keyColumnSize + (INDENT_LENGTH)) : keyColumnSize);
        } else {
            printValue(out, value, true, keyColumnSize);
        }
    }

    /**
     * Prints <code>String[]</code> to the specified <code>PrintStream</code>
     *
     * @param out output stream
     * @param array value we want to print
     * @param pos - if value is per two or more lines it will be aligned so you can't split the column
     */
    static final void printStringArray(PrintStream out, String[] array, int pos) {
        // Null prints "N/A" without a line end; the caller adds it.
        if (array == null) {
            out.print("N/A"); //$NON-NLS-1$
            return;
        }
        int len = array.length;
        for (int i = 0; i < len; ++i) {
            if (i > 0) {
                out.println();
                PCommandsUtils.printSpaces(out, pos, 0);
            }
            out.print(array[i]);
        }
    }

    /**
     * Prints <code>Collection</code> to the specified <code>PrintStream</code>
     *
     * @param out       output stream
     * @param collection value we want to print
     * @param pos       if value is per two or more lines it will be aligned so you can't split the column
     */
    static final void printCollection(PrintStream out, Collection collection, int pos) {

        // Unlike printStringArray, null prints "N/A" with a line end, and an empty collection
        // prints just a line end so the key's line is still closed.
        if (collection == null) {
            out.println("N/A"); //$NON-NLS-1$
            return;
        }
        if (collection.isEmpty()) {
            out.println();
            return;
        }

        boolean next = false;
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            // From the second element on, padding to pos aligns the value under the first one, and
            // each element ends its own line.
            if (next) {
                PCommandsUtils.printSpaces(out, pos, 0);
            }
            printValue(out, iterator.next(), true, pos);
            next = true;
        }
    }

    /**
     * A null array gives false; what must be non-null when the array has elements.
     */
    static boolean containsString(String[] array, String what) {
        if (array != null) {
            for (String elem : array) {
                if (what.equals(elem)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null, not a one-element array, when the string fits in maxLength.
     */
    static final String[] splitString(String string, int maxLength) {
        String[] result = null;

        if (string.length() > maxLength) {
            // Number of chunks, rounded up; for example length 25 and maxLength 10 gives 24/10+1=3
            // chunks: [0,10), [10,20), [20,25).
            int size = (string.length() - 1) / maxLength + 1;
            result = new String[size];
            for (int i = 0; i < size; i++) {
                int beginIndex = i * maxLength;
                int endIndex = beginIndex + maxLength;
                if (endIndex > string.length()) {
                    result[i] = string.substring(beginIndex);
                } else {
                    result[i] = string.substring(beginIndex, endIndex);
                }
            }
        }
        return result;
    }

    public void setCachedFIs(List<FIInfo> cachedFIs) {
        this.cachedFIs = cachedFIs;
    }

    public List<FIInfo> getCachedFIs() {
        return cachedFIs;
    }

    /**
     * Always throws, with a message such as "Error obtaining information for 'x': cause", and
     * keeps e as the cause.
     */
    static void formatError(String prop, InvocationTargetException e) {
        StringBuilder msg = new StringBuilder("Error obtaining information for '").append(prop).append('\'');
        String exMsg = e.getMessage();
        if (exMsg != null && exMsg.length() > 0) {
            msg.append(": ").append(exMsg);
        }
        throw new RuntimeException(msg.toString(), e);
    }

    static void printlnValue(PrintStream out, Object value) {
        printValue(out, value, true, 0);
    }

    static void printValue(PrintStream out, Object value, boolean newLine, int pos) {
        // The writer is flushed but not closed, so out stays open for later output.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out), false);
        writer.print(PCommandsUtils.formatObjectToString(value, newLine, true, pos));
        writer.flush();
    }

    static void printTimestamp(PrintStream out, Long value, int pos) {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out), false);
        // The key is the literal "timestamp" padded to 40 characters, followed by the date text
        // from PCommandsUtils.toDateString.
        writer.printf("%-40s  %s%n", "timestamp", PCommandsUtils.toDateString(value.longValue()));
        writer.flush();
    }

}
