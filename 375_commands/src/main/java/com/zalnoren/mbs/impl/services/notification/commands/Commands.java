/*
 * Turns console commands into calls on one NotificationAdmin. executeCommand matches the command
 * name or alias against a fixed chain and hands the raw parameter array to a handler. Handlers
 * that build a Notification or NotificationRule reparse that same array with their own option set,
 * passing over flags they don't know. Rule edits go through a NotificationRulesUpdate that must be
 * committed to take effect, and results or errors are printed to the caller's stream rather than
 * thrown.
 */
package com.zalnoren.mbs.impl.services.notification.commands;

import com.zalnoren.mbs.services.notification.Notification;
import com.zalnoren.mbs.services.notification.NotificationAdmin;
import com.zalnoren.mbs.services.notification.NotificationRule;
import com.zalnoren.mbs.services.notification.NotificationRulesUpdate;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public class Commands implements PluggableCommands
{
    private final NotificationAdmin notificationAdmin;

    Commands(NotificationAdmin notificationAdmin)
    {
        this.notificationAdmin = notificationAdmin;
    }


    private static final String GROUP_NAME = "notification";


    public String getGroupName()
    {
        return GROUP_NAME;
    }


    public String getGroupHelpMessage()
    {
        return Messages.GROUP_DESCR;
    }


    /**
     * Each entry lists the names a command answers to, its description and a flat array of option
     * syntax and description pairs, or null when the command takes no options; executeCommand must
     * accept the same names.
     */
    private static final CommandInfo[] COMMANDS = new CommandInfo[] {
            new CommandInfo(new String[]{"list", "ls"}, Messages.CMD_LS_DESCR, null),
            new CommandInfo(new String[]{"send"}, Messages.CMD_SEND_DESCR,
                    new String[] { "-U providerPid", Messages.P_PID,
                    "-R recipients", Messages.P_RECIPIENTS,
                    "-p priority", Messages.P_PRIORITY,
                    "-e severity", Messages.P_SEVERITY,
                    "-s subject", Messages.P_SUBJECT,
                    "-t text", Messages.P_TEXT,
                    "-m module", Messages.P_SUBSYSTEM
            }),

            new CommandInfo(new String[]{"dispatch", "d"}, Messages.CMD_DISPATCH_DESCR,
                    new String[] {
                            "-p priority", Messages.P_PRIORITY,
                            "-e severity", Messages.P_SEVERITY,
                            "-s subject", Messages.P_SUBJECT,
                            "-t text", Messages.P_TEXT,
                            "-m module", Messages.P_SUBSYSTEM
                    }),
            new CommandInfo(new String[]{"rules", "lr"}, Messages.CMD_LR_DESCR, null),
            new CommandInfo(new String[]{"addRule", "ar"}, Messages.CMD_AR_DESCR,
                    new String[] {
                            "-f filter", Messages.P_FILTER,
                            "-p providerPid", Messages.P_PID,
                            "-r receiver", Messages.P_RECV }
                    ),
            new CommandInfo(new String[]{"delRule", "dr"}, Messages.CMD_DR_DESCR,
                                new String[] {
                                        "-f filter", Messages.P_FILTER,
                                        "-p providerPid", Messages.P_PID,
                                        "-r receiver", Messages.P_RECV }
                                ),
        };


    public CommandInfo[] getCommandsInfo()
    {
        return COMMANDS;
    }


    /**
     * Names are matched case-sensitively, so "LS" falls through to the unknown-command message.
     */
    public void executeCommand(String command, String[] params, PrintStream writer)
    {
        if ("list".equals(command) || "ls".equals(command))
        {
            doList(writer);
        }
        else if ("send".equals(command))
        {
            doSend(params, writer);
        }
        else if ("d".equals(command) || "dispatch".equals(command))
        {
            doDispatch(params, writer);
        }
        else if ("lr".equals(command) || "rules".equals(command))
        {
            doListRules(writer);
        }
        else if ("ar".equals(command) || "addRule".equals(command))
        {
            doAddRule(params, writer);
        }
        else if ("dr".equals(command) || "delRule".equals(command))
        {
            doDelRule(params, writer);
        }
        else
        {
            writer.println(Messages.ERR_UNKNOWN_CMD);
        }
    }


    private void doList(PrintStream writer)
    {
        String[] types = notificationAdmin.getProviderTypes();

        // A null array from the admin is treated as empty, so nothing is printed; each type is
        // followed by its provider PIDs, one per tab-indented line.
        for (int i = 0; types != null && i < types.length; ++i) {
            writer.print(types[i]);
            writer.println(':');

            String[] pids = notificationAdmin.getProviderPids(types[i]);
            for (int j = 0; pids != null && j < pids.length; ++j) {
                writer.print('\t');
                writer.println(pids[j]);
            }
        }

    }


    private void doDispatch(String[] params, PrintStream writer)
    {
        try {
            // The notification carries only the -p, -e, -s, -t and -m options; a malformed number
            // from Integer.decode is caught below and printed as a stack trace.
            boolean send = notificationAdmin.dispatch(newNotification(params));

            // A false result from dispatch means no configured rule routed the message.
            if (send)
                writer.println(Messages.DONE);
            else
                writer.println(Messages.ERR_NO_ROUTE);

        } catch (Throwable t) {
            t.printStackTrace(writer);
        }
    }


    private void doSend(String[] params, PrintStream writer)
    {
        String providerPid = null;
        List receivers = new ArrayList();

        // Each recognized flag consumes the following element as its value by pre-incrementing i;
        // other elements, including the notification options read later by newNotification, are
        // stepped over one at a time.
        for (int i = 0; params != null && i < params.length; ++i) {
            if ("-U".equals( params[i])) {
                providerPid = params[++i];
            } else if ("-R".equals(params[i])) {
                // Recipients may be split by commas, spaces, tabs or semicolons, and -R may
                // repeat: "-R a,b; c" followed by "-R d" yields a, b, c, d.
                StringTokenizer tok = new StringTokenizer(params[++i],", \t;");
                while (tok.hasMoreTokens()) {
                    receivers.add(tok.nextToken());
                }
            }
        }

        // Both checks run before any notification is built, so a missing PID is reported even when
        // recipients are also missing.
        if (null == providerPid) {
            writer.println(Messages.ERR_NO_PID);
            return;
        }

        if (receivers.isEmpty()) {
            writer.println(Messages.ERR_NO_RECV);
            return;
        }

        String[] recipients = (String[]) receivers.toArray(new String[receivers.size()]);

        try {
            notificationAdmin.send(newNotification(params),
                    recipients , providerPid);
            writer.println(Messages.DONE);
        } catch (Throwable e) {
            e.printStackTrace(writer);
        }
    }


    private void doAddRule(String[] params, PrintStream writer)
    {
        NotificationRule rule;
        try {
            // Any failure building the rule, such as InvalidSyntaxException from a bad -f filter,
            // is reported as an invalid rule and nothing is changed.
            rule = newNotificationRule(params);
        } catch (Throwable e) {
            writer.println(Messages.ERR_INVALID_RULE);
            e.printStackTrace(writer);
            return;
        }

        NotificationRulesUpdate update = notificationAdmin.newNotificationRulesUpdate();
        // The rule is added to the update's working collection; a false result is reported as an
        // existing rule and the update is left uncommitted.
        boolean added = update.getNotificationRules().add(rule);

        if (added) {
            // Changes take effect only through commit, whose false result is reported as a commit
            // failure.
            if (update.commit())
                writer.println(Messages.DONE);
            else
                writer.println(Messages.ERR_COMMIT);
        } else {
            writer.println(Messages.ERR_RULE_EXISTS);
        }
    }


    private void doDelRule(String[] params, PrintStream writer)
    {
        NotificationRule rule;
        try {
            rule = newNotificationRule(params);
        } catch (Throwable e) {
            writer.println(Messages.ERR_INVALID_RULE);
            e.printStackTrace(writer);
            return;
        }

        NotificationRulesUpdate update = notificationAdmin.newNotificationRulesUpdate();
        // Removal relies on the collection finding a rule equal to one built from the same -f, -p
        // and -r options.
        boolean removed = update.getNotificationRules().remove(rule);

        if (removed) {
            if (update.commit())
                writer.println(Messages.DONE);
            else
                writer.println(Messages.ERR_COMMIT);
        } else {
            writer.println(Messages.ERR_RULE_NOT_EXIST);
        }

    }


    private void doListRules(PrintStream writer)
    {
        // The update serves only to read the current rules and is never committed; each rule is
        // printed through its toString.
        NotificationRulesUpdate update = notificationAdmin.newNotificationRulesUpdate();
        Iterator i = update.getNotificationRules().iterator();

        while (i.hasNext())
            writer.println(i.next());
    }


    private NotificationRule newNotificationRule(String[] params) throws InvalidSyntaxException
    {
        Filter filter = null;
        String providerPid = null;
        List recipients = new ArrayList();

        // Here -p is the provider PID, unlike in newNotification; -r may repeat and each value
        // becomes one recipient, while an absent -f or -p leaves that part null and no -r gives an
        // empty array.
        for (int i = 0; params != null && i < params.length; ++i) {
            if ("-f".equals(params[i])) {
                filter = FrameworkUtil.createFilter(params[++i]);
            }
            else if ("-p".equals( params[i])) {
                providerPid = params[++i];
            }
            else if ("-r".equals( params[i])) {
                recipients.add(params[++i]);
            }
        }

        String[] to = new String[recipients.size()];
        recipients.toArray(to);

        return new NotificationRule(filter, providerPid, to);
    }


    private Notification newNotification(String[] params)
    {
        // defaults: priority 2 (normal), severity 0 (minimal)
        int priority = 2;
        int severity = 0;

        String subject = null;
        String text = null;
        String subsystem = null;

        // Same scan as the other parsers: each flag takes the next element, and elements it
        // doesn't know, such as -U or -R and their values, are stepped over.
        for (int i = 0; params != null && i < params.length; ++i) {
            if ("-p".equals(params[i]))
            {
                // Integer.decode also accepts hexadecimal and octal forms: "0x3" gives 3 and "010"
                // gives 8.
                priority = (Integer.decode(params[++i])).intValue();
            }
            else if ("-e".equals( params[i]))
            {
                severity = (Integer.decode(params[++i])).intValue();
            }
            else if ("-s".equals( params[i]))
            {
                subject = params[++i];
            }
            else if ("-t".equals( params[i]))
            {
                text = params[++i];
            }
            else if ("-m".equals( params[i]))
            {
                subsystem = params[++i];
            }
        }

        return new Notification(priority, severity, subject, text, subsystem);
    }
}
