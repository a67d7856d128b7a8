/*
 * Implements the command that takes a node id and prints each command class the device reports,
 * split into a non-secure list and a secure list. execute parses the id and looks up the device.
 * For each list it reads the endpoint count from the device's multi-channel class object, if there
 * is one, and passes the list to printCIPs. printCIPs walks channel 0 up to that count and prints
 * one line per class id. Any failure is caught and printed to the same stream.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannel;
import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

@LogSource
public class CommandExCC implements CommandEx {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExCC.class);

    /**
     * Created once when the class is initialised; getInstance always hands back this same object.
     */
    private static CommandEx in = new CommandExCC();

    /**
     * Returns an instance of a CommandEx object .
     * It is a singleton class, so only one instance should exist.
     *
     * @return           - CommandEx object to get command information and execute command.
     */
    public static CommandEx getInstance() {
        return in;
    }

    //  @see com.zalnoren.mbs.impl.services.zwave.commands.CommandEx#getCommandInfo()
    public CommandInfo getCommandInfo() {
        // The first array holds the command's names ("commandclasses" and "cc"), then comes the
        // description, and the last array pairs each parameter name with its help text.
        return new CommandInfo(new String[]
        {"commandclasses", "cc"},
                               "List available command class objects.",
                               new String[]
        {"cc", "List available Command Class objects."});
    }

    public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
        try {
            // With no node id there is nothing to look up, so only the usage text is printed.
            if (params.length < 1) {
                printUsage(pStream);
                return;
            }
            if (params.length > 0) {
                // A non-numeric id throws NumberFormatException here, which reaches the Throwable
                // catch below and is printed with its stack trace.
                int id = Integer.parseInt(params[0]);

                // The device is used without a null check, so an unknown id also ends in the catch
                // block below.
                ZWaveDevice dev = self.ctrl.getDeviceById(id);
                int[] cl = dev.getCommandClasses();
                int[] scl = dev.getSecureClasses();

                // Zero means only channel 0 is listed; this stays zero when the device has no
                // multi-channel class or its object is null.
                int channels = 0;
                int schannels = 0;

                // Find out how many channels a device supports (by the non-secure CCs of the device).
                if (dev.supportsCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL)) {
                    CCMultiChannel mc = (CCMultiChannel)dev.getZWaveCommandClass(
                                                        CCMultiChannel.COMMAND_CLASS_MULTICHANNEL,
                                                        0);
                    if (mc != null) {
                        // The cached endpoint count becomes the highest channel number printCIPs
                        // visits; a count of 2 prints channels 0, 1 and 2.
                        channels = mc.getCachedEndpoints();
                    }
                }

                // Find out how many channels a device supports (by the secure CCs of the device).
                if (dev.supportsSecureCommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL)) {
                    CCMultiChannel mc = (CCMultiChannel)dev.getSecureZWaveCommandClass(
                                                        CCMultiChannel.COMMAND_CLASS_MULTICHANNEL,
                                                        0);
                    if (mc != null) {
                        schannels = mc.getCachedEndpoints();
                    }
                }

                // Each list is printed only when it is non-null and non-empty, so a device with no
                // secure classes shows just the non-secure section.
                if ((cl != null) && (cl.length > 0)) {
                    pStream.println("Non Secure Classes:\r\n");
                    printCIPs(pStream, dev, cl, channels, false);
                }
                if ((scl != null) && (scl.length > 0)) {
                    pStream.println("Secure Classes:\r\n");
                    printCIPs(pStream, dev, scl, schannels, true);
                }
            }
        } catch (Throwable e) {
            // The catch also covers exceptions thrown while a list is being printed, so partial
            // output can come before this message.
            pStream.println("Could not get devices: ");
            e.printStackTrace(pStream);
        }
    }

    private void printCIPs(PrintStream pStream,
                           ZWaveDevice dev,
                           int[] scl,
                           int schannels,
                           boolean isSecure) {
        // The bound is inclusive (<=), so schannels + 1 channel blocks are printed, with channel 0
        // always included.
        for (int ch = 0; ch <= schannels; ch++) {
            pStream.println(String.format("\tChannel %d:\r\n", ch));
            for (int i = 0; i < scl.length; i++) {
                // The isSecure flag picks the lookup method, so secure ids are resolved through
                // the device's secure class objects and the others through the plain ones.
                ZWaveCommandClass cip = isSecure ? dev.getSecureZWaveCommandClass(scl[i],
                                                                                  ch)
                        : dev.getZWaveCommandClass(scl[i],
                                                   ch);
                // Kept when the device returns no object for this id on this channel, so every
                // reported id still gets a line.
                String name = "missing";
                if (cip != null) {
                    // The annotation is read from the runtime class of the object, so the name
                    // shown is the one on the concrete implementation.
                    HumanReadableName humanReadableName = cip.getClass()
                            .getAnnotation(HumanReadableName.class);
                    name = cip.getClass()
                            .getName();
                    if (humanReadableName != null) {
                        // With the annotation the line reads, for example, secure: true "Some
                        // Name" -> the fully qualified class name; without it only the class name
                        // is shown.
                        name =
                                String.format("secure: %b \"%s\" -> %s",
                                              isSecure,
                                              humanReadableName.value(),
                                              name);
                    }
                }
                // The id is printed as two-digit upper-case hex, so id 10 shows as 0x0A.
                pStream.println(String.format("\t\t0x%02X. %s",
                                              scl[i],
                                              name));
            }
        }
    }

    /**
     * Prints the command usage.
     *
     * @param  ps - PrintStream to print the usage to.
     */
    private void printUsage(PrintStream ps) {
        // Builds the usage text, one form per line, naming the command and its single node id
        // argument.
        StringBuffer buffer = new StringBuffer();
        buffer.append("USAGE:");
        buffer.append("\r\n\tcommandclasses nodeId");
        ps.println(buffer.toString());
    }
}
