/*
 * Provides the "kitman" console command group (list, info, install, uninstall, dependencies,
 * update) on top of a KitManagerService. executeCommand matches the command name or alias and
 * hands off to one handler per command. The handlers share the allKits cache, which is filled from
 * kitMan.listKits() the first time a handler needs it and refilled only by update. The kit numbers
 * that list prints are 1-based positions in that cache, and convertToNumbers turns numeric or
 * quoted-name arguments back into those positions. Each cache entry is cast to a String array
 * holding the kit name first and its location second, and the location is what installKit,
 * uninstallKit and analyseKit receive.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.services.kitmanager.DependencyList;
import com.zalnoren.mbs.services.kitmanager.InstallStatus;
import com.zalnoren.mbs.services.kitmanager.KitManagerService;
import com.zalnoren.mbs.services.kitmanager.KitStatus;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 * The pluggable commands implementation of the Kitman. Supports commands for work with kits.
 */
public class KitManagerPluggableCommands implements PluggableCommands {
    
    /**
     * Service that every command delegates to; it is set once by the constructor.
     */
    private KitManagerService kitMan;

    
    /**
     * Cached kit list that all commands share, so a number printed by list means the same kit for
     * install, uninstall and info until update reloads it; it stays null until the first command
     * that needs it.
     */
    Vector allKits = null;

    /**
     * Construct the pluggable commands.
     * param kitMan the KitManagerService
     */
    KitManagerPluggableCommands(KitManagerService kitMan) {
        this.kitMan = kitMan;
    }
    
    /**
     * Gets the information about all applicable commands. The information is in the
     * CommandInfo format.
     * 
     * return the commands information.
     */
    public CommandInfo[] getCommandsInfo() {
        // One entry per command the dispatcher in executeCommand accepts; each help array is a
        // flat sequence of pairs, option syntax followed by its description.
        CommandInfo[] commands = new CommandInfo[6];
        
        commands[0] = new CommandInfo(
            new String[] { "list", "ls" }, 
            "Lists all available kits.",
            new String[] {
                "[-f], [-F]", 
                "Filters the list of kits which are displayed."
            }
        );
        
        // The -i, -e, -n, -b and -p flags listed here become the status bits that infoPerformed
        // tests against each kit's general status.
        commands[1] = new CommandInfo(
            new String[] { "info" }, 
            "Lists the kit state(installed/not installed/bad script).",
            new String[] {
                "[-i], [-I]", 
                "Lists all installed kits.",
                "[-e], [-E]", 
                "Lists installed with errors kits.",
                "[-n], [-N]", 
                "Lists all not installed kits.",
                "[-b], [-B]", 
                "Lists bad script kits.",
                "[-p], [-P]", 
                "Lists not present kits.",
                "[-d], [-D]", 
                "Lists detailed info for the state of the kits' bundles.",
                "KITID { KITID}", 
                "Specifies the IDs of the kits whose information will be listed.",
                "KIT_NAME { KIT_NAME}", 
                "Specifies the kits which will be listed. The names must be quoted.",
                "missing", 
                "Lists all available kits."
            }
        );
        
        commands[2] = new CommandInfo(
            new String[] { "install", "i" }, 
            "Installs the specified kit/kits.",
            new String[] {
                "KITID { KITID}", 
                "Specifies the IDs of the kits that will be installed.",
                "KIT_NAME { KIT_NAME}", 
                "Specifies the kits which will be installed. The names must be quoted.",
                "[-r], [-R]", 
                "Repair script - synchronize Bundle-Name, Bundle-Version " +
                        "and Bundle-Vendor info with the manifests of the installed bundles."
            }
        );
        
        // The "missing" pair documents what happens with no option: uninstallPerformed starts with
        // all = true.
        commands[3] = new CommandInfo(
            new String[] { "uninstall", "un" }, 
            "Uninstalls the specified kit/kits.",
            new String[] {
                "[-a], [-A]",
                "Uninstall all bundles of the kit.",
                "[-i], [-I]", 
                "Uninstall only the independent bundles (no outside bundles depend on them)",
                "missing", 
                "Default is -a(uninstall all).",
                "KITID { KITID}",
                "Specifies the IDs of the kits that will be uninstalled",
                "KIT_NAME { KIT_NAME}",
                "Specifies the kits which will be uninstalled. The names must be quoted."
            }
        );
        
        // Shares uninstallPerformed with uninstall, but with doUninstall false, so it only reports
        // dependents and accepts no options.
        commands[4] = new CommandInfo(
            new String[] { "dependencies", "dep" }, 
            "Lists bundles that are dependent on the specified kit/kits.",
            new String[] {
                "KITID { KITID}",
                "Specifies the IDs of the kits whose dependencies will be listed."
            }
        );
        
        // Takes no options, so the help array is empty.
        commands[5] = new CommandInfo(
            new String[] { "update", "up" }, 
            "Updates the cache with the kitman scripts from the corresponding source.",
            new String[0]
        );
        return commands;
    } 
    
