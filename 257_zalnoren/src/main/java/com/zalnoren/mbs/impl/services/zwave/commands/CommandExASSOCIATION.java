/*
 * Console command "association" (alias "asso") that reads a verb, a source node id and, for some
 * verbs, a group id and a target node id from the parameters, then works on the device's
 * associations. The add and remove verbs call createAssociation or removeAssociation on the
 * ZWavePluggableCommands object. The list verb reads group contents from the AssociationInfo
 * command class object, and spec prints the device's active group after a version check. Devices
 * are resolved through self.ctrl. Number parse errors print the usage line, and IOException prints
 * a communication error. One shared instance is built in the static block and handed out by
 * getInstance.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAssociation;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Executes the ASSOCIATIONS command for the Z-Wave Framework. Works with nodes
 * and grouping idenifiers given as integers.
 * 
 */
@LogSource
public class CommandExASSOCIATION implements CommandEx {

    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExASSOCIATION.class);
    
    /**
     * Single shared instance, created once when the class is initialised; getInstance returns this
     * same object on every call.
     */
    private static CommandEx in;

    static {
        CommandExASSOCIATION classEx = new CommandExASSOCIATION();
        in = classEx;
    }

    public static CommandEx getInstance() {
        return in;
    }

    /**
     * The first array holds the accepted command names. The third array lists each parameter
     * followed by its description, so entries must stay in name/description pairs.
     */
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[] {
                "association", "asso"
        }, "Manipulate the associations of the device.", new String[] {
                "add/remove/list/spec", "adds, removes or list associations", "sourceNodeId",
                "The nodeId that will generate messages.", "[group-id]",
                "The grouping to manipulate. Required for add, remove and list",
                "[targetNodeId]",
                "The nodeId to add in the specified grouping. Required for add and remove"
        });
    }

    protected void printHelp(PrintStream ps) {
        ps.println("USAGE:"
                + "\tasso add/remove/list/spec sourceNodeId [group-id] [targetNodeId]");
    }

    /**
     * params[0] is the verb and params[1] the source or queried node id; params[2] and params[3]
     * are group and target only where the verb needs them.
     */
    public void execute(ZWavePluggableCommands self, String[] params, PrintStream ps) {
        if (params.length < 1) {
            printHelp(ps);
            return;
        }

        // The verb is checked against the four known words up front, so the branches below can
        // assume one of them and the final else-if never falls through silently.
        if (!params[0].equals("add") && !params[0].equals("remove") && !params[0].equals("list")
                && !(params[0].equals("spec"))) {
            printHelp(ps);
            return;
        }

        boolean add = false;
        // The assignment inside the condition records whether the verb is "add"; when it is not,
        // the "remove" test runs, so add stays false for remove.
        if ((add = params[0].equals("add")) || params[0].equals("remove")) {
            ZWaveDevice source = null;
            int groupid = -1;

            // Add and remove need verb, source, group and target, which is four elements; extra
            // elements are ignored.
            if (params.length < 4) {
                printHelp(ps);
                return;
            }
            try {
                // A non-numeric id or group throws NumberFormatException, which is caught below
                // and shows usage. The group id is passed on without any range check here.
                source = self.ctrl.getDeviceById(Integer.parseInt(params[1]));
                groupid = Integer.parseInt(params[2]);

                if (source != null) {

                    // an unknown target node is passed by id instead of as a device
                    boolean isNull = (self.ctrl.getDeviceById(Integer.parseInt(params[3])) == null);
                    // The target id is parsed again in each branch. Example: "asso add 5 1 9" with
                    // node 9 unknown calls createAssociation(source, 1, 9) with the raw id; if
                    // node 9 is known, the device object is passed instead.
                    if (add) {
                        if (isNull) {
                            self.createAssociation(source, groupid, Integer.parseInt(params[3]));
                            ps.println("The command association <add> is sent successfully!");
                        } else {
                            self
                                    .createAssociation(
                                            source,
                                            groupid,
                                            self.ctrl.getDeviceById(Integer.parseInt(params[3])));
                            ps.println("The command association <add> is sent successfully!");
                        }
                    } else {
                        if (isNull) {
                            self.removeAssociation(source, groupid, Integer.parseInt(params[3]));
                            ps.println("The command association <remove> is sent successfully");
                        } else {
                            self
                                    .removeAssociation(
                                            source,
                                            groupid,
                                            self.ctrl.getDeviceById(Integer.parseInt(params[3])));
                            ps.println("The command association <remove> is sent successfully");
                        }
                    }
                }

                else {
                    // Only a missing source device is reported; no association request is sent in
                    // that case.
                    printHelp(ps);
                    ps.println("Error: node id is invalid.");
                    return;

                }
            } catch (NumberFormatException nfe) {
                printHelp(ps);
                return;
            } catch (IOException ioe) {
                ps.println("There was error comunicating with the device.");
                return;
            }
        }

        else if (params[0].equals("list")) {
            ZWaveDevice node = null;
            int groupid = -1;

            // List needs verb, node and group, so at least three elements.
            if (params.length < 3) {
                printHelp(ps);
                return;
            }

            try {
                // The device returned here is handed to getZWaveCommandClass as is.
                node = self.ctrl.getDeviceById(Integer.parseInt(params[1]));
                groupid = Integer.parseInt(params[2]);

                // The spec branch also uses the Association class for its version check; instance 0
                // is requested. If the device does not have it, ai is null and nothing is printed.
                AssociationInfo ai = (AssociationInfo) self.getZWaveCommandClass(node, CCAssociation.COMMAND_CLASS_ASSOCIATION, 0);

                if (ai != null) {
                    // The report carries the group's capacity (maxNodes) and the node ids
                    // currently in it.
                    CCAssociation.AssociationReport report = ai.getAssociation(groupid);

                    StringBuffer sb = new StringBuffer();
                    sb.append("Group: ").append(groupid).append(" can hold up to ").append(
                            report.maxNodes).append(" nodes.");
                    // An empty nodeIds array produces a single-line message instead of a node
                    // list.
                    if (report.nodeIds.length < 1) {
                        sb.append(" Currently there are no associations in this group.");
                        ps.println(sb.toString());
                    } else {
                        sb.append("\n\tList of nodes in this group: ");
                        // Each id is followed by a comma, and the regex ",$" then strips the last
                        // one: ids {2, 7} build "2,7," and print "2,7".
                        for (int i = 0; i < report.nodeIds.length; i++) {
                            sb.append(report.nodeIds[i]).append(',');
                        }
                        ps.println(sb.toString().replaceAll(",$", ""));
                    }
                }
            } catch (NumberFormatException nfe) {
                printHelp(ps);
                return;
            } catch (IOException ioe) {
                // No return is needed here because this is the last statement reached in the list
                // branch.
                ps.println("There was error comunicating with the device.");
            }

        } else if (params[0].equals("spec")) {
            ZWaveDevice node = null;
            // Spec needs only the verb and the node id.
            if (params.length < 2) {
                printHelp(ps);
                return;
            }
            try {
                node = self.ctrl.getDeviceById(Integer.parseInt(params[1]));
                if (node == null) {
                    ps.println("Device with id " + params[1] + " not found!");
                    return;
                }
                // The version is looked up with self.isSecure, so the answer depends on whether
                // the secure channel is in use.
                int assoVersion = node
                        .getVersion(CCAssociation.COMMAND_CLASS_ASSOCIATION, self.isSecure);

                // UNKNOWN == -1
                if (assoVersion != -1 && assoVersion < 2) {
                    ps
                            .println("Command class Association version:" + assoVersion
                                    + " does not support ASSOCIATION_SPECIFIC_GROUP_GET command!");
                    return;
                }

                AssociationInfo ai = (AssociationInfo) self.getZWaveCommandClass(node, CCAssociation.COMMAND_CLASS_ASSOCIATION, 0);

                if (ai != null) {
                    // The value is printed as "Active Group: n."; nothing is printed when the
                    // device has no Association class object.
                    int specGroup = ai.getSpecificGroup();

                    StringBuffer sb = new StringBuffer();
                    sb.append("Active Group: ").append(specGroup).append(".");
                    ps.println(sb.toString());
                }

            } catch (IOException ioe) {
                ps.println("There was error comunicating with the device.");
                return;
            } catch (NumberFormatException nfe) {
                printHelp(ps);
                return;
            }
        }

    }
}
