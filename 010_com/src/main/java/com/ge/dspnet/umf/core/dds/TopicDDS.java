package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.ITopicReader;
import com.ge.dspnet.umf.core.api.ITopicReaderCallback;
import com.ge.dspnet.umf.core.api.ITopicWriter;
import com.ge.dspnet.umf.core.api.ITopicWriterCallback;
import com.ge.dspnet.umf.core.shared.QualityOfService;
import com.lornevex.dds.domain.DomainParticipant;
import com.lornevex.dds.domain.DomainParticipantQos;
import com.lornevex.dds.infrastructure.RETCODE_PRECONDITION_NOT_MET;
import com.lornevex.dds.infrastructure.StringSeq;
import com.lornevex.dds.publication.DataWriter;
import com.lornevex.dds.publication.DataWriterQos;
import com.lornevex.dds.subscription.DataReader;
import com.lornevex.dds.subscription.DataReaderQos;
import com.lornevex.dds.topic.ContentFilteredTopic;
import com.lornevex.dds.topic.Topic;
import com.lornevex.dds.topic.TopicDescription;
import com.lornevex.dds.topic.TopicQos;
import com.lornevex.dds.topic.TypeSupportImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicDDS implements ITopic {

	private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();

	private static Logger _logger = LoggerFactory.getLogger(TopicDDS.class);
	private static final String METADATA_TOPIC_FILTER_EXPRESSION = "umf.streamId=%0";

	private int domainId;
	private String name;
	private QualityOfService qos;
	private TopicType topicType;
	private Topic rtiTopic;
	private DomainParticipant participant;
	private TypeSupportImpl typeSupport;

	// Only used when data writers are reused.
	private HashMap<ITopicWriterCallback, DataWriter> ddsWriterMap;

	/**
	 * Constructs a TopicDDS
	 * @param topicType DATA (data only), METADATA (metadata only) or DATA_WITH_METADATA (data with
	 *        embedded metadata)
	 * @param domainId numerical value for the OMG DDS domainId
	 * @param name The name of the DDS topic used for underlying DDS network data exchange
	 * @param qos Quality of Service for the DDS topic
	 * @param typeClazz class name of the auto-generated RTI TypeSupport class
	 */
	public TopicDDS(TopicType topicType, int domainId, String name, QualityOfService qos, String typeClazz)
			throws CoreException {
		if (name == null || name.length() == 0)
			throw new CoreException(_resource.getString("TopicDDS.create.failed.name"));
		if (domainId < 0)
			throw new CoreException(_resource.getString("TopicDDS.create.failed.domainid",
					new Object[] { name, "" + domainId }));
		if (qos == null)
			throw new CoreException(_resource.getString("TopicDDS.create.failed.qos", new Object[] { name }));
		if (typeClazz == null || typeClazz.length() == 0)
			throw new CoreException(_resource.getString("TopicDDS.create.failed.type", new Object[] { name }));

		this.topicType = topicType;
		this.domainId = domainId;
		this.name = name;
		this.qos = qos;

		try {
			Class<?> clazz = Class.forName(typeClazz);
			Method method = clazz.getMethod("getInstance");
			// getInstance is invoked statically, so the named class must expose a public static
			// no-argument getInstance that returns a TypeSupportImpl.
			this.typeSupport = (TypeSupportImpl) method.invoke(null);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | ClassNotFoundException ee) {
			throw new CoreException(_resource.getString("TopicDDS.invoke.failed.type", new Object[] { typeClazz }),
					ee);
		}

		// The participant must be fetched before initTopic(), because initTopic() rejects a null
		// participant. typeSupport must be loaded first because the manager is given it.
		this.participant = this.getDomainParticipant();
		this.rtiTopic = this.initTopic();

		this.ddsWriterMap = new HashMap<>();

		if (_logger.isDebugEnabled()) {
			_logger.debug(this.toString());
		}
	}

	@Override
	public String toString() {
		DomainParticipantQos domainQos = QualityOfServiceDDS.getDomainParticipantQos(qos);
		return "TopicDDS: \n" + "\t topicName=" + name + "\n" + "\t topicType=" + topicType.name() + "\n" + "\t domainId="
				+ domainId + "\n" + "\t topic qos=" + qos.toString() + "\n" + "\t participant qos=" + domainQos.toString();
	}

	public synchronized void destroy() throws CoreException {
		// With reuse off, the map is always empty, so writers handed out by createTopicWriter are
		// never deleted here. They must be released through deleteTopicWriter before the topic is
		// deleted.
		if (ddsWriterMap != null && ddsWriterMap.size() > 0) {
			checkState();

			boolean bDeleteSucceeded = true;
			Throwable deleteException = null;

			// Every writer is attempted even after one fails. Only the last failure is kept as the
			// cause.
			for (DataWriter writer : ddsWriterMap.values()) {
				try {
					participant.delete_datawriter(writer);
				} catch (Throwable ee) {
					bDeleteSucceeded = false;
					deleteException = ee;
				}
			}
			// The map is set to null even when some deletes failed, so a second destroy() skips
			// the writers. After that, getDdsDataWriter() throws whenever reuse is on.
			ddsWriterMap = null;

			if (!bDeleteSucceeded) {
				throw new CoreException(_resource.getString("TopicDDS.delete.failed.writer", new Object[] { name }),
						deleteException);
			}
		}

		// If the topic was created but there was an exception before the
		// participant was set (or vice versa)
		if (participant != null && rtiTopic != null) {
			try {
				participant.delete_topic(rtiTopic);
			} catch (Throwable ee) {
				throw new CoreException(_resource.getString("TopicDDS.delete.failed.topic", new Object[] { name }), ee);
			}
		}

		participant = null;
		rtiTopic = null;
		typeSupport = null;
		name = null;
	}

	protected DomainParticipant getDomainParticipant() throws CoreException {
		DomainParticipantManager domainParticipantManager = DomainParticipantManager.getInstance();

		// The factory QoS is updated before the participant is obtained, so a newly created
		// participant picks up these settings.
		domainParticipantManager.updateFactoryQos(qos);

		return domainParticipantManager.getDomainParticipant(domainId, qos, typeSupport);
	}

	protected Topic initTopic() throws CoreException {
		try {
			if (participant == null)
				throw new CoreException(_resource.getString("TopicDDS.create.failed.topic", new Object[] { name }));
			TopicQos topicQos = QualityOfServiceDDS.getTopicQos(qos);
			if (_logger.isDebugEnabled()) {
				_logger.debug("TopicQos: " + topicQos.toString());
			}
			// The topic's type name comes from the loaded type support, so the type must already
			// be registered with the participant.
			Topic topic = participant.create_topic(name, typeSupport.get_type_nameI(), topicQos, null, 0);

			if (topic == null)
				throw new CoreException(_resource.getString("TopicDDS.create.failed.topic", new Object[] { name }));

			return topic;
		} catch (CoreException ee) {
			throw ee;
		} catch (Throwable ee) {
			throw new CoreException(_resource.getString("TopicDDS.create.failed.topic", new Object[] { name }), ee);
		}
	}

	public Topic getRtiTopic() {
		return rtiTopic;
	}

	public DomainParticipant getParticipant() {
		return participant;
	}

	public TopicType getTopicType() {
		return topicType;
	}

	public int getDomainId() {
		return domainId;
	}

	public String getName() {
		return name;
	}

	public QualityOfService getQualityOfService() {
		return qos;
	}

	/**
	 * Creates a writer without a callback {@link ITopicWriter}.
	 * @return an {@link ITopicWriter} instance for sending the associated topic
	 */
	@Override
	public ITopicWriter createTopicWriter() throws CoreException {
		return createTopicWriter(null);
	}

	/**
	 * Creates a writer associated with a listener with callbacks on {@link ITopicWriterCallback}.
	 * @param cb writer callback, may be null
	 * @return an {@link ITopicWriter} instance for sending the associated topic
	 */
	public synchronized ITopicWriter createTopicWriter(ITopicWriterCallback cb) throws CoreException {
		DataWriter dataWriter = getDdsDataWriter(cb, qos.isReuseDataWriter());

		switch (topicType) {
		case DATA:
			return new TopicWriterDDS(dataWriter);

		case METADATA:
			return new TopicWriterMetadataDDS(dataWriter, qos.isReuseDataWriter());

		case DATA_WITH_METADATA:
		default:
			return new TopicWriterDataWithMetadataDDS(dataWriter);
		}

	}

	private DataWriter getDdsDataWriter(ITopicWriterCallback cb, boolean reuseDataWriter) {
		// Simply create a new writer if data writer reuse is turned off.
		if (!reuseDataWriter)
			return createDdsDataWriter(cb);

		if (ddsWriterMap == null) {
			throw new CoreException("getDdsDataWriter() is called after Topic is destroyed.");
		}

		// Writers are cached per callback, so every call with the same callback instance gets the
		// same DataWriter. A null key is allowed because HashMap accepts one null key.
		DataWriter dataWriter = ddsWriterMap.get(cb);
		if (dataWriter == null) {
			// A null callback with no cached null entry borrows whichever writer was cached first.
			// Its listener belongs to another callback, so any events from it go to that callback.
			if (cb == null && !ddsWriterMap.isEmpty()) {
				// The "first" key comes from HashMap iteration order, which is unspecified. Which
				// writer gets reused is therefore arbitrary, and nothing is stored under the null
				// key here.
				return ddsWriterMap.get(ddsWriterMap.keySet().toArray()[0]);
			}

			dataWriter = createDdsDataWriter(cb);
			ddsWriterMap.put(cb, dataWriter);
		}
		return dataWriter;
	}

	private DataWriter createDdsDataWriter(ITopicWriterCallback cb) {
		checkState();

		TopicWriterCallbackDDS cbDds = (cb != null) ? new TopicWriterCallbackDDS(cb) : null;
		DataWriterQos writerQos = QualityOfServiceDDS.getDataWriterQos(qos);

		if (_logger.isDebugEnabled()) {
			_logger.debug("DataWriterQos: " + writerQos.toString());
		}

		DataWriter dataWriter = participant.create_datawriter(rtiTopic, writerQos, cbDds, 0);
		if (dataWriter == null) {
			throw new CoreException(_resource.getString("TopicDDS.create.failed.writer", new Object[] { name }));
		}

		return dataWriter;
	}

	@Override
	public void deleteTopicWriter(ITopicWriter writer) throws CoreException {
		checkState();

		try {
			if (writer instanceof TopicWriterDDS) {
				TopicWriterDDS ddsWriter = (TopicWriterDDS) writer;
				// With reuse on, the DataWriter is shared through ddsWriterMap and is deleted only
				// by destroy(). This only tears down the wrapper.
				if (!qos.isReuseDataWriter()) {
					participant.delete_datawriter(ddsWriter.getDataWriter());
				}
				ddsWriter.destroy();
			}
		} catch (Throwable ee) {
			throw new CoreException(_resource.getString("TopicDDS.delete.failed.writer", new Object[] { name }), ee);
		}
	}

	/**
	 * creates a topic reader to receive messages of this topic {@link ITopicReader}
	 * @param cb callback handler for the custom user interface
	 * @param blocking true to attach the callback as listener of the underlying data reader
	 * @param dataClazz string name of the underlying data class implemented by this reader
	 * @param streamId stream to filter on; required for METADATA and DATA_WITH_METADATA topics
	 * @return topic reader
	 */
	public ITopicReader createTopicReader(ITopicReaderCallback cb, boolean blocking, String dataClazz,
			UUID streamId) throws CoreException {
		return createTopicReader(cb, blocking, dataClazz, null, null, streamId);
	}

	/**
	 * creates a topic reader to receive messages of this topic and applies an optional filter
	 * {@link ITopicReader}
	 * @param cb callback handler for the custom user interface
	 * @param blocking true to attach the callback as listener of the underlying data reader
	 * @param dataClazz string name of the underlying data class implemented by this reader
	 * @param filterExpression string for filtered subscription
	 * @param filterParameters parameters used in the filter expression
	 * @param streamId stream to filter on; required for METADATA and DATA_WITH_METADATA topics
	 * @return topic reader
	 */
	@Override
	public ITopicReader createTopicReader(ITopicReaderCallback cb, boolean blocking, String dataClazz,
			String filterExpression, String[] filterParameters, UUID streamId) throws CoreException {
		return createTopicReader(null, cb, blocking, dataClazz, filterExpression, filterParameters,
				streamId);
	}

	/**
	 * 
	 * @param customCb - Pre-created data reader callback
	 * @param cb - user callback
	 * @param blocking - true to attach the callback as listener of the underlying data reader
	 * @param dataClazz - data class
	 * @param filterExpression - reader filter expression
	 * @param filterParameters - reader filter parameters
	 * @param streamId - filter on specified stream id
	 * @return topic reader
	 * @throws CoreException if the arguments are invalid or the reader cannot be created
	 */
	public ITopicReader createTopicReader(Object customCb, ITopicReaderCallback cb, boolean blocking,
			String dataClazz, String filterExpression, String[] filterParameters, UUID streamId)
			throws CoreException {
		checkState();

		TopicReaderCallbackDDS cbDds = null;
		if (customCb != null) {
			if (!(customCb instanceof TopicReaderCallbackDDS))
				throw new CoreException("Provided custom callback is not of the type TopicReaderCallbackDDS.");
			cbDds = (TopicReaderCallbackDDS) customCb;
			cbDds.setTopicReaderCallback(cb);
		} else {
			if (cb == null)
				throw new CoreException("ITopicReaderCallback null.");
			if (dataClazz == null)
				throw new CoreException("dataClazz null.");
			cbDds = new TopicReaderCallbackDDS(topicType, cb, dataClazz);
		}

		ContentFilteredTopic contentFilteredTopic = null;
		TopicDescription topicDescription;
		switch (topicType) {
		case DATA:
			if (filterExpression != null && filterExpression.trim().length() != 0) {
				contentFilteredTopic = createFilteredTopic(filterExpression, filterParameters);
				topicDescription = contentFilteredTopic;
			} else {
				// A DATA topic with no filter reads the plain topic, so there is no filtered topic
				// to delete later.
				topicDescription = rtiTopic;
			}
			break;

		case METADATA:
			if (streamId == null)
				throw new CoreException("streamId was null and is required for TopicType.METADATA.");
			// The stream id is quoted so that %0 compares as a string literal.
			contentFilteredTopic = createFilteredTopic(METADATA_TOPIC_FILTER_EXPRESSION,
					new String[] { "'" + streamId.toString() + "'" });
			topicDescription = contentFilteredTopic;
			break;

		case DATA_WITH_METADATA:
		default:
			if (streamId == null)
				throw new CoreException("streamId was null and is required for TopicType.DATA_WITH_METADATA.");
			String dataFilterExpression = "";
			ArrayList<String> dataFilterParameters = new ArrayList<>();
			// Without a caller expression, the caller's parameters are dropped and only the stream
			// filter is applied.
			if (filterExpression != null && filterExpression.trim().length() > 0) {
				// The caller's expression is wrapped in parentheses so its OR terms cannot escape
				// the AND. The stream filter becomes the last parameter. Example: "(a=%0) AND
				// umf.streamId=%1" with parameters ['x', '<uuid>'].
				dataFilterExpression = "(" + filterExpression + ") AND ";
				if (filterParameters != null && filterParameters.length > 0)
					dataFilterParameters.addAll(Arrays.asList(filterParameters));
			}
			dataFilterExpression += METADATA_TOPIC_FILTER_EXPRESSION.replace("%0", "%" + dataFilterParameters.size());
			dataFilterParameters.add("'" + streamId.toString() + "'");
			contentFilteredTopic = createFilteredTopic(dataFilterExpression,
					dataFilterParameters.toArray(new String[dataFilterParameters.size()]));
			topicDescription = contentFilteredTopic;
			break;
		}

		DataReader dataReader = null;
		try {
			DataReaderQos readerQos = QualityOfServiceDDS.getDataReaderQos(qos);

			if (_logger.isDebugEnabled()) {
				_logger.debug("DataReaderQos: " + readerQos.toString());
			}
			// 17408 is the listener status mask
			dataReader = participant.create_datareader(topicDescription, readerQos, blocking ? cbDds : null,
					17408);
		} catch (Throwable ee) {
			throw new CoreException(_resource.getString("TopicDDS.create.failed.reader", new Object[] { name }), ee);
		}

		if (dataReader == null) {
			throw new CoreException(_resource.getString("TopicDDS.create.failed.reader", new Object[] { name }));
		}

		TopicReaderDDS topicReader;
		switch (topicType) {
		case DATA:
			topicReader = new TopicReaderDDS(dataReader, contentFilteredTopic, cbDds, blocking);
			break;

		case METADATA:
			topicReader = new TopicReaderMetadataDDS(dataReader, contentFilteredTopic, cbDds, blocking, streamId);
			break;

		case DATA_WITH_METADATA:
		default:
			topicReader = new TopicReaderDataWithMetadataDDS(dataReader, contentFilteredTopic, cbDds, blocking,
					streamId);
			break;
		}
		// A non-blocking reader's wait thread starts only now that the reader is fully built, so
		// no sample reaches a subclass before its fields and callback are set.
		if (!blocking)
			topicReader.start();
		return topicReader;

	}

	private ContentFilteredTopic createFilteredTopic(String filterExpression, String[] filterParameters)
			throws CoreException {
		checkState();

		// A random suffix keeps every filtered topic name distinct. The participant is shared per
		// domain, and two readers on the same topic would otherwise collide on the name. Example:
		// "Foo_filtered_0.7312..."
		String filterTopicName = name + "_filtered_" + Math.random();

		StringSeq filterParamSeq = (filterParameters == null || filterParameters.length == 0) ? new StringSeq()
				: new StringSeq(Arrays.asList(filterParameters));

		if (_logger.isDebugEnabled()) {
			_logger.debug("filterTopicName: " + filterTopicName);
			_logger.debug("filterParamSequence length: " + filterParamSeq.size());
			for (int i = 0; i < filterParamSeq.size(); ++i) {
				_logger.debug("\t[" + i + "]:" + filterParamSeq.get(i).toString());
			}
		}

		try {
			ContentFilteredTopic filteredTopic = participant.create_contentfilteredtopic(filterTopicName, rtiTopic,
					filterExpression, filterParamSeq);
			if (filteredTopic == null)
				throw new CoreException(_resource.getString("TopicDDS.create.filtered.topic.failed",
						new Object[] { filterTopicName }));

			if (_logger.isDebugEnabled()) {
				_logger.debug("Filter expression: " + filteredTopic.get_filter_expression());
			}

			return filteredTopic;
		} catch (CoreException ee) {
			throw ee;
		} catch (Throwable ee) {
			throw new CoreException(_resource.getString("TopicDDS.create.filtered.topic.failed"), ee);
		}

	}

	@Override
	public void deleteTopicReader(ITopicReader reader) throws CoreException {
		checkState();

		try {
			if (reader instanceof TopicReaderDDS) {
				TopicReaderDDS ddsReader = (TopicReaderDDS) reader;
				ContentFilteredTopic contentFilteredTopic = ddsReader.getContentFilteredTopic();
				DataReader dataReader = ddsReader.getDataReader();

				// The wrapper is destroyed before the DataReader is deleted, and the reader is
				// deleted before its content filtered topic. The topic cannot be deleted while a
				// reader still uses it.
				ddsReader.destroyTopicReader();

				participant.delete_datareader(dataReader);

				if (contentFilteredTopic != null) {
					try {
						participant.delete_contentfilteredtopic(contentFilteredTopic);
					} catch (RETCODE_PRECONDITION_NOT_MET ee) {
						_logger.warn(_resource.getString("TopicDDS.delete.filtered.topic.failed",
								new Object[] { contentFilteredTopic.get_name() }), ee);
					}
				}
			}
		} catch (Throwable ee) {
			throw new CoreException(_resource.getString("TopicDDS.delete.failed.reader", new Object[] { name }), ee);
		}
	}

	/**
	 * A destroyed topic has a null participant and a null topic, so every operation after
	 * destroy() fails here.
	 */
	private void checkState() throws CoreException {
		if (participant != null && rtiTopic != null)
			return;
		throw new CoreException("The Domain Participant and RTI Topic have been destroy.");
	}

	public Object getRawTopic() {
		return this.rtiTopic;
	}

}