    /**
     * Gets the name of the group of the supported commands.
     * 
     * return the group name.
     */
    public String getGroupName() {
        return "kitman";
    } 
    
    /**
     * Executes the specified command with the specified arguments. The output
     * is printed using the writer.
     * 
     * param command the name of the command that will execute
     * param params the arguments of this command
     * param writer the PrintStream which is used to print the result
     */
    public void executeCommand(String command, String[] params, PrintStream writer) { 
        // Any Exception thrown by a handler is caught below, printed as a one-line message and
        // logged, so it does not reach the caller of executeCommand.
        try {
            if (command.equals("list") || command.equals("ls")) {
                listPerformed(writer, params);
            }
            else 
                if (command.equals("install") || command.equals("i")) { 
                    installPerformed(params, writer);
                }
                else 
                    if (command.equals("uninstall") || command.equals("un")) {
                        // Both uninstall and dependencies go through uninstallPerformed; the
                        // boolean decides whether bundles are really removed or only analysed.
                        uninstallPerformed(params, writer, true);
                    }
                    else 
                        if (command.equals("dependencies") || command.equals("dep")) {
                            uninstallPerformed(params, writer, false);
                        }
                        else 
                            if (command.equals("info")) {
                                infoPerformed(params, writer);
                            }
                            else 
                                if (command.equals("update") || command.equals("up")) { 
                                    updatePerformed(params, writer);
                                }
                                else { 
                                    // Matching above uses equals, so command names are
                                    // case-sensitive; for example "LS" ends up here.
                                    writer.println(NLS.fmt("No such command: {0}", command));
                                } // else
        } // try
        catch (Exception ex) {
            writer.println(NLS.fmt("An error occurred. Details {0}", ex.getMessage()));
            ManagerActivator.log.error("[Kitman][Commands] An error occurred.", ex);
        } // catch(Exception)
    }
    
    private void listPerformed(PrintStream writer, String[] params)
            throws Exception {
        String filter = null;
        
        // Only "-f <text>" or a single argument sets the filter; "-F" also works because the
        // option is lower-cased first.
        if (params.length == 2 && "-f".equals(params[0].toLowerCase())) {
            filter = params[1];
        }
        else {
            if (params.length == 1) {
                filter = params[0]; // two parameters without -f are both ignored
            } // if
        } // else
        
        // Loaded lazily so listing works before any update; a later list reuses the same cache and
        // so shows the same numbers.
        if (allKits == null) {
            allKits = kitMan.listKits();
        }
        
        if (allKits != null && allKits.size() > 0) {
            String currentKit = null;
            String tmp = null;
            
            writer.println(" ID    Kit Name \n------------------");
            
            // The printed number is i + 1 even when filtering, so filtered output keeps the real
            // kit numbers; if only the third kit matches, it is shown as 3.
            for (int i = 0; i < allKits.size(); i++) { 
                currentKit = ((String[]) allKits.elementAt(i))[0];
                if (filter != null) {
                    // Case-insensitive substring match, so the filter "web" matches a kit named
                    // "MyWebKit".
                    if (currentKit.toLowerCase().indexOf(filter.toLowerCase()) == -1) {
                        continue;
                    } // if 
                } // if 
                
                tmp = String.valueOf(" " + (i + 1));
                writer.print(tmp);
                PCommandsUtils.printSpaces(writer, 4, tmp.length());
                writer.println(((String[]) allKits.elementAt(i))[0]);
            } // for i
        } // if 
        else {
            writer.println("The location contains no valid kit installation scripts.");
        } // else
    } // listPerformed method
    
