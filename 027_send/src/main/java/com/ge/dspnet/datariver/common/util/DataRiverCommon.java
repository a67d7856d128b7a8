/*
 * Ties one data river service to its transport controller. init parses the settings through
 * DataRiverConfigManager, turns them into controller parameters and registers dataReceived, which
 * routes each incoming content or handshake message to the service's IDataRiverCallback by its
 * type. Outgoing handshakes are built by createHandshake, stamped with this side's role (sender or
 * receiver), and sent through the controller. notifyCallbacks fans each transfer status out to the
 * two registered callback lists. setEndpointConfig must come before init for its value to reach
 * the controller, and the getters and send methods need init to have run and destroy not to have.
 */
package com.ge.dspnet.datariver.common.util;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspnet.datariver.common.api.IDataRiverStatusCallback;
import com.ge.dspnet.datariver.common.idl.DataRiverContent;
import com.ge.dspnet.datariver.common.idl.DataRiverInfo;
import com.ge.dspnet.datariver.common.idl.MessageType;
import com.ge.dspnet.datariver.common.idl.StatusCode;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;
import com.ge.dspnet.umf.core.api.internal.DataRiverControllerParameters;
import com.ge.dspnet.umf.core.api.internal.IDataRiverController;

import java.io.File;
import java.util.Dictionary;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the data river services share: reads the river's settings, gets a data river controller from the
 * entity factory, hands the handshake and content messages it receives to the service's
 * {@link IDataRiverCallback}, builds and sends handshakes, and tells the status callbacks of each change.
 */
public class DataRiverCommon {
    private static Logger _logger = LoggerFactory.getLogger(DataRiverCommon.class);

    /** Folder of the river's transfers: appdata/transfers below predix.home.dir (or the working folder). */
    public static final String TRANSFER_DIRECTORY = System.getProperty("predix.home.dir", System.getProperty("user.dir"))
            + File.separator + "appdata" + File.separator + "transfers";

    /** The status codes a river reports to its callbacks. */
    public enum SendStatusCodes {
        CONTINUE(100), OK(200), ACCEPTED(202), REQUESTREC(203), VERIFYFILE(204), SAVEFILE(205), STARTTRANSFER(206),
        TIMERSHUTDOWN(207), BADREQUEST(400), CANTACCESSFILE(403), FILENOTFOUND(404), TIMEOUT(408),
        TRANSFERNOTFOUND(410), TRANSFERFAILED(500), OPENFAIL(501), CLOSEERROR(502);

        /**
         * The number each constant carries; the numbers are not consecutive, so use this value
         * rather than the ordinal.
         */
        public final int code;

        SendStatusCodes(int code) {
            this.code = code;
        }
    }

    /** The requests in progress, by transfer id. */
    protected Map<UUID, DataRiverRequest> requests = new ConcurrentHashMap<UUID, DataRiverRequest>();

    /**
     * Copy-on-write lists let notifyCallbacks iterate over a snapshot while callbacks are added or
     * removed; adding the same callback twice makes it notified twice, and one remove takes out
     * only one copy.
     */
    private final CopyOnWriteArrayList<IRiverStatusCallback> riverStatusCallbacks = new CopyOnWriteArrayList<IRiverStatusCallback>();
    private final CopyOnWriteArrayList<IDataRiverStatusCallback> dataRiverStatusCallbacks = new CopyOnWriteArrayList<IDataRiverStatusCallback>();
    private DataRiverConfigManager configManager;
    private IDataRiverController dataRiverController;
    private IDataRiverCallback serviceCallback;
    private IEndpointConfig endpointConfig;
    /**
     * Either "sender" or "receiver", set by init; it stamps outgoing handshakes and filters
     * incoming ones.
     */
    private String riverService;

