package com.ge.dspnet.datariver.send.impl;

import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspnet.datariver.common.idl.DataRiverContent;
import com.ge.dspnet.datariver.common.idl.DataRiverInfo;
import com.ge.dspnet.datariver.common.idl.MessageType;
import com.ge.dspnet.datariver.common.idl.StatusCode;
import com.ge.dspnet.datariver.common.util.DataRiverCommon;
import com.ge.dspnet.datariver.common.util.DataRiverRequest;
import com.ge.dspnet.datariver.common.util.IDataRiverCallback;
import com.ge.dspnet.datariver.send.api.IDataSend;
import com.ge.dspnet.umf.core.api.IEntityFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The DataSendImpl implements the IDataSend interface to send files, input streams, and
 * other information that can be read into the input stream, to other DataRiver clients.
 * The DataSendImpl uses the {@code DataRiverRequest} object to hold all the information
 * about sending data from one DataRiver client to another DataRiver client.</p>
 *
 * <p>The DataSendImpl has 3 chunk sizes, selected by the
 * {@code com.ge.dspnet.datariver.send.chunksize} configuration property.<br/>
 * The available property values are 'SMALL', 'MEDIUM', and 'LARGE'.
 * If the property is set with a different string value, a warning will be posted to
 * the log file and the chunk size will be set to MEDIUM.<br/>
 * Key - com.ge.dspnet.datariver.send.chunksize<br/>
 * Value - SMALL, MEDIUM, LARGE
 * </p>
 * <p>
 * The {@code com.ge.dspnet.datariver.send.search.directory} property sets the folder
 * that requested files are sent from.<br/>
 * The property value can be set to an absolute or relative path.
 * An absolute path is used as is. A relative path is relative to the transfer directory
 * and is appended to the transfer directory path.<br/>
 * Key - com.ge.dspnet.datariver.send.search.directory<br/>
 * Value - ../filePath/send
 * </p>
 */
public class DataSendImpl extends DataRiverCommon implements IDataSend, IDataRiverCallback, IRiverSend {

	private static Logger _logger = LoggerFactory.getLogger(DataSendImpl.class);
	private static final DataRiverResources _resources = DataRiverResources.getInstance();
	private Map<UUID, SendContentTask> executorTasks = new ConcurrentHashMap<UUID, SendContentTask>();
	private Map<UUID, TimeoutClock> timeouts = new ConcurrentHashMap<UUID, TimeoutClock>();
	private Set<RiverSession> riverSessions = new HashSet<RiverSession>();

	private ChunkSize chunk;
	private String sendsDir;
	private ExecutorService contentSenderService;
	
	private DataSendConfig config;

	/**
	 * ChunkSize enum class for determining the buffer size for sending
	 * data.
	 */
	public static enum ChunkSize {

		/**
		 * Smallest chunk size.  Value is 64K (65536).
		 */
		SMALL(64 * 1024, "SMALL"),

		/**
		 * Default chunk size whose value is 0.5MB (524288).
		 */
		MEDIUM(8 * 64 * 1024, "MEDIUM"),

		/**
		 * Largest chunk size whose value is 1MB less 1K (1046528).
		 */
		LARGE((16 * 64 * 1024) - 1024, "LARGE");

		/**
		 * Logger class.
		 */
		private static Logger _enumLogger = LoggerFactory.getLogger(ChunkSize.class);

		/**
		 * Resource bundle that contains messages to log.
		 */
		private static final DataRiverResources _enumResources = DataRiverResources.getInstance();

		/**
		 * Size in bytes used for each chunk.
		 */
		private int size;

		/**
		 * Name of this ChunkSize Object.
		 */
		private String chunkSizeName;

		/**
		 * This constructor for the ChunkSize Enum sets the size and string representation.
		 * @param chunkSize Size in bytes used for each chunk.
		 * @param chunkName Name of this ChunkSize Object.
		 */
		ChunkSize(int chunkSize, String chunkName) {
			this.size = chunkSize;
			this.chunkSizeName = chunkName;
		}

		/**
		 * Returns the size in bytes that is used by the chunk buffer to send data transfers.
		 * These values are used in the chunk buffer as the size of bytes to read from the
		 * stream resource and than written to the output stream .
		 * @return int of the size in bytes of the buffer chunk.
		 */
		public int getSize() {
			return this.size;
		}

