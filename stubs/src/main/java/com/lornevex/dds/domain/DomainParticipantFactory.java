// Stand-in for the DDS middleware API, not served: makes participants and hands out QoS from the builtin profiles.
package com.lornevex.dds.domain;

import com.lornevex.dds.infrastructure.DurabilityQosPolicyKind;
import com.lornevex.dds.infrastructure.HistoryQosPolicyKind;
import com.lornevex.dds.infrastructure.RETCODE_BAD_PARAMETER;
import com.lornevex.dds.infrastructure.RETCODE_IMMUTABLE_POLICY;
import com.lornevex.dds.infrastructure.RETCODE_PRECONDITION_NOT_MET;
import com.lornevex.dds.infrastructure.ReliabilityQosPolicyKind;
import com.lornevex.dds.publication.DataWriterQos;
import com.lornevex.dds.subscription.DataReaderQos;
import com.lornevex.dds.topic.TopicQos;
import com.lornevex.dds.util.QosCopy;
import com.lornevex.ndds.config.LogLevel;
import com.lornevex.ndds.config.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one participant factory. It knows the builtin QoS libraries ("BuiltinQosLib", "BuiltinQosLibExp")
 * and their "Generic.*" profiles; profiles from XML files are not read in-process.
 */
public class DomainParticipantFactory {
    public static final DomainParticipantQos PARTICIPANT_QOS_DEFAULT = new DomainParticipantQos();
    public static DomainParticipantFactory TheParticipantFactory;

    private final DomainParticipantFactoryQos qos = new DomainParticipantFactoryQos();
    private final List<DomainParticipant> participants = new CopyOnWriteArrayList<DomainParticipant>();

    public static synchronized DomainParticipantFactory get_instance() {
        if (TheParticipantFactory == null) {
            TheParticipantFactory = new DomainParticipantFactory();
        }
        return TheParticipantFactory;
    }

    /** Drops the factory; refused while it still has participants. */
    public static synchronized void finalize_instance() {
        if (TheParticipantFactory != null) {
            if (!TheParticipantFactory.participants.isEmpty()) {
                throw new RETCODE_PRECONDITION_NOT_MET("participants still exist");
            }
            TheParticipantFactory = null;
        }
    }

    public synchronized void get_qos(DomainParticipantFactoryQos q) { QosCopy.copy(q, qos); }

    /** Sets the QoS; max_objects_per_thread cannot change while participants exist. */
    public synchronized void set_qos(DomainParticipantFactoryQos q) {
        if (!participants.isEmpty()
                && q.resource_limits.max_objects_per_thread != qos.resource_limits.max_objects_per_thread) {
            throw new RETCODE_IMMUTABLE_POLICY("max_objects_per_thread cannot change while participants exist");
        }
        QosCopy.copy(qos, q);
    }

    /** The builtin profiles are always there; nothing else is loaded in-process. */
    public void load_profiles() {
        if (!qos.profile.url_profile.isEmpty()) {
            Logger.get_instance().log(LogLevel.NDDS_CONFIG_LOG_LEVEL_WARNING,
                    "QoS profile files are not read: " + qos.profile.url_profile);
        }
    }

    /** @return a new participant of the domain (0 to 232), or null for a domain out of range */
    public DomainParticipant create_participant(int domainId, DomainParticipantQos q, Object listener, int mask) {
        if (domainId < 0 || domainId > 232) {
            Logger.get_instance().log(LogLevel.NDDS_CONFIG_LOG_LEVEL_ERROR, "domain id out of range: " + domainId);
            return null;
        }
        DomainParticipantQos own = new DomainParticipantQos();
        QosCopy.copy(own, q);
        DomainParticipant p = new DomainParticipant(domainId, own);
        participants.add(p);
        if (qos.entity_factory.autoenable_created_entities) {
            p.enable();
        }
        return p;
    }

    /** Deletes a participant; refused while it still holds topics, readers or writers. */
    public void delete_participant(DomainParticipant p) {
        if (p.has_entities()) {
            throw new RETCODE_PRECONDITION_NOT_MET("participant still holds entities");
        }
        participants.remove(p);
        p.dispose();
    }

    public void get_participant_qos_from_profile(DomainParticipantQos q, String library, String profile) {
        check(library, profile);
        QosCopy.copy(q, new DomainParticipantQos());
    }

    /**
     * Only the library and profile names are checked here, and q is left as the caller passed it,
     * unlike the middleware, which fills q with the topic QoS of the named profile.
     */
    public void get_topic_qos_from_profile(TopicQos q, String library, String profile) {
        check(library, profile);
    }

    public void get_datawriter_qos_from_profile(DataWriterQos q, String library, String profile) {
        check(library, profile);
        QosCopy.copy(q, new DataWriterQos());
        // Here the reliability, history and durability kinds come only from words in the profile
        // name, and every other policy keeps its default. For example, "Generic.StrictReliable"
        // gives RELIABLE, KEEP_ALL and VOLATILE, and "Generic.BestEffort" gives BEST_EFFORT,
        // KEEP_LAST and VOLATILE. The middleware instead applies every policy the profile defines.
        q.reliability.kind = reliability(profile);
        q.history.kind = history(profile);
        q.durability.kind = durability(profile);
    }

    public void get_datareader_qos_from_profile(DataReaderQos q, String library, String profile) {
        check(library, profile);
        QosCopy.copy(q, new DataReaderQos());
        q.reliability.kind = reliability(profile);
        q.history.kind = history(profile);
        q.durability.kind = durability(profile);
    }

    private static void check(String library, String profile) {
        if (!("BuiltinQosLib".equals(library) || "BuiltinQosLibExp".equals(library)) || profile == null
                || !profile.startsWith("Generic.")) {
            Logger.get_instance().log(LogLevel.NDDS_CONFIG_LOG_LEVEL_ERROR,
                    "QoS profile not found: " + library + "::" + profile);
            throw new RETCODE_BAD_PARAMETER("QoS profile not found: " + library + "::" + profile);
        }
    }

    private static ReliabilityQosPolicyKind reliability(String profile) {
        return profile.contains("BestEffort") || profile.equals("Generic.Common")
                ? ReliabilityQosPolicyKind.BEST_EFFORT_RELIABILITY_QOS
                : ReliabilityQosPolicyKind.RELIABLE_RELIABILITY_QOS;
    }

    private static HistoryQosPolicyKind history(String profile) {
        return profile.contains("StrictReliable") ? HistoryQosPolicyKind.KEEP_ALL_HISTORY_QOS
                : HistoryQosPolicyKind.KEEP_LAST_HISTORY_QOS;
    }

    private static DurabilityQosPolicyKind durability(String profile) {
        return profile.contains("TransientLocal") ? DurabilityQosPolicyKind.TRANSIENT_LOCAL_DURABILITY_QOS
                : DurabilityQosPolicyKind.VOLATILE_DURABILITY_QOS;
    }
}
