/*
 * Runs the "config"/"cfg" console command, which reads and writes a Z-Wave node's configuration
 * variables. execute needs the operation, the node id and the variable id. It looks up the device
 * through self.ctrl and fetches the device's configuration command class from self. It then hands
 * off to one private handler per operation. Each handler parses its own extra arguments, calls the
 * command class, and prints either the result or an error line to pStream. Bad numbers print usage
 * help; IOExceptions print a communication error.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCConfiguration;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

@LogSource
public class CommandExCONFIG implements CommandEx {
        
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExCONFIG.class);
    /**
     * One shared instance is returned by getInstance. The class holds no per-call state, so the
     * same object can serve every invocation.
     */
    private static CommandEx in = new CommandExCONFIG();
    
    
    public static CommandEx getInstance() {
        return in;
    }
    
    public CommandInfo getCommandInfo() {
        return new CommandInfo(
                new String[] {"config", "cfg"},
                "Configuration class access.",
                new String[] {
                        "get/set/reset/bulkget/bulkset/bulkreset", "what operation to perform", 
                        "nodeId", "ZWave node to send the command to.", 
                        "varId", "The variable Id", 
                        "[varLen]", "Only for bulk operations. The variable length, thus adderessing variables varId, varId + 1...., varId + varLen ", 
                        "len", "for '(bulk)set' and '(bulk)reset' operations only. The lenght of the variable 1, 2 or 4", 
                        "value(s)", "for '(bulk)set' operation only. The value or comma separated list of values to set, without whitespaces."
                }
        );        
    }

    public void execute(ZWavePluggableCommands self, String[] params,
            PrintStream pStream) {
        // Every operation needs at least the operation name, node id and variable id. Extra
        // arguments needed by set, reset and the bulk operations are checked inside each handler.
        if (params.length < 3) {
            printUsage(pStream); return;
        }
        String op = params[0];
        
        int nodeid = -1;
        int varid = -1;
        // Both ids are parsed in one block, so a bad value in either gives the same message and no
        // device lookup is attempted.
        try {
            nodeid = Integer.parseInt(params[1]);
            varid = Integer.parseInt(params[2]);
        } catch (NumberFormatException e) {
            pStream.println("Invalid node id or var id.");
            printUsage(pStream); return;
        }

        // A null result means the controller knows no node with that id, and the command stops
        // before any command class lookup.
        ZWaveDevice dev = self.ctrl.getDeviceById(nodeid);
        if (dev == null) {
            pStream.println("No device with id: " + nodeid); return;
        }

        // The result is cast directly to CCConfiguration, so the object registered under
        // COMMAND_CLASS_CONFIGURATION must be of that type.
        CCConfiguration ccc = 
            (CCConfiguration) self.getZWaveCommandClass(dev, CCConfiguration.COMMAND_CLASS_CONFIGURATION, 0);
        if (ccc == null) {
            pStream.println("No device with id: " + nodeid + " does not support Configuration class");
            return;
        }
        
        // Putting the literal first means a null op falls through to the "not supported" branch.
        // Matching is case-sensitive, so "SET" is rejected.
        if ("set".equals(op)) {
            execSet(self, params, pStream, varid, ccc);
        } else if ("get".equals(op)) {
            execGet(self, pStream, varid, ccc);
        } else if ("reset".equals(op)) {
            execReset(self, params, pStream, varid, ccc);
        } else if ("bulkset".equals(op)) {
            execBulkSet(self, params, pStream, varid, ccc);
        } else if ("bulkget".equals(op)) {
            execBulkGet(self, params, pStream, varid, ccc);
        } else if ("bulkreset".equals(op)) {
            execBulkReset(self, params, pStream, varid, ccc);
        } else {
            pStream.println(op + " operation NOT supported!\n");
            printUsage(pStream);
        }
        
    }
    
    private void printUsage(PrintStream pStream) {
        pStream.println("USAGE:\r\n" 
                + "\tconfig get nodeId varId\r\n" 
                + "\tconfig set nodeId varId len value\r\n" 
                + "\tconfig reset nodeId varId len\r\n" 
                + "\tconfig bulkget nodeId varIdFrom varLen\r\n" 
                + "\tconfig bulkset nodeId varIdFrom varLen len values[1],values[2],values[varLen]\r\n"
                + "\tconfig bulkreset nodeId varIdFrom varLen len\r\n"
                + "\t");
    }

    /**
     * Prints one report with its value read as a signed number of the reported width. For example,
     * len 1 with value 200 gives (byte)200 = -56, and len 2 with value 0xFFFF gives -1. Any length
     * other than 1, 2 or 4 prints the unsupported-length text instead of a number.
     */
    private void execGet(ZWavePluggableCommands self, PrintStream pStream, int varid, CCConfiguration ccc) {
        try {
            CCConfiguration.ConfigReport r = ccc.getVar(varid);
            StringBuffer sb = new StringBuffer();
            sb.append("Config var " + varid + " report:\r\n\tlen: " + r.len + "\r\n\tvalue: ");
            switch (r.len) {
            case 1:
                sb.append((byte)(r.value & 0x000000FF));
                break;
            case 2:
                sb.append((short)(r.value & 0x0000FFFF));
                break;
            case 4:
                sb.append((int)(r.value & 0xFFFFFFFF));
                break;
            default:
                sb.append("unsuported length!");
            }
            pStream.println(sb);
        } catch (IOException e) {
            pStream.println("Communication error. " + e.getMessage());
        }
    }

    /**
     * Expects "set nodeId varId len value", five arguments. len and value are both decimal, and
     * value may be negative, for example "-1".
     */
    private void execSet(ZWavePluggableCommands self, String[] params,
            PrintStream pStream, int varid, CCConfiguration ccc) {
        try {
            if (params.length < 5) {
                printUsage(pStream); return;
            }
            // Both numbers are parsed before setVar is called, so a bad value sends nothing to the
            // device.
            int len = Integer.parseInt(params[3]);
            int value = Integer.parseInt(params[4]);
            ccc.setVar(varid, len, value);
        } catch (NumberFormatException e) {
            pStream.println("Invalid valriable number or value");
            printUsage(pStream);
        } catch (IOException e) {
            pStream.println("Communication error. " + e.getMessage());
        }
    }
    
    /**
     * Expects "reset nodeId varId len", four arguments. Only len is parsed here; the variable id
     * was already parsed in execute.
     */
    private void execReset(ZWavePluggableCommands self, String[] params,
            PrintStream pStream, int varid, CCConfiguration ccc) {
        try {
            if (params.length < 4) {
                printUsage(pStream); return;
            }
            int len = Integer.parseInt(params[3]);
            ccc.resetToDefault(varid, len);
        } catch (NumberFormatException e) {
            pStream.println("Invalid length number. The allowed variables for lenght are 1, 2 or 4.");
            printUsage(pStream);
        } catch (IOException e) {
            pStream.println("Communication error. " + e.getMessage());
        }
    }

    /**
     * Expects "bulkset nodeId varIdFrom varLen len values", with the values comma-separated in a
     * single argument.
     */
    private void execBulkSet(ZWavePluggableCommands self, String[] params,
            PrintStream pStream, int varid, CCConfiguration ccc) {
        try {
            if (params.length < 6) {
                printUsage(pStream); return;
            }
            // varid, vars count, size, values (comma separated)
            int varLen = Integer.parseInt(params[3]);
            int len = Integer.parseInt(params[4]);
            // StringTokenizer merges consecutive commas, so "1,,2" yields two values, not three
            // with an empty one.
            StringTokenizer tz = new StringTokenizer(params[5], ",");
            int[] values = new int[tz.countTokens()];
            // The count check runs before any value is parsed. Example: varLen 3 with "5,6" gives
            // 2 tokens. The check throws, and the catch below prints "Invalid integer value:
            // varLen must be equal to values count!" followed by usage.
            if (varLen != values.length) {
                throw new NumberFormatException("varLen must be equal to values count!");
            }
            int i = 0;
            while (tz.hasMoreTokens()) {
                values[i] = Integer.parseInt(tz.nextToken());
                i++;
            }
            // The values array holds one entry per variable, starting at varid, all sent with the
            // same byte length len.
            ccc.setVars(varid, len, values, false, false);
        } catch (NumberFormatException e) {
            pStream.println("Invalid integer value: " + e.getMessage());
            printUsage(pStream);
        } catch (IOException e) {
            pStream.println("Communication error. " + e.getMessage());
        }
    }

    /**
     * Expects "bulkreset nodeId varIdFrom varLen len", five arguments. Both counts are decimal and
     * are passed to resetToDefault as parsed.
     */
    private void execBulkReset(ZWavePluggableCommands self, String[] params,
            PrintStream pStream, int varid, CCConfiguration ccc) {
        try {
            if (params.length < 5) {
                printUsage(pStream); return;
            }
            int varLen = Integer.parseInt(params[3]);
            int len = Integer.parseInt(params[4]);
            ccc.resetToDefault(varid, varLen, len, false);
        } catch (NumberFormatException e) {
            pStream.println("Invalid number. varLen must be in range [1-255]."
                +"\nThe allowed variables for len are 1, 2 or 4. " + e.getMessage());
            printUsage(pStream);
        } catch (IOException e) {
            pStream.println("Communication error. " + e.getMessage());
        }
    }

    /**
     * Expects "bulkget nodeId varIdFrom varLen". The count is parsed inline, so a bad count lands
     * in the NumberFormatException branch, which prints no usage help.
     */
    private void execBulkGet(ZWavePluggableCommands self, String[] params,
            PrintStream pStream, int varid, CCConfiguration ccc) {
        try {
            if (params.length < 4) {
                printUsage(pStream); return;
            }
            CCConfiguration.ConfigReport[] r = ccc.getVars(varid, Integer.parseInt(params[3]));
            
            StringBuffer sb = new StringBuffer();
            // Each report uses the same signed-width formatting as execGet.
            for (int i = 0; i < r.length; i++) {
                // The i-th report is labelled varid + i. Example: varid 10 with three reports
                // prints vars 10, 11 and 12.
                sb.append("Config var " + (varid + i) + " report:\r\n\tlen: " + r[i].len + "\r\n\tvalue: ");
                switch (r[i].len) {
                case 1:
                    sb.append((byte)(r[i].value & 0x000000FF));
                    break;
                case 2:
                    sb.append((short)(r[i].value & 0x0000FFFF));
                    break;
                case 4:
                    sb.append((int)(r[i].value & 0xFFFFFFFF));
                    break;
                default:
                    sb.append("unsuported length!");
                }
                // Each report block ends with "\n", while the lines inside a block use "\r\n".
                sb.append("\n");
            }
            pStream.println(sb);
        } catch (NumberFormatException e) {
            pStream.println("Number expected! " + e.getMessage());
        } catch (IOException e) {
            pStream.println("Communication error. " + e.getMessage());
        }
    }

}