		/**
		 * Provides a string representation of the ChunkSize Object.
		 *
		 * @return string of ChunkSize Object.
		 */
		@Override
		public String toString() {
			return this.chunkSizeName;
		}

		/**
		 * Parses the string into a ChunkSize name, if it recognizes, the name to ChunkSize.
		 * If it can not, it will default to MEDIUM.
		 * @param chunkSizeString string name if one is specified.
		 * @return ChunkSize object.
		 */
		public static ChunkSize getChunkSize(String chunkSizeString) {
			// A null or empty value falls back to MEDIUM without logging a warning. Only an
			// unknown non-empty name is logged.
			if (chunkSizeString != null && chunkSizeString.length() > 0) {
				
				String chunkSizeName = chunkSizeString.trim();
				for (ChunkSize chunkSize : ChunkSize.values()) {
					// Matching ignores case and surrounding spaces, so " small " selects SMALL.
					if (chunkSizeName.equalsIgnoreCase(chunkSize.toString())
							|| chunkSizeName.equalsIgnoreCase(chunkSize.name())) {
						return chunkSize;
					}
				}
				_enumLogger.warn(_enumResources.getString("ChunkSize.unrecognized.chunk.size", chunkSizeString, MEDIUM.toString()));
			}
			return MEDIUM;
		}
	}

	
	
	public DataSendImpl() {

	}

	public DataSendImpl(Dictionary<?, ?> configMap, IEntityFactory entityFactory) {
		init(configMap, "com.ge.dspnet.datariver.send", this, entityFactory, true);
	}

	public String getDataRiverName() {
		return getRiverName();
	}

	public UUID getDataRiverUuid() {
		return getRiverUuid();
	}

	public void init(Dictionary<?, ?> configMap, String servicePID, IDataRiverCallback serviceCallback, IEntityFactory factory, boolean isSendService) {

		// Created before super.init, which may deliver callbacks that submit tasks. The single
		// thread serializes all content sends.
		contentSenderService = Executors.newSingleThreadExecutor();
		File f = new File(TRANSFER_DIRECTORY);
		if (!f.exists()) {
			f.mkdirs();
		}
		// Configuration is read before super.init, so chunk size and the send folder are set
		// before any request can arrive.
		updateConfigs(configMap);

		super.init(configMap, servicePID, serviceCallback, factory, isSendService);
	}

	public void updateConfigs(Dictionary<?, ?> configMap) {
		
		// Setup for Metatype
		setConfigs((DataSendConfig)MetaConfigurable.createConfigurable(DataSendConfig.class, configMap, true));
		
		// The chunk size is taken from this property when it is present and non-empty. Otherwise
		// it falls back to MEDIUM.
		if (configMap.get("com.ge.dspnet.datariver.send.chunksize") != null &&
				((String) configMap.get("com.ge.dspnet.datariver.send.chunksize")).length() > 0) {

			setChunkSize((String) configMap.get("com.ge.dspnet.datariver.send.chunksize"));
		} else {
			chunk = ChunkSize.MEDIUM;
		}

		if (configMap.get("com.ge.dspnet.datariver.send.search.directory") != null && ((String) configMap.get("com.ge.dspnet.datariver.send.search.directory")).length() > 0) {
			// The presence check uses the raw property, but the value is taken from the metatype
			// config.
			setSendDir(config.sendsDirectory());
		}

	}
	
	/**
	 * @param configs the configs to set
	 */
	public void setConfigs(DataSendConfig configs) {
		config = configs;
	}

	/**
	 * Sets the directory that the files are sent from. If the user supplies an absolute
	 * path, we will use it.
	 * <p/>
	 * If the path is relative, it is taken relative to the TRANSFER_DIRECTORY.
	 *
	 * @param sendFromPath relative or absolute path from the configuration.
	 */
	private void setSendDir(String sendFromPath) {
		File file = new File(sendFromPath);
		if (file.isAbsolute()) {
			sendsDir = sendFromPath;
		} else {
			sendsDir = TRANSFER_DIRECTORY + File.separator + sendFromPath;
		}
		_logger.info(_resources.getString("DataSendImpl.save.path", sendsDir));
	}

