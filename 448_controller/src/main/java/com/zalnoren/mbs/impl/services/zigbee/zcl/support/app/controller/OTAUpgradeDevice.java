package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller;

import com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common.ReceivedCommand;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeAdmin;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeStatus;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeStatus.State;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControl;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The <code>OTAUpgradeDevice</code> class represents the
 * OTA Upgrade process for one device.
 */
public class OTAUpgradeDevice implements TimerListener {

    private final static String DB_DOWNLOAD_FINISHED_AT = "download.finished.at";
    private final static String DB_DELAY_TIME = "delay.time";
    private final static String DB_UPGRADE_TIME = "upgrade.time";

    private final static int DEFAULT_MAXIMUM_DATA_SIZE = 48;
    private final static long DEFAULT_UPGRADE_TIME = 120;
    private final static int MAXIMUM_DATA_SIZE = 59;

    private final static int EVENT_FIRMWARE_UPGRADE_END_TIMER = 1;
    private final static int EVENT_FIRMWARE_UPGRADE_START_TIMER = 2;

    private final static double DOWNLOAD_PROGRESS_DELTA = 1;

    private final static int STATUS_ABORT = 0x95;
    private final static int STATUS_WAIT_FOR_DATA = 0x97;
    private final static int STATUS_NO_IMAGE_AVAILABLE = 0x98;

    private final static Integer ZERO_INTEGER = Integer.valueOf(0);
    private final static Long ZERO_LONG = Long.valueOf(0);

    private final static byte[] EMPTY_BYTES = new byte[0];

    /**
     * The IEEE address of the device.
     */
    private final byte[] ieeeAddress;

    /**
     * The cluster that creates the current instance.
     */
    private final OTAUpgradeCluster cluster;

    /**
     * The log instance to log info, warning and exceptions.
     */
    private final Log log;

    /**
     * The current bundle context.
     */
    private final BundleContext bc;

    /**
     * The local synchronization object.
     */
    private final Object lock = new Object();

    private OTAUpgradeFile ota = null;

    private State state = State.NORMAL;

    private double downloadProgress = 0;

    private int iNumberOfReties = 0;

    private long lDownloadFinishedAt = 0;

    private long lDelayTime = 0;

    private long lUpgradeTime = 0;

    private boolean overwriteManufacturerId = false;

    private boolean overwriteImageType = false;

    private int iMaximumDataSize = DEFAULT_MAXIMUM_DATA_SIZE;

    private OTAUpgradeStatus.State timeoutState = OTAUpgradeStatus.State.SUCCESSFUL;

    private final Map<String, Object> otaParameters = new HashMap<String, Object>();

    /**
     * Creates a new instance of <code>OTAUpgradeDevice</code> class for 
     * device with the specified IEEE address.
     * 
     * @param ieeeAddress
     *      The IEEE address of device for which to create 
     *      new instance of <code>OTAUpgradeDevice</code>.
     * @param cluster
     *      The cluster that creates the current instance.
     * @param log
     *      The log instance to log info, warning and exceptions.
     * @param bc
     *      The current bundle context.
     */
    public OTAUpgradeDevice(byte[] ieeeAddress, OTAUpgradeCluster cluster, Log log, BundleContext bc) {
        this.ieeeAddress = ieeeAddress;
        this.cluster = cluster;
        this.log = log;
        this.bc = bc;
    }

