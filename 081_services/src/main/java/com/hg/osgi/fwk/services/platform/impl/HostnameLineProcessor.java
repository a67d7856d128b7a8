package com.hg.osgi.fwk.services.platform.impl;

import com.google.common.io.LineProcessor;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hostname Line Processor for Hostname in file.
 */

public class HostnameLineProcessor implements LineProcessor<Set<String>> {

    /** The Ipv4 loopback IP address. */
    private static final String LOOPBACK_ADDRESS = "127.0.0.1";

    /** The second loopback IP address. */
    private static final String LOOPBACK_ADDRESS_2 = "127.0.1.1";

    /**
     * The LinkedHashSet keeps the file order and drops duplicate lines, for example when replacing
     * the old name makes two lines identical.
     */
    private final LinkedHashSet<String> lines = new LinkedHashSet<String>();

    private final String newHostName;

    private final String oldHostName;

    /**
     * Instantiates a new hostname line processor.
     * @param oldHostname
     *            the old hostname
     * @param newHostName
     *            the new hostname
     */
    public HostnameLineProcessor(String oldHostname, String newHostName) {
        this.newHostName = newHostName;
        this.oldHostName = oldHostname;
    }

    /**
     * Get the processed lines.
     * @return the results
     */
    @Override
    public Set<String> getResult() {
        // A copy is returned so the caller cannot change the collected lines. Being a LinkedHashSet,
        // it keeps the file order.
        return new LinkedHashSet<String>(lines);
    }

    /**
     * Process hostname in hosts file.
     * @param line
     *            the line to process
     * @return true, if successful
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    @Override
    public boolean processLine(String line) throws IOException {
        // Only whole names are replaced, so old "box" with new "hub" leaves "boxes" untouched and
        // turns "box.localdomain" into "hub.localdomain".
        line = line.replaceAll("(?<![\\w-])" + Pattern.quote(oldHostName) + "(?![\\w-])",
                Matcher.quoteReplacement(newHostName));
        // The IPv4 localhost line gets the new name appended, tab-separated, if it does not
        // already carry it.
        if (line.startsWith(LOOPBACK_ADDRESS) && line.contains("localhost") && !line.contains(newHostName)) {
            line += "\t" + newHostName;
        }
        if (line.startsWith(LOOPBACK_ADDRESS_2) && !line.contains(newHostName)) {
            line = LOOPBACK_ADDRESS_2 + "\t" + newHostName;
        }
        lines.add(line);
        // Always returning true makes the processor read every line of the file.
        return true;
    }
}