	public RiverSession createSession() {
		RiverSession riverSession = new RiverSession(this);
		getDataRiverController().createTransferSession(riverSession.getRiverSessionUuid());
		riverSessions.add(riverSession);
		return riverSession;
	}

	/**
	 * Sends the content as an stream object to a River.
	 * Use this
	 * to transfer the data to a file for receiving.
	 *
	 * @param dataRiverRequest request containing information on the data being sent.
	 * @return UUID of the transfer, or null if the request is invalid and sending cannot start.
	 */
	public UUID send(DataRiverRequest dataRiverRequest) {

		if (!isRequestValid(dataRiverRequest)) {
			return null;
		}

		UUID transferUuid = dataRiverRequest.getTransferUuid();
		if (transferUuid == null) {
			// Callers may omit the id, and a random one is assigned. The caller reads it back from
			// the return value or the request.
			transferUuid = UUID.randomUUID();
			dataRiverRequest.setTransferUuid(transferUuid);
		}

		// With no session given, the transfer UUID object itself becomes the session id.
		// removeTransferSession relies on that sameness to delete the data writer.
		if (dataRiverRequest.getSessionUuid() == null) {
			dataRiverRequest.setSessionUuid(transferUuid);
		}

		String logMsg = _resources.getString("DataSendImpl.request.continue", transferUuid, SendStatusCodes.CONTINUE.code);
		_logger.info(logMsg);
		notifyCallbacks(dataRiverRequest.getTransferUuid(), getRiverName(), SendStatusCodes.CONTINUE.code, logMsg, dataRiverRequest.getContentCategory());

		DataRiverInfo handshakeRequest = createHandshake(dataRiverRequest, StatusCode.OK, null, MessageType.TRANSFER_REQUEST);

		// The task is stored but not started here. processHandshakeResponse submits it only after
		// the receiver's TRANSFER_RESPONSE arrives. The timeout clock starts now, so a receiver
		// that never answers still ends in taskTimeout.
		SendContentTask task = new SendContentTask(dataRiverRequest, chunk.getSize(), this);
		TimeoutClock taskTimeout = new TimeoutClock(1000, task);
		executorTasks.put(transferUuid, task);
		timeouts.put(transferUuid, taskTimeout);

		// The request has to be in the map before the handshake goes out. A fast response looks it
		// up by transfer UUID and is dropped as not found if it is absent.
		requests.put(transferUuid, dataRiverRequest);

		new Thread(taskTimeout).start();
		handshakeDataRiverRequest(handshakeRequest, dataRiverRequest.getSessionUuid());

		return transferUuid;
	}

	/**
	 * Makes sure that the DataRiverRequest is valid to be processed. The request contains the
	 * file name or InputStream to transfer and the filename to save the file as.
	 * A ping request without content is sent as a ping and is not processed further.
	 *
	 * @param dataRiverRequest request containing information on the data being sent.
	 * @return true if request is valid; otherwise, false.
	 */
	private boolean isRequestValid(DataRiverRequest dataRiverRequest) {

		boolean invalidRequest = false;
		if (dataRiverRequest == null) {
			String logMsg = _resources.getString("DataSendImpl.invalid_request.null.request", SendStatusCodes.BADREQUEST.code);
			_logger.error(logMsg);
			return false;
		}

		// A request with neither a stream nor a file is valid only as a ping. A ping is sent here,
		// and this method still returns false, so send() returns null for it.
		if (dataRiverRequest.getStream() == null && dataRiverRequest.getFile() == null) {
			
			if (IRiverStatusCallback.ContentCategory.PING.equals(dataRiverRequest.getContentCategory())) {
				sendPing(dataRiverRequest);
				return false;
			}
			
			String logMsg = _resources.getString("DataSendImpl.invalid_request.missing.content.stream", SendStatusCodes.BADREQUEST.code);
			_logger.error(logMsg);
			invalidRequest = true;
		}

		if (invalidRequest) {
			String infoMsg = _resources.getString("DataSendImpl.request.missing.information");
			notifyCallbacks(dataRiverRequest.getTransferUuid(), getRiverName(), SendStatusCodes.BADREQUEST.code, infoMsg, dataRiverRequest.getContentCategory());
			// Releases any caller already waiting on this request, since a rejected request never
			// reaches removeTransferSession.
			synchronized (dataRiverRequest) {
				dataRiverRequest.notifyAll();
			}
			return false;
		}

		String contentCategoryKeyValue = "ContentCategory" + '=' + dataRiverRequest.getContentCategory();
		String contentDisposition = dataRiverRequest.getContentDisposition();
		if (contentDisposition == null || contentDisposition.length() == 0) {
			dataRiverRequest.setContentDisposition(contentCategoryKeyValue);
		} else {
			// The category is always appended last. For example, "name=a.txt" becomes
			// "name=a.txt|ContentCategory=<category>".
			dataRiverRequest.setContentDisposition(contentDisposition + '|' + contentCategoryKeyValue);
		}
		return true;
	}

