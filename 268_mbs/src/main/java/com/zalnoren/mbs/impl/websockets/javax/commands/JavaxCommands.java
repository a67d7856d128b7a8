/*
 * Implements the "ws" shell command group, which lists the WebSocket endpoints held by an
 * EndpointRegistry and the sessions open on them. The list command keeps a path-sorted snapshot of
 * registrations in two fields. It reads its optional argument either as a 1-based index into that
 * snapshot or as a literal path template, then calls one of three print methods. Each prints a
 * header and a dashed rule, then rows whose long cells are split to column width and laid out by
 * the prettyPrint overloads.
 */
package com.zalnoren.mbs.impl.websockets.javax.commands;

import com.zalnoren.mbs.services.websocket.registry.EndpointRegistrationInfo;
import com.zalnoren.mbs.services.websocket.registry.EndpointRegistry;
import com.zalnoren.mbs.services.websocket.registry.SessionInfo;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * 
 * Holds the Web Sockets Endpoint Registry Service commands.
 *
 */
public class JavaxCommands extends AnnotatedCommands {
    private static final int DASHLINE_LENGTH = 120;

    /**
     * The widths 3, 25, 60 and 30 match the sizes passed to breakDownString in the registration
     * printers, so wrapped cells stay in their columns.
     */
    private static final String REG_INFO_FORMAT          = "%-3s %-25s %-60s %-30s";
    private static final String SESSIONS_INFO_FORMAT     = "%-60s %-30s %s";

    private static final String NO_OPEN_SESSIONS_ENDPOINT_FORMAT = "No open sessions for endpoint: %s";
    private static final String NO_OPEN_SESSIONS_FORMAT  = "No open sessions";
    private static final String NO_REG_ENDPOINTS_FORMAT  = "No registered endpoints";
    private static final String NO_REGISTRATION_MATCH_FILTER_FORMAT = "No matching registration endpoint.";

    private EndpointRegistry                endpointRegistry;
    /**
     * Holds the registration paths in ascending order from the last refresh; the path at position
     * p is shown by list, and accepted as an argument, as number p + 1.
     */
    private List<String>                    registeredTemplates  = new LinkedList<String>();
    /**
     * Holds the same snapshot keyed by path. An empty map is what triggers the first refresh in
     * list.
     */
    private Map<String, EndpointRegistrationInfo>  registrationsMap = new HashMap<String, EndpointRegistrationInfo>();

    public JavaxCommands(EndpointRegistry endpointRegistry, BundleContext ctx) {
        super(ctx, "ws", "Holds the Web Socket Endpoint Registry Service commands.");
        this.endpointRegistry = endpointRegistry;
    }

    @Command(description = "Provides information of websocket ednpoints", aliases = "ls")
    public void list(
            @Option(name = "os", def = "false", description = "List open sessions") boolean showOpenSessions,
            @Argument(description = "The registration endpoint template string/index for which to show open sessions", required = false) String endpointTemplateArgument) {

        // The cache is filled only on first use or while it is still empty, so a numeric argument
        // is resolved against the snapshot from the last refresh.
        if (registrationsMap.isEmpty()) {
            getAndCacheRegisteredEndpoints();
        }

        // With three cached templates, "2" becomes index 1 and selects the second path. "0" drops
        // to -1, so the text "0" itself becomes the filter. "7" yields null, so every entry is
        // shown. A missing or non-numeric argument parses as -1 and drops to -2, so the raw
        // argument, possibly null, is the filter.
        int endpointTemplateIndex = tryParse(endpointTemplateArgument);
        String endpointFilter =
                (--endpointTemplateIndex > -1) ? 
                        (endpointTemplateIndex < registeredTemplates.size()) ? 
                                registeredTemplates.get(endpointTemplateIndex) : null
                        : endpointTemplateArgument;

                if (showOpenSessions) {
                    if (endpointFilter != null) {
                        printOpenSessions(endpointFilter);
                    } else {
                        // Without a filter, the snapshot is refreshed first so that sessions of
                        // every currently registered template are listed.
                        getAndCacheRegisteredEndpoints();
                        printOpenSessions(registeredTemplates.toArray(new String[registeredTemplates.size()]));
                    }
                } else {
                    if (endpointFilter != null) {
                        // The number is recomputed from the cached order so that a path given as
                        // text gets the same number as in the full listing. An uncached path gives
                        // 0 here and then the no-match message.
                        printEndpointRegistration(registeredTemplates.indexOf(endpointFilter) + 1, endpointFilter);
                    } else {
                        getAndCacheRegisteredEndpoints();
                        printEndpointRegistrations();
                    }
                }
    }

