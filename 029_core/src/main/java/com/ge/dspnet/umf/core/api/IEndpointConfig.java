package com.ge.dspnet.umf.core.api;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The configuration of a UMF endpoint (its FCS registration and transport settings).
 */
public interface IEndpointConfig extends IServiceConfig {
    /** Peers contacted for discovery when none are configured. */
    String[] DEFAULT_INITIAL_PEERS = { "udpv4://127.0.0.1" };

    /** Folder for the configuration files when none is configured (outside OSGi): the working folder. */
    String DEFAULT_CONFIG_FILE_PATH = ".";

    /** Properties (keys after the service id) that a configuration from FCS may not change. */
    String[] IMMUTABLE_PROPS = { "serviceId", "umfId", "configFilePath", "configFileName" };

    /** Properties (keys after the service id) whose change needs the endpoint to register again. */
    String[] RE_REGISTER_PROPS = { "useFcs", "fcsDomainId", "fcsDiscoveryTransports", "fcsDataTransports",
            "fcsTcpServerBindPort", "fcsTlsServerBindPort", "fcsMatchCriteria", "dnsEntry", "friendlyName" };

    /**
     * Listed in RE_REGISTER_PROPS, so changing it makes the endpoint register again.
     */
    boolean isUseFcs();

    String getConfigFilePath();

    String getConfigFileName();

    boolean isReuseDataWriter();

    int getFcsDomainId();

    Set<TransportType> getFcsDiscoveryTransports();

    Set<TransportType> getFcsDataTransports();

    int getFcsTcpServerBindPort();

    int getFcsTlsServerBindPort();

    /**
     * A LinkedHashMap keeps the criteria in the order they were added.
     */
    LinkedHashMap<String, String> getMatchCriteria();

    String getFriendlyName();

    boolean isMulticastDiscovery();

    String[] getInitialPeers();

    Certificate[] getCaCerts();

    Certificate[] getPeerCertChain();

    PrivateKey getPeerPrivKey();
}
