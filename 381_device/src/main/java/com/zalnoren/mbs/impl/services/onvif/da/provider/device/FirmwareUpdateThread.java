package com.zalnoren.mbs.impl.services.onvif.da.provider.device;

import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.cache.Cache;
import com.zalnoren.mbs.services.onvif.cache.CacheResource;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceSpi;
import com.zalnoren.mbs.services.onvif.data.FirmwareUpgradeInfo;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Implements TimerListener so the same instance receives the progress timer callbacks it registers
 * for itself.
 */
public class FirmwareUpdateThread implements Runnable, TimerListener {

    private final FirmwareUpdateDC.Log log; 

    private static final String CANNOT_UPLOAD_FIRMWARE_FILE = "Error trying to upload firmware file.";
    private static final String CANNOT_DOWNLOAD_FIRMWARE_FILE = "Error trying to download firmware file from: ";
    private static final String UPLOAD_CANCELED = "Firmware upload was canceled.";
    private static final String HTTP_REQUEST_METHOD = "POST";
    private static final String CONTENT_TYPE = "application/octet-stream";
    private static final String CONNECTION_TYPE = "Close";
    private static final String LOCAL_FILE_NOT_EXISTS = "The given local file does not exists!";
    private static final String UTF_8 = "UTF-8";
    private static final String INVALID_FILE_URL = "Invalid URL for a file provided!";
    private static final String CACHE_SERVICE_NOT_AVAILABLE = "Cache Service is not available. Either start the "
            + "Cache Service or download the file manually and provide link from the local storage.";
    private static final int USE_HDA_SPI_WRAPPER = 100;
    private OnvifDevice onvifDevice;
    private DeviceService onvifService;
    private FirmwareUpdateDC firmwareUpdateDC;
    private String url;
    private String uploadPath;
    /**
     * Firmware image source, set by processLocalFile or getFileFromCache; stop() closes it and
     * sets it to null.
     */
    private InputStream inputStream;
    /**
     * Held from cache.get until stop(), so the download timer can read its progress and stop() can
     * close it.
     */
    private CacheResource cacheResource;
    /**
     * Kept in fields rather than locals so stop() can disconnect and close them while an upload is
     * in progress, making the write in uploadFile fail.
     */
    private HttpURLConnection uploadConnection;
    private OutputStream uploadStream;
    private Cache cache;
    private OnvifDeviceSpi device;
    private HomeDeviceAdminSpi hdaSpi;

    /**
     * Starts true and only stop() clears it; each stage checks it first, so a stop before run()
     * leaves nothing started.
     */
    private boolean running;
    /**
     * Set only by cancel(); when true, errors raised by the torn-down streams are logged at info
     * or debug and no failure notice is sent.
     */
    private boolean canceled;
    /**
     * These flags record whether a progress timer is registered, so stop() unregisters only the
     * timers that are.
     */
    private boolean downloadTimerActive;
    private boolean uploadTimerActive;
    /**
     * Percent of bytes written, from 0 to 100, updated after each buffer and read by the upload
     * timer.
     */
    private int uploadProgress;

    public FirmwareUpdateThread(final String url, OnvifDevice onvifDevice, FirmwareUpdateDC firmwareUpdateDC,
            DeviceService onvifService, Cache cache, OnvifDeviceSpi device, FirmwareUpdateDC.Log log) {
        this.onvifDevice = onvifDevice;
        this.onvifService = onvifService;
        this.url = url;
        this.firmwareUpdateDC = firmwareUpdateDC;
        this.running = true;
        this.cache = cache;
        this.device = device;
        this.log = log;
        // May be null; updateHomeDeviceStatus skips status reports in that case.
        hdaSpi = device.getHomeDeviceAdminSpi();
    }

    @Override
    public void run() {
        if (running) {
            updateHomeDeviceStatus(108);
            try {
                // Only the URL prefix picks the path; any other scheme fails at once with progress
                // 0 and response code -1.
                if (url.startsWith("file:///")) {
                    processLocalFile();
                } else if (url.startsWith("http")) {
                    if (cache != null) {
                        processDownloadFile();
                    } else {
                        log.error(CACHE_SERVICE_NOT_AVAILABLE);
                        firmwareUpdateDC.notifyFinished(url, 0, -1, CACHE_SERVICE_NOT_AVAILABLE, null);
                    }
                } else {
                    log.error(INVALID_FILE_URL);
                    firmwareUpdateDC.notifyFinished(url, 0, -1, INVALID_FILE_URL, null);
                }
            } finally {
                // After cancel() the teardown has already run, so only the normal path calls
                // stop() here, while the closing status is reported in both cases.
                if (!canceled) {
                    stop();
                }
                updateHomeDeviceStatus(102);
            }
        } else {
            log.info(UPLOAD_CANCELED + " The process of the firmware update was not started yet.");
        }
    }

