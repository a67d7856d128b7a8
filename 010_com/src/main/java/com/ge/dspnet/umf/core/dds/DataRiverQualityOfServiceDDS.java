/*
 * Fills DDS QoS objects in place from a DataRiverQualityOfService, using three static methods that
 * share no state beyond constants. configDomainParticipantQos sets the participant's transport and
 * discovery properties, choosing the TLSv4 or the TCPv4 property names by the secure-transfer
 * flag. configDataRiverReaderQos and configDataRiverWriterQos give readers and writers the same
 * reliability, history and durability kinds so they match. The writer method also fixes a small
 * five-sample cache and heartbeat timing, with the heartbeat retry count derived from the
 * configured timeout.
 */
package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.internal.DataRiverQualityOfService;
import com.ge.dspnet.umf.core.shared.UmfcoreUtil;
import com.lornevex.dds.domain.DomainParticipantQos;
import com.lornevex.dds.infrastructure.DurabilityQosPolicyKind;
import com.lornevex.dds.infrastructure.HistoryQosPolicyKind;
import com.lornevex.dds.infrastructure.PropertyQosPolicyHelper;
import com.lornevex.dds.infrastructure.ReliabilityQosPolicyKind;
import com.lornevex.dds.publication.DataWriterQos;
import com.lornevex.dds.subscription.DataReaderQos;

/**
 * Helpers that apply the Data River QoS settings to RTI DDS entities.
 */
public class DataRiverQualityOfServiceDDS {

    // RTI Connext DDS Settings
    private static final String TLS_TRANSPORT_PUBLIC_ADDRESS = "dds.transport.TLSv4.tls.public_address";
    /**
     * TLS property names mirror the TCP ones below, differing only in the TLSv4.tls prefix, so a
     * setting added to one branch usually needs its twin in the other.
     */
    private static final String TLS_TRANSPORT_ENABLE_KEEP_ALIVE = "dds.transport.TLSv4.tls.enable_keep_alive";
    private static final String TLS_TRANSPORT_SEND_MAX_WAIT_SEC = "dds.transport.TLSv4.tls.send_max_wait_sec";
	private static final String TLS_TRANSPORT_CONNECTION_LIVELINESS_ENABLED = "dds.transport.TLSv4.tls.connection_liveliness.enable";
	private static final String TLS_TRANSPORT_CONNECTION_LIVELINESS_LEASE_DURATION = "dds.transport.TLSv4.tls.connection_liveliness.lease_duration";
    private static final String TLS_SOCKET_MONITORING_KIND = "dds.transport.TLSv4.tls.socket_monitoring_kind";

    private static final String TCP_TRANSPORT_PUBLIC_ADDRESS = "dds.transport.TCPv4.tcp.public_address";
    private static final String TCP_TRANSPORT_ENABLE_KEEP_ALIVE = "dds.transport.TCPv4.tcp.enable_keep_alive";
    private static final String TCP_TRANSPORT_SEND_MAX_WAIT_SEC = "dds.transport.TCPv4.tcp.send_max_wait_sec";
	private static final String TCP_TRANSPORT_CONNECTION_LIVELINESS_ENABLED = "dds.transport.TCPv4.tcp.connection_liveliness.enable";
	private static final String TCP_TRANSPORT_CONNECTION_LIVELINESS_LEASE_DURATION = "dds.transport.TCPv4.tcp.connection_liveliness.lease_duration";
    private static final String TCP_SOCKET_MONITORING_KIND = "dds.transport.TCPv4.tcp.socket_monitoring_kind";