    private void updatePerformed(String[] params, PrintStream writer)
            throws IOException {
        // Replaces the cache unconditionally, so numbers used after update refer to the new list
        // order.
        allKits = kitMan.listKits();
        writer.println("Successfully refreshed kitman script list!");
    } 
    
    private void installPerformed(String[] params, PrintStream writer) throws Exception {
        String[] kit;
        writer.println(); 
        
        // A null or empty argument list prints a notice and touches nothing else, not even the kit
        // cache.
        if ((params == null) || (params.length == 0)) { 
            writer.println("No kit number selected for install.");
        }
        else { 
            writer.println("Installing, please wait...");
            if (allKits == null) {
                allKits = kitMan.listKits();
            }
            
            if ((allKits == null) || (allKits.size() == 0)) { 
                writer.println("The location contains no valid kit installation scripts.");
            }
            else { 
                // One-element array used as an out parameter: convertToNumbers sets it to true
                // when it meets -r or -R among the arguments.
                boolean[] repairOption = { false };

                // Returns only valid 1-based kit numbers; illegal arguments have already been
                // reported and dropped.
                int[] kitsToInstall = convertToNumbers(params, allKits, writer, repairOption);

                if (kitsToInstall.length == 0) {
                    writer.println();
                    writer.println("Nothing installed.");
                    return;
                }

                InstallStatus installStatus = null;
                // Placeholder so error messages still name something ("unknown") if looking up the
                // kit itself fails.
                String[] defKit = { "unknown", "" };
                kit = defKit;
                
                for (int i = 0; i < kitsToInstall.length; i++) {
                    try {
                        // Reset on every pass so a failed lookup does not report the previous
                        // kit's name in the error message.
                        kit = defKit;
                        // Minus one because user-facing kit numbers start at 1 while Vector
                        // indexes start at 0.
                        kit = (String[]) allKits.elementAt(kitsToInstall[i] - 1);

                        // the first element is the kit name, the second its location
                        installStatus = kitMan.installKit(kit[1], repairOption[0]);                        
                        // installKit may return null; the description is printed only when a
                        // status comes back.
                        if (installStatus != null) {
                            print(installStatus.getDescription(), writer);   
                        }
                        
                        writer.print(NLS.fmt("Kit {0} installed.", kit[0]));
                    } // try
                    catch (Exception ex) {
                        writer.print(NLS.fmt("An error occurred while installing the kit {0}. Details: {1}", kit[0], ex.getMessage()));
                        ManagerActivator.log.error(NLS.fmt("[Kitman][Commands] An error occurred while installing the kit {0}", kit[0]), ex);
                    } // catch(Exception)

                    writer.println();
                } // for 
            }
        } // else
    } // installPerformed method
    
