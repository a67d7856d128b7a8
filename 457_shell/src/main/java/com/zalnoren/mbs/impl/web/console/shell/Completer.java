/*
 * Builds completion candidates for a shell command line from a parser service's command registry,
 * which it reads through reflection. complete adds matches from the current group, from a group
 * named before a dot, from the default commands, and then the "system" and group names with a
 * trailing slash. completeGroup turns a registry entry into a commands object: the entry itself, a
 * second entry that it keys, or a service it gets from the bundle context and releases afterwards.
 * Errors are printed and swallowed, so completion yields whatever was gathered before the failure.
 */
package com.zalnoren.mbs.impl.web.console.shell;

import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

class Completer {

    private final BundleContext bundleContext;
    private final ParserService parserService;

    public Completer(BundleContext context, ParserService parserService) {
        this.bundleContext = context;
        this.parserService = parserService;
    }

    public int complete(String buffer, List<CharSequence> candidates) {
        // no completion without a parser service
        if (parserService == null) {
            // -1 tells the caller there is no completion; the candidate list is left untouched.
            return -1;
        }
        try {
            String currentGroup = parserService.getCurrectGroupName();
            Hashtable commands = getPluggableCommands(parserService);
            if (currentGroup != null && commands != null) {
                completeGroup(currentGroup, commands, buffer, candidates, "");
            }
            // The dot must come after the first character. For buffer "net.co" and group "net",
            // the text "co" is matched against that group's commands and hits come back as
            // "net.<name>".
            if (commands != null && buffer.indexOf('.') > 0) { //might be in.preference
                Enumeration e = commands.keys();
                while (e.hasMoreElements()) {
                    String group = e.nextElement().toString();
                    if (buffer.startsWith(group + '.')) {
                        completeGroup(group, commands, buffer.substring(group.length() + 1), candidates, group + '.');
                    }
                }
            }
            //complete the default pluggable commands
            complete(buffer, candidates, getDefaultCommandsInfo(parserService), "");

            //complete system and group names
            if ("system".startsWith(buffer)) {
                candidates.add("system/");
            }
            if (commands != null) {
                Enumeration e = commands.keys();
                while (e.hasMoreElements()) {
                    Object element = e.nextElement();
                    if (element instanceof String) {
                        String key = (String) element;
                        if (key.startsWith(buffer)) {
                            // Keys that are not strings are skipped. With buffer "n" and key
                            // "net", "net/" is added.
                            candidates.add(key + "/"); //group everywhere
                                               // divides with '/'
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The result depends on the list's total size, so entries already in the list before this
        // call also produce 0.
        return candidates.size() == 0 ? -1 : 0;
    }

    private void completeGroup(String currentGroup, Hashtable commands, String buffer, List<CharSequence> candidates, String prefix) {
        if (parserService == null) {
            return;
        }
        PluggableCommands pluggable = null;
        ServiceReference ref = null;
        if (currentGroup == null || commands == null) {
            return;
        }
        Object entry = commands.get(currentGroup);
        if (entry instanceof PluggableCommands) {
            pluggable = (PluggableCommands) entry;
        } else {
            // One level of indirection: the entry may itself be a key whose value is the commands
            // object.
            Object mapped = entry == null ? null : commands.get(entry);
            if (mapped instanceof PluggableCommands) {
                pluggable = (PluggableCommands) mapped;
            } else if (bundleContext != null && entry instanceof ServiceReference) {
                ref = (ServiceReference) entry;
                // The service is held only while its command info is read, and is released below.
                pluggable = (PluggableCommands) bundleContext.getService(ref);
            }
        }
        if (pluggable != null) {
            complete(buffer, candidates, pluggable.getCommandsInfo(), prefix);
        }
        if (ref != null && bundleContext != null) {
            bundleContext.ungetService(ref);
        }
    }

    private final static void complete(final String buffer, List<CharSequence> candidates, CommandInfo[] info, String prefix) {
        for (int i = 0; info != null && i < info.length; i++) {
            String[] names = info[i].getNames();
            // Only each command's first name is matched, against the untrimmed name, while the
            // added text is trimmed.
            if (names != null && names.length > 0 && names[0].startsWith(buffer)) {
                candidates.add(prefix + names[0].trim());
            }
        }
    }

    // get other commands

    private final static Hashtable getPluggableCommands(ParserService parserService) {
        // Reads a non-public field of that name, giving null if the field is absent or the service
        // is null.
        return (Hashtable) field(parserService, "pluggableCommands");
    }

    private final static CommandInfo[] getDefaultCommandsInfo(ParserService parserService) {
        try {
            // getDeclaredMethod searches only the service's runtime class, not its superclasses.
            // Any failure yields null, and complete treats null as no commands.
            Method m = parserService.getClass().getDeclaredMethod("getDefaultCommands");
            m.setAccessible(true);
            PluggableCommands cmd = (PluggableCommands) m.invoke(parserService, null);
            return cmd.getCommandsInfo();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Simple ;) reflection utility.
     */
    private static final Object field(Object obj, String fieldName) {
            if (obj == null) {
                    return null;
            }
        try {
            // Like the method lookup, this finds only fields declared directly on the object's own
            // class.
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Throwable e) {
		    return null;
        }
    }
}