    /**
     * Starts OTA upgrade after restart.
     */
    public void load() {
        if (log.getDebug()) {
            log.debug(cluster.LOG_PREFIX + "Load OTA Upgrade for device: " + ByteUtils.bytesToHexString(ieeeAddress), null);
        }
        Map<String, Object> props = cluster.dbLoadProperties(ieeeAddress);
        if (props != null && !props.isEmpty()) {
            // The finish time, location and endpoint are removed from the map so that the
            // remaining entries pass the parameter validation, which rejects unknown keys.
            long tDownloadFinishedAt = toLong(props.remove(DB_DOWNLOAD_FINISHED_AT), 0);
            URL location = toURL(props.remove("location"));
            int destinationEndpoint = toInt(props.remove("destination.endpoint"), 0);
            // A stored finish time means the device already holds the whole image, so only the
            // waiting phase is restored; without it the download is started again from the
            // beginning.
            if (tDownloadFinishedAt > 0) {
                // downloading already finished
                try {
                    updateParamtersInternal(props, true);
                } catch (IOException e) {
                    log.warning(cluster.LOG_PREFIX + e.getMessage(), e);
                }
                synchronized (otaParameters) {
                    if (location != null) {
                        otaParameters.put("location", location);
                    }
                    otaParameters.put("destination.endpoint", destinationEndpoint);
                }
                lDownloadFinishedAt = tDownloadFinishedAt;
                // With a manual delay no timer is armed and the upgrade waits in PENDING;
                // otherwise the image is only reloaded when a start timer was really scheduled,
                // because when the start point has already passed addUpgradeStartTimer arms the
                // end timer itself or applies the timeout state.
                if (lDelayTime == OTAUpgradeAdmin.DELAY_TIME_MANUAL.longValue()
                        || addUpgradeStartTimer()) {
                    try {
                        loadOTAUpgradeFile(location, false);
                        setState(State.PENDING);
                    } catch (IOException e) {
                        log.error(cluster.LOG_PREFIX + "Unable to load OTA Upgrade file: "
                                + e.getMessage(), e);
                    }
                }
            } else {
                // downloading was not completed
                try {
                    start(location, destinationEndpoint, props);
                } catch (IOException e) {
                    log.error(cluster.LOG_PREFIX + "Unable to restart OTA Upgrade: "
                            + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Sets the specified URL as location for firmware upgrades.
     * 
     * @param location
     *      The location to set.
     * @param download
     *      <code>true</code> if the file from URL must be downloaded on disk
     *      <code>false</code> otherwise.
     * @throws IOException
     */
    private void loadOTAUpgradeFile(URL location, boolean download) throws IOException {
        if (ota == null
                || ota.isInvalidated()) {
            ota = new OTAUpgradeFile(location);
        }
        if (download) {
            try {
                ota.initFromLocation();
            } catch (IOException ioe) {
                // The file object is dropped so that the next call creates a fresh one instead of
                // reusing one that failed to initialise.
                ota = null; // try later
                throw ioe;
            }
            // file loading
            ota.downloadLocalFile(this, ieeeAddress, bc, log);
        } else {
            // When the local copy no longer exists, the file is downloaded again from its
            // location.
            if (!ota.initFromLocalFile(this, ieeeAddress, bc, log)) {
                // local file was removed
                loadOTAUpgradeFile(location, true);
            }
        }
    }

    /**
     * Stores the <code>otaParameters</code> into device's database.
     */
    private void store() {
        if (log.getDebug()) {
            log.debug(cluster.LOG_PREFIX + "Store OTA Upgrade for device: " + ByteUtils.bytesToHexString(ieeeAddress), null);
        }
        Map<String, Object> props = null;
        synchronized (otaParameters) {
            props = new HashMap<String, Object>(otaParameters);
            // The URL is stored as its string form; load turns it back into a URL through toURL.
            props.put("location", otaParameters.get("location").toString());
        }
        props.put(DB_DOWNLOAD_FINISHED_AT, lDownloadFinishedAt);
        props.put(DB_DELAY_TIME, lDelayTime);
        props.put(DB_UPGRADE_TIME, lUpgradeTime);
        cluster.dbStoreProperties(ieeeAddress, props);
    }

    /**
     * Changes the OTA Upgrade state to FAILED.
     */
    public void fail() {
        setState(State.FAILED);
    }

    /**
     * Processes specific commands server cluster command.
     * 
     * @param commandId
     *      Identifier of server cluster command.
     * @param parameters
     *      The parameters of command as defined in its metadata.
     * @param iReceivedCmd
     *      The received command that is processed.
     * @return <code>true</code> if command could be processed successful<br/>
     *      <code>false</code> otherwise.
     * @throws ZigBeeException
     *      If command could not be sent to ZigBee device properly.
     */
    public boolean processClusterCommand(int commandId, Object[] parameters, ReceivedCommand iReceivedCmd) throws ZigBeeException {
        synchronized (lock) {
            switch (commandId) {
                // server-command
                case 0: // image notify
                    break;
                case 1: // query next image request
                    if (checkQueryNextImageRequest(iReceivedCmd)) {
                        onQueryNextImageRequest(toInt(parameters[1]), toInt(parameters[2]), iReceivedCmd);
                    }
                    return true;
                case 3: // image block request
                    if (checkImageBlockRequest(commandId, parameters, iReceivedCmd)) {
                        onImageBlockRequest(toInt(parameters[1]), toInt(parameters[2]), toLong(parameters[4]), toInt(parameters[5]), false, iReceivedCmd);
                    }
                    return true;
                case 4: // image page request
                    if (checkImageBlockRequest(commandId, parameters, iReceivedCmd)) {
                        onImagePageRequest(toInt(parameters[1]), toInt(parameters[2]), toLong(parameters[4]), toInt(parameters[5]), toInt(parameters[6]), toInt(parameters[7]), iReceivedCmd);
                    }
                    return true;
                case 6: // upgrade end request
                    if (checkUpgradeEndRequest(iReceivedCmd)) {
                        onUpgradeEndRequest(toInt(parameters[0]), toInt(parameters[1]), toInt(parameters[2]), iReceivedCmd);
                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Returns the OTA Upgrade state for the correspond device.
     */
    public State getState() {
        return state;
    }

    /**
     * Returns the OTA Upgrade status for the correspond device.
     */
    public OTAUpgradeStatus getStatus() {
        OTAUpgradeStatus status;
        synchronized (otaParameters) {
            status = new OTAUpgradeStatus(state,
                    downloadProgress,
                    (URL) otaParameters.get("location"),
                    Integer.valueOf(toInt(otaParameters.get("destination.endpoint"), 0)),
                    otaParameters);
        }
        return status;
    }

    /**
     * Update the parameters to start the firmware upgrade. Supported parameters are:<br>
     * - <code>upgrade.time</code> <code>Long</code>
     *      Time for the file transfer
     * - <code>delay.time</code> <code>Long</code>
     *      Time due to delay the firmware upgrade after downloading
     * - <code>overwrite.manufacturer.id</code> <code>Boolean</code>
     *      Use defined ManufacturerId instead of received
     * - <code>overwrite.image.type</code> <code>Boolean</code>
     *      Use defined ImageType instead of received
     * - <code>maximum.data.size</code> <code>Integer</code>
     *      Maximum data size for block request [1 - 59]
     * - <code>readout.disabled</code> <code>Boolean</code>
     * - <code>timeout.state</code> <code>String</code>
     *      OTA state to set after upgrade timeout. Must be NORMAL, SUCCESSFUL, FAILED or CANCELED.
     *
     * @param parameters
     *      Configuration properties to set for firmware upgrade.
     * @throws IOException
     *      If parameters parsing is unsuccessful.
     * @see #start(URL, int, Map)
     */
    public void updateParamters(Map<String, ?> parameters) throws IOException {
        StringBuilder sb = new StringBuilder(200)
                .append(cluster.LOG_PREFIX)
                .append("Update OTA Upgrade parameters for device: ")
                .append(ByteUtils.bytesToHexString(ieeeAddress));
        if (parameters != null && !parameters.isEmpty()) {
            for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
                Entry<String, Object> param = (Entry<String, Object>) i.next();
                sb.append("\n  ").append(param.getKey()).append('=').append(param.getValue());
            }
        }
        log.info(sb.toString());
        if (!isUpdating()) {
            throw new IllegalStateException("No active fimrware upgrade!");
        }
        updateParamtersInternal(parameters, false);
    }

    /**
     * Starts the firmware upgrade. Supported parameters are:<br>
     * - <code>upgrade.time</code> <code>Long</code>
     *      Time for the file transfer. Default value is 120s.
     * - <code>delay.time</code> <code>Long</code>
     *      Time due to delay the firmware upgrade after downloading
     * - <code>overwrite.manufacturer.id</code> <code>Boolean</code>
     *      Use defined ManufacturerId instead of received
     * - <code>overwrite.image.type</code> <code>Boolean</code>
     *      Use defined ImageType instead of received
     * - <code>maximum.data.size</code> <code>Integer</code>
     *      Maximum data size for block request [1 - 59]
     * - <code>readout.disabled</code> <code>Boolean</code>
     * - <code>timeout.state</code> <code>String</code>
     *      OTA state to set after upgrade timeout. Must be NORMAL, SUCCESSFUL, FAILED or CANCELED.
     *
     * @param location
     *      The location of the firmware file.
     * @param destinationEndpoint
     *      Address of endpoint to which the new firmware must be uploaded.
     * @param parameters
     *      Configuration parameters to start the firmware upgrade.
     * @throws IOException
     *      If action fail.
     * @see #updateParamters(Map)
     */
    public void start(URL location, int destinationEndpoint, Map<String, ?> parameters) throws IOException {
        if (log.getDebug()) {
            log.debug(cluster.LOG_PREFIX + "Start OTA Upgrade for device: " + ByteUtils.bytesToHexString(ieeeAddress), null);
        }
        if (isUpdating()) {
            throw new IllegalStateException("Firmware update was already stated!");
        }
        // Any leftover stored state for this device is removed before the new upgrade is stored.
        cluster.dbRemoveCategory(ieeeAddress);
        updateParamtersInternal(parameters, true);
        synchronized (otaParameters) {
            otaParameters.put("location", location);
            otaParameters.put("destination.endpoint", destinationEndpoint);
        }
        // The parameters are stored before the download so that an interrupted download can be
        // restarted by load.
        store();
        loadOTAUpgradeFile(location, true);
        setState(State.PENDING);
    }

    /**
     * Cancels the OTA Upgrade process for the correspond device.
     * 
     * @throws IOException
     *      If <code>state == State.WAITING_TO_UPGRAGE or
     *      state == State.PENDING && lDownloadFinishedAt > 0</code>.
     */
    public void cancel() throws IOException {
        if (log.getDebug()) {
            log.debug(cluster.LOG_PREFIX + "Cancel OTA Upgrade for device: " + ByteUtils.bytesToHexString(ieeeAddress), null);
        }
        // Cancel is allowed only before the image has been fully transferred; once the device has
        // the image, the upgrade can no longer be stopped from here.
        if (isRunningOrPending()) {
            setState(State.CANCELED);
        } else if (state == State.WAITING_TO_UPGRAGE
                || (state == State.PENDING && lDownloadFinishedAt > 0)) {
            throw new IOException("Cancel operation not available after Downloading state!");
        }
    }

    /**
     * Handles the device announce.
     */
    public void onDeviceAnnounce() {
        if (log.getDebug()) {
            log.debug(cluster.LOG_PREFIX + "Device Announce: " + ByteUtils.bytesToHexString(ieeeAddress), null);
        }
        if (isRunningOrPending()) {
            // Each device announce during a transfer counts as a restart; the notify is resent
            // until the cluster's retry limit is reached, after which the upgrade fails.
            if (iNumberOfReties < cluster.getMaximumReties()) {
                iNumberOfReties++;
                log.warning(cluster.LOG_PREFIX + "Number of OTA Upgrade retries increased to " + iNumberOfReties + " out of " + cluster.getMaximumReties(), null);
                // resend notify to certain device
                sendNotify();
            } else {
                // too much retries
                log.error(cluster.LOG_PREFIX + "Unexpected device restart detected during OTA update!", null);
                setState(State.FAILED);
            }
        } else if (state == State.WAITING_TO_UPGRAGE
                && lDownloadFinishedAt > 0) {
            // Ticks are milliseconds while lDelayTime is seconds, so the delay is scaled by 1000;
            // with a finish at tick 10000 and a delay of 30, a reannounce at tick 45000 gives 5000
            // and marks the upgrade SUCCESSFUL.
            long time = Time.getTick() - lDownloadFinishedAt - lDelayTime * 1000;
            if (time > 0) {
                // delay was passed, no matter if the reset was initiated from
                // zb gateway or by other reason
                cluster.getTimer().removeListener(this, EVENT_FIRMWARE_UPGRADE_END_TIMER);
                setState(State.SUCCESSFUL);
            }
        }

    }

    /**
     * Handles the device removal from ZigBee network.
     *
     * @param connectionPid
     *      The PID of connection to which device belongs.
     */
    public void onDeviceRemoved(String connectionPid) {
        // The file is cleaned up here directly and the state is set without setState, because the
        // database entry to remove belongs to the given connection.
        if (state == State.PENDING
                || state == State.DOWNLOADING
                || state == State.WAITING_TO_UPGRAGE) {
            // the device was removed during upgrade process 
            log.error(cluster.LOG_PREFIX + "Unexpected device removed detected during OTA update!", null);
            cluster.dbRemoveCategory(connectionPid, ieeeAddress);
            if (ota != null) {
                ota.invalidate();
                ota.deleteLocalFile();
            }
            cluster.getTimer().removeListener(this, EVENT_FIRMWARE_UPGRADE_START_TIMER);
            cluster.getTimer().removeListener(this, EVENT_FIRMWARE_UPGRADE_END_TIMER);
            state = State.FAILED;
            postState();
        }
    }

    /**
     * Checks the state of OTA Upgrade for corresponding device
     * and eventually returns a response to the command.
     * 
     * @param iReceivedCmd
     *      The received command to query for the next image.
     * @return
     *      <code>true</code> if upgrade for this device is in proper state to accept
     *      image block (page) requests, to which response can be sent.
     * @throws ZigBeeException
     *      If response can not be sent.
     */
    private boolean checkQueryNextImageRequest(ReceivedCommand iReceivedCmd) throws ZigBeeException {
        // A canceled upgrade is answered with an abort once and then returns to NORMAL, which also
        // clears its stored state.
        if (state == State.CANCELED) {
            sendResponse(
                    2, // query next image response
                    new Object[]{Integer.valueOf(STATUS_ABORT), ZERO_INTEGER, ZERO_INTEGER, ZERO_LONG, ZERO_LONG},
                    iReceivedCmd);
            setState(State.NORMAL);
            return false;
        }
        if (ota == null
                || ota.isInvalidated()
                || !ota.isLocalFileDownloaded()) {
            sendResponse(
                    2,
                    new Object[]{Integer.valueOf(STATUS_NO_IMAGE_AVAILABLE), ZERO_INTEGER, ZERO_INTEGER, ZERO_LONG, ZERO_LONG},
                    iReceivedCmd);
            return false;
        }
        if (!isRunningOrPending()) {
            log.warning(cluster.LOG_PREFIX + "Unexpected QueryNextImage request detected!", null);
            sendResponse(
                    2,
                    new Object[]{Integer.valueOf(STATUS_NO_IMAGE_AVAILABLE), ZERO_INTEGER, ZERO_INTEGER, ZERO_LONG, ZERO_LONG},
                    iReceivedCmd);
            return false;

        }
        return true;
    }

    /**
     * Queries the next image (firmware) to which this device must be upgraded.
     *
     * @param manufacturer
     *      The manufacturer code.
     * @param imageType
     *      The type of image.
     * @param iReceivedCmd
     *      The received command to query for the next image.
     * @throws ZigBeeException
     *      If response can not be sent.
     */
    private void onQueryNextImageRequest(int manufacturer, int imageType, ReceivedCommand iReceivedCmd) throws ZigBeeException {
        // By default the file's own manufacturer code and image type are reported; when
        // overwriting is enabled, the values the device sent are echoed back.
        int manId = overwriteManufacturerId
                ? manufacturer : ota.getManufacturerCode();
        int imgType = overwriteImageType
                ? imageType : ota.getImageType();
        if (manufacturer != ota.getManufacturerCode()
                || imageType != ota.getImageType()) {
            // informative warning in case of changing the manufacturer id or image type
            StringBuilder sb = new StringBuilder(110);
            sb.append("Manufacturer Code [New: ")
                    .append(manId)
                    .append(", Old: ")
                    .append(manufacturer);
            sb.append(overwriteManufacturerId ? ", Overwritten]" : "]");
            sb.append("\nImage Type [New: ");
            sb.append(imgType)
                    .append(", Old: ")
                    .append(imageType);
            sb.append(overwriteImageType ? ", Overwritten]" : "]");
            log.warning(cluster.LOG_PREFIX + sb.toString(), null);
        }
        sendResponse(
                2,
                new Object[]{Integer.valueOf(0),
                    Integer.valueOf(manId),
                    Integer.valueOf(imgType),
                    Long.valueOf(ota.getFileVersion()),
                    Long.valueOf(ota.getTotalSize())},
                iReceivedCmd);
    }

    /**
     * Checks the state of OTA Upgrade for corresponding device.
     */
    private boolean checkImageBlockRequestState(ReceivedCommand iReceivedCmd) throws ZigBeeException {
        if (state == State.CANCELED) {
            sendResponse(
                    5, // image block response
                    new Object[]{Integer.valueOf(STATUS_ABORT), ZERO_INTEGER, ZERO_INTEGER, ZERO_LONG, ZERO_LONG, ZERO_INTEGER, EMPTY_BYTES, ZERO_LONG, ZERO_LONG, ZERO_INTEGER},
                    iReceivedCmd);
            setState(State.NORMAL);
            return false;
        }
        if (ota == null
                || ota.isInvalidated()
                || !isRunningOrPending()) {
            sendResponse(
                    5,
                    new Object[]{Integer.valueOf(STATUS_ABORT), ZERO_INTEGER, ZERO_INTEGER, ZERO_LONG, ZERO_LONG, ZERO_INTEGER, EMPTY_BYTES, ZERO_LONG, ZERO_LONG, ZERO_INTEGER},
                    iReceivedCmd);
            return false;
        }
        return true;
    }

    /**
     * Checks if the parameters of image block(page) request match the parameters of the
     * current OTA upgrade uploaded file.
     * 
     * @param commandId
     *      ID of command to be sent in case of error.
     * @param parameters
     *      Configuration parameters of the firmware upgrade.
     * @param iReceivedCmd
     *      The received image block request.
     * @return
     *      <code>true</code> if image block request is valid and can be processed further,<br/>
     *      <code>false</code> otherwise.
     * @throws ZigBeeException
     *      If response can not be sent.
     */
    private boolean checkImageBlockRequest(int commandId, Object[] parameters, ReceivedCommand iReceivedCmd) throws ZigBeeException {
        if (!checkImageBlockRequestState(iReceivedCmd)) {
            return false;
        }
        long fileOffset = toLong(parameters[4]);
        // An offset at or beyond the image size is answered with a default response carrying
        // status 128 instead of an image block response.
        if (fileOffset >= ota.getTotalSize()) {
            log.error(cluster.LOG_PREFIX + "Incompatable file offset in image block(page) request: "
                    + ota.getTotalSize()
                    + " <= " + fileOffset, null);
            cluster.sendDefaultResponse(iReceivedCmd, commandId, 128);
            return false;
        }
        boolean correct = true;
        int manufacturer = toInt(parameters[1]);
        if (!overwriteManufacturerId
                && ota.getManufacturerCode() != manufacturer) {
            log.error(cluster.LOG_PREFIX + "Incompatible manufacture code in image block(page) request: "
                    + ota.getManufacturerCode()
                    + " != " + manufacturer, null);
            correct = false;
        }
        int imageType = toInt(parameters[2]);
        if (!overwriteImageType
                && ota.getImageType() != imageType) {
            log.error(cluster.LOG_PREFIX + "Incompatible image type in image block(page) request: "
                    + ota.getImageType()
                    + " != " + imageType, null);
            correct = false;
        }
        long fileVersion = toLong(parameters[3]);
        if (ota.getFileVersion() != fileVersion) {
            log.error(cluster.LOG_PREFIX + "Incompatible file version in image block(page) request: "
                    + ota.getFileVersion()
                    + " != " + fileVersion, null);
            correct = false;
        }
        if (!correct) {
            sendResponse(
                    5,
                    new Object[]{Integer.valueOf(STATUS_ABORT), ZERO_INTEGER, ZERO_INTEGER, ZERO_LONG, ZERO_LONG, ZERO_INTEGER, EMPTY_BYTES, ZERO_LONG, ZERO_LONG, ZERO_INTEGER},
                    iReceivedCmd);
        }
        return correct;
    }

    /**
     * Reads specified part of the input stream and sends its
     * content as ZigBee message.
     * 
     * @param manufacturer
     *      The manufacturer code.
     * @param imageType
     *      The type of image.
     * @param fileOffset
     *      The offset in binary file.
     * @param maximumDataSize
     *      The size of binary data chunk to read.
     * @param isPage
     *      TRUE if the iReceivedCmd is image page request.
     * @param iReceivedCmd
     *      The currently received cluster command.
     * @return
     *      the number of sent bytes in case of success and zero
     *      or negative value in case of failure.
     * @throws ZigBeeException
     *      If something goes wrong.
     */
    private int onImageBlockRequest(int manufacturer,
            int imageType,
            long fileOffset,
            int maximumDataSize,
            boolean isPage,
            ReceivedCommand iReceivedCmd) throws ZigBeeException {
        // Any served block moves the upgrade into DOWNLOADING, which checkUpgradeEndRequest later
        // requires.
        setState(State.DOWNLOADING);
        byte[] block = null;
        try {
            // The block never exceeds the smaller of the device's requested size and the
            // configured maximum.
            block = ota.readBlock(fileOffset,
                    (iMaximumDataSize > maximumDataSize
                    ? maximumDataSize
                    : iMaximumDataSize));
        } catch (IOException e) {
            log.warning(cluster.LOG_PREFIX + "Reading from firmware upgrade stream failed.", e);
            if (!isPage) {
                // only a block request gets the wait for data response
                sendResponse(
                        5,
                        new Object[]{Integer.valueOf(STATUS_WAIT_FOR_DATA), ZERO_INTEGER, ZERO_INTEGER, ZERO_LONG, ZERO_LONG, ZERO_INTEGER, EMPTY_BYTES, ZERO_LONG, Long.valueOf(5), ZERO_INTEGER},
                        iReceivedCmd);
            }
            try {
                // try to reconnect the stream
                ota.reconnect();
            } catch (IOException ex) {
                log.warning(cluster.LOG_PREFIX + "Firmware upgrade stream failed to reconnect.", ex);
                setState(OTAUpgradeStatus.State.FAILED);
            }
            return 0;
        }

        int frameId;
        Object[] parameters;
        int manId = overwriteManufacturerId
                ? manufacturer : ota.getManufacturerCode();
        int imgType = overwriteImageType
                ? imageType : ota.getImageType();
        parameters = new Object[]{
            Integer.valueOf(0),
            Integer.valueOf(manId),
            Integer.valueOf(imgType),
            Long.valueOf(ota.getFileVersion()),
            Long.valueOf(fileOffset),
            Integer.valueOf(block.length),
            block,
            ZERO_LONG,
            ZERO_LONG,
            ZERO_INTEGER
        };
        // Page responses are unsolicited frames and each gets a fresh frame id; a block response
        // reuses the request's transaction id.
        frameId = isPage
                ? ZigBeeUtils.getNextFrameId()
                : iReceivedCmd.getTransactionId();
        try {
            sendResponse(
                    frameId,
                    5,
                    parameters,
                    iReceivedCmd);
        } catch (ZigBeeException e) {
            log.warning(cluster.LOG_PREFIX + e.getMessage(), e);
            // send abort
            sendResponse(5,
                    new Object[]{Integer.valueOf(STATUS_ABORT), ZERO_INTEGER, ZERO_INTEGER, ZERO_LONG, ZERO_LONG, ZERO_INTEGER, EMPTY_BYTES, ZERO_LONG, ZERO_LONG, ZERO_INTEGER},
                    iReceivedCmd);
            setState(OTAUpgradeStatus.State.FAILED);
            return -1;
        }
        setDownloadProgress(100.0d * ota.getStreamOffset() / ota.getTotalSize());
        return block.length;
    }

    /**
     * The ZigBee device has sent page request with
     * the information about requested offset, response spacing
     * and maximum data size. Based on these parameters this
     * method will concatenate and send to client one or more
     * ZigBee messages.
     * 
     * @param manufacturer
     *      The manufacturer code.
     * @param imageType
     *      The type of image.
     * @param fileOffset
     *      The offset in binary file.
     * @param maximumDataSize
     *      The size of binary data chunk to read.
     * @param pageSize
     *      The size of the page to be send to client.
     * @param responseSpacing
     *      The delay after the last image block before sending any data.
     * @param iReceivedCmd
     *      The currently received command.
     * @throws ZigBeeException
     *      If something goes wrong.
     */
    private void onImagePageRequest(int manufacturer,
            int imageType,
            long fileOffset,
            int maximumDataSize,
            int pageSize,
            int responseSpacing,
            ReceivedCommand iReceivedCmd) throws ZigBeeException {
        int sentTotal = 0;
        int sentSize = 0;
        // Blocks keep being sent until the page size is covered, the image ends, a send fails with
        // a negative count or the state no longer allows transfer.
        while (checkImageBlockRequestState(iReceivedCmd)
                && ota.hasMoreBlocks()
                && sentSize >= 0
                && sentTotal < pageSize) {
            sentTotal += sentSize = onImageBlockRequest(
                    manufacturer, imageType, fileOffset + sentTotal, maximumDataSize, true, iReceivedCmd);
            // wait for the response spacing before the next block
            ZigBeeUtils.waitFor(null, lock, responseSpacing + 10L);
        }
    }

    /**
     * Checks if the state of OTA Upgrade for corresponding device is proper.
     * 
     * @return
     *      <code>true</code> if upgrade for this device is in proper state to accept
     *      image block (page) requests, to which response can be sent.
     * @throws ZigBeeException
     *      If response can not be sent.
     */
    private boolean checkUpgradeEndRequest(ReceivedCommand iReceivedCmd) throws ZigBeeException {
        if (state == State.CANCELED) {
            cluster.sendDefaultResponse(iReceivedCmd, 6, 0);
            setState(State.NORMAL);
            return false;
        }
        if (ota == null
                || ota.isInvalidated()
                || state != State.DOWNLOADING) {
            cluster.sendDefaultResponse(iReceivedCmd, 6, 0);
            return false;
        }
        return true;
    }

    /**
     * Processes UpgradeEndRequest. Sends UpgradeEndRespons in defined cases.
     * 
     * @param upgradeEndStatus
     *      The last status of upgrade - SUCCESS or otherwise.
     * @param manufacturer
     *      The manufacturer code.
     * @param imageType
     *      The type of image.
     * @throws ZigBeeException
     *      If response can not be sent.
     */
    private void onUpgradeEndRequest(int upgradeEndStatus,
            int manufacturer,
            int imageType,
            ReceivedCommand iReceivedCmd) throws ZigBeeException {
        if (ota == null
                || ota.isInvalidated()
                || !isRunningOrPending()) {
            cluster.sendDefaultResponse(iReceivedCmd, 6, 0);
            return;
        }
        // Status 0 means the device reports a successful transfer; any other status fails the
        // upgrade.
        if (upgradeEndStatus == 0) {
            if (state == State.DOWNLOADING) {
                // report the completed download
                downloadProgress = 100;
                postState();
            }
            // close the ZigBee stream and downloaded file
            ota.close();
            // post event
            sendUpgradeEnd();
            // Reaching this point outside DOWNLOADING means the upgrade end came without any block
            // being served, so only a default response is sent.
            if (state != State.DOWNLOADING) {
                cluster.sendDefaultResponse(iReceivedCmd, 6, 0);
                return;
            }
            int manId = overwriteManufacturerId
                    ? manufacturer : ota.getManufacturerCode();
            int imgType = overwriteImageType
                    ? imageType : ota.getImageType();
            // send confirmation to device
            sendResponse(7, // upgrade end response
                    new Object[]{Integer.valueOf(manId),
                        Integer.valueOf(imgType),
                        Long.valueOf(ota.getFileVersion()),
                        Long.valueOf(0),
                        Long.valueOf(lDelayTime)},
                    iReceivedCmd);
            // The finish time is recorded only after the upgrade end response has been sent, and
            // it anchors the delay and end timers.
            lDownloadFinishedAt = Time.getTick();
            setState(State.PENDING);
            // start upgrade timer
            if (lDelayTime != OTAUpgradeAdmin.DELAY_TIME_MANUAL.longValue()) {
                addUpgradeStartTimer();
            }
            // store data in case of fail
            store();
        } else {
            // upgrade end request with an error status component
            log.warning(cluster.LOG_PREFIX
                    + "Upgrade end request with status - "
                    + ZCLStatusEnumeration.toString(upgradeEndStatus)
                    + ", received for device with IEEE address "
                    + ByteUtils.bytesToHexString(ieeeAddress), null);
            // mark state as failed
            setState(State.FAILED);
            // send default response to UpgradeEndRequest
            cluster.sendDefaultResponse(iReceivedCmd, 6, 0);
        }
    }

    @Override
    public void timer(int event) {
        if (event == EVENT_FIRMWARE_UPGRADE_START_TIMER) {
            // When the end timer is armed the state moves to WAITING_TO_UPGRAGE; if the end point
            // has already passed, addUpgradeEndTimer has already applied the timeout state.
            if (addUpgradeEndTimer()) {
                // start was successful
                setState(State.WAITING_TO_UPGRAGE);
            }
            if (log.getDebug()) {
                log.debug(cluster.LOG_PREFIX + "OTA Upgrade start.", null);
            }
        } else if (event == EVENT_FIRMWARE_UPGRADE_END_TIMER) {
            setState(timeoutState);
        }
    }

    /**
     * Sends OTAUpgrade cluster commands required for the OTA Upgrade process.
     *
     * @param cmdId
     *      The ID of command to send.
     * @param params
     *      The parameters of command as defined in its metadata.
     * @param disableDefaultRsp
     *      The new value of default response field for the frame control.
     * @throws ZigBeeException
     *      If command could not be sent to ZigBee device properly.
     */
    private boolean sendCommand(int cmdId, Object[] params, boolean disableDefaultRsp) throws ZigBeeException {
        ZigBeeDevice device = cluster.getDeviceByIEEEAddress(ieeeAddress, null);
        if (device == null) {
            log.warning(cluster.LOG_PREFIX + "Device with IEEE address "
                    + ByteUtils.bytesToHexString(ieeeAddress)
                    + " was not found!", null);
            return false;
        }

        ClusterDescription cd = cluster.getClusterDescription();
        if (cd == null) {
            log.warning(cluster.LOG_PREFIX + "Missing OTAUpgrade cluster metadata!", null);
            return false;
        }
        CommandDescription cmd = cd.getServerSectionDescription().getGeneratedCommandDescription(cmdId);
        if (cmd == null) {
            log.warning(cluster.LOG_PREFIX + "Missing OTAUpgrade#" + cmdId + " command metadata!", null);
            return false;
        }

        InternalDescriptor iDescriptor = device.getInternalDescriptor();
        String octetStringEncoding = null;
        String charStringEncoding = null;
        if (iDescriptor != null) {
            octetStringEncoding = iDescriptor.getOctetStringEncoding();
            charStringEncoding = iDescriptor.getCharStringEncoding();
        }
        // disableDefaultRsp decides whether the send blocks for a default response, whose status
        // field must be 0 for the method to return true.
        FrameControl frameControl = new FrameControlImpl(true, false, true, disableDefaultRsp);
        ZCLFrame frame = ZCLFrameParser.createZCLFrame(
                cluster.getZCLMetadata(),
                cmd,
                params,
                frameControl.getFrameControlByte(),
                octetStringEncoding, charStringEncoding);

        int endpoint = 0;
        synchronized (otaParameters) {
            endpoint = toInt(otaParameters.get("destination.endpoint"));
        }
        ZigBeeMessage zbMessage = new ZigBeeMessageImpl(
                device.getIEEEAddress(),
                device.getNetworkAddress(),
                endpoint,
                device.getSimpleDescriptor(endpoint).getApplicationProfileId(),
                25, // OTA Upgrade cluster id
                frame,
                1);

        if (disableDefaultRsp) {
            device.getCoordinatorConnection().getTransmitService().sendZigBeeMessage(zbMessage);
            return true;
        } else {
            ZigBeeMessage zbDefRsp = device.getCoordinatorConnection().getTransmitService().sendZigBeeMessageBlocking(zbMessage);
            if (zbDefRsp != null) {
                CommandDescription mdDefRsp = cluster.getZCLMetadata().getGeneralCommandsDescription()
                        .getClientSectionDescription()
                        .getReceivedCommandDescription(11); // default response
                try {
                    Object[] rsp = ZCLFrameParser.parseZCLFrame(
                            cluster.getZCLMetadata(),
                            mdDefRsp,
                            (ZCLFrame) zbDefRsp.getFrame(),
                            octetStringEncoding, charStringEncoding);
                    // The second field of the parsed default response is the status; zero means
                    // success.
                    return 0 == ((Integer) rsp[1]).intValue();
                } catch (ZigBeeException zbe) {
                    log.warning(cluster.LOG_PREFIX + "Could not parse default response!", zbe);
                }
            }
        }
        return false;
    }

    /**
     * Sends OTAUpgrade cluster command specified by commandId
     * to remote device to which command has been received.
     *
     * @param commandId
     *      The ID of command to send.
     * @param parameters
     *      The parameters of command as defined in its metadata.
     * @param iReceivedCmd
     *      The received command to which the response is sent.
     * @throws ZigBeeException
     *      If command could not be sent to ZigBee device properly.
     */
    private void sendResponse(int commandId, Object[] parameters, ReceivedCommand iReceivedCmd) throws ZigBeeException {
        sendResponse(iReceivedCmd.getTransactionId(), commandId, parameters, iReceivedCmd);
    }

    /**
     * Sends OTAUpgrade cluster command specified by commandId
     * with specific transactionId to remote device to
     * which command has been received.
     * 
     * @param transactionId
     *      Specific transactionId to set in ZigBee message.
     * @param commandId
     *      The ID of command to send.
     * @param parameters
     *      The parameters of command as defined in its metadata.
     * @param iReceivedCmd
     *      The received command to which the response is sent.
     * @throws ZigBeeException
     *      If command could not be sent to ZigBee device properly.
     */
    private void sendResponse(int transactionId, int commandId, Object[] parameters, ReceivedCommand iReceivedCmd) throws ZigBeeException {
        CommandDescription command = cluster.getClusterDescription().getServerSectionDescription().getGeneratedCommandDescription(commandId);
        cluster.sendResponse(iReceivedCmd, transactionId, command, parameters, true);
    }

    /**
     * Sends the image notify client command message
     * to notify remote device about binary file upgrade.
     */
    void sendNotify() {
        if (ota != null && !ota.isInvalidated()) {
            // The 3 and 100 are passed as the first two notify fields ahead of the image
            // identifiers.
            Object[] params = new Object[]{
                Integer.valueOf(3),
                Integer.valueOf(100),
                Integer.valueOf(ota.getManufacturerCode()),
                Integer.valueOf(ota.getImageType()),
                Long.valueOf(ota.getFileVersion())
            };
            try {
                sendCommand(
                        0, // image notify
                        params,
                        true);
            } catch (ZigBeeException e) {
                log.warning(cluster.LOG_PREFIX + e.getMessage(), e);
            }
        }
    }

    /**
     * Add the timer to handle Firmware Upgrade in certain time.
     * 
     * @return
     *      <code>true</code> if the timer task has been added successful.
     *      <code>false</code> otherwise.
     */
    private boolean addUpgradeStartTimer() {
        if (lDownloadFinishedAt > 0) {
            // Milliseconds left until the upgrade starts, for example a finish at tick 10000, a
            // delay of 60 and a current tick of 40000 give 30000 ms; a zero or negative result
            // means the start point has already passed, so the end timer is armed at once instead.
            long lStartUpgrade = lDownloadFinishedAt + lDelayTime * 1000
                    - Time.getTick();
            if (lStartUpgrade > 0) {
                if (log.getDebug()) {
                    log.debug(cluster.LOG_PREFIX + "Start Upgrade(start) Timer: " + lStartUpgrade + "ms", null);
                }
                Timer timer = cluster.getTimer();
                // Any earlier start timer for this device is removed first so that a changed delay
                // never leaves two start events queued.
                timer.removeListener(this, EVENT_FIRMWARE_UPGRADE_START_TIMER);
                timer.addNotifyListener(this, 5, 0, lStartUpgrade, EVENT_FIRMWARE_UPGRADE_START_TIMER);
                return true;
            }
            if (addUpgradeEndTimer()) {
                setState(State.WAITING_TO_UPGRAGE);
            }
        }
        return false;
    }

    /**
     * Add the timer to handle Firmware Upgrade finish event.
     * 
     * @return
     *      <code>true</code> if the timer task has been added successful.<br/>
     *      <code>false</code> otherwise.
     */
    private boolean addUpgradeEndTimer() {
        if (lDownloadFinishedAt > 0) {
            // The end point lies after both the delay and the upgrade time, so a finish at tick
            // 10000, a delay of 60, an upgrade time of 120 and a tick of 40000 give 150000 ms; if
            // it has already passed, the timeout state is applied directly.
            long lFinishUpgrade = lDownloadFinishedAt + (lDelayTime + lUpgradeTime) * 1000
                    - Time.getTick();
            if (lFinishUpgrade > 0) {
                if (log.getDebug()) {
                    log.debug(cluster.LOG_PREFIX + "Start Upgrade(end) Timer: " + lFinishUpgrade + "ms", null);
                }
                Timer timer = cluster.getTimer();
                // Any earlier end timer is removed first so that only one timeout state change can
                // fire.
                timer.removeListener(this, EVENT_FIRMWARE_UPGRADE_END_TIMER);
                timer.addNotifyListener(this, 5, 0, lFinishUpgrade, EVENT_FIRMWARE_UPGRADE_END_TIMER);
                return true;
            }
            setState(timeoutState);
        }
        return false;
    }

    /**
     * Sets download progress for this device in OTA controller.
     * Events are sent only if there is a change in the download
     * progress value above defined delta.
     * 
     * @param progress
     *      Current progress in percentages.
     */
    private void setDownloadProgress(double progress) {
        // Events are posted only when progress moves by more than DOWNLOAD_PROGRESS_DELTA percent,
        // which bounds the number of events per download.
        if (Math.abs(downloadProgress - progress) > DOWNLOAD_PROGRESS_DELTA) {
            downloadProgress = progress;
            postState();
        }
    }

    /**
     * Sets the status of OTA Upgrade for a correspond device to the specified value.
     * Also changes the download progress accordingly.
     * 
     * @param value
     *      New state to set. In case of final states all files will be closed
     *      and removed from disk, all state properties will be removed from
     *      device's database.
     */
    private void setState(State value) {
        // Setting the same state twice does nothing, so no duplicate event is posted and no
        // cleanup is repeated.
        if (state != value) {
            state = value;
            // Final states drop the stored database entry and discard the image file, so a later
            // load finds nothing to resume.
            if (state == OTAUpgradeStatus.State.NORMAL
                    || state == OTAUpgradeStatus.State.SUCCESSFUL
                    || state == OTAUpgradeStatus.State.FAILED
                    || state == OTAUpgradeStatus.State.CANCELED) {
                if (log.getDebug()) {
                    log.debug(cluster.LOG_PREFIX + "OTA Upgrade finished with state: " + state, null);
                }
                cluster.dbRemoveCategory(ieeeAddress);
                if (ota != null) {
                    ota.invalidate();
                    ota.deleteLocalFile();
                }
            }
            if (state == OTAUpgradeStatus.State.NORMAL) {
                downloadProgress = 0;
            }
            if (state == OTAUpgradeStatus.State.PENDING) {
                // A pending upgrade whose download already finished reports 100 percent, otherwise
                // 0.
                downloadProgress = lDownloadFinishedAt > 0
                        ? 100 : 0;
            }
            if (state == OTAUpgradeStatus.State.WAITING_TO_UPGRAGE) {
                downloadProgress = 100;
            }
            // Parameters are cleared only on NORMAL, so a SUCCESSFUL, FAILED or CANCELED event
            // still carries the settings used.
            if (state == OTAUpgradeStatus.State.NORMAL) {
                synchronized (otaParameters) {
                    otaParameters.clear();
                }
            }
            postState();
        }
    }

    /**
     * Returns <code>true</code> if current OTA Upgrade state is RUNNING or PENDING.
     */
    private boolean isRunningOrPending() {
        // A PENDING state with a recorded download finish means the image is already on the device
        // and only waiting for its delay, so it counts as neither running nor pending here; only a
        // PENDING that has not yet downloaded, or an active DOWNLOADING, qualifies.
        return (state == State.PENDING && lDownloadFinishedAt == 0)
                || state == State.DOWNLOADING;
    }

    /**
     * Returns <code>true</code> if the current OTA Upgrade state is
     * <code>PENDING</code>, <code>DOWNLOADING</code> or <code>WAITING_TO_UPGRAGE</code>.
     * 
     * @return the updating flag.
     */
    private boolean isUpdating() {
        return state == State.PENDING
                || state == State.DOWNLOADING
                || state == State.WAITING_TO_UPGRAGE;
    }

    /**
     * Converts the specified object to boolean value.
     * 
     * @param value
     *      Object to convert.
     * @param defaultValue
     *      Value to use if specified object is <code>null</code>.
     */
    private static boolean toBoolean(Object value, boolean defaultValue) {
        if (value != null) {
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
            // Any non-Boolean value is read through its string form, so everything except "true"
            // in any letter case becomes false.
            return "true".equalsIgnoreCase(value.toString());
        }
        return defaultValue;
    }

    /**
     * Converts the specified object to <code>URL</code>.
     * If the argument is instance of <code>URL</code>, then it is returned as result,
     * otherwise the object is expected to have <code>URL</code> value.
     * 
     * @param value
     *      Object to convert.
     */
    private URL toURL(Object value) {
        if (value != null) {
            // A malformed URL string is only logged and the method returns null.
            if (value instanceof String) {
                try {
                    return new URL((String) value);
                } catch (MalformedURLException e) {
                    log.warning(cluster.LOG_PREFIX + e.getMessage(), e);
                }
            }
            if (value instanceof URL) {
                return (URL) value;
            }
        }
        return null;
    }

    /**
     * Converts the specified object to long value.
     * 
     * @param value
     *      Object to convert.
     * @param defaultValue
     *      Value to use if specified object is <code>null</code>.
     */
    private static long toLong(Object value, long defaultValue) {
        if (value != null) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unable to parse long value <" + value + ">: " + e.getMessage());
            }
        }
        return defaultValue;
    }

    /**
     * Converts the specified object to long value.
     * 
     * @param value
     *      Object which is expected to be instaqnce of <code>Number</code>.
     */
    private static long toLong(Object value) {
        // No null check is made here; the value must be a Number, which holds for parsed command
        // parameters and stored endpoints.
        return ((Number) value).longValue();
    }

    /**
     * Converts the specified object to int value.
     * 
     * @param value
     *      Object to convert.
     * @param defaultValue
     *      Value to use if specified object is <code>null</code>.
     */
    private static int toInt(Object value, int defaultValue) {
        if (value != null) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(value.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Unable to parse int value <" + value + ">: " + e.getMessage());
            }
        }
        return defaultValue;
    }

    /**
     * Converts the specified object to <code>OTAUpgradeStatus.State</code>.
     * 
     * @param value
     *      Object to convert.
     * @param defaultValue
     *      Value to use if specified object is <code>null</code>.
     */
    private OTAUpgradeStatus.State toTimeoutState(Object value, OTAUpgradeStatus.State defaultValue) {
        if (value != null) {
            // valueOf throws IllegalArgumentException for a name that matches no State, and states
            // other than the four final ones are rejected as well.
            OTAUpgradeStatus.State state = OTAUpgradeStatus.State.valueOf(value.toString());
            if (state != OTAUpgradeStatus.State.NORMAL
                    && state != OTAUpgradeStatus.State.SUCCESSFUL
                    && state != OTAUpgradeStatus.State.FAILED
                    && state != OTAUpgradeStatus.State.CANCELED) {
                StringBuilder sb = new StringBuilder(105);
                sb.append("Parameter ").append("timeout.state");
                sb.append(" must be ").append(OTAUpgradeStatus.State.NORMAL);
                sb.append(", ").append(OTAUpgradeStatus.State.SUCCESSFUL);
                sb.append(", ").append(OTAUpgradeStatus.State.FAILED);
                sb.append(" or ").append(OTAUpgradeStatus.State.CANCELED);
                sb.append(", but it was: ").append(state);
                throw new IllegalArgumentException(sb.toString());
            }
            return state;
        }
        return defaultValue;
    }

    /**
     * Converts the specified object to <code>int</code>.
     * 
     * @param value
     *      Object which is expected to be instaqnce of <code>Number</code>.
     */
    private static int toInt(Object value) {
        return ((Number) value).intValue();
    }

    /**
     * Processes the parameters to start the firmware upgrade.
     * Sends delay time to update the firmware upgrade
     * time if this is necessary.
     * 
     * @param parameters
     *      Configuration properties to set for firmware upgrade.
     * @param init
     *      <code>true</code> when called from <code>start</code> or
     *      <code>load</code>, <code>false</code> when called from
     *      <code>updateParamters</code>.
     * @throws IOException
     *      If parameters parsing is unsuccessful.
     */
    private synchronized void updateParamtersInternal(Map<String, ?> parameters, boolean init) throws IOException {
        boolean hasTimeChange = false;
        Map<String, Object> tParams = new HashMap<String, Object>();
        if (parameters != null) {
            for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
                Entry<String, Object> param = (Entry<String, Object>) i.next();
                if ("upgrade.time".equals(param.getKey())) {
                    // set default value without sending to device
                    long tUpgradeTime = toLong(param.getValue(), DEFAULT_UPGRADE_TIME);
                    if (tUpgradeTime < 0) {
                        throw new IllegalArgumentException("Parameter upgrade.time must be positive number!");
                    }
                    // Change detection compares against the current fields before they are
                    // overwritten further below.
                    hasTimeChange |= lUpgradeTime != tUpgradeTime;
                    tParams.put(param.getKey(), Long.valueOf(tUpgradeTime));
                } else if ("delay.time".equals(param.getKey())) {
                    // set last possible value with sending to corresponding device
                    long tDelayTime = toLong(param.getValue(), 0);
                    if (tDelayTime < 0) {
                        throw new IllegalArgumentException("Parameter delay.time must be positive number!");
                    }
                    hasTimeChange |= lDelayTime != tDelayTime;
                    tParams.put(param.getKey(), Long.valueOf(tDelayTime));
                } else if ("overwrite.manufacturer.id".equals(param.getKey())) {
                    tParams.put(param.getKey(), Boolean.valueOf(toBoolean(param.getValue(), false)));
                } else if ("overwrite.image.type".equals(param.getKey())) {
                    tParams.put(param.getKey(), Boolean.valueOf(toBoolean(param.getValue(), false)));
                } else if ("maximum.data.size".equals(param.getKey())) {
                    // validate value
                    int tMaximumDataSize = toInt(param.getValue(), DEFAULT_MAXIMUM_DATA_SIZE);
                    // The block size must stay within 1 to MAXIMUM_DATA_SIZE; an absent value
                    // falls back to DEFAULT_MAXIMUM_DATA_SIZE.
                    if (tMaximumDataSize < 1 || tMaximumDataSize > MAXIMUM_DATA_SIZE) {
                        throw new IllegalArgumentException("Parameter maximum.data.size must be in range [1, "
                                + MAXIMUM_DATA_SIZE + "]: " + tMaximumDataSize);
                    }
                    tParams.put(param.getKey(), Integer.valueOf(tMaximumDataSize));
                } else if ("readout.disabled".equals(param.getKey())) {
                    tParams.put(param.getKey(), toBoolean(param.getValue(), false));
                } else if ("timeout.state".equals(param.getKey())) {
                    // validate value
                    tParams.put(param.getKey(), toTimeoutState(param.getValue(), OTAUpgradeStatus.State.SUCCESSFUL));
                } else {
                    // Unknown keys reject the whole map, and because validation runs before
                    // otaParameters is touched, a rejected map leaves the current settings
                    // unchanged.
                    throw new IllegalArgumentException("Unknown parameter: " + param.getKey() + "=" + param.getValue());
                }
            }
        }
        long tDelayTime = toLong(tParams.get("delay.time"), init ? 0 : lDelayTime);
        // check if value changed and send new delay time to device
        if (tDelayTime != lDelayTime && state == State.PENDING
                && lDownloadFinishedAt > 0 && !init) {
            // send new delay time to device
            Object[] params = new Object[]{
                Integer.valueOf(ota.getManufacturerCode()),
                Integer.valueOf(ota.getImageType()),
                Long.valueOf(ota.getFileVersion()),
                ZERO_LONG,
                Long.valueOf(tDelayTime)
            };
            try {
                if (!sendCommand(
                        7, // upgrade end response
                        params,
                        true)) {
                    throw new IOException("Unable to send OTAUpgrade#UPGRADE_END_RESPONSE command!");
                }
            } catch (ZigBeeException e) {
                throw (IOException) new IOException(e.getMessage()).initCause(e);
            }
            // set real delay time left
            tDelayTime += (Time.getTick() - lDownloadFinishedAt) / 1000;
            // update parameters map
            tParams.put("delay.time", Long.valueOf(tDelayTime));
        }
        synchronized (otaParameters) {
            // Start and load begin from a clean slate: previous parameters, delay, finish time,
            // progress, retries and timeout state are reset before the new values are applied.
            if (init) {
                otaParameters.clear();
                lDelayTime = 0;
                lDownloadFinishedAt = 0;
                downloadProgress = 0;
                iNumberOfReties = 0;
                timeoutState = OTAUpgradeStatus.State.SUCCESSFUL;
            }
            otaParameters.putAll(tParams);
            lUpgradeTime = toLong(otaParameters.get("upgrade.time"), DEFAULT_UPGRADE_TIME);
            lDelayTime = toLong(otaParameters.get("delay.time"), 0);
            overwriteManufacturerId = toBoolean(otaParameters.get("overwrite.manufacturer.id"), false);
            overwriteImageType = toBoolean(otaParameters.get("overwrite.image.type"), false);
            iMaximumDataSize = toInt(otaParameters.get("maximum.data.size"), DEFAULT_MAXIMUM_DATA_SIZE);
            timeoutState = toTimeoutState(otaParameters.get("timeout.state"), OTAUpgradeStatus.State.SUCCESSFUL);
        }
        // The start timer is rescheduled only when upgrade or delay time really changed while the
        // device already holds the image.
        if (hasTimeChange && state == State.PENDING
                && lDownloadFinishedAt > 0 && !init) {
            addUpgradeStartTimer();
        }
        if (!init) {
            store();
        }
    }

    /**
     * Posts event with changed state.
     */
    private void postState() {
        EventAdmin ea = cluster.getEventAdmin();
        if (ea == null) {
            log.error(cluster.LOG_PREFIX + "EventAdmin service is missing!", null);
            return;
        }
        // The parameters are copied under the lock, so the event is built from a consistent
        // snapshot while otaParameters is changed elsewhere.
        Dictionary properties = null;
        synchronized (otaParameters) {
            EventProperties eventProperties
                    = new EventProperties(otaParameters.size() + 2);
            for (Iterator<Entry<String, Object>> i = otaParameters.entrySet().iterator(); i.hasNext();) {
                Entry<String, Object> param = i.next();
                eventProperties.put(param.getKey(), param.getValue());
            }
            properties = eventProperties;
        }
        properties.put("ieee.address", ieeeAddress);
        properties.put("download.progress", Double.valueOf(downloadProgress));
        properties.put("state", state);
        Event ev = new Event("com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/STATUS_CHANGED", properties);
        ea.postEvent(ev);
    }

    /**
     * Send upgrade end event.
     */
    private void sendUpgradeEnd() {
        EventAdmin ea = cluster.getEventAdmin();
        if (ea == null) {
            log.error(cluster.LOG_PREFIX + "EventAdmin service is missing!", null);
            return;
        }
        Dictionary properties = null;
        synchronized (otaParameters) {
            EventProperties eventProperties
                    = new EventProperties(otaParameters.size() + 1);
            for (Iterator<Entry<String, Object>> i = otaParameters.entrySet().iterator(); i.hasNext();) {
                Entry<String, Object> param = i.next();
                eventProperties.put(param.getKey(), param.getValue());
            }
            properties = eventProperties;
        }
        properties.put("ieee.address", ieeeAddress);
        Event ev = new Event("com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/UPGRADE_END", properties);
        // Unlike postState, this delivers the event synchronously, so handlers finish before the
        // upgrade end response is sent.
        ea.sendEvent(ev);
    }
}