    /**
     * Runs uninstall or dependencies scenario.
     * param params is an array of String params.
     * param writer is an instance for output.
     * param doUninstall is a logical flag. If =true then real uninstall is performed,
     * in other case - only dependencies are calculated.
     */             
    private void uninstallPerformed(String[] params, PrintStream writer, boolean doUninstall) throws Exception {
        String[] kit;
        DependencyList depList = null;
        writer.println(); 
        // Defaults to uninstalling every bundle, matching the "-a" default in the help text.
        boolean all = true;
        
        if ((params == null) || (params.length == 0)) { 
            writer.print(doUninstall ? "No kit number selected for uninstall."
                    : "No kit number selected for analysis.");
        }
        else { 
            if (doUninstall) {
                writer.println("Uninstalling, please wait...");
            }
            
            if (allKits == null) {
                allKits = kitMan.listKits();
            }
            
            if ((allKits == null) || (allKits.size() == 0)) { 
                writer.println("The location contains no valid kit installation scripts.");
            }
            else { 
                String option;
                
                // Options are parsed only for a real uninstall and are replaced by null in place
                // so convertToNumbers skips them; the last of -a and -i wins. For dependencies an
                // argument such as "-a" stays and is reported as illegal unless a kit has that
                // name.
                if (doUninstall && params.length > 0) {
                    for (int i = 0; i < params.length; i++) {
                        option = params[i].toLowerCase();
                        
                        if (option.equals("-a")) {
                            all = true;
                            params[i] = null;
                        }                        
                        else if (option.equals("-i")) {
                            all = false;
                            params[i] = null;
                        }
                        else if (params[i].startsWith("-")) {
                            writer.print("Unsupported option:");
                            writer.println(params[i]);
                            params[i] = null;
                        }
                    }
                }
                
                // A null repair flag means -r is not special here: for uninstall it was already
                // rejected as unsupported, and for dependencies it fails as a number and as a
                // name.
                int[] kitsToUninstall = convertToNumbers(params, allKits, writer, null);

                if (kitsToUninstall.length == 0) {
                    writer.println();
                    writer.println(doUninstall ? "Nothing selected for uninstall." : "Nothing selected for analysis.");
                    return;
                }

                String[] defKit = { "unknown", "" };
                kit = defKit;
                for (int i = 0; i < kitsToUninstall.length; i++) {
                    try {
                        kit = defKit;
                        kit = (String[]) allKits.elementAt(kitsToUninstall[i] - 1);

                        // A null result is treated as "kit not installed" and the loop moves on to
                        // the next kit.
                        depList = kitMan.uninstallKit(kit[1], doUninstall);
                        
                        if (depList == null) {
                            writer.println(doUninstall ? 
                                    NLS.fmt("Kit {0} is not installed. Nothing for uninstall.", kit[0]) : 
                                    NLS.fmt("Kit {0} is not installed. Nothing for analysis.", kit[0]));
                            continue; 
                        } 
                        
                        // For analysis, an empty or blank description prints a fixed notice;
                        // otherwise the description is passed to print.
                        if (!doUninstall && (depList.getDescription() == null || 
                                depList.getDescription().trim().length() == 0)) {
                            writer.println("No dependencies found.");
                        }
                        else {
                            print(depList.getDescription(), writer);
                        }
                        
                        if (doUninstall) {
                            // dependent bundles exist
                            if (depList.getIndependentBundles().length != depList.getAllBundles().length) { 
                                if (all) {
                                    writer.println("The dependent bundles may not work after the uninstallation of the kit.");
                                    print(kitMan.uninstallList(depList.getAllBundles()) + "\r\n", writer);
                                }
                                else {
                                    writer.println("Only the independent bundles will be uninstalled.");
                                    print(kitMan.uninstallList(depList.getIndependentBundles()) + "\r\n", writer);
                                }
                            }
                            
                            if (depList.getAllBundles().length == 0) {
                                writer.println("No bundles to uninstall.");
                            }
                            writer.print(NLS.fmt("Kit {0} uninstalled.", kit[0]));
                        }
                    } // try
                    catch (Exception ex) {
                        writer.print(doUninstall ? 
                                NLS.fmt("An error occurred during uninstall of the kit {0}, Details: {1}.", 
                                kit[0], ex.getMessage()) : NLS.fmt("An error occurred during analysis of the kit {0}, Details: {1}.",
                                kit[0], ex.getMessage()));
                        ManagerActivator.log.error(NLS.fmt("[Kitman][Commands] An error occurred while uninstalling or analysis of the kit {0}", kit[0]), ex);
                    } // catch(Exception)
                    writer.println();
                } // for i
            } 
        } // else
    } // uninstallPerformed method
    