	/**
	 * Sends a ping request and starts a timeout clock for it.
	 * 
	 */
	private void sendPing(DataRiverRequest dataRiverRequest) {
		UUID transferUuid = dataRiverRequest.getTransferUuid();
		if (transferUuid == null) {
			transferUuid = UUID.randomUUID();
			dataRiverRequest.setTransferUuid(transferUuid);
		}
		if (dataRiverRequest.getSessionUuid() == null) {
			dataRiverRequest.setSessionUuid(transferUuid);
		}
		// Stored so processPing can find the request when the ping response arrives and compute
		// the round trip.
		getTransferIdToRequest().put(transferUuid, dataRiverRequest);
		DataRiverInfo handshakeRequest = createHandshake(dataRiverRequest, StatusCode.OK, null, MessageType.TRANSFER_PING_REQUEST);
		// The timestamp is taken just before the handshake goes out, so the round-trip time covers
		// the network exchange and not the task setup.
		dataRiverRequest.setTimestamp(new Date().getTime());
		handshakeDataRiverRequest(handshakeRequest, dataRiverRequest.getSessionUuid());
		
		SendContentTask task = new SendContentTask(dataRiverRequest, chunk.getSize(), this);
		TimeoutClock taskTimeout = new TimeoutClock(1000, task);
		Thread taskTimeoutThread = new Thread(taskTimeout);
		taskTimeoutThread.start();
		// The clock is registered only after its thread starts. A ping task is never put in
		// executorTasks, so removeTransferSession stops only this clock.
		timeouts.put(transferUuid, taskTimeout);
	}
	
	/**
	 * Processes the handshake response based on its message type. A transfer response
	 * starts sending the data; a content received OK response marks the transfer as
	 * successful; any other response marks it as failed.
	 *
	 * @param dataRiverInfo handshake response for the transfer.
	 */
	public void processHandshakeResponse(DataRiverInfo dataRiverInfo) {
		UUID transferUuid = UUID.fromString(dataRiverInfo.transferUuid);
		DataRiverRequest request = getTransferIdToRequest().get(transferUuid);
		if (request == null) {
			String logMsg = _resources.getString("DataSendImpl.response.no.transfer.found", transferUuid, SendStatusCodes.TRANSFERNOTFOUND.code);
			_logger.error(logMsg);
			return;
		}

		if (dataRiverInfo.messageType == MessageType.TRANSFER_RESPONSE) {
			request.setDestinationRiverName(dataRiverInfo.sourceId);
			String logMsg = _resources.getString("DataSendImpl.response.received.starting.transfer", dataRiverInfo.messageType, transferUuid, SendStatusCodes.ACCEPTED.code);
			_logger.info(logMsg);
			notifyCallbacks(request.getTransferUuid(), getRiverName(), SendStatusCodes.ACCEPTED.code, logMsg, request.getContentCategory());

			SendContentTask task = executorTasks.get(transferUuid);
			// executorTasks has no entry for a response to a transfer started through
			// processHandshakeRequest, or after removeTransferSession has run. In those cases null
			// is passed to execute.
			contentSenderService.execute(task);
		} else {		
			try {
				if (dataRiverInfo.messageType == MessageType.CONTENT_RECEIVED_OK) {
					successTransfer(request);
				} else {
					failedTransfer(request);
				}
			} finally {
				removeTransferSession(transferUuid);
			}
		}
	}

