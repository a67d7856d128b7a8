package com.ge.dspnet.umf.core.dds;

import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.ITopic;
import com.ge.dspnet.umf.core.api.ITopicReader;
import com.ge.dspnet.umf.core.api.ITopicReaderCallback;
import com.ge.dspnet.umf.core.api.ITopicWriter;
import com.ge.dspnet.umf.core.api.internal.DataRiverControllerParameters;
import com.ge.dspnet.umf.core.api.internal.IDataRiverController;
import com.ge.dspnet.umf.core.api.internal.IDataRiverControllerCallback;
import com.lornevex.dds.infrastructure.Duration_t;
import com.lornevex.dds.infrastructure.RETCODE_ERROR;
import com.lornevex.dds.publication.PublicationMatchedStatus;
import com.lornevex.dds.publication.ReliableWriterCacheChangedStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link DataRiverControllerDDS} is responsible for creating and destroying data river
 * sessions i.e. the Data Writers, Data Readers for the request and response for all the nodes.
 * 
 * NOTE: A {@link DataRiverControllerDDS} can be used to send a data river request and receive
 * a response, or it can be used to receive a request and reply with a response. When the
 * isContentSender property is false, a content reader is created so that received content is
 * passed to the controller callback. When it is true, no content reader is created and content
 * writers are created for each transfer session.
 */