    /**
     * Converts indicator of the kit(name or number) to number(index in list) of the kit
     */
    private int[] convertToNumbers(String[] params, Vector listOfKits, PrintStream writer, boolean[] repairOption) {
        // Works slot by slot: each argument gets a kit number or -1, and every -1 adds exactly one
        // to numOfErrors, so the compacted result has exactly params.length - numOfErrors entries.
        // Example with three kits where kit 1 is named Web Kit: {"2", "\"Web Kit\"", "x"} gives
        // {2, 1, -1} with one error, and the result is {2, 1}. Duplicates are kept, so "1 1"
        // yields {1, 1}.
        int[] answer = new int[params.length];
        int numOfErrors = 0, i, j;
        int numOfKits = listOfKits.size();

        for (i = 0; i < answer.length; i++) {
            // Null slots are options the caller already consumed; they count as errors only so
            // that compaction removes them, and no message is printed.
            if (params[i] == null) {
                answer[i] = -1;
                numOfErrors++;
            }
            else if (repairOption != null && ("-r".equals(params[i]) || "-R".equals(params[i]))) {
                repairOption[0] = true;
                answer[i] = -1;
                numOfErrors++;
            }
            else {
                try {
                    answer[i] = Integer.parseInt(params[i]);
                    // Numbers outside 1..numOfKits are reported and dropped; for example "0" or
                    // "4" with three kits.
                    if (answer[i] < 1 || answer[i] > numOfKits) {
                        writer.print(NLS.fmt("Illegal parameter: {0}. Ignoring it.", params[i]));
                        numOfErrors++;
                        answer[i] = -1;
                    } // if
                } // try
                catch (NumberFormatException nfe) {                
                    answer[i] = -1;                
                    // A name wrapped in double quotes (char 34) has its quotes stripped in place,
                    // so the later error message shows the bare name. The length > 2 test leaves a
                    // bare pair of quotes unstripped.
                    if (params[i] != null && params[i].length() > 2 && 
                            params[i].charAt(0) == (char) 34 && params[i].charAt(params[i].length() - 1) == (char) 34) {
                        params[i] = params[i].substring(1, params[i].length() - 1);
                    }
                    // Falls back to an exact, case-insensitive name match against the first
                    // element of each entry, and takes the first kit that matches.
                    for (j = 0; j < numOfKits; j++) {
                        if (params[i].equalsIgnoreCase(((String[]) listOfKits.elementAt(j))[0])) {
                            answer[i] = j + 1;
                            break;
                        }
                    }

                    if (answer[i] == -1) {
                        writer.print(NLS.fmt("Illegal parameter: {0}. Ignoring it.", params[i]));
                        numOfErrors++;
                    }
                }
            } // else
        } // for i

        if (numOfErrors > 0) {
            // Copies the surviving numbers in their original order.
            int[] newAnswer = new int[params.length - numOfErrors];
            j = 0;
            for (i = 0; i < answer.length; i++) {
                if (answer[i] != -1) {
                    newAnswer[j++] = answer[i];
                }
            } // for i
            answer = newAnswer;
        } // if
        
        return answer;
    } // convertToNumbers method
    
    
    private void infoPerformed(String[] params, PrintStream writer)
            throws Exception {
        boolean details = false;
        int statusFilter = 0;
        String[] kit;
        String option;
        
        if (allKits == null) {
            allKits = kitMan.listKits();
        }
        
        if ((allKits == null) || (allKits.size() == 0)) { 
            writer.println("The location contains no valid kit installation scripts.");
        }
        else { 
            // Every recognised flag, and any other argument starting with "-", is replaced by null
            // so that convertToNumbers later treats only the remaining arguments as kit numbers or
            // names.
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    option = params[i].toLowerCase();
                    
                    if (option.equals("-d")) {
                        details = true;
                        params[i] = null;
                    }
                    else if (option.equals("-i")) {
                        // The flag bits 1, 2, 4, 0x10 and 0x20 are the same values as the general
                        // status cases in the switch below.
                        statusFilter |= 1;
                        params[i] = null;
                    }
                    else if (option.equals("-e")) {
                        statusFilter |= 2;
                        params[i] = null;
                    }
                    else if (option.equals("-n")) {
                        statusFilter |= 4;
                        params[i] = null;
                    }
                    else if (option.equals("-b")) {
                        statusFilter |= 0x10;
                        params[i] = null;
                    }
                    else if (option.equals("-p")) {
                        statusFilter |= 0x20;
                        params[i] = null;
                    }
                    else if (params[i].startsWith("-")) {
                        writer.print(NLS.fmt("Unsupported option: {0}", params[i]));
                        params[i] = null;
                    }
                }
            }

            if (statusFilter == 0) {
                // 55 is 1 + 2 + 4 + 16 + 32, all five flags, so giving no status flag shows every
                // state.
                statusFilter = 55;
            }
            
            // An empty result, whether because no kits were given or because every one was
            // illegal, falls back to all kits; for example "info 99" with three kits prints a
            // warning and then lists all three.
            int[] kitsTogetInfoFor = convertToNumbers(params, allKits, writer, null);

            if (kitsTogetInfoFor.length == 0) {
                // get info for all kits and rewrite kitsTogetInfoFor
                kitsTogetInfoFor = new int[allKits.size()];
                for (int i = 0; i < kitsTogetInfoFor.length; i++) {
                    kitsTogetInfoFor[i] = i + 1;
                }                
            }

            KitStatus kitStatus;
            String kitStats;
            boolean atLeastOneKitListed = false;
            String tmp;
            String[] defKit = { "unknown", "" };
            kit = defKit;
            