	/**
	 * Processes ping responses or requests
	 * 
	 * @param dataRiverInfo contains ping information
	 */
	public void processPing(DataRiverInfo dataRiverInfo) {
		Date timeReceived = new Date();
		if (dataRiverInfo.messageType == MessageType.TRANSFER_PING_REQUEST) {
			DataRiverInfo dri = createHandshake(dataRiverInfo.sourceId, 
					UUID.fromString(dataRiverInfo.transferUuid), 
					UUID.fromString(dataRiverInfo.sessionUuid),
					dataRiverInfo.contentType,
					dataRiverInfo.contentDisposition,
					dataRiverInfo.contentDescription,
					dataRiverInfo.statusCode,
					dataRiverInfo.statusMessage,
					MessageType.TRANSFER_PING_RESPONSE);
			handshakeDataRiverResponse(dri, UUID.fromString(dataRiverInfo.sessionUuid));
			// The responder keeps no state for a ping. It answers and removes the handshake writer
			// for that session straight away.
			getDataRiverController().deleteHandshakeDataWriter(UUID.fromString(dataRiverInfo.sessionUuid));
		} else {
			UUID transferUuid = UUID.fromString(dataRiverInfo.transferUuid);
			DataRiverRequest request = getTransferIdToRequest().get(transferUuid);
			if (request == null) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("DataSendImpl.no.ping.request.found", transferUuid.toString()));
				}
				return;
			}
			
			// The elapsed time in milliseconds between sendPing's timestamp and the arrival of the
			// response.
			Long roundtripTime = timeReceived.getTime() - request.getTimestamp();
			String infoMsg = _resources.getString("DataSendImpl.ping.received", Long.toString(roundtripTime));
			_logger.info(infoMsg);
			notifyCallbacks(transferUuid, dataRiverInfo.destinationId, SendStatusCodes.OK.code, infoMsg, IRiverStatusCallback.ContentCategory.PING);	
			
			getDataRiverController().deleteHandshakeDataWriter(transferUuid);
			removeTransferSession(transferUuid);

		}
	}

	
	/**
	 * Callback when the transfer has been successfully sent.
	 *
	 * @param request request containing information about the data being sent.
	 */
	private void successTransfer(DataRiverRequest request) {
		String logMsg = _resources.getString("DataSendImpl.successful.transfer", request.getTransferUuid().toString(), SendStatusCodes.OK.code);
		transferStatus(request, logMsg, SendStatusCodes.OK.code);
	}

	/**
	 * Callback when the transfer has failed to be sent.
	 *
	 * @param request request containing information about the data being sent.
	 */
	public void failedTransfer(DataRiverRequest request) {
		String logMsg = _resources.getString("DataSendImpl.failed.transfer", request.getTransferUuid().toString(), SendStatusCodes.TRANSFERFAILED.code);
		transferStatus(request, logMsg, SendStatusCodes.TRANSFERFAILED.code);
	}

	/**
	 * Closes the stream and notifies IRiverStatusCallback objects of changes in the transfer.
	 *
	 * @param request request containing information about the data being sent.
	 * @param logMsg  message to send back to the callback objects.
	 * @param code    status code indicating whether the transfer has been successful, failed, etc.
	 */
	private void transferStatus(DataRiverRequest request, String logMsg, int code) {
		_logger.info(logMsg);
		closeStream(request.getStream(), request.getTransferUuid());
		notifyCallbacks(request.getTransferUuid(), getRiverName(), code, logMsg, request.getContentCategory());
	}

	/**
	 * Closes the InputStream being sent.
	 *
	 * @param stream InputStream being read and written when sending data.
	 * @param uuid   unique id for the transfer.
	 */
	private void closeStream(InputStream stream, UUID uuid) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				if (_logger.isDebugEnabled()) {
					String logMsg = _resources.getString("DataSendImpl.error.closing.stream", uuid.toString(), SendStatusCodes.CLOSEERROR.code);
					_logger.debug(logMsg);
				}
			}
		}
	}

	/**
	 * Process the handshake requests for sending data.
	 *
	 * @param dataRiverInfo request for sending data containing any query information and error string.
	 */
	public void processHandshakeRequest(DataRiverInfo dataRiverInfo) {
		DataRiverInfo response;
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("DataSendImpl.handshake.request.received", dataRiverInfo.toString()));
		}

		UUID transferUuid = UUID.fromString(dataRiverInfo.transferUuid);
		String logMsg = _resources.getString("DataSendImpl.request.received", transferUuid, SendStatusCodes.REQUESTREC.code);
		_logger.info(logMsg);
		
		String dataName = getDispositionValue(dataRiverInfo.contentDisposition, "name");
		String filePath;
		if (isAbsolutePath(dataName)) {
			filePath = dataName;
		} else {
			// A missing "name" value resolves to the send folder itself. That passes isInSendsDir,
			// and it then reaches FileInputStream as a directory.
			filePath = sendsDir + (dataName != null ? File.separator + dataName :  "");
		}
		File file = new File(filePath);
		if (_logger.isDebugEnabled()) {
			logMsg = _resources.getString("DataSendImpl.verify.file.exists", file.getAbsolutePath(), SendStatusCodes.VERIFYFILE.code);
			_logger.debug(logMsg);
		}

		// Existence is checked only after the canonical path is confirmed to lie under the send
		// folder. A name such as "../x" or an absolute path outside that folder is therefore
		// answered with INFO_NO_DATA, the same as a missing file.
		if (!isInSendsDir(file) || !file.exists()) {
			_logger.warn(_resources.getString("DataSendImpl.file.not.found", file.getAbsoluteFile(), transferUuid, SendStatusCodes.FILENOTFOUND.code));
			response = createHandshake(dataRiverInfo.sourceId, transferUuid, UUID.fromString(dataRiverInfo.sessionUuid), null, null, null, StatusCode.INFO_NO_DATA, Integer.toString(SendStatusCodes.FILENOTFOUND.code), MessageType.TRANSFER_RESPONSE);
			handshakeDataRiverResponse(response, UUID.fromString(dataRiverInfo.sessionUuid));				
			return;
		}
		if (_logger.isDebugEnabled()) {
			logMsg = _resources.getString("DataSendImpl.saving.file.to", filePath, SendStatusCodes.SAVEFILE.code);
			_logger.debug(logMsg);
		}

		try {
			DataRiverRequest request = new DataRiverRequest(dataRiverInfo.contentType, dataRiverInfo.contentDisposition);
			request.setTransferUuid(transferUuid);
			// On the serving side the session id is the transfer UUID object, so
			// removeTransferSession will delete the data writer.
			request.setSessionUuid(transferUuid);
			request.setStream(new FileInputStream(file));
			request.setDestinationRiverName(dataRiverInfo.sourceId);
			getTransferIdToRequest().put(transferUuid, request);
			String contentCategory = getDispositionValue(dataRiverInfo.contentDisposition, "ContentCategory");
			request.setContentCategory(IRiverStatusCallback.ContentCategory.getContentCategory(contentCategory));

			logMsg = _resources.getString("DataSendImpl.request.received.starting.transfer", transferUuid, SendStatusCodes.STARTTRANSFER.code);
			_logger.info(logMsg);
			notifyCallbacks(request.getTransferUuid(), getRiverName(), SendStatusCodes.STARTTRANSFER.code, logMsg, request.getContentCategory());

			SendContentTask task = new SendContentTask(request, chunk.getSize(), this);
			TimeoutClock taskTimeout = new TimeoutClock(1000, task);

			executorTasks.put(transferUuid, task);
			timeouts.put(transferUuid, taskTimeout);

			requests.put(transferUuid, request);

			// The task is submitted before its timeout clock starts. The single-thread executor
			// runs transfers one at a time, so a queued task's clock may already be counting.
			getContentSenderService().execute(task);
			new Thread(taskTimeout).start();
		} catch (FileNotFoundException e) {
			_logger.error(_resources.getString("DataSendImpl.stream.cannot.open", transferUuid, SendStatusCodes.OPENFAIL.code, e));
		} 
	}

	/**
	 * Checks that the file lies within the folder that requested files are sent from.
	 *
	 * @param file requested file.
	 * @return true if the file is the send folder or lies below it; otherwise, false.
	 */
	private boolean isInSendsDir(File file) {
		// If no search directory was configured, every requested file is refused.
		if (sendsDir == null) {
			return false;
		}
		try {
			String base = new File(sendsDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Adding the separator stops a sibling folder that shares the prefix from matching.
			// For example, base "/t/send" with "/t/sendX/a" fails, while "/t/send/a" passes.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Handles a transfer that has timed out: reports the transfer as failed
	 * and removes its session and data writer.
	 *
	 * @param id A UUID that relates to the ID of the transfer.
	 */
	public void taskTimeout(UUID id) {
		try {
			DataRiverRequest dataRiverRequest = requests.get(id);
			if (dataRiverRequest != null) {
				String logMsg = _resources.getString("DataSendImpl.timout.transfer.not.successful", id, SendStatusCodes.TIMEOUT.code);
				_logger.error(logMsg);
				failedTransfer(dataRiverRequest);
			}
		} finally {
			// Runs even when no request is found, so a timed-out ping, which lives only in
			// requests and timeouts, is still cleaned up.
			removeTransferSession(id);
			// The data writer is deleted unconditionally here, even for a shared session where
			// removeTransferSession would keep it.
			getDataRiverController().deleteDataWriter(id);
		}
	}

	/**
	 * it is not needed to process contents for sending functionality.
	 *
	 * @param dataRiverContent no processing is needed.
	 */
	public void processContent(DataRiverContent dataRiverContent) {
		// no-op
	}


	public ExecutorService getContentSenderService() {
		return contentSenderService;
	}

	public String getChunkSizeName() {
		return chunk.toString();
	}

	/**
	 * Check the value of the chunk size. Currently there are 3 possible values.
	 * SMALL   = 64KB (65536)
	 * MEDIUM  = 0.5MB (524288)
	 * LARGE   = 1.0MB (1046528)
	 * <p/>
	 * If the size does not exist, the MEDIUM will be used as the default size.
	 *
	 * @param chunkSize name of the chunk size listed in the above comments.
	 */
	public void setChunkSize(String chunkSize) {
		chunk = ChunkSize.getChunkSize(chunkSize);
	}


	public Map<UUID, DataRiverRequest> getTransferIdToRequest() {
		return requests;
	}

	/**
	 * Tears down every trace of one transfer: the request, its timeout clock and its send task.
	 * Each step tolerates a missing entry, so calling it twice, or for an unknown id, does nothing
	 * further.
	 */
	public void removeTransferSession(UUID transferUuid) {
		DataRiverRequest dataRiverRequest = requests.remove(transferUuid);
		if (dataRiverRequest != null) {
			// This compares references, not UUID values. The data writer is only deleted here when
			// send() or processHandshakeRequest() stored the same UUID object as both transfer and
			// session id. A session UUID that is equal but held in a separate object skips the
			// delete.
			if (dataRiverRequest.getTransferUuid() == dataRiverRequest.getSessionUuid()) {
				getDataRiverController().deleteDataWriter(transferUuid);
			}
			// Wakes any thread waiting on the request object, so a caller blocked on a transfer is
			// released however it ends: success, failure or timeout.
			synchronized (dataRiverRequest) {
				dataRiverRequest.notifyAll();
			}
			closeStream(dataRiverRequest.getStream(), transferUuid);
		}

		TimeoutClock taskTimeout = timeouts.remove(transferUuid);
		if (taskTimeout != null) {
			taskTimeout.stop();
		}

		SendContentTask sendContentTask = executorTasks.remove(transferUuid);
		if (sendContentTask != null) {
			if (_logger.isDebugEnabled()) {
				String logMsg = _resources.getString("DataSendImpl.timer.shutdown", transferUuid, SendStatusCodes.TIMERSHUTDOWN.code);
				_logger.debug(logMsg);
			}
			sendContentTask.shutdown();
		}
	}

	public Map<UUID, SendContentTask> getExecutorTasks() {
		return executorTasks;
	}

	public void destroy() {
		if (riverSessions != null) {
			for (RiverSession riverSession : riverSessions) {
				riverSession.destroySession();
			}
			riverSessions.clear();
			riverSessions = null;
		}

		if (contentSenderService != null) {
			contentSenderService.shutdownNow();
			contentSenderService = null;
		}
		
		config = null;
		chunk = null;
		sendsDir = null;
		
		if(requests != null) {
			for(Map.Entry<UUID,DataRiverRequest> en : requests.entrySet()) {
				// Looks each entry up again by key, which returns the same request this entry
				// holds.
				closeStream(requests.get(en.getKey()).getStream(), en.getKey());
			}
			requests.clear();
		}
		
		if(executorTasks != null) {
			for(Map.Entry<UUID, SendContentTask> en : executorTasks.entrySet()) {
				executorTasks.get(en.getKey()).shutdown();
			}
			executorTasks.clear();
		}
		
		if (timeouts != null) {
			for(Map.Entry<UUID, TimeoutClock> tclock : timeouts.entrySet()){
				tclock.getValue().stop();
			}
			timeouts.clear();
			timeouts = null;
		}
		// The parent is torn down last, after every local stream, task and clock is released.
		super.destroy();
	}

	public void removeRiverSession(RiverSession riverSession) {
		// The session's data writer is deleted by its own session UUID.
		riverSessions.remove(riverSession);
		getDataRiverController().deleteDataWriter(riverSession.getRiverSessionUuid());
	}

	/**
	 * Periodically checks the task's expiration time and times the task out
	 * once it has expired, until stopped.
	 */
	static class TimeoutClock implements Runnable {

		private SendContentTask task;
		private long expTime;
		private long deltaPeriod;
		private boolean valid = true;
		private static Logger _timeoutLogger = LoggerFactory.getLogger(TimeoutClock.class);

		/**
		 * Resource bundle that contains messages to log.
		 */
		private static final DataRiverResources _timeoutResources = DataRiverResources.getInstance();

		public TimeoutClock(long delay, SendContentTask task) {
			this.task = task;
			deltaPeriod = delay;
		}

		public void run() {
			// This polls the task's expiration time on every pass instead of caching it. The task
			// can push the deadline forward while the wait is in progress.
			while (valid) {
				long now = System.currentTimeMillis();
				expTime = task.getExpirationTime();
				// The deadline has passed only once now is strictly later than expTime. If they
				// are equal, the clock waits one more period.
				if (now <= expTime) {
					try {
						synchronized (this) {
							// Waits at most deltaPeriod milliseconds, here 1000 at every call
							// site. stop() uses notifyAll to end the wait early, so shutdown does
							// not wait out the full period.
							wait(deltaPeriod);
						}
					} catch (InterruptedException ee) {
						_timeoutLogger.error(_timeoutResources.getString("TimeoutClock.delay_error"), ee);
					}
				} else {
					// Fires at most once. valid is cleared and the loop exits straight after.
					task.timeOut();
					valid = false;
					break;
				}
			}
		}

		public void stop() {
			// valid is cleared before the notify, so the woken loop sees false and leaves without
			// calling timeOut.
			valid = false;
			synchronized (this) {
				notifyAll();
			}
		}
	}

	public UUID getRiverId() {
		return getDataRiverUuid();
	}

	public IValidateRoute getValidateRoute() {
		return null;
	}

	/**
	 * Used to transfer the input data stream to another RIVER node. The meta properties
	 * are joined into the content disposition as key=value pairs separated by '|'.
	 *
	 * @param inputStream    input stream of data to be transfered
	 * @param metaProperties properties describing the data; may be null or empty.
	 * @return UUID of the transaction. The client may check the status of the transaction later to ensure its successful completion.
	 */
	public UUID transfer(InputStream inputStream, Map<String, String> metaProperties) {
		DataRiverRequest request = new DataRiverRequest();
		request.setStream(inputStream);
		if (metaProperties != null && metaProperties.size() > 0) {
			StringBuffer sb = new StringBuffer();
			// build the content disposition
			for (String key : metaProperties.keySet()) {
				sb.append(key + "=" + metaProperties.get(key));
				sb.append("|");
			}
			// Drops the trailing '|'. For example, {a=1, b=2} gives "a=1|b=2", in the map's
			// iteration order.
			sb.deleteCharAt(sb.length() - 1);
			request.setContentDisposition(sb.toString());
		}
		// The category is appended inside send(), so this disposition gains
		// "|ContentCategory=<category>" afterwards.
		return send(request);
	}
}
