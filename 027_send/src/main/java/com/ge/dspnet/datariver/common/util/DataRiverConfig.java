/*
 * Holds one river's parsed settings as package-private fields that DataRiverConfigManager fills in
 * directly; there are no setters, so other packages can only read them.
 */
package com.ge.dspnet.datariver.common.util;

import java.util.Arrays;
import java.util.UUID;

/**
 * The settings of one data river, as read by {@link DataRiverConfigManager}.
 */
public class DataRiverConfig {
    /**
     * Never empty once set by DataRiverConfigManager, which refuses a missing name.
     */
    String riverName;
    /**
     * Random when the settings give none.
     */
    UUID riverUuid;
    String riverRole;
    int domainId;
    int timeout;
    int bindPort;
    String targetPeer;
    String publicAddress;
    boolean secureTransfer;
    DataRiverConfigManager.NetworkType networkType;
    String filterExpression;
    /**
     * Holds the parsed parameter list, an empty array when none are configured; the getter returns
     * this array itself.
     */
    String[] filterParameters;

    public String getRiverName() {
        return riverName;
    }

    public UUID getRiverUuid() {
        return riverUuid;
    }

    public int getDomainId() {
        return domainId;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getBindPort() {
        return bindPort;
    }

    public String getTargetPeer() {
        return targetPeer;
    }

    public String getPublicAddress() {
        return publicAddress;
    }

    public boolean isSecureTransfer() {
        return secureTransfer;
    }

    public DataRiverConfigManager.NetworkType getNetworkType() {
        return networkType;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public String[] getFilterParameters() {
        return filterParameters;
    }

    /** Lists the settings as "caption=value" entries separated by ";", always in the same order. */
    @Override
    public String toString() {
        // filterParameters goes through Arrays.toString, so its items show as "[a, b]" instead of
        // an array reference.
        return "River Name=" + riverName + ";River UUID=" + riverUuid + ";River Role=" + riverRole + ";Domain ID="
                + domainId + ";Timeout=" + timeout + ";Bind Port=" + bindPort + ";Target Peer=" + targetPeer
                + ";Public Address=" + publicAddress + ";Secure Transfer=" + secureTransfer + ";Network Type="
                + networkType + ";Filter Expression=" + filterExpression + ";Filter Parameters="
                + Arrays.toString(filterParameters);
    }
}