    /**
     * Reads the settings and opens the river's controller on the given factory; received messages go to the
     * service callback.
     */
    public void init(Dictionary<?, ?> configMap, String servicePID, IDataRiverCallback serviceCallback, IEntityFactory factory,
            boolean isSendService) {
        this.serviceCallback = serviceCallback;
        this.riverService = isSendService ? "sender" : "receiver";
        // Parsing comes first: bad settings throw DataRiverException here, before any controller
        // is requested.
        configManager = new DataRiverConfigManager(servicePID);
        configManager.setDataRiverConfig(configMap);
        DataRiverConfig config = configManager.getDataRiverConfig();
        // Checked after parsing so the error can name the river.
        if (factory == null) {
            throw new DataRiverException("No entity factory for data river " + config.getRiverName());
        }
        DataRiverControllerParameters params = new DataRiverControllerParameters();
        params.setPublicAddress(config.getPublicAddress());
        params.setInitialPeer(config.getTargetPeer());
        params.setDomainId(config.getDomainId());
        params.setBindServerPort(config.getBindPort());
        params.setTimeOut(config.getTimeout());
        params.setSecureTransfer(config.isSecureTransfer());
        // NetworkType prints in lower case, so a WAN setting is passed as "wan".
        params.setNetworkType(config.getNetworkType().toString());
        // Whatever setEndpointConfig stored before this call, or null if it was never called.
        params.setEndpointConfig(endpointConfig);
        params.setContentSender(isSendService);
        params.setFilterExpression(config.getFilterExpression());
        params.setFilterParamaters(config.getFilterParameters());
        dataRiverController = factory.getDataRiverController(params);
        // Registered only after the controller exists; from here every received message goes to
        // dataReceived.
        dataRiverController.setControllerCallback(this::dataReceived);
        _logger.info("Data river " + config.getRiverName() + " (" + riverService + ") started: " + config);
    }

    /** Hands a received message to the service; messages sent by a service of this river's own kind are skipped. */
    private void dataReceived(Object data) {
        if (data instanceof DataRiverContent) {
            // Content is passed on without the role check that handshakes get below.
            serviceCallback.processContent((DataRiverContent) data);
        } else if (data instanceof DataRiverInfo) {
            DataRiverInfo info = (DataRiverInfo) data;
            // Drops handshakes stamped with this side's own role, so a sender acts only on
            // messages from receivers and the other way round; for example a sender ignores a
            // TRANSFER_REQUEST built by another sender.
            if (riverService.equals(info.riverService)) {
                return;
            }
            // A null messageType makes this switch throw NullPointerException.
            switch (info.messageType) {
            case TRANSFER_REQUEST:
                serviceCallback.processHandshakeRequest(info);
                break;
            case TRANSFER_PING_REQUEST:
            case TRANSFER_PING_RESPONSE:
                serviceCallback.processPing(info);
                break;
            // TRANSFER_RESPONSE and CONTENT_RECEIVED_OK both land here.
            default:
                serviceCallback.processHandshakeResponse(info);
                break;
            }
        } else {
            // Anything else, including null, is only logged.
            _logger.warn("Unexpected data river message: " + data);
        }
    }

    public void destroy() {
        // Releases the controller once and clears the field, so a second destroy skips it; later
        // sends through handshakeDataRiverRequest or handshakeDataRiverResponse then throw
        // NullPointerException.
        if (dataRiverController != null) {
            dataRiverController.destroy();
            dataRiverController = null;
        }
        riverStatusCallbacks.clear();
        dataRiverStatusCallbacks.clear();
    }

    public IDataRiverController getDataRiverController() {
        return dataRiverController;
    }

    public DataRiverConfigManager getConfigManager() {
        return configManager;
    }

    public String getRiverName() {
        // Reads the current parsed settings, so it needs init to have run.
        return configManager.getDataRiverConfig().getRiverName();
    }

    public UUID getRiverUuid() {
        return configManager.getDataRiverConfig().getRiverUuid();
    }

    /** The time in seconds a transfer may stay without progress. */
    public int getTimeOutPeriod() {
        return configManager.getDataRiverConfig().getTimeout();
    }

