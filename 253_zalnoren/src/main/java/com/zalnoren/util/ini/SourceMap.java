package com.zalnoren.util.ini;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to represent and build SourceMap.
 * SourceMap contains the debug strings for the defines used in the source code.
 */
public class SourceMap {
    /**
     * Null is accepted here and returned unchanged by getSourceName.
     */
    String sourceName;          /* the name of the source. may be null */
    /**
     * Module names are stored under their negated ID so they can share this map with message IDs.
     * A module with hex ID "1A" is stored under key -26.
     */
    Map<Integer, String> map;           /* Message ID->Message value, negative module ID->module name */
    /**
     * Maps an operation's end ID to its start ID. getMsgValue uses it only when the end ID has no
     * message of its own.
     */
    Map<Integer, Integer> starts;

    /**
     * Creates SourceMap with given source Name (may be null)
     * @param sourceName the name of the source information provides.
     */
    public SourceMap(String sourceName) {
        this.sourceName = sourceName;
        map = new HashMap<Integer, String>(10);
        starts = new HashMap<Integer, Integer>(10);
    }

    /**
     * Load data from given InputStream
     * @param in the InputStream containing information about defines
     * as ini file.
     * @throws IOException if IO error occurs on accessing the InputStream
     */
    public void load(InputStream in) throws IOException {
        // Each load adds to the existing maps, so repeated loads merge. An entry read later
        // replaces an earlier one with the same key.
        IniFile iniFile = new IniFile();
        iniFile.load(in);
        readIni(iniFile);
    }

    /**
     * Load data from given IniFile file
     * @param f IniFile from which the info will be read.
     * @throws IOException if IO error occurs on accessing the file
     */
    public void loadFromIniFile(File f) throws IOException {
        // A null or missing file leaves the maps unchanged and throws nothing.
        if (f != null && f.exists()) {
            IniFile iniFile = new IniFile();
            iniFile.load(f);
            readIni(iniFile);
        }
    }

    /**
     * Gets the name of the source
     * @return the name of the source
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
    * Finds the name of the module by its ID.
    * @param moduleID the module ID to be used in search
    * @return the String name of the module or <code>null</code> if not found.
    */
    public String getModuleName(int moduleID) {
        // The ID is negated to match the key that readIni stores module names under.
        return map.get(new Integer(-moduleID));
    }

    /**
    * Finds the debug string for given message ID.
    * @param msgID the message ID
    * @return the debug string for given msg ID;
    * "END OF " + the message value of the starting ID in case
    * if msgID is the end ID of some operation and <code>null</code> if not found.
    */
    public String getMsgValue(int msgID) {
        Integer xMsgId = new Integer(msgID);
        String res = map.get(xMsgId);
        if (res == null) {
            // With an operations entry "5=6", starts holds 6 -> 5, so getMsgValue(6) gives "END OF
            // " followed by the value of message 5.
            Integer startID = starts.get(xMsgId);
            if (null != startID) {
                res = "END OF " + map.get(startID);
            }
        }
        return res;
    }

    /**
     * These are sliced by offset and length: (0,1) gives "[", (1,2) gives "] " and (3,2) gives ":
     * ".
     */
    private static final char[] CHARS = {'[', ']', ' ', ':', ' '};

    /**
     * Method that builds debug message taking into account the data stored in the SourceMap.
     * The debug message is in following format<br>
     * <code>prefix[module name] msg value: message</code>
     * @param moduleID the module ID of module passing the message.
     * @param msgID the internal ID of the message.
     * @param message the user info message
     * @param prefix the prefix placed before the message.
     * @return the formatted debug message
     * @see #getModuleName
     * @see #getMsgValue
     */
    public String buildDebugString (
        int moduleID,
        int msgID,
        String message,
        String prefix) {

        StringBuffer sBuf = new StringBuffer (175);
        // The result has the form "prefix[module] msg: message". An unknown module or message is
        // shown as its decimal ID.
        sBuf.append (prefix).append (CHARS, 0, 1);
        String module = getModuleName(moduleID);
        sBuf.append (module != null ? module : String.valueOf (moduleID));
        sBuf.append (CHARS, 1, 2);
        // A msgID of 0 means no message part, but the "] " separator is still written.
        if (msgID != 0) {
            String msg = getMsgValue(msgID);
            sBuf.append (msg != null ? msg : String.valueOf (msgID));
        }

        if (message != null) {
            sBuf.append (CHARS, 3, 2).append (message);
        }

        return sBuf.toString ();
    }

    /* Module sections register the module name under its negated hex id and
       their numeric keys as messages; the operations section maps end IDs to start IDs. */
    private void readIni(IniFile iniFile) {
        int sectionCount = iniFile.getSectionCount();
        for (int i = 0; i < sectionCount; i++) {
          IniSection section = iniFile.getSection(i);
          String sectionName = section.getName();
          String moduleName = null;
          // The prefix lengths 7 and 10 are the lengths of "module " and "submodule ", trailing
          // space included.
          if (sectionName.startsWith("module ")) {
              moduleName = sectionName.substring(7);
          } else if (sectionName.startsWith("submodule ")) {
              moduleName = sectionName.substring(10);
          }

          if (moduleName != null) {
            String xModuleId = section.getValue("id");
            // A module section without a parsable hex "id" is skipped entirely, keys included.
            if (xModuleId == null) {
              continue;
            }
            int moduleID;
            try {
              moduleID = Integer.parseInt(xModuleId, 16);
            } catch (NumberFormatException nfe) {
              continue;
            }
            map.put(new Integer(-moduleID), moduleName);
            int keyCount = section.getKeyCount();
            for (int j = 0; j < keyCount; j++) {
              String lKeyName = section.getKey(j);
              String lKeyVal = section.getValue(j);
              try {
                // Keys are parsed as decimal. The "id" key itself, and any other non-numeric key,
                // is dropped here.
                int keyName = Integer.parseInt(lKeyName);
                map.put(new Integer(keyName), lKeyVal);
              } catch (NumberFormatException nfe) {
              }
            }
          } else if (section.getName().equals("operations")) {
            int keyCount = section.getKeyCount();
            for (int j = 0; j < keyCount; j++) {
              String lKeyName = section.getKey(j);
              String lKeyVal = section.getValue(j);
              try {
                // Each key is a start ID and its value an end ID. The map is stored reversed, end
                // to start. A non-numeric key or value skips that entry.
                int keyValue1 = Integer.parseInt(lKeyVal);
                starts.put(new Integer(keyValue1), new Integer(lKeyName));
              } catch (NumberFormatException nfe) {
              }
            }
          }
        }
    }
}