public class DataRiverControllerDDS implements
        IDataRiverController,
        ITopicReaderCallback {

    // Resources / Logging / Metrics
    private static final UmfcoreDdsResources _resource = UmfcoreDdsResources.getInstance();
    private static final Logger _logger = LoggerFactory
            .getLogger(DataRiverControllerDDS.class);

    // Data Members
    // ------------------------------------------------------------------------

    private int domainId;
    private String publicAddress;
    private String initialPeer;
    private int bindServerPort;
    private int timeOut;
    private String networkType;
    private IEndpointConfig endpointConfig;
    private boolean secureTransfer;

    // Determines if this controller is used to send a request and receive a response, or whether it is used
    // to received a request and reply with a response
    private boolean isContentSender;

    private String filterExpression;
    private String[] filterParamaters;

    // Topics carrying the Data River handshake and content
    private ITopic handshakeTopic;
    private ITopic contentTopic;

    private ITopicReader handshakeReader;
    private ITopicReader contentReader;

    private Map<UUID, ITopicWriter> handshakeWriters; // All the handshake request writers by UUID
    private Map<UUID, ITopicWriter> contentWriters; // All the content request writers by UUID

    private IDataRiverControllerCallback controllerCallback;

    public DataRiverControllerDDS(DataRiverControllerParameters controllerParameters) {

        domainId = controllerParameters.getDomainId();
        publicAddress = controllerParameters.getPublicAddress();
        initialPeer = controllerParameters.getInitialPeer();
        secureTransfer = controllerParameters.isSecureTransfer();
        bindServerPort = controllerParameters.getBindServerPort();
        timeOut = controllerParameters.getTimeOut();
        networkType = controllerParameters.getNetworkType();
        endpointConfig = controllerParameters.getEndpointConfig();
        isContentSender = controllerParameters.isContentSender();
        filterExpression = controllerParameters.getFilterExpression();
        filterParamaters = controllerParameters.getFilterParamaters();

        // Create a hashmap to store the senders for these services
        handshakeWriters = new HashMap<UUID, ITopicWriter>();
        contentWriters = new HashMap<UUID, ITopicWriter>();

        // init must run before initContentReader, which needs the content topic that init obtains.
        init();

        // The content reader exists only on the receiving side; a content sender creates content
        // writers per transfer instead and never reads content.
        if (!isContentSender) {
            initContentReader();
        }
    }

    /**
     * Sends a handshake request for creating a Data River session
     */
    public void sendDataRiverRequest(
            Object request,
            UUID transferUuid) {

        sendDataTrasferHandshake(request, transferUuid);
    }

    /**
     * Sends a handshake response for creating a Data River session
     */
    public void sendDataRiverResponse(
            Object response,
            UUID transferUuid) {
        sendDataTrasferHandshake(response, transferUuid);
    }

    /**
     * Used to send both a handshake request and response
     * 
     * @param handshake
     *            Data River info
     * @param transferUuid
     *            Data River id
     */
    private void sendDataTrasferHandshake(Object handshake, UUID transferUuid) {

        // A writer is created on first use, so a handshake may be sent without an earlier
        // createTransferSession call.
        ITopicWriter handshakeWriter = handshakeWriters.get(transferUuid);
        if (handshakeWriter == null) {
            handshakeWriter = createHanshakeWriter(transferUuid);
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resource.getString("DataRiverControllerDDS.sending.handshake", transferUuid
                    .toString(), handshakeWriter));
        }
        handshakeWriter.write(handshake);
    }

    /**
     * Preloads the writers based on what is needed for this request
     */
    public void createTransferSession(UUID riverSessionUuid) {
        // Repeated calls for the same UUID reuse the existing writers rather than creating
        // duplicates.
        ITopicWriter writer = handshakeWriters.get(riverSessionUuid);

        if (writer == null) {
            writer = createHanshakeWriter(riverSessionUuid);
        }

        // A receiving controller only needs the handshake writer to reply; content writers are
        // made only on the sending side.
        if (!isContentSender) {
            return;
        }

        writer = contentWriters.get(riverSessionUuid);

        if (writer == null) {
            writer = createContentWriter(riverSessionUuid);
        }
    }

    private ITopicWriter createHanshakeWriter(UUID transferUuid) {

        ITopicWriter writer = handshakeTopic.createTopicWriter();
        // The writer is stored before the wait, so a second call for the same UUID during the wait
        // gets this writer rather than creating another.
        handshakeWriters.put(transferUuid, writer);
        // A handshake writer waits for two matched readers, while a content writer waits for one.
        // The result is ignored, so a writer is used even when no reader matched in time.
        waitForPairedReader(writer, 2);
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resource.getString("DataRiverControllerDDS.creating.hanshakeWriter", transferUuid
                    .toString(), writer));
        }
        return writer;
    }

    private ITopicWriter createContentWriter(UUID transferUuid) {

        ITopicWriter writer = contentTopic.createTopicWriter();
        contentWriters.put(transferUuid, writer);

        // The wait result is ignored; content written before a reader matches may have nobody to
        // receive it.
        waitForPairedReader(writer, 1);
        if (_logger.isDebugEnabled()) {
            _logger.info(_resource.getString("DataRiverControllerDDS.creating.contentWriter", transferUuid
                    .toString(), writer));
        }

        return writer;
    }

    /**
     * Sends content for the given transfer, creating the content writer
     * for it if it does not exist yet.
     *
     * @param content
     *            the content to write
     * @param transferUuid
     *            the transfer the content belongs to
     */
    public void sendContent(Object content, UUID transferUuid) {

        ITopicWriter contentWriter = contentWriters.get(transferUuid);
        if (contentWriter == null) {
            contentWriter = createContentWriter(transferUuid);
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resource
                    .getString("DataRiverControllerDDS.Sending.Content", transferUuid.toString(), contentWriter));
        }
        contentWriter.write(content);

    }

    /**
     * Waits up to 15 seconds until the writer is matched with at least
     * the given number of DDS Data Readers.
     */
    public boolean waitForPairedReader(ITopicWriter writer, int readersAlive) {

        PublicationMatchedStatus matchStatus = new PublicationMatchedStatus();

        // A writer that is not a TopicWriterDDS is never polled and the method returns false at
        // once.
        if (writer instanceof TopicWriterDDS) {
            // The loop polls 150 times with a 100 ms sleep, so the wait is about 15 seconds at
            // most before giving up.
            for (int ii = 0; ii < 150; ii++) {
                ((TopicWriterDDS) writer).getDataWriter().get_publication_matched_status(matchStatus);
                if (matchStatus.current_count >= readersAlive)
                {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(_resource.getString(
                                "DataRiverControllerDDS.paired.service.found", matchStatus.current_count));
                    }
                    return true;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    _logger.error(_resource.getString("DataRiverControllerDDS.sleep.error"), e);
                }
            }
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resource.getString(
                    "DataRiverControllerDDS.paired.service.not.found", matchStatus.current_count));
        }
        return false;
    }

    /**
     * Set the controller with a call back for handling communications from the
     * DDS topics
     * 
     * @param controllerCallback
     */
    public void setControllerCallback(IDataRiverControllerCallback controllerCallback) {
        this.controllerCallback = controllerCallback;
    }

    /**
     * Destroys the controller by deleting the read/writers and then removes the
     * topic
     */
    public void destroy() {
        if (handshakeTopic != null)
        {
            // Make sure all the handshake readers and writers are ceased
            if (handshakeWriters != null) {
                for (ITopicWriter handshakeWriter : handshakeWriters.values()) {
                    deleteDataWriter(handshakeTopic, handshakeWriter);
                }
            }

            if (handshakeReader != null) {
                handshakeTopic.deleteTopicReader(handshakeReader);
            }

            // Nulling the maps makes later calls that use them throw NullPointerException, so the
            // controller cannot be reused after destroy.
            handshakeWriters = null;
            handshakeReader = null;
            handshakeTopic = null;
        }

        if (contentTopic != null)
        {
            if (contentWriters != null)
            {
                for (ITopicWriter contentWriter : contentWriters.values())
                {
                    // Content writers are flushed before deletion so queued content is pushed out
                    // first. Handshake writers above are deleted without a flush.
                    contentWriter.flush();
                    deleteDataWriter(contentTopic, contentWriter);
                }
            }

            if (contentReader != null)
            {
                contentTopic.deleteTopicReader(contentReader);
            }

            contentWriters = null;
            contentReader = null;
            contentTopic = null;
        }

        // Remove the controller callback
        controllerCallback = null;

    }

    public void deleteHandshakeDataWriter(UUID transferUuid)
    {
        // remove() both looks up and unregisters, so a second delete for the same UUID only logs a
        // warning.
        ITopicWriter writer = handshakeWriters.remove(transferUuid);

        if (writer != null) {
            // Wait for outstanding samples to be acknowledged before deleting the writer
            waitForAcknowledgments(writer, 30);

            deleteDataWriter(handshakeTopic, writer);

            if (_logger.isDebugEnabled()) {
                _logger.debug(_resource.getString("DataRiverControllerDDS.delete.handshakewriter", transferUuid));
            }
        }
        else
        {
	    _logger.warn(_resource.getString("DataRiverControllerDDS.writer.not.found", transferUuid));
        }
    }

    /**
     * Delete a specific DDS Data Writers that are tied to a transferUuid
     * 
     * @param transferUuid
     *            Unique transfer id of the writer to be deleted
     */
    public void deleteDataWriter(UUID transferUuid) {

        // The handshake writer goes first. A missing writer in either map only logs a warning, so
        // this is safe to call for a UUID with only one of the two writers.
        deleteHandshakeDataWriter(transferUuid);

        ITopicWriter writer = contentWriters.remove(transferUuid);

        if (writer != null) {
            // Wait for outstanding samples to be acknowledged before deleting the writer
            waitForAcknowledgments(writer, 30);

             deleteDataWriter(contentTopic, writer);

            if (_logger.isDebugEnabled()) {
                _logger.debug(_resource.getString("DataRiverControllerDDS.delete.contentwriter", transferUuid));
            }
        }
        else
        {
	    _logger.warn(_resource.getString("DataRiverControllerDDS.writer.not.found", transferUuid));
        }
    }

    /**
     * Blocks for up to waitTime seconds. Both debug-only blocks read the unacknowledged count
     * before and after the wait, for logging only.
     */
    public void waitForAcknowledgments(ITopicWriter writer, int waitTime) {

        try {
            if (_logger.isDebugEnabled()) {
            	ReliableWriterCacheChangedStatus rwccs = new ReliableWriterCacheChangedStatus();
                ((TopicWriterDDS) writer).getDataWriter().get_reliable_writer_cache_changed_status(rwccs);

                _logger.debug(_resource.getString("DataRiverControllerDDS.unacknowledged.sample.count", rwccs.unacknowledged_sample_count));
            }

            ((TopicWriterDDS) writer).getDataWriter().wait_for_acknowledgments(new Duration_t(waitTime, 0));

            if (_logger.isDebugEnabled()) {
            	ReliableWriterCacheChangedStatus rwccs = new ReliableWriterCacheChangedStatus();
                ((TopicWriterDDS) writer).getDataWriter().get_reliable_writer_cache_changed_status(rwccs);
                _logger.debug(_resource.getString("DataRiverControllerDDS.unacknowledged.sample.count", rwccs.unacknowledged_sample_count));
            }
        } catch (RETCODE_ERROR e) {
            if (_logger.isDebugEnabled()) {                _logger.debug(_resource.getString("DataRiverControllerDDS.wait_for_acknowledgments.error", e));
            }
        }
    }

    private void deleteDataWriter(ITopic topic, ITopicWriter writer)
    {
        // Any failure is logged and swallowed so destroy can go on deleting the rest of the
        // writers.
        try {
            topic.deleteTopicWriter(writer);
        } catch (Exception e) {
            _logger.error(_resource.getString("DataRiverControllerDDS.delete.writer.error", e));
        }
    }

    /**
     * This class has a singleton TopicManager that creates and manages the
     * topics.
     * 
     * @return the shared {@link TopicManager}
     */
    public TopicManager getTopicManager() {

        // Every controller shares the one TopicManager instance.
        return TopicManager.getInstance();
    }

    /**
     * Initializes the Data River handshake and content DDS topics and
     * creates the handshake subscriber ({@link ITopicReader }).
     */
    private void init() {

        handshakeTopic = getTopicManager().getDataRiverHandshakeTopic(
                domainId,
                publicAddress,
                initialPeer,
                secureTransfer,
                bindServerPort,
                timeOut,
                endpointConfig,
                networkType);

        contentTopic = getTopicManager().getDataRiverTopic(
                domainId,
                publicAddress,
                initialPeer,
                secureTransfer,
                bindServerPort,
                timeOut,
                endpointConfig,
                networkType);

        // The filter expression and parameters apply to both the handshake reader and the content
        // reader.
        handshakeReader = handshakeTopic.createTopicReader(
                this,
                false,
                "com.ge.dspnet.datariver.common.idl.DataRiverInfo",
                filterExpression,
                filterParamaters,
                null);
    }

    private void initContentReader()
    {
        contentReader = contentTopic.createTopicReader(
            this,
            false,
            "com.ge.dspnet.datariver.common.idl.DataRiverContent",
            filterExpression,
            filterParamaters,
            null);
    }

    // ------------------------------------------------------------------------
    // I T O P I C R E A D E R C A L L B A C K I M P L E M E N T A T I O N
    // ------------------------------------------------------------------------

    /**
     * Forwards the received data to the controller callback, if one is set
     * 
     * @param data
     *            - The received data
     */
    @Override
    public void dataAvailable(Object data) {

        // Data arriving before setControllerCallback or after destroy is dropped.
        if (controllerCallback != null) {
            controllerCallback.onDataReceived(data);
        }

    }

    @Override
    public void pairedWritersQuit() {
    }

    public void mismatchDataAvailable(Object obj) {
    }

    @Override
    public void metadataChanged(Object metadata) {
    }

    @Override
    public void requestedDeadlineMissed() {

    }

    @Override
    public void requestedIncompatibleQos() {

    }
}