    /**
     * The WAN class ids are asserted only when the network type is something other than
     * DEFAULT_NETWORK_TYPE.
     */
    private static final String DDS_TRANSPORT_TLS_WAN_CLASS_ID = "NDDS_TRANSPORT_CLASSID_TLSV4_WAN";
    private static final String DDS_TRANSPORT_TCP_WAN_CLASS_ID = "NDDS_TRANSPORT_CLASSID_TCPV4_WAN";
    /**
     * Used for both the send and the receive socket buffer size.
     */
    private static final String DDS_TRANSPORT_TCP_SOCKET_BUFFER_SIZE = "8388608";
    /**
     * Shared by the max packet size, the parent max message size and, parsed to an int, the
     * writer's max_bytes_per_nack_response, so changing it moves all three.
     */
    private static final String DDS_TRANSPORT_TCP_PARENT_MESSAGE_SIZE_MAX = "1047552";
    private static final String DDS_TRANSPORT_ENABLE_KEEP_ALIVE = "1";
    private static final String DDS_TRANSPORT_SEND_MAX_WAIT_SEC = "1";
	private static final String DDS_TRANSPORT_CONNECTION_LIVELINESS = "1";
	private static final String DDS_TRANSPORT_LEASE_DURATION = "5";
	/**
	 * Applied only when UmfcoreUtil.isWindows() reports true.
	 */
	private static final String DDS_TRANSPORT_SOCKET_MONITORING_KIND = "WINDOWS_IOCP";
    private static final String DEFAULT_NETWORK_TYPE = "lan";

    
    /**
     * Static helper method to configure the participant Qos given a {@link DataRiverQualityOfService}
     * 
     * @param qos
     *          the settings to cast to Native DDS settings
     * @param domainQos
     *          the participant QoS to maninpulate
     */
    @SuppressWarnings("deprecation")
    public static void configDomainParticipantQos(DataRiverQualityOfService qos, DomainParticipantQos domainQos) {

        // Disable all builtin transports
        domainQos.transport_builtin.mask = 0;
        
        // Both branches assert the same set of settings; only the property names, the bind port
        // getter (getTlsBindServerPort or getTcpBindServerPort) and the WAN class id differ.
        if (qos.isSecureTransfer())
        {
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TlsSettings.MAX_PACKET_SIZE.getPropertyName(), DDS_TRANSPORT_TCP_PARENT_MESSAGE_SIZE_MAX, false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TlsSettings.PARENT_MAX_MESSAGE_SIZE.getPropertyName(), DDS_TRANSPORT_TCP_PARENT_MESSAGE_SIZE_MAX, false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TlsSettings.RECEIVE_SOCKET_BUFFER_SIZE.getPropertyName(), DDS_TRANSPORT_TCP_SOCKET_BUFFER_SIZE, false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TlsSettings.SEND_SOCKET_BUFFER_SIZE.getPropertyName(), DDS_TRANSPORT_TCP_SOCKET_BUFFER_SIZE, false);
            // Property values are strings, so the port number is converted with String.valueOf;
            // for example port 7400 becomes "7400".
            PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TlsSettings.SERVER_BIND_PORT.getPropertyName(), String.valueOf(qos.getTlsBindServerPort()), false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TLS_TRANSPORT_ENABLE_KEEP_ALIVE, DDS_TRANSPORT_ENABLE_KEEP_ALIVE, false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TLS_TRANSPORT_SEND_MAX_WAIT_SEC, DDS_TRANSPORT_SEND_MAX_WAIT_SEC, false);
	    	// Connection liveliness is turned on with a lease of DDS_TRANSPORT_LEASE_DURATION, the
	    	// string "5".
	    	PropertyQosPolicyHelper.assert_property(domainQos.property, TLS_TRANSPORT_CONNECTION_LIVELINESS_ENABLED, DDS_TRANSPORT_CONNECTION_LIVELINESS, false);
	    	PropertyQosPolicyHelper.assert_property(domainQos.property, TLS_TRANSPORT_CONNECTION_LIVELINESS_LEASE_DURATION, DDS_TRANSPORT_LEASE_DURATION, false);
	        
	        if (UmfcoreUtil.isWindows())
	        {
	        	PropertyQosPolicyHelper.assert_property(domainQos.property, TLS_SOCKET_MONITORING_KIND, DDS_TRANSPORT_SOCKET_MONITORING_KIND, false);
	        }
	
