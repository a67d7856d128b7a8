/*
 * Turns a river's configuration dictionary into a fresh DataRiverConfig on each setDataRiverConfig
 * call, reading every key under the service pid and trimming its value, and keeps the last
 * settings that parsed.
 */
package com.ge.dspnet.datariver.common.util;

import java.util.Dictionary;
import java.util.UUID;

/**
 * Reads a data river's settings from its configuration (keys "&lt;service pid&gt;.river.name" and so on) into a
 * {@link DataRiverConfig}. Missing values take the defaults of the river's metatype; a value that is not a
 * number where one is needed, a missing river name or a malformed river UUID is refused.
 */
public class DataRiverConfigManager {
    /** The network a river's TCP/TLS transport runs over. */
    public enum NetworkType {
        LAN, WAN;

        @Override
        public String toString() {
            // Lower-case form, as "lan" or "wan", which DataRiverCommon passes to the controller.
            return name().toLowerCase();
        }
    }

    private final String servicePid;
    /**
     * Null until the first successful parse; a failed parse throws before the assignment, so the
     * earlier settings stay in place.
     */
    private DataRiverConfig config;

    public DataRiverConfigManager(String servicePid) {
        this.servicePid = servicePid;
    }

    public DataRiverConfig getDataRiverConfig() {
        return config;
    }

    public void setDataRiverConfig(Dictionary<?, ?> properties) {
        DataRiverConfig c = new DataRiverConfig();
        c.riverName = get(properties, "river.name", "");
        // Values are trimmed, so a blank name counts as missing.
        if (c.riverName.isEmpty()) {
            throw new DataRiverException("Missing river name: " + servicePid + ".river.name");
        }
        String uuid = get(properties, "river.uuid", "");
        try {
            // Without a configured UUID each parse draws a new random one, so the river's id
            // changes on every reconfiguration.
            c.riverUuid = uuid.isEmpty() ? UUID.randomUUID() : UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            throw new DataRiverException("Invalid river UUID: " + uuid, e);
        }
        c.riverRole = get(properties, "river.role", "M2C");
        c.domainId = getInt(properties, "domainid", 0);
        c.timeout = getInt(properties, "timeout", 30);
        c.bindPort = getInt(properties, "bind.port", 9600);
        c.targetPeer = get(properties, "target.peer", "");
        c.publicAddress = get(properties, "public.address", "");
        // Anything but "true" in any case, an empty value included, reads as false; only a missing
        // key gives true.
        c.secureTransfer = Boolean.parseBoolean(get(properties, "secure.transfer", "true"));
        String network = get(properties, "network.type", "LAN");
        try {
            // Upper-casing first lets "wan" or "Lan" match.
            c.networkType = NetworkType.valueOf(network.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new DataRiverException("Invalid network type: " + network, e);
        }
        c.filterExpression = get(properties, "filter.expression", "");
        String params = get(properties, "filter.parameters", "");
        // Splits on commas with any surrounding blanks: "a , b,c" gives [a, b, c]; trailing empty
        // items are dropped, as String.split does.
        c.filterParameters = params.isEmpty() ? new String[0] : params.split("\\s*,\\s*");
        config = c;
    }

    private String get(Dictionary<?, ?> properties, String key, String deflt) {
        // A null dictionary yields defaults for every key, which still fails on the required river
        // name.
        Object value = properties == null ? null : properties.get(servicePid + "." + key);
        return value == null ? deflt : value.toString().trim();
    }

    private int getInt(Dictionary<?, ?> properties, String key, int deflt) {
        String value = get(properties, key, "");
        // A missing or blank value takes the default; " 42 " parses as 42 after trimming, while
        // "4x" throws.
        if (value.isEmpty()) {
            return deflt;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new DataRiverException("Invalid number for " + servicePid + "." + key + ": " + value, e);
        }
    }
}