    public void setEndpointConfig(IEndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    public void addRiverStatusCallback(IRiverStatusCallback callback) {
        riverStatusCallbacks.add(callback);
    }

    public void removeRiverStatusCallback(IRiverStatusCallback callback) {
        riverStatusCallbacks.remove(callback);
    }

    public void addDataRiverStatusCallback(IDataRiverStatusCallback callback) {
        dataRiverStatusCallbacks.add(callback);
    }

    public void removeDataRiverStatusCallback(IDataRiverStatusCallback callback) {
        dataRiverStatusCallbacks.remove(callback);
    }

    /**
     * Tells the status callbacks of a change: the river callbacks of the transfer's content category (data when
     * none is given) and the older data river callbacks.
     */
    public void notifyCallbacks(UUID transferUuid, String riverName, int statusCode, String statusMessage,
            IRiverStatusCallback.ContentCategory category) {
        TransferStatus status = new TransferStatus(transferUuid, riverName, statusCode, statusMessage);
        // A null category counts as DATA: a status with no category reaches only the river
        // callbacks whose category is DATA.
        IRiverStatusCallback.ContentCategory wanted = category == null ? IRiverStatusCallback.ContentCategory.DATA : category;
        for (IRiverStatusCallback callback : riverStatusCallbacks) {
            if (callback.getContentCategory() == wanted) {
                callback.transferStatusChange(status);
            }
        }
        // The data river callbacks get every status regardless of category, and all listeners
        // share the one TransferStatus instance.
        for (IDataRiverStatusCallback callback : dataRiverStatusCallbacks) {
            callback.transferStatusChange(status);
        }
    }

    /** Builds a handshake for a request, addressed to its destination river. */
    public DataRiverInfo createHandshake(DataRiverRequest request, StatusCode statusCode, String statusMessage,
            MessageType messageType) {
        // Copies the request's destination, ids and content fields; the source name and role come
        // from this river.
        return createHandshake(request.getDestinationRiverName(), request.getTransferUuid(), request.getSessionUuid(),
                request.getContentMimeType(), request.getContentDisposition(), request.getContentDescription(),
                statusCode, statusMessage, messageType);
    }

    /** Builds a handshake from this river (by name) to the given destination; null texts are sent empty. */
    public DataRiverInfo createHandshake(String destinationId, UUID transferUuid, UUID sessionUuid, String contentType,
            String contentDisposition, String contentDescription, StatusCode statusCode, String statusMessage,
            MessageType messageType) {
        DataRiverInfo info = new DataRiverInfo();
        info.riverService = riverService;
        info.sourceId = getRiverName();
        info.destinationId = text(destinationId);
        // With both ids null, transferUuid and sessionUuid are both empty; with only the session
        // null, it reuses the transfer id string.
        info.transferUuid = transferUuid == null ? "" : transferUuid.toString();
        info.sessionUuid = sessionUuid == null ? info.transferUuid : sessionUuid.toString();
        info.contentType = text(contentType);
        info.contentDisposition = text(contentDisposition);
        info.contentDescription = text(contentDescription);
        info.statusCode = statusCode;
        info.statusMessage = text(statusMessage);
        info.messageType = messageType;
        return info;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Both send methods hand the message to the controller as is; they need init before and no
     * destroy since.
     */
    public void handshakeDataRiverRequest(DataRiverInfo request, UUID sessionUuid) {
        dataRiverController.sendDataRiverRequest(request, sessionUuid);
    }

    public void handshakeDataRiverResponse(DataRiverInfo response, UUID sessionUuid) {
        dataRiverController.sendDataRiverResponse(response, sessionUuid);
    }

    /** The value of "key=value" in a disposition of entries separated by "|", or null if absent. */
    public String getDispositionValue(String disposition, String key) {
        if (disposition == null || key == null) {
            return null;
        }
        for (String entry : disposition.split("\\|")) {
            int eq = entry.indexOf('=');
            // eq > 0 skips entries with no "=" or nothing before it; the value is everything after
            // the first "=", so "a=b=c" gives "b=c" for key "a".
            if (eq > 0 && entry.substring(0, eq).trim().equals(key)) {
                return entry.substring(eq + 1).trim();
            }
        }
        return null;
    }

    public boolean isAbsolutePath(String path) {
        // Null gives false; otherwise the platform's File rules decide, so "C:\x" counts as
        // absolute only on Windows.
        return path != null && new File(path).isAbsolute();
    }
}