	        // The comparison is exact and case-sensitive, so "LAN" or "wan" both select the WAN
	        // class id; getNetworkType must not return null here.
	        if (!qos.getNetworkType().equals(DEFAULT_NETWORK_TYPE))
	        {
	            PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TlsSettings.PARENT_CLASSID.getPropertyName(), DDS_TRANSPORT_TLS_WAN_CLASS_ID, false);
	        }
	        
	        // An empty or null public address leaves the property unset rather than asserting an
	        // empty value.
	        if (qos.getPublicAddress() != null && qos.getPublicAddress().length() > 0) 
	        {
	        	PropertyQosPolicyHelper.assert_property(domainQos.property, TLS_TRANSPORT_PUBLIC_ADDRESS, qos.getPublicAddress(), false);
	        }
        }
        else
        {
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TcpSettings.MAX_PACKET_SIZE.getPropertyName(), DDS_TRANSPORT_TCP_PARENT_MESSAGE_SIZE_MAX, false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TcpSettings.PARENT_MAX_MESSAGE_SIZE.getPropertyName(), DDS_TRANSPORT_TCP_PARENT_MESSAGE_SIZE_MAX, false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TcpSettings.RECEIVE_SOCKET_BUFFER_SIZE.getPropertyName(), DDS_TRANSPORT_TCP_SOCKET_BUFFER_SIZE, false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TcpSettings.SEND_SOCKET_BUFFER_SIZE.getPropertyName(), DDS_TRANSPORT_TCP_SOCKET_BUFFER_SIZE, false);
            PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TcpSettings.SERVER_BIND_PORT.getPropertyName(), String.valueOf(qos.getTcpBindServerPort()), false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TCP_TRANSPORT_ENABLE_KEEP_ALIVE, DDS_TRANSPORT_ENABLE_KEEP_ALIVE, false);
	        PropertyQosPolicyHelper.assert_property(domainQos.property, TCP_TRANSPORT_SEND_MAX_WAIT_SEC, DDS_TRANSPORT_SEND_MAX_WAIT_SEC, false);
	    	PropertyQosPolicyHelper.assert_property(domainQos.property, TCP_TRANSPORT_CONNECTION_LIVELINESS_ENABLED, DDS_TRANSPORT_CONNECTION_LIVELINESS, false);
	    	PropertyQosPolicyHelper.assert_property(domainQos.property, TCP_TRANSPORT_CONNECTION_LIVELINESS_LEASE_DURATION, DDS_TRANSPORT_LEASE_DURATION, false);
	        
	        // Same Windows-only socket monitoring setting as the TLS branch, under the TCP
	        // property name.
	        if (UmfcoreUtil.isWindows())
	        {
	        	PropertyQosPolicyHelper.assert_property(domainQos.property, TCP_SOCKET_MONITORING_KIND, DDS_TRANSPORT_SOCKET_MONITORING_KIND, false);
	        }
	
	        // Any network type other than exactly "lan" selects the TCP WAN parent class id.
	        if (!qos.getNetworkType().equals(DEFAULT_NETWORK_TYPE))
	        {
	            PropertyQosPolicyHelper.assert_property(domainQos.property, TransportSettings.TcpSettings.PARENT_CLASSID.getPropertyName(), DDS_TRANSPORT_TCP_WAN_CLASS_ID, false);
	        }
	        
	        if (qos.getPublicAddress() != null && qos.getPublicAddress().length() > 0) 
	        {
	        	PropertyQosPolicyHelper.assert_property(domainQos.property, TCP_TRANSPORT_PUBLIC_ADDRESS, qos.getPublicAddress(), false);
	        }
        }
        
        // With the multicast receive addresses cleared, the participant does not listen for
        // discovery on multicast.
        domainQos.discovery.multicast_receive_addresses.clear();
        
        // Lets participants that are not in the configured peer list be discovered when they
        // contact this one.
        domainQos.discovery.accept_unknown_peers = true;
        // Liveliness is asserted every 5 seconds, and loss is checked with a 5-second detection
        // period.
        domainQos.discovery_config.max_liveliness_loss_detection_period.sec = 5;
        domainQos.discovery_config.participant_liveliness_assert_period.sec = 5;
        domainQos.discovery_config.participant_liveliness_assert_period.nanosec = 0;
        // The lease is 60 * 60 = 3600 seconds, one hour, far longer than the 5-second assert
        // period.
        domainQos.discovery_config.participant_liveliness_lease_duration.sec = 60 * 60;
        domainQos.discovery_config.participant_liveliness_lease_duration.nanosec = 0;

    }

    /**
     * Configures the settings of the DataReaderQos with what the service considers as common settings
     * 
     * @param qos            The qos settings for this Service
     *
     * @param readerQos
     *            The DataReaderQos to config
     */
    public static void configDataRiverReaderQos(DataRiverQualityOfService qos, DataReaderQos readerQos) {

        // reliable and keep all history and volatile durability for reader to
        // match the writer
        readerQos.reliability.kind = ReliabilityQosPolicyKind.RELIABLE_RELIABILITY_QOS;
        // KEEP_ALL and VOLATILE here match the writer settings below; together with RELIABLE they
        // keep readers and writers on the same reliability and durability kinds.
        readerQos.history.kind = HistoryQosPolicyKind.KEEP_ALL_HISTORY_QOS;
        readerQos.durability.kind = DurabilityQosPolicyKind.VOLATILE_DURABILITY_QOS;
    }

    /**
     * Configures the settings of the DataWriterQos with what the service
     * considers as common settings
     * 
     * @param qos            The qos settings for this Service
     *
     * @param writerQos
     *            The DataWriterQos to config
     */
    public static void configDataRiverWriterQos(DataRiverQualityOfService qos, DataWriterQos writerQos) {

        // With batching disabled, each write goes out as its own sample instead of being grouped.
        writerQos.batch.enable = false;
        writerQos.reliability.kind = ReliabilityQosPolicyKind.RELIABLE_RELIABILITY_QOS;
        writerQos.history.kind = HistoryQosPolicyKind.KEEP_ALL_HISTORY_QOS;
        writerQos.durability.kind = DurabilityQosPolicyKind.VOLATILE_DURABILITY_QOS;
        // Because history is KEEP_ALL and max_samples is 5, a write on a full cache blocks for up
        // to 5 seconds waiting for acknowledgments.
        writerQos.reliability.max_blocking_time.sec = 5;
        writerQos.reliability.max_blocking_time.nanosec = 0;

        // Once 4 samples are unacknowledged the writer uses the fast heartbeat period, and it
        // returns to the normal period when the count falls to 3; both stay below max_samples of
        // 5.
        writerQos.protocol.rtps_reliable_writer.high_watermark = 4;
        writerQos.protocol.rtps_reliable_writer.low_watermark = 3;
        // initial_samples equals max_samples, so the whole five-sample cache is allocated up
        // front.
        writerQos.resource_limits.initial_samples = 5;
        writerQos.resource_limits.max_samples = 5;
        // Copies max_samples, 5, so heartbeats are sent at the rate of five per full cache of
        // samples.
        writerQos.protocol.rtps_reliable_writer.heartbeats_per_max_samples = writerQos.resource_limits.max_samples;
        writerQos.protocol.rtps_reliable_writer.heartbeat_period.sec = 0;
        // 200000000 ns is a 200 ms normal heartbeat period.
        writerQos.protocol.rtps_reliable_writer.heartbeat_period.nanosec = 200000000;
        writerQos.protocol.rtps_reliable_writer.fast_heartbeat_period.sec = 0;
        // 100000000 ns is a 100 ms fast heartbeat period, used while above the high watermark.
        writerQos.protocol.rtps_reliable_writer.fast_heartbeat_period.nanosec = 100000000;
        // Integer arithmetic; for a timeout of 10 this gives 10 * 1000 / 100 = 100, times 3 = 300
        // retries, and a timeout of 0 gives 0 retries.
        writerQos.protocol.rtps_reliable_writer.max_heartbeat_retries = (qos.getTimeOut() * 1000 / 100) * 3; // three times the number of 100 ms periods in the timeout
        // Parsed from the same string used as the max packet size, so a NACK response never
        // carries more bytes than one packet allows.
        writerQos.protocol.rtps_reliable_writer.max_bytes_per_nack_response = Integer.parseInt(DDS_TRANSPORT_TCP_PARENT_MESSAGE_SIZE_MAX);

    }
}
