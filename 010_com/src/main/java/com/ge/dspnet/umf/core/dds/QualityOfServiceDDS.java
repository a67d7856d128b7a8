/*
 * Builds DDS participant, reader, writer and topic QoS objects from a QualityOfService
 * description. Each public getter first resolves a QoS library and profile name, loads that
 * profile through the DomainParticipantFactory singleton, and wraps any load failure in a logged
 * CoreException. When the description names a URL profile, the loaded profile is returned
 * untouched; otherwise history, lifespan, publish mode, discovery and transport settings are
 * layered on top. DataRiverQualityOfService inputs get a final pass from
 * DataRiverQualityOfServiceDDS, so its settings override those made here. Transport types are
 * filtered against the running OS before being turned into aliases, a built-in mask and plugin
 * properties.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.QualityOfServiceType;
import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.api.internal.DataRiverQualityOfService;
import com.ge.dspnet.umf.core.shared.QualityOfService;
import com.ge.dspnet.umf.core.shared.UmfcoreUtil;
import com.lornevex.dds.domain.DomainParticipantFactory;
import com.lornevex.dds.domain.DomainParticipantQos;
import com.lornevex.dds.infrastructure.HistoryQosPolicyKind;
import com.lornevex.dds.infrastructure.PropertyQosPolicyHelper;
import com.lornevex.dds.infrastructure.PropertySeq;
import com.lornevex.dds.infrastructure.Property_t;
import com.lornevex.dds.infrastructure.PublishModeQosPolicyKind;
import com.lornevex.dds.publication.DataWriterQos;
import com.lornevex.dds.publication.FlowController;
import com.lornevex.dds.subscription.DataReaderQos;
import com.lornevex.dds.topic.TopicQos;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QualityOfServiceDDS {

    /**
     * Localized message bundle; every log and exception text in this class is looked up here by
     * key, with positional arguments.
     */
    private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();
    private static final Logger _logger = LoggerFactory.getLogger(QualityOfServiceDDS.class);

    /**
     * Library used only for the SIMPLE QoS type when no library name is given explicitly.
     */
    private static final String RTI_DDS_BUILTIN_QOS_LIB_NAME = "BuiltinQosLib";
    /**
     * Library used for all other known QoS types when no library name is given explicitly.
     */
    private static final String RTI_DDS_BUILTIN_QOS_LIB_EXP_NAME = "BuiltinQosLibExp";

    /**
     * Written into every participant QoS that is not loaded from a URL profile, after the profile
     * is loaded, so it replaces the profile's value.
     */
    public static final int TYPE_OBJECT_MAX_SERIALIZED_LENGTH = 30720;


    //==================================================================================================
    // Principal public static methods
    //==================================================================================================

    public static DomainParticipantQos getDomainParticipantQos(QualityOfService qos) {
        // Both names are resolved before the profile load; an unknown QoS type without an explicit
        // library name throws here, before any DDS call.
        String qosLibraryName = getDdsQosLibraryName(qos);
        String qosProfileName = getDdsQosProfileName(qos);
        DomainParticipantQos qosDds = new DomainParticipantQos();
        try {
            // Fills qosDds in place from the named profile; any Throwable, including errors, is
            // logged and rethrown as CoreException with the profile and library names.
            DomainParticipantFactory.get_instance().get_participant_qos_from_profile(qosDds, qosLibraryName, qosProfileName);
        }
        catch (Throwable ee) {
            String message = _resource.getString("QualityOfServiceDDS.qos.profile.not.found",
                    new Object[]{qosProfileName, qosLibraryName});
            _logger.error(message, ee);
            throw new CoreException(message, ee);
        }
        // A URL profile is taken as complete: none of the overrides below, including the type
        // object length, are applied.
        if (qos != null && !qos.getUrlProfile().isEmpty()) {
            return qosDds;
        }

        // without multicast discovery, drop multicast addresses and unknown peers; then set the peers list
        if (qos != null && !qos.isMulticastDiscovery()) {
            // With multicast discovery off, only the configured initial peers can be discovered,
            // since multicast receive addresses are emptied and unknown peers refused.
            qosDds.discovery.multicast_receive_addresses.clear();
            qosDds.discovery.accept_unknown_peers = false;
        }
        // The profile's peer list is always cleared, so a null qos yields an empty peer list, and
        // a non-null qos yields exactly its initial peers.
        qosDds.discovery.initial_peers.clear();
        if (qos != null) {
            qosDds.discovery.initial_peers.addAll(Arrays.asList(qos.getInitialPeers()));
            // Transport configuration only runs for a non-null qos; with null qos the profile's
            // transport settings stay as loaded.
            setDomainQosTransports(qos, qosDds);
        }

        // Need to set this to an empty string
        qosDds.type_support.plugin_data = "";

        // Set type object max serialized length
        qosDds.resource_limits.type_object_max_serialized_length = TYPE_OBJECT_MAX_SERIALIZED_LENGTH;

        // for Data River only
        if (qos instanceof DataRiverQualityOfService) {
            // Runs last so any participant setting it touches overrides the values set above.
            DataRiverQualityOfServiceDDS.configDomainParticipantQos((DataRiverQualityOfService) qos, qosDds);
        }

        return qosDds;
    }

    /**
     * Unsupported transports are dropped from both sets with a warning before anything is written,
     * so the mask, aliases and plugin properties see only OS-supported types.
     */
    private static void setDomainQosTransports(QualityOfService qos, DomainParticipantQos qosDds) {
        Set<TransportType> qosDiscoveryTransports = qos.getDiscoveryTransports();
        Set<TransportType> qosTransferTransports = qos.getTransferTransports();

        Set<TransportType> supportedDiscoveryTransports = getSupportedTransports(qosDiscoveryTransports, "QualityOfServiceDDS.qos.discovery.transport.type.unsupported");
        Set<TransportType> supportedTransferTransports = getSupportedTransports(qosTransferTransports, "QualityOfServiceDDS.qos.transfer.transport.type.unsupported");

        if (supportedDiscoveryTransports.size() > 0) {
            Set<String> transportAlias = getTransportAlias(supportedDiscoveryTransports);
            // Aliases are added to the profile's existing enabled_transports rather than replacing
            // them; an empty supported set leaves the profile's list as loaded.
            qosDds.discovery.enabled_transports.addAll(transportAlias);
        }

        // The built-in set is derived from both filtered sets and filtered again, so a type
        // appears in the mask only if it passes the OS check.
        Set<TransportType> builtinTransports = TransportType.getDomainQosBuiltinTransports(supportedDiscoveryTransports, supportedTransferTransports);
        Set<TransportType> supportedBuiltinTransports = getSupportedTransports(builtinTransports, "QualityOfServiceDDS.qos.builtin.transport.type.unsupported");
        // Must run after the built-in set is known; it resets the mask, so the profile's mask is
        // discarded whenever a non-URL qos is given.
        setDomainQosBuiltinTransports(qosDds, supportedBuiltinTransports);

        // Bind ports and PKI material are passed through unchanged; only TLS and DTLS use the
        // certificates and key.
        setDomainQosTransportProperties(qosDds,
                supportedDiscoveryTransports,
                supportedTransferTransports,
                qos.getTcpBindServerPort(),
                qos.getTlsBindServerPort(),
                qos.getCaCerts(),
                qos.getPeerCertChain(),
                qos.getPrivateKey());
    }

    /**
     * Reads the OS name and version on every call and keeps each type that
     * TransportType.isSupportedType accepts for them. Rejected types are logged at warn level with
     * the given message key, the type name and the OS string (with ", OSGi" appended when running
     * under OSGi); they are never an error. An empty input yields an empty set.
     */
    private static Set<TransportType> getSupportedTransports(Set<TransportType> transports, String warningMsgKey) {
        String osName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");

        Set<TransportType> supportedTransports = new HashSet<>();
        for (TransportType type : transports) {
            if (TransportType.isSupportedType(type, osName, osVersion)) {
                supportedTransports.add(type);
            } else {
                String msg = _resource.getString(warningMsgKey, new Object[]{
                        type.toString(),
                        osName + " " + osVersion + (UmfcoreUtil.isOsgi() ? ", OSGi" : "")});
                _logger.warn(msg);
            }
        }

        return supportedTransports;
    }

    /**
     * transportTypeToBuiltInTransportMask: Converts a transport type value into the corresponding
     * DDS built-in transport mask. For values not listed an empty mask will be returned.
     *
     * @param transportType The transport type to convert.
     * @return The built-in mask.
     */
    private static int transportTypeToBuiltInTransportMask(TransportType transportType) {
        // TCP, TLS, DTLS and any other type fall to the default branch and contribute 0, so they
        // never set a bit in the built-in mask.
        int mask = 0;
        switch (transportType) {
            case SHARED_MEMORY:
                mask = 2;
                break;
            case UDPV4:
                mask = 1;
                break;
            case UDPV6:
                mask = 8;
                break;
            default:
                // Nothing to do...an empty mask will be returned.
        }

        return mask;
    }

    /**
     * Types with no alias are skipped; duplicates collapse because the result is a set, and an
     * empty input gives an empty set.
     */
    private static Set<String> getTransportAlias(Set<TransportType> transportTypes) {
        Set<String> transportAlias = new HashSet<>();
        for (TransportType type : transportTypes) {
            String alias = transportTypeToTransportAlias(type);
            if (alias != null) {
                transportAlias.add(alias);
            }
        }

        return transportAlias;
    }

    /**
     * SHARED_MEMORY, UDPV4 and UDPV6 map to fixed built-in aliases, while TCP, TLS and DTLS take
     * their aliases from the TransportSettings defaults; any other type yields null, which
     * getTransportAlias drops.
     */
    private static String transportTypeToTransportAlias(TransportType transportType) {
        String alias = null;
        switch (transportType) {
            case SHARED_MEMORY:
                alias = "builtin.shmem";
                break;
            case UDPV4:
                alias = "builtin.udpv4";
                break;
            case UDPV6:
                alias = "builtin.udpv6";
                break;
            case TCP:
                alias = TransportSettings.TcpSettings.ALIASES.getDefaultValue();
                break;
            case TLS:
                alias = TransportSettings.TlsSettings.ALIASES.getDefaultValue();
                break;
            case DTLS:
                alias = TransportSettings.DtlsSettings.ALIASES.getDefaultValue();
                break;
            default:
                // Nothing to do
                break;
        }

        return alias;
    }

    /**
     * The mask is the OR of each type's bit from transportTypeToBuiltInTransportMask; for example
     * {UDPV4, SHARED_MEMORY} gives 1 | 2 = 3, {UDPV6} gives 8, and {TCP} or an empty set gives 0.
     */
    private static void setDomainQosBuiltinTransports(DomainParticipantQos qosDds, Set<TransportType> builtinTransports) {

        // Start with an empty mask
        qosDds.transport_builtin.mask = 0;

        // Convert each of the transport types to the corresponding mask value and OR the masks together
        for (TransportType transportType : builtinTransports) {
            qosDds.transport_builtin.mask |= transportTypeToBuiltInTransportMask(transportType);
        }
        if (_logger.isDebugEnabled()) {
            // Logged only at debug level, after the loop has set the final mask.
            _logger.debug("Setting DomainParticipantQos mask to " + (qosDds.transport_builtin != null ?
                    qosDds.transport_builtin.mask : null));
        }
    }

    /**
     * Follows the same profile load and URL-profile early return as the participant getter, then
     * applies reader-specific overrides.
     */
    public static DataReaderQos getDataReaderQos(QualityOfService qos) {
        String qosLibraryName = getDdsQosLibraryName(qos);
        String qosProfileName = getDdsQosProfileName(qos);
        DataReaderQos qosDds = new DataReaderQos();
        try {
            DomainParticipantFactory.get_instance().get_datareader_qos_from_profile(qosDds, qosLibraryName, qosProfileName);
        }
        catch (Throwable ee) {
            String message = _resource.getString("QualityOfServiceDDS.qos.profile.not.found",
                    new Object[]{qosProfileName, qosLibraryName});
            _logger.error(message, ee);
            throw new CoreException(message, ee);
        }
        if (qos != null && !qos.getUrlProfile().isEmpty()) {
            return qosDds;
        }

        if (qos != null) {

            // set history depth
            if (qos.getQualityOfServiceType().equals(QualityOfServiceType.KEEP_LAST_RELIABLE_TRANSIENT_LOCAL)) {
                // Only the KEEP_LAST_RELIABLE_TRANSIENT_LOCAL type overrides history; for example
                // depth 5 sets KEEP_LAST with depth 5, while 0 or -1 switches to KEEP_ALL and
                // leaves the profile's depth field as loaded.
                int historyDepth = qos.getHistoryDepth();
                if (historyDepth <= 0) { // 0 or less means no limit on depth, or keep all
                    qosDds.history.kind = HistoryQosPolicyKind.KEEP_ALL_HISTORY_QOS;
                } else {
                    qosDds.history.kind = HistoryQosPolicyKind.KEEP_LAST_HISTORY_QOS;
                    qosDds.history.depth = historyDepth;
                }
            }
            Set<TransportType> readerTransports = qos.getTransferTransports();
            // Reader transports come from the transfer set only; discovery transports are not used
            // here.
            Set<TransportType> supportedReaderTransports = getSupportedTransports(readerTransports, "QualityOfServiceDDS.qos.transfer.transport.type.unsupported");
            if (supportedReaderTransports.size() > 0) {
                Set<String> transportAlias = getTransportAlias(supportedReaderTransports);
                // Aliases are appended to the profile's transport_selection list; when none are
                // supported the profile's list is kept.
                qosDds.transport_selection.enabled_transports.addAll(transportAlias);
            }
        }

        // for Data River only
        if (qos instanceof DataRiverQualityOfService) {
            // Applied after the history and transport overrides, so it takes precedence over them.
            DataRiverQualityOfServiceDDS.configDataRiverReaderQos((DataRiverQualityOfService) qos, qosDds);
        }

        return qosDds;
    }

    /**
     * Same load and URL-profile rules as the reader getter, with writer-only lifespan, publish
     * mode and lifecycle settings added.
     */
    public static DataWriterQos getDataWriterQos(QualityOfService qos) {
        String qosLibraryName = getDdsQosLibraryName(qos);
        String qosProfileName = getDdsQosProfileName(qos);
        DataWriterQos qosDds = new DataWriterQos();
        try {
            DomainParticipantFactory.get_instance().get_datawriter_qos_from_profile(qosDds, qosLibraryName, qosProfileName);
        }
        catch (Throwable ee) {
            String message = _resource.getString("QualityOfServiceDDS.qos.profile.not.found",
                    new Object[]{qosProfileName, qosLibraryName});
            _logger.error(message, ee);
            throw new CoreException(message, ee);
        }
        if (qos != null && !qos.getUrlProfile().isEmpty()) {
            return qosDds;
        }

        if (qos != null) {

            // set life span
            if (qos.getLifespanDuration() >= 0) {
                // A value of 0 or more is taken as whole seconds, for example 10 gives 10 s and 0
                // ns; a negative value leaves the profile's lifespan in place.
                qosDds.lifespan.duration.sec = qos.getLifespanDuration();
                qosDds.lifespan.duration.nanosec = 0;
            }
            // set history depth
            if (qos.getQualityOfServiceType().equals(QualityOfServiceType.KEEP_LAST_RELIABLE_TRANSIENT_LOCAL)) {
                int historyDepth = qos.getHistoryDepth();
                // Same history rule as the reader: depth 5 gives KEEP_LAST 5, depth 0 or less
                // gives KEEP_ALL.
                if (historyDepth <= 0) { // 0 or less means no limit on depth, or keep all
                    qosDds.history.kind = HistoryQosPolicyKind.KEEP_ALL_HISTORY_QOS;
                } else {
                    qosDds.history.kind = HistoryQosPolicyKind.KEEP_LAST_HISTORY_QOS;
                    qosDds.history.depth = historyDepth;
                }
            }
            // set write mode, otherwise the existing QOS settings are used
            if (qos.getAsyncPublishMode()) {
                // Only the asynchronous case is forced; when async mode is off, the profile's
                // publish mode and flow controller stay as loaded.
                qosDds.publish_mode.kind = PublishModeQosPolicyKind.ASYNCHRONOUS_PUBLISH_MODE_QOS;
                qosDds.publish_mode.flow_controller_name = FlowController.ON_DEMAND_FLOW_CONTROLLER_NAME;
            }

            Set<TransportType> writerTansports = qos.getTransferTransports();
            // Writer transports come from the transfer set only, filtered against the OS like
            // every other transport set.
            Set<TransportType> supportedWriterTransports = getSupportedTransports(writerTansports, "QualityOfServiceDDS.qos.transfer.transport.type.unsupported");
            if (supportedWriterTransports.size() > 0) {
                Set<String> transportAlias = getTransportAlias(supportedWriterTransports);
                qosDds.transport_selection.enabled_transports.addAll(transportAlias);
            }
        }

        // Never auto-dispose unregistered instances using writer/datalifecycle.
        qosDds.writer_data_lifecycle.autodispose_unregistered_instances = false;

        // apply Data River suggested QoS settings
        if (qos instanceof DataRiverQualityOfService) {
            // Runs last so its writer settings override everything above, including the lifecycle
            // flag.
            DataRiverQualityOfServiceDDS.configDataRiverWriterQos((DataRiverQualityOfService) qos, qosDds);
        }

        return qosDds;
    }

    /**
     * Topic QoS takes no overrides: the loaded profile is returned as is, whatever the qos
     * contains.
     */
    public static TopicQos getTopicQos(QualityOfService qos) {
        String qosLibraryName = getDdsQosLibraryName(qos);
        String qosProfileName = getDdsQosProfileName(qos);
        TopicQos qosDds = new TopicQos();
        try {
            DomainParticipantFactory.get_instance().get_topic_qos_from_profile(qosDds, qosLibraryName, qosProfileName);
        }
        catch (Throwable ee) {
            String message = _resource.getString("QualityOfServiceDDS.qos.profile.not.found",
                    new Object[]{qosProfileName, qosLibraryName});
            _logger.error(message, ee);
            throw new CoreException(message, ee);
        }
        return qosDds;
    }

    //==================================================================================================
    // Private helper methods
    //==================================================================================================

    // get DDS qos library name
    private static String getDdsQosLibraryName(QualityOfService qos) {

        // A non-empty explicit library name wins regardless of the QoS type, which also skips the
        // unknown-type check below.
        if (qos != null && !qos.getLibraryName().isEmpty()) {
            return qos.getLibraryName();
        }
        // A null qos is treated as DEFAULT_TYPE for choosing the library.
        QualityOfServiceType qosType = (qos == null) ? QualityOfServiceType.DEFAULT_TYPE : qos.getQualityOfServiceType();

        switch (qosType) {
            case SIMPLE:
                return RTI_DDS_BUILTIN_QOS_LIB_NAME;
            case BEST_EFFORT:
            case KEEP_LAST_RELIABLE:
            case KEEP_LAST_RELIABLE_TRANSIENT_LOCAL:
            case RELIABLE:
            case RELIABLE_HIGH_THROUGHPUT:
            case RELIABLE_LOW_LATENCY:
                return RTI_DDS_BUILTIN_QOS_LIB_EXP_NAME;
            default:
                String message = _resource.getString("QualityOfServiceDDS.qos.profile.library.not.found"
                        , new Object[]{qosType.toString()});
                _logger.error(message);
                // Unknown types fail here, which is before the profile name is resolved in every
                // public getter.
                throw new CoreException(message);
        }
    }

    // get DDS qos profile name
    private static String getDdsQosProfileName(QualityOfService qos) {

        // A non-empty explicit profile name wins regardless of the QoS type.
        if (qos != null && !qos.getProfileName().isEmpty()) {
            return qos.getProfileName();
        }
        QualityOfServiceType qosType = (qos == null) ? QualityOfServiceType.DEFAULT_TYPE : qos.getQualityOfServiceType();

        // Profile names are joined with the library name chosen above; for example BEST_EFFORT
        // with no explicit names loads Generic.BestEffort from the experimental library.
        String profileName = "Generic.Common";
        switch (qosType) {
            case SIMPLE:
                profileName = "Generic.Common";
                break;
            case BEST_EFFORT:
                profileName = "Generic.BestEffort";
                break;
            case KEEP_LAST_RELIABLE:
                profileName = "Generic.KeepLastReliable";
                break;
            case KEEP_LAST_RELIABLE_TRANSIENT_LOCAL:
                profileName = "Generic.KeepLastReliable.TransientLocal";
                break;
            case RELIABLE:
                profileName = "Generic.StrictReliable";
                break;
            case RELIABLE_HIGH_THROUGHPUT:
                profileName = "Generic.StrictReliable.HighThroughput";
                break;
            case RELIABLE_LOW_LATENCY:
                profileName = "Generic.StrictReliable.LowLatency";
                break;
            default:
                // Unlike the library lookup, an unknown type only warns and falls back to
                // Generic.Common. This branch is reached only when an explicit library name let
                // getDdsQosLibraryName skip its own type check.
                _logger.warn(_resource.getString("QualityOfServiceDDS.qos.type.unknown"
                        , new Object[]{qosType.toString(), QualityOfServiceType.DEFAULT_TYPE.toString()}));
                profileName = "Generic.Common";
                break;
        }

        return profileName;
    }

    private static void setDomainQosTransportProperties(DomainParticipantQos qosDds,
                                                        Set<TransportType> discoveryTransports,
                                                        Set<TransportType> transferTransports,
                                                        int tcpBindServerPort,
                                                        int tlsBindServerPort,
                                                        Certificate[] caCerts,
                                                        Certificate[] peerCertChain,
                                                        PrivateKey privateKey) {
        // A transport counts if it appears in either the discovery or the transfer set; both sets
        // have already been filtered for the OS.
        boolean addTcp = discoveryTransports.contains(TransportType.TCP) ||
                transferTransports.contains(TransportType.TCP);

        boolean addTls = discoveryTransports.contains(TransportType.TLS) ||
                transferTransports.contains(TransportType.TLS);

        boolean addDtls = discoveryTransports.contains(TransportType.DTLS) ||
                transferTransports.contains(TransportType.DTLS);

        String loadPluginValue = null;

        if (addTcp) {
            // Plugins are appended in a fixed order of TCP, TLS, DTLS; for example TCP with DTLS
            // gives "dds.transport.TCPv4.tcp,dds.transport.dtls".
            loadPluginValue = "dds.transport.TCPv4.tcp";

            HashMap<String, String> tcpSettingsMap = TransportSettings.TcpSettings.getDefaultSettings();
            // The caller's bind port replaces the default value under the same property name
            // before the properties are copied into the participant QoS.
            tcpSettingsMap.put(TransportSettings.TcpSettings.SERVER_BIND_PORT.getPropertyName(), String.valueOf(tcpBindServerPort));
            for (String key : tcpSettingsMap.keySet()) {  //just a note: iterating over a map is nondeterministic
                PropertyQosPolicyHelper.add_property(qosDds.property, key, tcpSettingsMap.get(key), false);
            }
        }

        if (addTls) {
            loadPluginValue = (loadPluginValue == null) ? "dds.transport.TLSv4.tls" : loadPluginValue + ',' + "dds.transport.TLSv4.tls";

            HashMap<String, String> tlsSettingsMap = TransportSettings.TlsSettings.getDefaultSettings();
            // TLS gets its own bind port, set the same way as the TCP one.
            tlsSettingsMap.put(TransportSettings.TlsSettings.SERVER_BIND_PORT.getPropertyName(), String.valueOf(tlsBindServerPort));
            for (String key : tlsSettingsMap.keySet()) {
                PropertyQosPolicyHelper.add_property(qosDds.property, key, tlsSettingsMap.get(key), false);

                // PKI properties are configured only when CA certificates, peer chain and private
                // key are all non-null; otherwise TLS is set up with only its default properties.
                if (caCerts != null && peerCertChain != null && privateKey != null) {
                    PropertyQosPolicyHelper.configure_pki_secure_transport_properties(qosDds.property,
                            "dds.transport.TLSv4.tls",
                            caCerts,
                            peerCertChain,
                            privateKey);
                }
            }
        }

        if (addDtls) {
            loadPluginValue = (loadPluginValue == null) ? "dds.transport.dtls" : loadPluginValue + ',' + "dds.transport.dtls";

            // DTLS takes its defaults unchanged, with no bind port override.
            HashMap<String, String> dtlsSettings = TransportSettings.DtlsSettings.getDefaultSettings();
            for (String key : dtlsSettings.keySet()) {
                PropertyQosPolicyHelper.add_property(qosDds.property, key, dtlsSettings.get(key), false);

                // Same all-three-non-null rule as TLS, using the DTLS plugin name.
                if (caCerts != null && peerCertChain != null && privateKey != null) {
                    PropertyQosPolicyHelper.configure_pki_secure_transport_properties(qosDds.property,
                            "dds.transport.dtls",
                            caCerts,
                            peerCertChain,
                            privateKey);
                }
            }
        }

        if (loadPluginValue != null && loadPluginValue.length() > 0) {
            // The plugin list is written only when at least one of TCP, TLS or DTLS was requested;
            // hasSecurityTransport later reads this property.
            PropertyQosPolicyHelper.add_property(qosDds.property, "dds.transport.load_plugins", loadPluginValue, false);
        }

        if (_logger.isDebugEnabled()) {
            _logger.debug(getQosPropertiesAsString(qosDds));
        }
    }

    /**
     * Reports true when the load_plugins property written by setDomainQosTransportProperties names
     * the TLS or DTLS plugin, matched by substring. It returns false when the property is absent
     * or lists only TCP, whatever the certificate settings were.
     */
    public static boolean hasSecurityTransport(DomainParticipantQos dosDds) {

        Object loadPluginProperty = PropertyQosPolicyHelper.lookup_property(dosDds.property, "dds.transport.load_plugins");
        if (loadPluginProperty != null) {
            String loadPlugins = loadPluginProperty.toString();
            if (loadPlugins != null && (loadPlugins.contains("dds.transport.dtls") ||
                    loadPlugins.contains("dds.transport.TLSv4.tls"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a multi-line dump of the participant's properties, discovery settings and built-in
     * mask; it is only called when debug logging is enabled.
     */
    private static String getQosPropertiesAsString(DomainParticipantQos participantQos) {

        StringBuffer outString = new StringBuffer();
        outString.append("\n\n******************** DomainParticipant Qos ********************\n");
        outString.append("\n===== PropertyQos ====================");
        PropertySeq allProps = participantQos.property.value;
        for (int i = 0; i < allProps.size(); ++i) {
            // Properties are printed in the sequence's own order, one name=value pair per line.
            Property_t prop = (Property_t) allProps.get(i);
            outString.append("\n" + prop.name + "=" + prop.value);
        }
        outString.append("\n===== DiscoveryQos ===================");
        outString.append("\ninitialPeers=" + participantQos.discovery.initial_peers);
        outString.append("\ndiscoveryTransports=" + participantQos.discovery.enabled_transports);
        outString.append("\ndiscovery.multicast_receive_addresses=" + participantQos.discovery.multicast_receive_addresses);
        outString.append("\ndiscovery.accept_unknown_peers=" + participantQos.discovery.accept_unknown_peers);

        outString.append("\n===== TransportBuiltinQos ============");
        outString.append("\ntransport_builtin.mask=" + participantQos.transport_builtin.mask);
        outString.append("\n\n***************************************************************\n\n");

        return outString.toString();
    }
}