    /**
     * Returns -1 for any text that is not an int, including null, which Integer.parseInt rejects
     * with NumberFormatException.
     */
    private int tryParse(String argument) {
        try {
            return Integer.parseInt(argument);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void getAndCacheRegisteredEndpoints() {
        // Sorts a copy rather than the registry's own collection; sorting by path fixes the
        // numbering that list uses.
        List<EndpointRegistrationInfo> infos = new LinkedList<EndpointRegistrationInfo>(endpointRegistry.getRegisteredEndpoints());
        Collections.sort(infos, new Comparator<EndpointRegistrationInfo>() {
            @Override
            public int compare(EndpointRegistrationInfo o1, EndpointRegistrationInfo o2) {
                return o1.getPath().compareTo(o2.getPath());
            }
        });
        registrationsMap.clear();
        registeredTemplates.clear();
        for (EndpointRegistrationInfo info : infos) {
            registeredTemplates.add(info.getPath());
            registrationsMap.put(info.getPath(), info);
        }
    }

    private void printOpenSessions(String... templates) {
        println(SESSIONS_INFO_FORMAT, "Requested URI", "Negotiated subprotocol", "Is secure");
        dashLine(DASHLINE_LENGTH);
        List<SessionInfo> openSessions = new LinkedList<SessionInfo>();
        // Sessions from all requested templates go into one table, so the empty message appears
        // only when none of them has a session.
        for (String template : templates) {
            openSessions.addAll(endpointRegistry.getOpenSessions(template));
        }
        if (openSessions.isEmpty()) {
            if (templates != null) {
                println(NO_OPEN_SESSIONS_FORMAT, (Object[]) templates);
            } else {
                println(NO_OPEN_SESSIONS_ENDPOINT_FORMAT, new Object[]{null});
            }
        } else {
            for (SessionInfo sessionInfo : openSessions) {
                String negotiatedSubprotocol = sessionInfo.getNegotiatedSubprotocol();
                if (negotiatedSubprotocol.equals("")) {
                    negotiatedSubprotocol = "n/a";
                }
                // Each cell is split by breakDownString at its column width. For example, a URI
                // split into three pieces with a one-piece subprotocol prints three rows, and only
                // the first row carries the subprotocol and the secure flag.
                prettyPrint(SESSIONS_INFO_FORMAT, 
                        PCommandsUtils.breakDownString(sessionInfo.getRequestURI().toString(), 60), 
                        PCommandsUtils.breakDownString(negotiatedSubprotocol, 30), 
                        sessionInfo.isSecure());
            }
        }
        println("", new Object[0]);
    }

    private void printEndpointRegistrations() {
        println(REG_INFO_FORMAT, "#", "Path template", "Endpoint class", "Supported sub-protocols");
        dashLine(DASHLINE_LENGTH);
        if (registrationsMap.size() == 0) {
            println(NO_REG_ENDPOINTS_FORMAT, new Object[]{null});
        } else {
            // Numbering starts at 1 and follows the sorted list, matching the index that list
            // accepts as an argument.
            int i = 1;
            for (String template : registeredTemplates) {
                EndpointRegistrationInfo info = registrationsMap.get(template);
                prettyPrint(REG_INFO_FORMAT, i, 
                        PCommandsUtils.breakDownString(info.getPath(), 25),
                        PCommandsUtils.breakDownString(info.getEndpointClass().getName(), 60), 
                        PCommandsUtils.breakDownString(info.getSubprotocols().toString(), 30));
                i++;
            }
        }
        println("", new Object[0]);
    }

    private void printEndpointRegistration(int index, String template) {
        if (registrationsMap.containsKey(template)) {
            EndpointRegistrationInfo info = registrationsMap.get(template);
            println(REG_INFO_FORMAT, "#", "Path template", "Endpoint class", "Supported sub-protocols");
            dashLine(DASHLINE_LENGTH);
            prettyPrint(REG_INFO_FORMAT, index, 
                    PCommandsUtils.breakDownString(info.getPath(), 25),
                    PCommandsUtils.breakDownString(info.getEndpointClass().getName(), 60), 
                    PCommandsUtils.breakDownString(info.getSubprotocols().toString(), 30));
        } else {
            println(NO_REGISTRATION_MATCH_FILTER_FORMAT, new Object[]{null});
        }
    }

    private void prettyPrint(String format, String[] firstColumn, String[] secondColumn, boolean secure) {
        // Prints as many rows as the longer of the two split cells and pads the shorter cell with
        // empty strings; the secure flag appears on the first row only.
        for (int i = 0; i < firstColumn.length || i < secondColumn.length; i++) {
            String firstLine  = i < firstColumn.length ? firstColumn[i] : "";
            String secondLine = i < secondColumn.length ? secondColumn[i] : "";
            String thirdLine  = (i > 0) ? "" : Boolean.toString(secure);
            println(format, firstLine, secondLine, thirdLine);
        }
    }

    private void prettyPrint(String format, int index, String[] firstColumn, String[] secondColumn, String[] thirdColumn) {
        // The row count is the length of the longest of the three split cells, and the index
        // appears on the first row only. For example, a class name split in two gives a second row
        // with a blank index.
        for (int i = 0; i < firstColumn.length || i < secondColumn.length || i < thirdColumn.length; i++) {
            String indexVal = (i > 0) ? "" : String.valueOf(index);
            String firstLine  = i < firstColumn.length ? firstColumn[i] : "";
            String secondLine = i < secondColumn.length ? secondColumn[i] : "";
            String thirdLine  = i < thirdColumn.length ? thirdColumn[i] : "";
            println(format, indexVal, firstLine, secondLine, thirdLine);
        }
    }
}
