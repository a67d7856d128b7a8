/*
 * Runs an interactive shell over the configuration tree: it changes the current node, lists and
 * prints nodes, edits properties, creates and removes child nodes, and imports or exports configs
 * as single files or zip archives. executeCommand is the single entry point; it matches the
 * lower-cased command name or alias and hands the arguments to one private handler. The handlers
 * share mutable state: path (configurable type first, then node names), cfg (the Configurable
 * resolved for that type) and cachedList (names behind the numeric IDs that listings print).
 * Navigation refreshes cachedList after each step, and cd restores all three fields when a step
 * fails.
 */
package com.zalnoren.mbs.impl.services.configtree.commands;

import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.ImportExportUtil;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.configtree.Status;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.ref.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ConfigCommands implements PluggableCommands {
    private static final String CONFIG_TYPE_IS_NOT_SELECTED = "Config type is not selected!"; //$NON-NLS-1$
    private static final String FILE_NAME_IS_NOT_SPECIFIED = "File name is not specified!"; //$NON-NLS-1$
    
    /** 
     * holds the group name
     */
    public static final String GROUP_NAME = "cft"; //$NON-NLS-1$
    /** 
     * holds the group help message
     */
    public static final String HELP = "Holds the ConfigTree commands."; //$NON-NLS-1$
    
    /**
     * Primary command names; executeCommand also accepts the short aliases and the dash-less
     * spellings it checks alongside these.
     */
    public static final String PWN_COMMAND = "pwn"; //$NON-NLS-1$
    public static final String CN_COMMAND = "change-node"; //$NON-NLS-1$
    
    public static final String CREATE_COMMAND = "create"; //$NON-NLS-1$
    public static final String REMOVE_COMMAND = "remove"; //$NON-NLS-1$
    public static final String SET_COMMAND = "set"; //$NON-NLS-1$
    public static final String LIST_COMMAND = "list"; //$NON-NLS-1$
    public static final String TREE_COMMAND = "tree"; //$NON-NLS-1$
    public static final String EXPORT_CONFIG_COMMAND = "export-config"; //$NON-NLS-1$
    public static final String IMPORT_CONFIG_COMMAND = "import-config"; //$NON-NLS-1$
    public static final String IMPORT_ZIP_COMMAND = "import-zip"; //$NON-NLS-1$
    public static final String EXPORT_ZIP_COMMAND = "export-zip"; //$NON-NLS-1$
    
    /**
     * Names that numeric IDs resolve to: configurable types at the root, otherwise the child node
     * names of the current node. It stays null until getNodeName or updateCacheList first fills
     * it.
     */
    private List cachedList = null;
    
    //the config type and the path are separated as it is done for file system
    private List path = new ArrayList();  //[String]
    
    /**
     * Configurable of path's first element; null while at the root. getConfigurable both reads and
     * assigns it, so lookups can change it as a side effect.
     */
    Configurable cfg = null;
    
    private final Log log;
    private static final String LINE_SEPARATOR = "-----------------------------------------------"; //$NON-NLS-1$
    private static final String NONE = " none"; //$NON-NLS-1$
    
    /**
     * Constructs a new ConfigCommands instance
     */
    public ConfigCommands(final Log log) {
        this.log = log;
    }
    
    /**
     * 
     * @see Pluggable#release()
     */
    public void release() {
    }
    
    /**
     * 
     * @see PluggableCommands#executeCommand(String, String[], PrintStream)
     */
    public void executeCommand(final String command, final String[] args, final PrintStream out) {
        // Only the command is lower-cased; arguments keep their case, so type and node names stay
        // case-sensitive.
        final String cmdIgnoreCase = command.toLowerCase();
        try {
            // At most one argument, resolved through getNodeName so that a number from an earlier
            // listing selects the entry with that position.
            if (LIST_COMMAND.equals(cmdIgnoreCase) || "ls".equals(cmdIgnoreCase)) { //$NON-NLS-1$
                String childNode = null;
                if (args.length > 1) {
                    throw new IllegalArgumentException("Invalid arguments");
                } else if (args.length == 1) {
                    childNode = getNodeName(args[0]);
                }
                // At the root cfg is reset, so getConfigNode treats the argument as a configurable
                // type name rather than a child node.
                if (path.isEmpty()) {
                    cfg = null;
                    if (childNode == null) {
                        listConfigurables(out);
                    } else {
                        listNode(out, childNode);
                    }
                } else {
                    listNode(out, childNode);
                }
            } else if (TREE_COMMAND.equals(cmdIgnoreCase) || "t".equals(cmdIgnoreCase)) { //$NON-NLS-1$
                // Tree errors are caught here and printed without being logged, unlike failures in
                // the other commands.
                try {
                    showConfigTree(args, out);
                } catch (Exception e) {
                    out.println(e.getMessage());
                }
            } else if (EXPORT_CONFIG_COMMAND.equals(cmdIgnoreCase) || "ex".equals(cmdIgnoreCase) || "exportconfig".equalsIgnoreCase(cmdIgnoreCase)) { //$NON-NLS-1$ //$NON-NLS-2$
                exportConfig(args, out);
            } else if (IMPORT_CONFIG_COMMAND.equals(cmdIgnoreCase) || "im".equals(cmdIgnoreCase) || "importconfig".equalsIgnoreCase(cmdIgnoreCase)) { //$NON-NLS-1$ //$NON-NLS-2$
                importConfig(args, out);
            } else if (IMPORT_ZIP_COMMAND.equals(cmdIgnoreCase) || "iz".equals(cmdIgnoreCase) || "importzip".equalsIgnoreCase(cmdIgnoreCase)) { //$NON-NLS-1$ //$NON-NLS-2$
                importZIP(args, out);
            } else if (EXPORT_ZIP_COMMAND.equals(cmdIgnoreCase) || "ez".equals(cmdIgnoreCase) || "exportzip".equalsIgnoreCase(cmdIgnoreCase)) { //$NON-NLS-1$ //$NON-NLS-2$
                exportZIP(args, out);
            } else if (PWN_COMMAND.equals(cmdIgnoreCase) || "pwd".equals(cmdIgnoreCase)) { //$NON-NLS-1$
                pwd(out);
            } else if (CN_COMMAND.equals(cmdIgnoreCase) || "cn".equals(cmdIgnoreCase)) { //$NON-NLS-1$
                cd(args, out);
            } else if (CREATE_COMMAND.equals(cmdIgnoreCase) || "cr".equals(cmdIgnoreCase)) { //$NON-NLS-1$
                create(args, out);
            } else if (REMOVE_COMMAND.equals(cmdIgnoreCase) || "rm".equals(cmdIgnoreCase)) { //$NON-NLS-1$
                rm(args, out);
            } else if (SET_COMMAND.equals(cmdIgnoreCase)) {
                set(args, out);
            } else {
                out.println("Unknown command!"); //$NON-NLS-1$
            }
        } catch (final Throwable e) {
            out.println(e.getMessage());
            log.error("Command faild! ", e); //$NON-NLS-1$
        }
    }
    
    /**
     * Prints the header, then the node's properties, a separator only if there were properties,
     * and then its children numbered from 1; prints " none" when the node is missing or has
     * neither properties nor children.
     */
    private void listNode(final PrintStream out, final String childNode) {
        pathHeader(out);
        boolean isEmpty = true;
        // With a null childNode this is the current node; otherwise it is the named child, or the
        // type's root config when at the root.
        final ConfigNode cn = getConfigNode(childNode);
        if (cn == null) {
            out.println(NONE);
            return;
        }
        Iterator it = cn.entries().iterator();
        if (it.hasNext()) {
            isEmpty = false;
            while (it.hasNext()) {
                final Map.Entry pe = (Map.Entry) it.next();
                ConfigUtils.printKeyValue((String) pe.getKey(), pe.getValue(), true, out);
            }
            out.println(LINE_SEPARATOR);
        }
        // Numbering starts at 1 because getNodeName subtracts 1 to index cachedList.
        int i = 1;
        it = cn.childrenEntries().iterator();
        while (it.hasNext()) {
            isEmpty = false;
            final Map.Entry pe = (Map.Entry) it.next();
            out.print(String.valueOf(i));
            i++;
            // Pads after the number so child names line up in a column.
            PCommandsUtils.printSpaces(out, 5, 2);
            final String childName = (String) pe.getKey();
            ConfigUtils.printKeyValue(childName, "", false, out); //$NON-NLS-1$
        }
        if (isEmpty) {
            out.println(NONE); 
        }
    }
    
    private void pathHeader(final PrintStream out) {
        out.println(pwd0());
        out.println(LINE_SEPARATOR);
    }
    
    /**
     * 
     * @see PluggableCommands#getCommandsInfo()
     */
    public CommandInfo[] getCommandsInfo() {
        // Builds the help entries in the order shown to users; there are eleven, matching the
        // initial capacity. The name arrays list only some of the aliases executeCommand accepts;
        // for example "ex", "cn" and "cr" are dispatched but not listed here.
        final ArrayList list = new ArrayList(11);
        list.add(new CommandInfo(
                new String[] {LIST_COMMAND, "ls"},   //$NON-NLS-1$
                "Lists configurable types or current config node.",   //$NON-NLS-1$
                new String[] { "[NAME]",     //$NON-NLS-1$
                               "Optional parameter, the name of the node or the node ID printed " +   //$NON-NLS-1$
                			   "in the list command." }));  //$NON-NLS-1$
        list.add(new CommandInfo(
                new String[] {TREE_COMMAND, "t"},   //$NON-NLS-1$
                "Prints the current node in a tree view.",   //$NON-NLS-1$
                new String[] { "[NAME]",     //$NON-NLS-1$
                               "Optional parameter, the name of the node or the node ID printed " +   //$NON-NLS-1$
                			   "in the list command." }));  //$NON-NLS-1$
        list.add(new CommandInfo(
                new String[] {EXPORT_CONFIG_COMMAND},   //$NON-NLS-1$
                "Exports the current node. ",   //$NON-NLS-1$
                new String[] { "[-b]",     //$NON-NLS-1$
                               "Exports the file in binary format.",     //$NON-NLS-1$
                               "FILE",       //$NON-NLS-1$
                               "The name of exported file." }));    //$NON-NLS-1$
        list.add(new CommandInfo(
                new String[] {IMPORT_CONFIG_COMMAND},   //$NON-NLS-1$
                "Imports a file as child of current node.",  //$NON-NLS-1$
                new String[] { "[-b]",     //$NON-NLS-1$ 
                               "The imported file is in binary format.", //$NON-NLS-1$
                               "[-t TYPE]", //$NON-NLS-1$
                               "Optional parameter in case when the Configurable type is not defined. " + //$NON-NLS-1$
                               "It is used when the configuration of entire configurable is imported." + //$NON-NLS-1$
                               " When the type is selected by the path of the current config node, the option shouldn't be set.", //$NON-NLS-1$
                               "FILE",          //$NON-NLS-1$
                               "The name of imported file." }));      //$NON-NLS-1$
        list.add(new CommandInfo(
                new String[] {IMPORT_ZIP_COMMAND},   //$NON-NLS-1$
                "Import set of configurations to specified configurables types.",  //$NON-NLS-1$
                new String[] { "[-b]",     //$NON-NLS-1$ 
                               "The zip file contains configurations in binary format.", //$NON-NLS-1$
                               "FILE",  //$NON-NLS-1$
                               "The name of ZIP file.",     //$NON-NLS-1$
                               "[TYPE_1 [TYPE_N]]", //$NON-NLS-1$
                               "Configurable types which have to be imported." }));     //$NON-NLS-1$
        list.add(new CommandInfo(
                new String[] {EXPORT_ZIP_COMMAND},   //$NON-NLS-1$
                "Export a set of configurations to a zip file.",  //$NON-NLS-1$
                new String[] { "[-b]",     //$NON-NLS-1$ 
                               "The exported file in binary format.", //$NON-NLS-1$
                               "FILE", //$NON-NLS-1$
                               "The name of exported ZIP file.", //$NON-NLS-1$
                               "[TYPE_1 [TYPE_N]]", //$NON-NLS-1$
                               "Configurable types which have to be exported." }));  //$NON-NLS-1$
        list.add(new CommandInfo(
                new String[] { CN_COMMAND },   //$NON-NLS-1$
                "Change current node.",  //$NON-NLS-1$
                new String[] { "PATH",      //$NON-NLS-1$ 
                               "Path to a new node. The path can be absolute (starts with" + //$NON-NLS-1$
                               "'/'), relative or the child node ID printed in the list command.  " +  //$NON-NLS-1$
                               "The path '..' returns to the parent node."}));     //$NON-NLS-1$
        list.add(new CommandInfo(
                new String[] {PWN_COMMAND, "pwd"},   //$NON-NLS-1$
                "Prints current working node.",  //$NON-NLS-1$
                new String[0]));
        list.add(new CommandInfo(
                new String[] {CREATE_COMMAND},   //$NON-NLS-1$
                "Creates a new child node.",  //$NON-NLS-1$
                new String[] { "NAME",      //$NON-NLS-1$
                               "Node name." }));     //$NON-NLS-1$
        list.add(new CommandInfo(
                new String[] {REMOVE_COMMAND, "rm"},   //$NON-NLS-1$
                "Removes selected child node.",  //$NON-NLS-1$
                new String[] { "NAME",      //$NON-NLS-1$
                               "Node name." }));     //$NON-NLS-1$
        list.add(new CommandInfo(
                new String[] {SET_COMMAND},   //$NON-NLS-1$
                "Shows/changes property of current node.",  //$NON-NLS-1$
                new String[] { "NAME",      //$NON-NLS-1$
                			   "Shows the property value.", //$NON-NLS-1$
                               "NAME=VALUE",      //$NON-NLS-1$
                               "Sets the value to the specified property.", //$NON-NLS-1$
                               "-r NAME",      //$NON-NLS-1$
                               "Removes the property with the specified NAME.", //$NON-NLS-1$
                               "-t TYPE",      //$NON-NLS-1$
                               "Defines property type. The parameter is optional when change the" + //$NON-NLS-1$ 
                			   " value of the existing property and mandatory when change the type of " + //$NON-NLS-1$
                			   "the existing property or creating new one." }));     //$NON-NLS-1$
        return (CommandInfo[]) list.toArray(new CommandInfo[list.size()]);
    }
    
    /**
     * 
     * @see PluggableCommands#getGroupHelpMessage()
     */    
    public String getGroupHelpMessage() {
        return HELP;
    }

    /** 
     * 
     * @see PluggableCommands#getGroupName()
     */    
    public String getGroupName() {
        return GROUP_NAME;
    }
    
    /**
     * Numbers the configurable types from 1; updateCacheList fills the root cachedList from the
     * same getConfigurableTypes call, so these numbers can be passed to other commands as IDs.
     */
    private static void listConfigurables(final PrintStream out) {
        out.println("#   Configurable Type             ");  //$NON-NLS-1$
        out.println(LINE_SEPARATOR);
        final String[] types = getCftMan().getConfigurableTypes();
        if (types.length != 0) {
            for (int i = 0; i < types.length; i++) {
                final String type = types[i];
                final String temp = String.valueOf(i + 1);
                out.print(temp);
                // printSpaces gets the width of the printed number, which keeps the type names
                // aligned; for example "9" and "10" both end up in a four-character column.
                PCommandsUtils.printSpaces(out, 4, temp.length());
                out.print(type);
                out.println();
            }
        } else {
            out.println(NONE);
        }
    }
    
    
    /**
     * Resolves the optional argument like list does, fetches the node before printing anything so
     * a bad name yields only the error, then prints the header and the whole subtree.
     */
    private void showConfigTree(final String[] args, final PrintStream out) throws IllegalArgumentException {
        String childNode = null;
        if (args.length > 1) {
            throw new IllegalArgumentException("Invalid arguments");
        } else if (args.length == 1) {
            childNode = getNodeName(args[0]);
        }
        final ConfigNode cn = getConfigNode(childNode);
        pathHeader(out);
        ConfigUtils.printConfigNodeTree(true, cn, out);
        out.println();
    }
    
    // export-config command
    private void exportConfig(final String[] args, final PrintStream out) {
        OutputStream oStream = null;
        String exportedType = null;
        try {
            if (path.isEmpty()) {
                out.println("Invalid path to node: " + pwd0()); //$NON-NLS-1$
                return;
            }
            String fileName = null;
            // "-b" may appear before or after the file name; the file name is whichever of the
            // first two arguments is not the flag, e.g. ["-b","out.dat"] gives "out.dat" and
            // ["out.dat","-b"] gives the same.
            final int idx = ConfigUtils.getIndex("-b", args); //$NON-NLS-1$
            if (idx != -1) {
                if (args.length > 1) {
                    fileName = idx == 0 ? args[1] : args[0];
                }
                exportedType = "bin"; //$NON-NLS-1$
            } else {
                if (args.length > 0) {
                    fileName = args[0];
                }
            }
            if (fileName == null) {
                out.println(FILE_NAME_IS_NOT_SPECIFIED);
                return;
            }
            // Splits a copy of path into the type and the node path; aPath is null when the
            // current node is the type's root, e.g. [T] gives type T and null, while [T,a,b] gives
            // T and {"a","b"}.
            final List tmp = new ArrayList(path);
            final String type = (String) tmp.remove(0);
            final String[] aPath = tmp.isEmpty() ? null : (String[]) tmp.toArray(new String[tmp.size()]);
            if (exportedType == null) {
                // Without "-b" the format comes from the extension: "cfg.bin" exports binary,
                // "cfg.xml" or "cfg" exports xml.
                exportedType = getFileType(fileName);
            }
            oStream = new FileOutputStream(fileName);
            final Status status = getCftMan().exportConfig(type, oStream, exportedType, aPath);
            
            if (status.isOK()) {
                out.println("The file '" + fileName + "' is exported from " + pwd0()); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                out.println("Not exported! " + status); //$NON-NLS-1$
            }
        } catch (final Throwable e) {
            out.println("Not exported! " + e.getMessage()); //$NON-NLS-1$
            log.error("Command faild! ", e); //$NON-NLS-1$
        } finally {
            // The stream is closed even when the export fails, and a close failure is only
            // printed.
            if (oStream != null) {
                try {
                    oStream.close();
                } catch (IOException e) {
                    out.println(e.getMessage());
                }
            }
        }
    }
    
    // import-config command
    private void importConfig(final String[] args, final PrintStream out) {
        String importType = null;
        InputStream in = null;
        String type = null;
        
        // Working copies, so the shared path and the caller's args array are never modified.
        final List lPath = new ArrayList(path);
        final List la = new ArrayList(Arrays.asList(args));
        final String[] aPath;
        // At the root no type is selected, so "-t TYPE" is required; the type may be given as a
        // listing ID, and both tokens are dropped so they are not mistaken for the file name.
        if (path.isEmpty()) {
            final int idx = la.indexOf("-t"); //$NON-NLS-1$
            if (idx == -1 || la.size() <= idx + 1) {
                throw new IllegalArgumentException(CONFIG_TYPE_IS_NOT_SELECTED);
            } else {
                type = getNodeName((String) la.get(idx + 1));
                la.remove(idx + 1);
                la.remove(idx);
            }
            // A null node path imports a whole configurable, while an empty array (current node is
            // a type root) addresses that type's root node.
            aPath = null;
        } else {
            type = (String) lPath.remove(0);
            final int idx = la.indexOf("-t"); //$NON-NLS-1$
            if (idx != -1 && la.size() > idx + 1) {
                // Inside a type, "-t" is only checked against the selected type and must match it
                // exactly.
                if (!type.equals(la.get(idx + 1))) {
                    throw new IllegalArgumentException("Ambiguous config type! Selected type is: " + type + " the parameter's type is: " + la.get(idx + 1)); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            aPath = (String[]) lPath.toArray(new String[lPath.size()]);
        }
        String fileName = null;
        
        // The flag is removed so that the first remaining argument is the file name.
        int idx = la.indexOf("-b"); //$NON-NLS-1$
        if (idx != -1) {
            importType = "bin"; //$NON-NLS-1$
            la.remove(idx);
        }
        if (la.isEmpty()) {
            throw new IllegalArgumentException(FILE_NAME_IS_NOT_SPECIFIED);
        }
        fileName = (String) la.get(0);
        if (importType == null) {
            importType = getFileType(fileName);
        }
        
        try {
            in = new FileInputStream(fileName);
            final Status status = getCftMan().importConfig(type, in, importType, aPath);
            if (status.isOK()) {
                out.println("The file '" + fileName + "' is imported into " + pwd0());   //$NON-NLS-1$ //$NON-NLS-2$
                // Refreshes the cached names so IDs shown by the next listing include the imported
                // children.
                updateCacheList();
            } else {
                out.println("Not imported! " + status);  //$NON-NLS-1$
            }
        } catch (final Throwable e) {
            out.println("Not imported! " + e.getMessage());      //$NON-NLS-1$
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                out.println(e.getMessage());
            }
        }
    }
    
    // import-zip command
    private static void importZIP(final String[] args, final PrintStream out) throws Exception {

        // Index of the first type argument, after the file name, and one further when "-b" is
        // present: ["-b","a.zip","T1","T2"] gives cftIndex 2 and types {"T1","T2"}.
        int cftIndex = 1;
        String fileName = null;
        // Unlike export-config, the format defaults to xml and is not inferred from the file
        // extension.
        String importType = "xml"; //$NON-NLS-1$
        
        int idx = ConfigUtils.getIndex("-b", args); //$NON-NLS-1$
        if (idx != -1) {
            if (args.length > 1) {
                fileName = idx == 0 ? args[1] : args[0];
            }
            importType = "bin"; //$NON-NLS-1$
            cftIndex++;
        } else {
            if (args.length > 0) {
                fileName = args[0];
            }
        }
        if (fileName == null) {
            throw new IllegalArgumentException(FILE_NAME_IS_NOT_SPECIFIED);
        }
        
        // Stays null when no types follow the file name, and is passed on as null.
        String[] cftTypes = null;
        if (args.length > cftIndex) {
            cftTypes = new String[args.length - cftIndex];
            System.arraycopy(args, cftIndex, cftTypes, 0, args.length - cftIndex);
        }
        
        final ConfigTreeAdmin configTreeAdmin = getCftMan();
        // The zip commands are the only ones that check for a missing service before using it.
        if (configTreeAdmin == null) {
            throw new Exception("No ConfigTreeAdmin service!");
        }

        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(fileName));

            // One status per imported entry is printed before the summary line.
            Status s[] = configTreeAdmin.importZip(zin, cftTypes, importType);
            for (int i = 0; i < s.length; i++) {
                out.println(s[i]);
            }
            out.println("Imported zip: " + fileName);
        } catch (Exception e) {
            throw e;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }
    
    // export-zip command
    private static void exportZIP(final String[] args, final PrintStream out) throws Exception {
        
        // Same argument layout as import-zip: optional "-b", the zip file name, then optional type
        // names.
        int cftIndex = 1;
        String fileName = null;
        String exportType = "xml"; //$NON-NLS-1$
        
        int idx = ConfigUtils.getIndex("-b", args);//$NON-NLS-1$
        if (idx != -1) {
            if (args.length > 1) {
                fileName = idx == 0 ? args[1] : args[0];
            }
            exportType = "bin"; //$NON-NLS-1$
            cftIndex++;
        } else {
            if (args.length > 0) {
                fileName = args[0];
            }
        }
        if (fileName == null) {
            throw new IllegalArgumentException(FILE_NAME_IS_NOT_SPECIFIED);
        }
        
        String[] cftTypes = null;
        if (args.length > cftIndex) {
            cftTypes = new String[args.length - cftIndex];
            System.arraycopy(args, cftIndex, cftTypes, 0, args.length - cftIndex);
        }
        
        final ConfigTreeAdmin configTreeAdmin = getCftMan();
        if (configTreeAdmin == null) {
            throw new Exception("No ConfigTreeAdmin service!"); //$NON-NLS-1$
        }

        ZipOutputStream zout = null;
        try {
            zout = new ZipOutputStream(new FileOutputStream(fileName));
            configTreeAdmin.exportZip(zout, cftTypes, exportType);
            out.println("Exported zip: " + fileName); //$NON-NLS-1$
        } catch (Exception e) {
            throw e;
        } finally {
            if (zout != null) {
                try {
                    // finish() writes the rest of the zip structure before the stream is closed;
                    // errors while closing are ignored.
                    zout.finish();
                    zout.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Reads the shared service reference held by the Activator; only the zip commands check it for
     * null.
     */
    private static ConfigTreeAdmin getCftMan() {
        return Activator.cftAdmin;
    }
    
    /**
     * A case-insensitive "bin" extension selects binary and anything else, including no extension,
     * selects xml.
     */
    private static String getFileType(final String fileName) {
        final String ext = getFileExtntion(fileName);
        if ("bin".equalsIgnoreCase(ext)) { //$NON-NLS-1$
            return "bin"; //$NON-NLS-1$
        } else {
            return "xml"; //$NON-NLS-1$
        }
    }
    
    /**
     * Returns the text after the last dot, e.g. "a.b.BIN" gives "BIN", or null when there is no
     * dot.
     */
    private static String getFileExtntion(final String fileName) {
        final int i = fileName.lastIndexOf('.');
        if (i != -1) {
            return fileName.substring(i + 1);
        }
        return null;
    }
    
    private void pwd(final PrintStream out) {
        out.println(pwd0());
    }
    
    /**
     * Current location in the form the shell prints, with a colon after the type.
     */
    private String pwd0() {
        return pwd1(path, '/', true);
    }
    
    /**
     * Root is just the separator. Otherwise the type comes first, followed by ':' if requested and
     * the remaining names, each preceded by the separator, e.g. [T] gives "T:/", [T,a,b] gives
     * "T:/a/b", and [T,a] without the colon gives "T/a".
     */
    private String pwd1(final List thePath, final char separator, final boolean isPrintRootSeparator) {
        if (thePath.isEmpty()) {
            return String.valueOf(separator);
        }
        final StringBuffer sb = new StringBuffer();
        final Iterator it = thePath.iterator();
        
        sb.append((String) it.next());
        if (isPrintRootSeparator) {
            sb.append(':');
        }
        // A path holding only a type still ends with the separator, so the type root prints as
        // "T:/" rather than "T:".
        if (thePath.size() == 1) {
            sb.append(separator);
        }
        while (it.hasNext()) {
            sb.append(separator).append((String) it.next());
        }
        return sb.toString();
    }
    
    // cd command
    private void cd(final String[] args, final PrintStream out) {
        if (args.length < 1) {
            out.println("Node path is not specified!");
            return;
        }
        // Snapshot of all navigation state: cd0 moves one segment at a time, and a failure part
        // way would otherwise leave a half-applied path.
        final List oldPath = new ArrayList(path);
        final Configurable oldCfg = cfg;
        final List oldCachedList = cachedList;
        try {
            cd0(args[0]);
            out.println(pwd0());
        } catch (final Throwable e) {
            // Restores path, cfg and cachedList together so they keep describing the same node.
            path = oldPath;
            cfg = oldCfg;
            cachedList = oldCachedList;
            out.println(e.getMessage());
            log.error("Invalid path ", e); //$NON-NLS-1$
        }
    }
    
    // cd command
    private void cd0(final String sPath) {
        if (sPath == null) {
            return;
        }
        String theSPath = sPath;
        // "/a/b" while in type T becomes "T:/a/b", which is why an absolute path needs a type to
        // be selected.
        if (sPath.charAt(0) == '/') {
            if (path.isEmpty()) {
                throw new IllegalArgumentException(CONFIG_TYPE_IS_NOT_SELECTED);
            } else {
                theSPath = ((String) path.get(0)) + ":" + sPath; //$NON-NLS-1$
            }
        }
        String[] aPath = ConfigUtils.parsePath(theSPath);
        // Clears the path first, then drops the last character of the first segment so it holds
        // only the type name.
        if (theSPath.indexOf(":/") != -1) { //$NON-NLS-1$
            changeNode(null);
            final String type = aPath[0];
            aPath[0] = type.substring(0, type.length() - 1);
        }
        // Each segment is applied in order, and changeNode refreshes cachedList after each one, so
        // a numeric segment resolves against the children of the node reached so far.
        for (int i = 0; aPath != null && i < aPath.length; i++) {
            changeNode(getNodeName(aPath[i]));
        }
    }

    // returns name
    private String getNodeName(final String name) {
        if (cachedList == null) {
            updateCacheList();
        }
        final int idx = getNumber(name) - 1;
        if (cachedList != null && idx >= 0 && idx < cachedList.size()) {
            return (String) cachedList.get(idx);
        }
        return name;
    }

    // changes node
    private void changeNode(final String node) {
        // A null node resets to the root; ".." at the root is ignored.
        if (node == null) {
            path.clear();
        } else {
            if (".".equals(node)) { //$NON-NLS-1$
                // Returns before the cache refresh because the location does not change.
                return;
            } else if ("..".equals(node)) { //$NON-NLS-1$
                if (!path.isEmpty()) {
                    path.remove(path.size() - 1);
                }
            } else {
                path.add(node);
            }
        }
        // Refreshing after every move also validates it: an unknown type or missing node throws
        // here, which cd turns into a rollback.
        updateCacheList();
    }
    
    // updates the cached list 
    protected void updateCacheList() {
        final ArrayList tmpCachedList = cachedList != null ? new ArrayList(cachedList) : new ArrayList();
        tmpCachedList.clear();
        if (path.isEmpty()) {
            final String[] types = getCftMan().getConfigurableTypes();
            for (int i = 0; i < types.length; i++) {
                tmpCachedList.add(types[i]);
            }
            if (!path.isEmpty() && !tmpCachedList.contains(path.get(0))) {
                throw new RuntimeException("Invalid configurable: " + path.get(0)); //$NON-NLS-1$
            }
        } else {
            final ArrayList tmp = new ArrayList(path);
            final String type = (String) tmp.remove(0);
            // Also makes cfg the configurable of this type (or null) as a side effect of
            // getConfigurable.
            final Configurable cft = getConfigurable(type);
            if (cfg == null || cft == null) {
                throw new RuntimeException("Invalid configurable: " + path.get(0)); //$NON-NLS-1$
            }
            final String[] aPath = (String[]) tmp.toArray(new String[tmp.size()]);
            final ConfigNode cn = cft.getConfig(aPath);
            // The children's names become the new ID list, in the order children() returns them.
            if (cn != null) {
                final Iterator it = cn.children().iterator();
                while (it.hasNext()) {
                    tmpCachedList.add(((ConfigNode) it.next()).getName());
                }
            } else {
                // A type whose root has no config just gives an empty list, but a missing deeper
                // node is an error.
                if (aPath.length > 0) {
                    throw new RuntimeException("Invalid path: /" + cfg.getType() + ConfigUtils.pathToString(aPath)); //$NON-NLS-1$
                }
            }
        }
        cachedList = tmpCachedList;
    }
    
    /**
     * At the root the argument is a configurable type name and the result is that type's root
     * config; without a name it throws. Otherwise it returns the current node, or its named child
     * when one is given.
     */
    private ConfigNode getConfigNode(final String childNode) {
        if (cfg == null) {
            if (childNode == null) {
                throw new IllegalArgumentException(CONFIG_TYPE_IS_NOT_SELECTED);
            }
            final Configurable c = getCftMan().getConfigurable(childNode);
            if (c == null) {
                throw new IllegalArgumentException("Invalid Config type: " + childNode); //$NON-NLS-1$
            }
            return c.getConfig(getConfigurablePath(null));
        }
        return cfg.getConfig(getConfigurablePath(childNode));
    }

    /**
     * Caches the looked-up configurable in cfg and reuses it while the type stays the same; a null
     * type or an unknown type leaves cfg null.
     */
    private Configurable getConfigurable(final String type) {
        if (type == null) {
            cfg = null;
            return null;
        }
        if (cfg != null && cfg.getType().equals(type)) {
            return cfg;
        }
        return cfg =  getCftMan().getConfigurable(type);
    }
    
    /**
     * Returns -1 for anything that is not an integer (null included, since parseInt throws
     * NumberFormatException for it), which getNodeName reads as "not an ID".
     */
    private static int getNumber(final String str) {
        int d = -1;
        try {
            d = Integer.parseInt(str);
        } catch (final NumberFormatException e) {
        }
        return d;
    }
    
    /**
     * Removes an option and its value from the list and returns the value, e.g. ["-t","int","x=5"]
     * returns "int" and leaves ["x=5"]; it returns null when the option is absent and throws when
     * the option is the last element.
     */
    private static String getOption(final String opt, final List l) {
        final int i = l.indexOf(opt);
        if (i != -1) {
            if (l.size() <= i + 1) {
               throw new IllegalArgumentException("Incorect option: " + opt);  //$NON-NLS-1$
            } else {
               l.remove(i);
               return (String) l.remove(i);
            }
        }
        return null;
    }
    
    // set command
    private void set(final String[] args, final PrintStream out) throws IllegalArgumentException, CftException {
        if (cfg == null) {
            throw new IllegalArgumentException(CONFIG_TYPE_IS_NOT_SELECTED);
        }
        
        final MemoryConfigurable mcfg = (MemoryConfigurable) cfg;
        final List la = new ArrayList(Arrays.asList(args));
        String name = null;
        int idx = la.indexOf("-r");//$NON-NLS-1$
        if (idx != -1) {
            // After removing "-r", the first remaining argument is the property name; removal is
            // done by setting the value to null.
            la.remove(idx);
            if (la.isEmpty()) {
                throw new IllegalArgumentException("Property name is not specified!"); //$NON-NLS-1$
            }
            name = (String) la.get(0);
            final Object property = mcfg.getProperty(getConfigurablePath(null), getNodeName(name));
            if (property == null) {
                out.println("The specified property cannot be found!"); //$NON-NLS-1$
            } else {
                try {
                    mcfg.setProperty(getConfigurablePath(null), getNodeName(name), null);
                    out.println("Property with name '" + name + "' was removed."); //$NON-NLS-1$ //$NON-NLS-2$
                } catch (CftException cftEx) {
                    out.println(cftEx.getMessage());
                    log.error("Command faild! ", cftEx); //$NON-NLS-1$
                }
            }
        } else {
            // Taken out first so that the property argument is at index 0 whatever order the
            // options were typed in.
            String type = getOption("-t",la);//$NON-NLS-1$
            final ObjectFactory oFactory = ImportExportUtil.getObjectFactory();
            
            if (la.isEmpty()) {
                throw new IllegalArgumentException("Property name is not specified!");  //$NON-NLS-1$
            }
            
            final String s = (String) la.get(0);
            // Split at the first '=', so "a=b=c" gives the name "a" and the value "b=c"; with no
            // '=' the property is only printed.
            idx = s.indexOf('=');
            
            String sValue;
            if (idx != -1) {
                name = s.substring(0, idx);
                sValue = s.substring(idx + 1);
            } else {
                name = s;
                sValue = null;
            }

            final String[] path = getConfigurablePath(null);
            final Object value = mcfg.getProperty(path, name);
            if (sValue == null) {
                ConfigUtils.printKeyValue(name, value, true, out);
            } else {
                if (oFactory == null) {
                    throw new IllegalArgumentException("ObjectFactory is not specified!"); //$NON-NLS-1$
                }
                // Type rules: "-t" is used if the factory supports it. Otherwise the type of the
                // existing value is used, so an unsupported "-t" on an existing property silently
                // keeps its current type. A new property therefore needs a supported "-t".
                if (type == null) {
                    if (value == null) {
                        throw new IllegalArgumentException("Property type is not specified!");     //$NON-NLS-1$
                    }
                    type = oFactory.getConfigTypeName(value);
                }
                if (!oFactory.isSupported(type)) {
                    if (value == null) {
                        throw new IllegalArgumentException("Property type is not specified!");     //$NON-NLS-1$
                    }
                    type = oFactory.getConfigTypeName(value);
                }
                if (!oFactory.isSupported(type)) {
                    throw new IllegalArgumentException("The type of value is not supported!"); //$NON-NLS-1$
                } else {
                    // The text is parsed into the chosen type before storing, and the stored value
                    // is echoed back.
                    final Object newValue = oFactory.parse(sValue, type);
                    mcfg.setProperty(getConfigurablePath(null), name, newValue);
                    ConfigUtils.printKeyValue(name, newValue, true, out);
                }
            }
        }
    }

    // rm command
    private void rm(final String[] args, final PrintStream out) throws CftException {
        if (args.length < 1) {
            throw new IllegalArgumentException("Node name is not specified!"); //$NON-NLS-1$
        }
        
        if (cfg == null) {
            final Configurable c = getConfigurable(getNodeName(args[0]));
            if (c == null) {
                throw new IllegalArgumentException("Config type '" + args[0] + "' is not available!");  //$NON-NLS-1$ //$NON-NLS-2$
            } 
            c.setConfig(null);
            // Resets the cfg that getConfigurable just set, so the shell stays at the root.
            cfg = null;
            out.println("Removed: " + c.getType()); //$NON-NLS-1$
            return;
        }
        
        if (cfg instanceof MemoryConfigurable) {
            final MemoryConfigurable mcfg = (MemoryConfigurable) cfg;
            // The service path omits the type, while the printed path is built from the full path
            // without a colon, e.g. "T/a/b".
            List tmp = new ArrayList(path);
            tmp.remove(0);
            final String nodeName = getNodeName(args[0]);
            tmp.add(nodeName);
            final String[] pathToRemove = (String[]) tmp.toArray(new String[tmp.size()]); 
            mcfg.removeConfig(pathToRemove);
            tmp = new ArrayList(path);
            tmp.add(nodeName);
            out.println("Removed: " + pwd1(tmp, '/', false));        //$NON-NLS-1$ 
            // Drops the removed child from the ID list.
            updateCacheList();
        } else {
            throw new IllegalArgumentException("The remove operation is not supported by " + cfg.getType() + "."); //$NON-NLS-1$
        }
    }
    
    // create command
    private void create(final String[] args, final PrintStream out) {
        if (args.length < 1) {
            throw new IllegalArgumentException("Node name is not specified!");    //$NON-NLS-1$
        }
        if (cfg == null) {
            throw new IllegalArgumentException(CONFIG_TYPE_IS_NOT_SELECTED);
        }
        if (cfg instanceof MemoryConfigurable) {
            final MemoryConfigurable mcfg = (MemoryConfigurable) cfg;
            final String name = args[0];
            final ConfigNode config = mcfg.getConfig(getConfigurablePath(name));
            if (config == null) {
                // The new empty node is handed to setConfig at the current node's path, and the
                // returned status is printed as is.
                final Status s = mcfg.setConfig(getConfigurablePath(null), new ConfigNode(name));
                out.println(s);
                updateCacheList();
            } else {
                out.println("A child node '" + name + "' already exists."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            throw new IllegalArgumentException("The create operation is not supported by " + cfg.getType()); //$NON-NLS-1$
        }
    }
    
    // return configurable path
    private String[] getConfigurablePath(final String childNode) {
        final List tmp = new ArrayList(path);
        if (!tmp.isEmpty()) {
            tmp.remove(0);
        }
        final String[] path;
        if (childNode == null) {
            path = (String[]) tmp.toArray(new String[tmp.size()]);
        } else {
            path = (String[]) tmp.toArray(new String[tmp.size() + 1]);
            path[path.length - 1] = childNode;
        }
        return path;
    }
}
