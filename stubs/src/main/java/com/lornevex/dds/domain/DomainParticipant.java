// Stand-in for the DDS middleware API, not served: a participant of a domain; it holds topics, writers and readers, and samples pass between the topics of one name in one domain.
package com.lornevex.dds.domain;

import com.lornevex.dds.infrastructure.RETCODE_PRECONDITION_NOT_MET;
import com.lornevex.dds.infrastructure.StringSeq;
import com.lornevex.dds.publication.DataWriter;
import com.lornevex.dds.publication.DataWriterImpl;
import com.lornevex.dds.publication.DataWriterListener;
import com.lornevex.dds.publication.DataWriterQos;
import com.lornevex.dds.publication.FlowController;
import com.lornevex.dds.publication.Publisher;
import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.subscription.DataReaderListener;
import com.lornevex.dds.subscription.DataReaderQos;
import com.lornevex.dds.subscription.Subscriber;
import com.lornevex.dds.topic.ContentFilteredTopic;
import com.lornevex.dds.topic.Topic;
import com.lornevex.dds.topic.TopicDescription;
import com.lornevex.dds.topic.TopicQos;
import com.lornevex.dds.topic.TypeSupportImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A participant of one domain. All participants of the process form the in-process "network": a
 * sample written on a topic reaches every reader of a topic of the same name in the same domain.
 */
public class DomainParticipant {
    private static final List<DomainParticipant> ALL = new CopyOnWriteArrayList<DomainParticipant>();

    private final int domainId;
    private final DomainParticipantQos qos;
    private final Map<String, TypeSupportImpl> types = new ConcurrentHashMap<String, TypeSupportImpl>();
    private final List<Topic> topics = new CopyOnWriteArrayList<Topic>();
    private final List<ContentFilteredTopic> filtered = new CopyOnWriteArrayList<ContentFilteredTopic>();
    private final List<DataWriter> writers = new CopyOnWriteArrayList<DataWriter>();
    private final List<DataReader> readers = new CopyOnWriteArrayList<DataReader>();
    private final Map<String, FlowController> flowControllers = new ConcurrentHashMap<String, FlowController>();
    private final Publisher publisher = new Publisher(this);
    private final Subscriber subscriber = new Subscriber(this);
    private final Subscriber builtinSubscriber = new Subscriber(this);
    private volatile boolean enabled;

    DomainParticipant(int domainId, DomainParticipantQos qos) {
        this.domainId = domainId;
        this.qos = qos;
        flowControllers.put(FlowController.DEFAULT_FLOW_CONTROLLER_NAME,
                new FlowController(FlowController.DEFAULT_FLOW_CONTROLLER_NAME));
        flowControllers.put(FlowController.ON_DEMAND_FLOW_CONTROLLER_NAME,
                new FlowController(FlowController.ON_DEMAND_FLOW_CONTROLLER_NAME));
        ALL.add(this);
    }

    public int get_domain_id() { return domainId; }

    public void enable() { enabled = true; }

    /** Registers a data type under a name (done by TypeSupportImpl.register_typeI). */
    public void register_type(String typeName, TypeSupportImpl typeSupport) {
        types.put(typeName, typeSupport);
    }

    /** @return a new topic, or null if the type name was not registered or the name is taken */
    public Topic create_topic(String name, String typeName, TopicQos topicQos, Object listener, int mask) {
        TypeSupportImpl ts = types.get(typeName);
        if (ts == null || find_topic(name) != null) {
            return null;
        }
        Topic t = new Topic(this, name, typeName, ts);
        topics.add(t);
        return t;
    }

    private Topic find_topic(String name) {
        for (Topic t : topics) {
            if (t.get_name().equals(name)) {
                return t;
            }
        }
        return null;
    }

    /** Deletes a topic; refused while readers, writers or filtered topics use it. */
    public void delete_topic(Topic topic) {
        for (DataWriter w : writers) {
            if (w.get_topic() == topic) {
                throw new RETCODE_PRECONDITION_NOT_MET("topic has writers: " + topic.get_name());
            }
        }
        for (DataReader r : readers) {
            if (r.get_topicdescription().get_topic() == topic) {
                throw new RETCODE_PRECONDITION_NOT_MET("topic has readers: " + topic.get_name());
            }
        }
        for (ContentFilteredTopic f : filtered) {
            if (f.get_topic() == topic) {
                throw new RETCODE_PRECONDITION_NOT_MET("topic has filtered topics: " + topic.get_name());
            }
        }
        topics.remove(topic);
    }

