/*
 * Runs the "crc16" console command, which sends one command wrapped in CRC16 encapsulation to a
 * Z-Wave node. An optional leading "r"/"resp"/"response" plus a count asks for replies and moves
 * the node id two positions to the right. The node id is parsed as decimal. The command class and
 * command are parsed as hex, and any remaining arguments are joined into a byte payload by
 * Util.hexStringToByteArray. The encapsulation class is taken straight from the device, and any
 * replies are printed one per line. The command refuses to run when self.isSecure is set.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.CRC16EncapInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.IOException;
import java.io.PrintStream;

@LogSource
public class CommandExCRC16 implements CommandEx {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExCRC16.class);
    private static CommandEx in = new CommandExCRC16();

    public static CommandEx getInstance() {
        return in;
    }

    public CommandInfo getCommandInfo() {
        return new CommandInfo(
                new String[] {"crc16"},
                "Sends a CRC16 encapsulated message to a ZWave device.",
                new String[] {
                        "[r] [number]", "Optional the expected number of response messages.",
                        "nodeId", "ZWave node to send the command to.", 
                        "cmd_class", "Command class for the message.",
                        "cmd", "Command to send.", 
                        "[data_hex]", "Optional command parameters as HEX string."
                }

        );
    }

    public void execute(ZWavePluggableCommands self, String[] params,
            PrintStream pStream) {
        // Checked before any argument parsing, so a secure session rejects the command regardless
        // of the arguments given.
        if (self.isSecure) {
            pStream.println("CRC16 encapsulation is not supported via security. Try executing the command without security.");
            return;
        }
        // Three is the minimum without the reply prefix: node id, command class and command.
        if (params.length < 3) {
            printSendUsage(pStream);
            return;
        }
        int respCount = 0;
        ZWaveMessage[] resp = null;
        int frameStart = 0;
        // Example: "r 2 5 20 01" sets respCount 2 and frameStart 2. That makes nodeId 5, cmdClass
        // 0x20 and cmd 0x01.
        if ("r".equals(params[0]) || "resp".equals(params[0]) || "response".equals(params[0])) {
            try {
                respCount = Integer.parseInt(params[1]);
                // The array length equals the requested reply count, and the array is passed to
                // encapsulateAndSend to be filled.
                resp = new ZWaveMessage[respCount];
                frameStart = 2;
            } catch (NumberFormatException nfe) {
                printSendUsage(pStream);
            }
        }
        // Re-checks the length after the optional prefix, so "r 2 5 20" is rejected for lacking
        // the command.
        if (params.length < frameStart + 3) {
            printSendUsage(pStream);
            return;
        }
        try {
            // Only the node id is decimal; the command class and command use radix 16, so "20"
            // means 32.
            int nodeId = Integer.parseInt(params[frameStart]), cmdClass = Integer
                    .parseInt(params[frameStart + 1], 16), cmd = Integer
                    .parseInt(params[frameStart + 2], 16);
            byte[] param = null;
            // Every argument after the command is passed to the hex converter from index
            // frameStart + 3 on. param stays null when there are none.
            if (params.length > frameStart + 3) {
                param = Util.hexStringToByteArray(params, frameStart + 3);
            }
            try {
                ZWaveDevice zwDev = self.ctrl.getDeviceById(nodeId);
                if (zwDev == null) {
                    pStream.println("No device with id: " + nodeId);
                    return;
                }
                // 86 (0x56) is the CRC16 Encapsulation command class
                CRC16EncapInfo crc16 = (CRC16EncapInfo) zwDev.getZWaveCommandClass(
                        86, 0);
                if (crc16 == null) {
                    pStream.println("The device with node id = " + nodeId
                            + " does not support CRC16 Command Class.");
                    return;
                }
                // resp is null when no reply prefix was given.
                crc16.encapsulateAndSend(cmdClass, cmd, param, resp);
                // Prints one line per slot with its index. A slot left unset prints as "null"
                // through string concatenation.
                if (resp != null) {
                    for (int i = 0; i < resp.length; i++) {
                        pStream.println(i + ". " + resp[i]);
                    }
                }
            } catch (IOException e) {
                // The wording uses "send" when replies were requested and "post" otherwise,
                // matching whether resp was allocated.
                pStream.println("Unable to encapsulate and "
                        + ((resp != null) ? "send" : "post") + " message. Error: " + e.getMessage());
            }
        } catch (NumberFormatException nfe) {
            printSendUsage(pStream);
        }
    }

    private void printSendUsage(PrintStream pStream) {
        pStream.println("Usage: crc16 [<r>] [<number] <nodeId> <cmd_class> <dmd> [<params>]");
        pStream.println("All parameters except <node id> are HEX values.");
        pStream.println("<params> is a HEX string and all bytes are 2 symbols. Example: 020DAAB0.");
    }

}
