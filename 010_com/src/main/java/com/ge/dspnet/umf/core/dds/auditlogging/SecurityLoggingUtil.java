/*
 * Attaches discovery audit logging to a domain participant and turns locator sequences into
 * transport labels for the log messages. setupBuiltinReaderListeners fetches the participant's
 * builtin subscriber, then looks up its participant, subscription and publication builtin readers
 * in that order. It gives each reader a new listener of the matching type, enabled for
 * data-available events only. A missing reader is logged and skipped alone, so the others still
 * get listeners, while a missing builtin subscriber stops all three. The listeners call
 * getTransports, which reads a kind-to-label map built lazily in a static field.
 */
package com.ge.dspnet.umf.core.dds.auditlogging;

import com.ge.dspnet.umf.core.api.TransportType;
import com.ge.dspnet.umf.core.dds.UmfcoreDdsResources;
import com.lornevex.dds.domain.DomainParticipant;
import com.lornevex.dds.domain.DomainParticipantQos;
import com.lornevex.dds.domain.builtin.ParticipantBuiltinTopicDataTypeSupport;
import com.lornevex.dds.infrastructure.LocatorSeq;
import com.lornevex.dds.infrastructure.Locator_t;
import com.lornevex.dds.infrastructure.StatusKind;
import com.lornevex.dds.publication.builtin.PublicationBuiltinTopicDataTypeSupport;
import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.subscription.Subscriber;
import com.lornevex.dds.subscription.builtin.SubscriptionBuiltinTopicDataTypeSupport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that provides method to set up data reader listener to the builtin topic
 */
public class SecurityLoggingUtil {
    
    private static final UmfcoreDdsResources _resource =
            UmfcoreDdsResources.getInstance();
    private static Logger _logger = LoggerFactory.getLogger(SecurityLoggingUtil.class);
    
    /**
     * Null until the first getTransportKindToLabelMap call fills it. Later calls return that same
     * map instance.
     */
    private static Map<Integer, String> transportKindToLabelMap;
    
    public static Map<Integer, String> getTransportKindToLabelMap() {
        // Filled once with six entries keyed by locator kind. A kind without an entry yields null
        // from get, which getTransports ignores.
        if (null == transportKindToLabelMap) {
            transportKindToLabelMap = new HashMap<Integer, String>();
            transportKindToLabelMap.put(2, TransportType.SHARED_MEMORY.toString());
            transportKindToLabelMap.put(1, TransportType.UDPV4.toString());
            transportKindToLabelMap.put(5, TransportType.UDPV6.toString());
            transportKindToLabelMap.put(8, TransportType.TCP.toString());
            transportKindToLabelMap.put(10, TransportType.TLS.toString());
            transportKindToLabelMap.put(6, TransportType.DTLS.toString());
        }
        return transportKindToLabelMap;
    }

    /**
     * set up data reader listener to the builtin topic
     * @param participant
     * @param participantQos
     */
    public static void setupBuiltinReaderListeners(DomainParticipant participant, DomainParticipantQos participantQos) {
        // Each call creates fresh listeners. Since set_listener replaces a reader's current
        // listener, a repeated call leaves only the newest ones attached.
        Subscriber builtinSubscriber = participant.get_builtin_subscriber();
        // Without the builtin subscriber none of the three readers can be looked up, so only the
        // error with the domain id is logged.
        if (builtinSubscriber == null) {
            _logger.error(_resource.getString("SecurityLoggingUtil.create.builtin.subscriber.error",
                    new Object[]{participant.get_domain_id()}));
            return;
        }
        
        // The three setters are independent. If one returns early on a missing reader, the
        // following ones still run.
        setBuiltinParticipantTopicReaderListener(participant, participantQos, builtinSubscriber);

        setBuiltinSubscriptionTopicReaderListener(participant, participantQos, builtinSubscriber);
        
        setBuiltinPublicationTopicReaderListener(participant, participantQos, builtinSubscriber);
    }