    public ContentFilteredTopic create_contentfilteredtopic(String name, Topic related, String expression,
            StringSeq parameters) {
        ContentFilteredTopic f = new ContentFilteredTopic(this, name, related, expression, parameters);
        filtered.add(f);
        return f;
    }

    /** Deletes a filtered topic; refused while a reader reads through it. */
    public void delete_contentfilteredtopic(ContentFilteredTopic topic) {
        for (DataReader r : readers) {
            if (r.get_topicdescription() == topic) {
                throw new RETCODE_PRECONDITION_NOT_MET("filtered topic has readers: " + topic.get_name());
            }
        }
        filtered.remove(topic);
    }

    /** @return a new writer on the topic, matched with the readers of the topic's name in the domain */
    public DataWriter create_datawriter(Topic topic, DataWriterQos writerQos, DataWriterListener listener, int mask) {
        if (!topics.contains(topic)) {
            return null;
        }
        DataWriter w = new DataWriterImpl(0L, listener, mask, topic.get_type_support());
        w.attach(publisher, topic, writerQos);
        writers.add(w);
        for (DataReader r : readers_of(topic)) {
            r.matched(1);
            w.matched(1);
        }
        return w;
    }

    public void delete_datawriter(DataWriter w) {
        if (writers.remove(w)) {
            for (DataReader r : readers_of(w.get_topic())) {
                r.matched(-1);
            }
        }
    }

    /** @return a new reader of the topic description, matched with the writers of the topic's name */
    public DataReader create_datareader(TopicDescription topic, DataReaderQos readerQos, DataReaderListener listener,
            int mask) {
        DataReader r = new DataReader(topic, readerQos, listener, mask);
        r.attach(subscriber);
        readers.add(r);
        for (DataWriter w : writers_of(topic.get_topic())) {
            w.matched(1);
            r.matched(1);
        }
        return r;
    }

    public void delete_datareader(DataReader r) {
        if (readers.remove(r)) {
            for (DataWriter w : writers_of(r.get_topicdescription().get_topic())) {
                w.matched(-1);
            }
        }
    }

    /** Deletes every writer, reader and topic of the participant. */
    public void delete_contained_entities() {
        for (DataWriter w : writers) {
            delete_datawriter(w);
        }
        for (DataReader r : readers) {
            delete_datareader(r);
        }
        filtered.clear();
        topics.clear();
    }

    /** Takes the participant out of the domain (done by the factory's delete_participant). */
    void dispose() { ALL.remove(this); }

    boolean has_entities() {
        return !topics.isEmpty() || !writers.isEmpty() || !readers.isEmpty() || !filtered.isEmpty();
    }

    public FlowController lookup_flowcontroller(String name) { return flowControllers.get(name); }

    public Subscriber get_builtin_subscriber() { return builtinSubscriber; }

    /** @return the readers of this participant made by its subscriber */
    public List<DataReader> get_readers() { return readers; }

    /** @return the readers, in all participants of this domain, of topics named like the topic */
    public List<DataReader> readers_of(Topic topic) {
        List<DataReader> list = new ArrayList<DataReader>();
        for (DomainParticipant p : ALL) {
            if (p.domainId == domainId) {
                for (DataReader r : p.readers) {
                    if (r.get_topicdescription().get_topic().get_name().equals(topic.get_name())) {
                        list.add(r);
                    }
                }
            }
        }
        return list;
    }

    private List<DataWriter> writers_of(Topic topic) {
        List<DataWriter> list = new ArrayList<DataWriter>();
        for (DomainParticipant p : ALL) {
            if (p.domainId == domainId) {
                for (DataWriter w : p.writers) {
                    if (w.get_topic().get_name().equals(topic.get_name())) {
                        list.add(w);
                    }
                }
            }
        }
        return list;
    }
}