            writer.println("ID  Kit Name                                State\n" + 
                    "---------------------------------------------------------");
            
            for (int i = 0; i < kitsTogetInfoFor.length; i++) {
                try {
                    kit = defKit;
                    kit = (String[]) allKits.elementAt(kitsTogetInfoFor[i] - 1);

                    kitStatus = kitMan.analyseKit(kit[1]);

                    // no status available for this kit
                    if (kitStatus == null) {
                        continue; 
                    } //if

                    // A kit is shown when its status shares a bit with the filter; with the
                    // default 55, a status of 8 is skipped. The "unknown" label is reached only by
                    // statuses that share a bit but match none of the five values, such as 3.
                    if ((kitStatus.getGeneralStatus() & statusFilter) == 0) {
                        continue; 
                    }

                    switch (kitStatus.getGeneralStatus()) {
                    case 1 :
                        kitStats = "installed";
                        break;
                    case 2 :
                        kitStats = "installed with errors";
                        break;
                    case 4 :
                        kitStats = "not installed";
                        break;
                    case 16 :
                        kitStats = "bad script";
                        break;
                    case 32 :
                        kitStats = "not present";
                        break;
                    default :
                        kitStats = "unknown";
                    }

                    atLeastOneKitListed = true;

                    // Prints the user-facing kit number, not the loop position, so the IDs match
                    // those shown by list.
                    tmp = " " + kitsTogetInfoFor[i];
                    writer.print(tmp);
                    PCommandsUtils.printSpaces(writer, 4, tmp.length());
                    writer.print(kit[0]); 
                   
                    // 40th position
                    PCommandsUtils.printSpaces(writer, 40, kit[0].length()); 
                    writer.println(kitStats);
                    
                    if (details) { 
                        print(kitStatus.getDescription(), writer);
                        
                    }
                } // try
                catch (Exception ex) {
                    writer.println(NLS.fmt("An error occurred while analysing the kit {0}. Details: {1}", kit[0], ex.getMessage()));
                    ManagerActivator.log.error(NLS.fmt("[Kitman][Commands] An error occurred while analysing the kit {0}", kit[0]), ex);
                } // catch(Exception)
            } // for i
            
            // Reached when filters or missing statuses hid every kit.
            if (!atLeastOneKitListed) {
                writer.println("No kits.");
            } // if 
            
            writer.println();
        } // else
    } // infoPerformed method
    
    /**
     * Gets the group help message for the group command.
     * 
     * return the group help message.
     */
    public String getGroupHelpMessage() {
        return "Holds the Kit Manager commands";
    } 
  
    /**
     * Helper method that prepares message to be printed in console commands:
     * removes the HTML tags and replaces <BR> with a new line 
     * @param mess the message to print
     * @param writer the stream to print to
     */    
    private void print(String mess, PrintStream writer) {
        // Works on a char copy of the same length so the indexes found in mess stay valid while
        // the text is overwritten.
        char chars[] = new char[mess.length()];
        mess.getChars(0, mess.length(), chars, 0);
            
        // indexOf is case-sensitive, so only lowercase "<br>" becomes a line break here; an
        // uppercase <BR> is blanked by the tag pass below.
        int ind = mess.indexOf("<br>"); 
        
        for (; ind != -1; ind = mess.indexOf("<br>", ind + 4)) {
            // Each four-char "<br>" becomes two spaces plus CR LF, keeping the length unchanged;
            // the search then resumes four characters on.
            chars[ind] = (char) 32;
            chars[ind + 1] = (char) 32;
            chars[ind + 2] = '\r';
            chars[ind + 3] = '\n';
        }
        
        // Blanks every <...> span with spaces instead of removing it, so "x<b>y" becomes "x   y".
        // begin tracks the last '<' seen, so in "a<b<c>" only "<c>" is blanked, and a '>' with no
        // earlier '<' is left as is.
        int begin = -1;
        for (int i=0 ; i<chars.length ; i++) {
            begin = chars[i] == '<' ? i : begin;
            if (chars[i] == '>' && begin!=-1) {
                for (int j = begin ; j<=i ; j++) {
                    chars[j] = ' ';
                    begin = -1;
                }
            }
        }
        
        writer.println(chars);
    }
    
} // KitManagerPluggableCommands class