    private void startFirmwareUpgrade() {
        try {
            // The device returns the URI to POST the image to and a delay in seconds to wait
            // before uploading.
            FirmwareUpgradeInfo firmwareUpgradeInfo = onvifService.startFirmwareUpgrade();
            uploadPath = firmwareUpgradeInfo.getUploadUri();
            processUploadDelay(firmwareUpgradeInfo.getUploadDelay());
            // This runs only after the whole upload has returned, because processUploadDelay
            // performs the upload itself.
            updateHomeDeviceStatus(108);
        } catch (OnvifException e) {
            // With no upload URI nothing is sent, so the failure is reported right away.
            firmwareUpdateDC.notifyFinished(url, 0, -1, CANNOT_UPLOAD_FIRMWARE_FILE, e);
        }
    }

    private void processUploadDelay(int uploadDelay) {
        if (running) {
            if (uploadDelay > 0) {
                log.info("Processing upload delay before uploading the firmware file, delay: {} seconds",
                        uploadDelay);
                // A delay of 5 parks the thread for 5,000,000,000 ns; a stop during the wait is
                // caught later by the running checks in the timer and in uploadFile.
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(uploadDelay));
                log.info("Processing upload delay finished.");
            }
            proceedWithFirmwareUpdate();
        } else {
            log.info(UPLOAD_CANCELED + " The process of the upload delay was not started yet.");
        }
    }

    private void proceedWithFirmwareUpdate() {
        try {
            // Sends the first progress value and arms the upload timer before the upload blocks
            // this thread.
            checkUploadProgressAndStartTimer();
            doRequestFileUpload(inputStream, uploadPath);
        } catch (Exception e) {
            // Closing the streams in stop() makes the upload throw, so canceled decides whether
            // that is a real failure or an expected cancel.
            if (!canceled) {
                log.error(CANNOT_UPLOAD_FIRMWARE_FILE, e);
                firmwareUpdateDC.notifyFinished(url, 0, -1, CANNOT_UPLOAD_FIRMWARE_FILE, e);
            } else {
                log.info("Upload firmware file was cancelled at: " + uploadProgress);
            }
        }
    }

    private void processLocalFile() {
        log.info("Begin uploading firmware file with local file: {}", url);

        try {
            URL path = new URL(url);
            // The URL is converted to a URI so File resolves its path; a missing file throws
            // FileNotFoundException, which the catch below reports.
            inputStream = new FileInputStream(new File(path.toURI()));

            // A zero from available() counts as an empty or absent file, and the device is never
            // told to start an upgrade.
            if (inputStream.available() < 1) {
                log.error(LOCAL_FILE_NOT_EXISTS);
                firmwareUpdateDC.notifyFinished(url, 0, -1, LOCAL_FILE_NOT_EXISTS, null);
            } else {
                startFirmwareUpgrade();
            }

        } catch (Exception e) {
            if (!canceled) {
                log.error(CANNOT_UPLOAD_FIRMWARE_FILE, e);
                firmwareUpdateDC.notifyFinished(url, 0, -1, CANNOT_UPLOAD_FIRMWARE_FILE, e);
            } else {
                log.info("Unable to process the local file for firmware upload. Reason: " + UPLOAD_CANCELED);
            }
        }
    }

    private void processDownloadFile() {
        if (running) {
            log.info("Begin uploading firmware file with Cache file downloading from: {}", url);
            getFileFromCache();
            // A null stream means getFileFromCache failed and has already reported it.
            if (inputStream != null) {
                startFirmwareUpgrade();
            }
        } else {
            log.info(UPLOAD_CANCELED + " The process of getting the file from cache was not started yet.");
        }
    }

    private void getFileFromCache() {
        try {
            cacheResource = cache.get(new URL(url));
            // Download progress is reported from just before asStream until it returns.
            checkDownloadProgressAndStartTimer();
            inputStream = cacheResource.asStream();
            // If asStream throws, this line is skipped and the timer stays registered until stop()
            // sees downloadTimerActive.
            stopDownloadProgressTimer();
        } catch (IOException e) {
            if (!canceled) {
                log.error(CANNOT_DOWNLOAD_FIRMWARE_FILE + url, e);
                // The cache error is wrapped in a new IOException whose message names the cache as
                // its source.
                firmwareUpdateDC.notifyFinished(url, 0, -1, CANNOT_DOWNLOAD_FIRMWARE_FILE + url,
                        new IOException("ERROR from Onvif Cache: " + e.getMessage()));
            } else {
                log.info(CANNOT_DOWNLOAD_FIRMWARE_FILE + url + ", reason: " + UPLOAD_CANCELED);
            }
        }
    }

    protected void doRequestFileUpload(InputStream inputStream, String uploadPath) throws IOException, OnvifException {

        if (inputStream == null) {
            throw new IOException("Firmware file not downloaded by Cache or not exists locally: " + url);
        }

        log.info("Firmware file uploading to {} from {}", uploadPath, url);

        ConnectionService conServ = onvifDevice.getService(ConnectionService.class);
        HttpURLConnection httpConnection = (HttpURLConnection) conServ.open(uploadPath);

        uploadConnection = httpConnection;
        // This value is used as the whole file size: it sets Content-Length and fixed-length
        // streaming, so the body sent must be exactly this many bytes.
        int fileLength = inputStream.available();

        log.debug("Constructing connection...");
        log.debug("Set content length: {}", fileLength);

        httpConnection.setDoOutput(true);
        httpConnection.setRequestMethod(HTTP_REQUEST_METHOD);
        httpConnection.setRequestProperty("Content-Type", CONTENT_TYPE);
        httpConnection.setRequestProperty("Content-Length", "" + fileLength);
        httpConnection.setRequestProperty("Connection", CONNECTION_TYPE);
        // Fixed-length streaming sends the body as it is written instead of buffering it, so the
        // progress that uploadFile computes follows bytes actually handed to the connection.
        httpConnection.setFixedLengthStreamingMode((long) fileLength);

        uploadFile(inputStream, httpConnection, fileLength);
        stopUploadProgressTimer();

        // Check for cancellation before establishing a connection
        if (!running) {
            return;
        }

        log.debug("Establishing connection...");
        httpConnection.connect();
        log.debug("Connection established.");

        // getResponseCode waits for the device's reply after the whole body has been written.
        int responseCode = httpConnection.getResponseCode();
        String responseMessage = httpConnection.getResponseMessage();

        // Only HTTP 200 counts as success, reported as progress 100 together with the response
        // code.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            log.info("Firmware file was send successfully to: {}", onvifDevice.getAddress());
            firmwareUpdateDC.notifyFinished(url, 100, responseCode, null, null);
        } else {
            log.error("Error trying to send firmware file, reason: {}", responseMessage);

            // Optionally, get the error message from the server
            InputStream stream = httpConnection.getErrorStream();
            // The error body is only logged at debug; the notice carries the status line message.
            if (stream != null) {
                StringBuilder httpBody = readStream(stream);
                String errorMessage = httpBody.toString();
                log.debug("Firmware file was not send, error message: {}", errorMessage);
            }
            firmwareUpdateDC.notifyFinished(url, 0, responseCode, responseMessage, null);
        }
    }

    private void uploadFile(InputStream inputStream, HttpURLConnection httpConnection, int fileLength)
            throws IOException {
        OutputStream outputStream = httpConnection.getOutputStream();
        uploadStream = outputStream;
        byte[] bufferRead = new byte[8192];
        char readedChar;
        int totalBytesSend = 0;
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            // read returns -1 at end of stream, and both sides are cast to char, so the loop ends
            // when the cast value equals (char) -1.
            while ((readedChar = (char) bufferedInputStream.read(bufferRead)) != (char) -1) {

                // Checked once per buffer, so a cancel stops writing within one 8 KB chunk; the
                // IOException reaches proceedWithFirmwareUpdate.
                if (canceled || !running) {
                    throw new IOException("Uploading the firmware file was interrupted...");
                }

                outputStream.write(bufferRead, 0, readedChar);
                // Flushing each chunk pushes it to the connection before progress is updated.
                outputStream.flush();
                totalBytesSend += readedChar;
                updateUploadProgress(totalBytesSend, fileLength);
            }
        }
    }

    private static StringBuilder readStream(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, UTF_8))) {
            // Reads 64K characters at a time until read returns -1, appending only the count
            // actually read.
            int buffSize = 64 * 1024;
            char[] buff = new char[buffSize];
            int available = buffSize;
            int read;

            while ((read = bufferedReader.read(buff, 0, available)) > 0) {
               stringBuilder.append(buff, 0, read);
            }
        }

        return stringBuilder;
    }

    @Override
    public void timer(int timerId) {
        // Both ids go to the same listener; each tick re-runs the matching check, which reports
        // progress and registers the timer again.
        if (timerId == TimersUtil.DOWNLOAD_PROGRESS_TIMER) {
            checkDownloadProgressAndStartTimer();
        }
        if (timerId == TimersUtil.UPLOAD_PROGRESS_TIMER) {
            checkUploadProgressAndStartTimer();
        }
    }

    private void checkDownloadProgressAndStartTimer() {
        if (running) {
            firmwareUpdateDC.updateStatusProgress(url, (byte) cacheResource.progress(), false);
            // Re-registering on every tick keeps reports coming every
            // DEFAULT_TIMER_INTERVAL_MILLIS until running is false or the timer is unregistered.
            DeviceItemsProvider.registerTimer(this, TimersUtil.DEFAULT_TIMER_INTERVAL_MILLIS,
                    TimersUtil.DOWNLOAD_PROGRESS_TIMER, 0);
            downloadTimerActive = true;
        }
    }

    private void checkUploadProgressAndStartTimer() {
        if (running) {
            // uploadProgress is at most 100, so the byte cast keeps its value.
            firmwareUpdateDC.updateStatusProgress(url, (byte) uploadProgress, true);
            DeviceItemsProvider.registerTimer(this, TimersUtil.DEFAULT_TIMER_INTERVAL_MILLIS,
                    TimersUtil.UPLOAD_PROGRESS_TIMER, 0);
            uploadTimerActive = true;
        }
    }

    private void stopDownloadProgressTimer() {
        log.debug("Stopping download progress timer.");
        DeviceItemsProvider.unregisterTimer(this, TimersUtil.DOWNLOAD_PROGRESS_TIMER);
        downloadTimerActive = false;
    }

    private void stopUploadProgressTimer() {
        log.debug("Stopping upload progress timer.");
        DeviceItemsProvider.unregisterTimer(this, TimersUtil.UPLOAD_PROGRESS_TIMER);
        uploadTimerActive = false;
    }

    private void updateUploadProgress(int bytesUploaded, int totalBytes) {
        // Example: 16384 of 65536 bytes sent gives (16384 / 65536) * 100 = 25; the division is
        // done in double, so small fractions are not lost before scaling.
        uploadProgress = (int) (((double) bytesUploaded / totalBytes) * 100);
    }

    private void updateHomeDeviceStatus(int status) {
        if (hdaSpi != null) {
            hdaSpi.homeDeviceStatusChanged(device, status, null, true);
        }
    }

    public void stop() {
        log.info("FirmwareUpdate stopping...");
        // running is cleared first so the timers and the upload loop stop acting before their
        // resources are closed.
        running = false;

        if (downloadTimerActive) {
            stopDownloadProgressTimer();
        }

        if (uploadTimerActive) {
            stopUploadProgressTimer();
        }

        if (uploadStream != null) {
            try {
                log.debug("Closing output stream...");
                uploadStream.close();
                log.debug("Upload output stream closed.");
            } catch (IOException e) {
                if (!canceled) {
                    log.error("Cannot close upload output stream, reason: {}", e.getMessage(), e);
                } else {
                    log.debug("Closing the outputStream caused exception: {}", e.getMessage());
                }
            }
            // Each resource field is set to null after closing, so a later stop() call skips what
            // is already released.
            uploadStream = null;
        }

        if (uploadConnection != null) {
            log.debug("Disconnecting the upload connection...");
            uploadConnection.disconnect();
            log.debug("Upload connection disconnected.");
            uploadConnection = null;
        }

        if (inputStream != null) {
            try {
                log.debug("Closing the file input stream...");
                inputStream.close();
                log.debug("File input stream closed.");
            } catch (IOException e) {
                if (!canceled) {
                    log.error("Cannot close input file stream, reason: {}", e.getMessage(), e);
                } else {
                    log.debug(
                            "Closing the input stream causing exception when the fw update is cancelled, reason: {}",
                            e.getMessage());
                }
            }
            inputStream = null;
        }

        if (cacheResource != null) {
            log.debug("Closing the Cache Resource...");
            cacheResource.close();
            log.debug("Cache Resource closed.");
            cacheResource = null;
        }
    }

    public void cancel() {
        log.info("Canceling the ongoing Firmware Update...");
        // canceled is set before stop() so the error handlers triggered by the closed streams
        // treat them as a cancel.
        canceled = true;
        stop();
    }
}