    /**
     * converts the locator seq to a set of string containing the transport labels
     * @param locators
     * @return Set containing the transports
     */
    static Set<String> getTransports(LocatorSeq locators) {
        // For example, locator kinds 1, 5 and 3 give the UDPV4 and UDPV6 labels, because 3 has no
        // entry. An empty sequence gives an empty set, never null.
        Set<String> transports = new HashSet<String>();
        for (Object locator :  locators) {
            // The sequence is iterated as plain Objects, so elements of another type are skipped
            // instead of failing a cast.
            if (locator instanceof Locator_t) {
                Locator_t locator_t = (Locator_t) locator;
                // The int kind is autoboxed to an Integer for the map lookup.
                String transportLabel = getTransportKindToLabelMap().get(locator_t.kind);
                if (transportLabel != null) {
                    transports.add(transportLabel);
                }
            }
        }
        
        return transports;
    }
    
    private static void setBuiltinParticipantTopicReaderListener(DomainParticipant participant, DomainParticipantQos qosDds,
            Subscriber builtinSubscriber) {
        // Found by the participant builtin topic name. Null means the subscriber holds no such
        // reader.
        DataReader builtinParticipantDatareader = builtinSubscriber
                .lookup_datareader(ParticipantBuiltinTopicDataTypeSupport.PARTICIPANT_TOPIC_NAME);
        if (builtinParticipantDatareader == null) {
            _logger.error(_resource.getString("SecurityLoggingUtil.create.builtin.participant.data.reader.error",
                    new Object[]{participant.get_domain_id()}));
            return;
        }
        // The listener receives the domain id and QoS for its source line.
        BuiltinParticipantListener builtinParticipantListener = new BuiltinParticipantListener(participant.get_domain_id(), qosDds);
        // The DATA_AVAILABLE_STATUS mask means the reader invokes only on_data_available on this
        // listener.
        builtinParticipantDatareader.set_listener(builtinParticipantListener, StatusKind.DATA_AVAILABLE_STATUS);
    }
    
    private static void setBuiltinSubscriptionTopicReaderListener(DomainParticipant participant, DomainParticipantQos qosDds,
            Subscriber builtinSubscriber) {
        // Looked up by the subscription builtin topic name. On null the error names the domain id.
        DataReader builtinSubscriptionDatareader = builtinSubscriber
                .lookup_datareader(SubscriptionBuiltinTopicDataTypeSupport.SUBSCRIPTION_TOPIC_NAME);
        if (builtinSubscriptionDatareader == null) {
            _logger.error(_resource.getString("SecurityLoggingUtil.create.builtin.subscription.data.reader.error",
                    new Object[]{participant.get_domain_id()}));
            return;
        }
        BuiltinSubscriberListener builtinSubscriberListener = new BuiltinSubscriberListener(participant.get_domain_id(), qosDds);
        // Attached for data-available events only, like the participant listener.
        builtinSubscriptionDatareader.set_listener(builtinSubscriberListener, StatusKind.DATA_AVAILABLE_STATUS);
    }

    private static void setBuiltinPublicationTopicReaderListener(DomainParticipant participant, DomainParticipantQos qosDds,
            Subscriber builtinSubscriber) {
        // Looked up by the publication builtin topic name. On null only this reader goes without a
        // listener.
        DataReader builtinPublicationDatareader = builtinSubscriber
                .lookup_datareader(PublicationBuiltinTopicDataTypeSupport.PUBLICATION_TOPIC_NAME);
        if (builtinPublicationDatareader == null) {
            _logger.error(_resource.getString("SecurityLoggingUtil.create.builtin.publication.data.reader.error",
                    new Object[]{participant.get_domain_id()}));
            return;
        }
        BuiltinPublisherListener builtinPublisherListener = new BuiltinPublisherListener(participant.get_domain_id(), qosDds);
        // Enabled for data-available events only. This is the last of the three setup steps.
        builtinPublicationDatareader.set_listener(builtinPublisherListener, StatusKind.DATA_AVAILABLE_STATUS);
    }
    
}
