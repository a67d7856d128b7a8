/*
 * Streams one request's data to the data river controller in chunks, followed by an end marker
 * that carries a CRC32 checksum of every byte read. The constructor copies the request's fields
 * and turns null strings into empty ones. run reads from the request's stream, or opens the
 * request's file when there is none, and sends each chunk through sendData, which keeps retrying
 * until the write succeeds or the task is shut down. After each send, run pushes the expiration
 * time forward; timeOut and shutdown let other code stop the loop, and timeOut also reports the
 * timeout to DataSendImpl.
 */
package com.ge.dspnet.datariver.send.impl;

import com.ge.dspnet.datariver.common.idl.DataRiverContent;
import com.ge.dspnet.datariver.common.util.DataRiverCommon;
import com.ge.dspnet.datariver.common.util.DataRiverRequest;
import com.ge.dspnet.umf.core.api.internal.IDataRiverController;
import com.lornevex.dds.infrastructure.ByteSeq;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendContentTask implements Runnable {
    private static Logger _logger = LoggerFactory.getLogger(SendContentTask.class);
    private static final DataRiverResources _resources = DataRiverResources.getInstance();
    /**
     * Key appended to the end message's disposition, as "|CRC32=" followed by the checksum value.
     */
    private static final String CHECKSUM_DISPOSITION_KEY = "CRC32";
    private static final String SENDER_SERVICE = "sender";
    private int chunkSize;
    private int timeoutPeriod;
    private String sourceId;
    private String destinationId;
    private String contentDisposition;
    private String contentType;
    private UUID transferUuid;
    private InputStream stream;
    private IDataRiverController dataRiverController;
    private DataSendImpl dataSendImpl;
    /**
     * Deadline in epoch milliseconds; timeoutPeriod is in seconds, so a period of 30 puts it 30000
     * ms after the last refresh.
     */
    private long expirationTime;
    /**
     * Once set, it is never cleared; run, the chunk loop, sendData's retries and the end message
     * all check it.
     */
    private boolean isShutdown;
    private String contentDescription;
    private UUID sessionUuid;
    private DataRiverRequest request;

    public SendContentTask(DataRiverRequest request, int chunkSize, DataSendImpl dataSend) {
        this.request = request;
        this.dataSendImpl = dataSend;
        this.sourceId = dataSend.getRiverUuid().toString();
        // Null request fields become "", so every string header sent is non-null, and an empty
        // destination selects the shorter summary log message.
        this.destinationId = request.getDestinationRiverName() != null ? request.getDestinationRiverName() : "";
        sessionUuid = request.getSessionUuid();
        transferUuid = request.getTransferUuid();
        contentType = request.getContentMimeType() != null ? request.getContentMimeType() : "";
        contentDisposition = request.getContentDisposition() != null ? request.getContentDisposition() : "";
        contentDescription = request.getContentDescription() != null ? request.getContentDescription() : "";
        stream = request.getStream();
        this.chunkSize = chunkSize;
        this.timeoutPeriod = dataSend.getTimeOutPeriod();
        this.dataRiverController = dataSend.getDataRiverController();
        // The deadline starts at construction, so time spent waiting before run also counts toward
        // the timeout.
        expirationTime = System.currentTimeMillis() + (timeoutPeriod * 1000L);
    }

    @Override
    public void run() {
        // A task shut down before it runs sends nothing and notifies no callback.
        if (isShutdown) {
            return;
        }

        // Without an input stream, read from the request's file instead
        if (stream == null) {
            try {
                stream = new FileInputStream(request.getFile());
            } catch (FileNotFoundException e) {
                String errMsg = _resources.getString("SendContentTask.cant.open.file", transferUuid);
                _logger.error(errMsg);
                shutdown();
                // Marks the task shut down before reporting CANTACCESSFILE, then drops the
                // transfer session, so a later timeOut on this task does nothing.
                dataSendImpl.notifyCallbacks(transferUuid, dataSendImpl.getRiverName(),
                        DataRiverCommon.SendStatusCodes.CANTACCESSFILE.code, errMsg, request.getContentCategory());
                dataSendImpl.removeTransferSession(transferUuid);
                return;
            }
        }

        // Both streams are closed on every exit, whether the data came from the request's stream
        // or from the opened file.
        try (InputStream dataStream = stream;
                // Perform a checksum on the input
                CheckedInputStream cis = new CheckedInputStream(dataStream, new CRC32())) {
            int len = 0;
            int totalSize = 0;
            // One buffer is reused for every chunk, which is why the content must be unloaned
            // after each send before the next read overwrites it.
            byte[] data = new byte[chunkSize];

            // Only non-empty chunks are sent; a zero length input
            // sends nothing in this loop.
            while (((len = cis.read(data)) > 0) && !isShutdown) {
                DataRiverContent dataRiverTransfer = getNewDataRiverContent();
                dataRiverTransfer.contentType = contentType;
                dataRiverTransfer.content = new ByteSeq();
                dataRiverTransfer.content.loan(data, len);
                dataRiverTransfer.contentLength = len;

                sendData(dataRiverTransfer);
                dataRiverTransfer.content.unloan();
                // Refreshing after each chunk means the deadline measures time since the latest
                // chunk, not since the transfer started.
                expirationTime = System.currentTimeMillis() + (timeoutPeriod * 1000L);
                totalSize += len;

                if (_logger.isDebugEnabled())
                    _logger.debug(_resources.getString("SendContentTask.current.bytes.sent", destinationId,
                            transferUuid, chunkSize, totalSize));
            }
            // When the input stream is complete or the file is 0 length,
            // and the task was not cancelled, send an EOF message
            // carrying the checksum.
            if (!isShutdown) {
                DataRiverContent dataRiverTransfer = getNewDataRiverContent();
                // Because the checksum covers all bytes read, a disposition "a" becomes "a|CRC32="
                // plus that value; for an empty input the CRC32 value is 0.
                dataRiverTransfer.contentDisposition = dataRiverTransfer.contentDisposition + "|"
                        + CHECKSUM_DISPOSITION_KEY + "=" + cis.getChecksum().getValue();
                // A length of -1 with no content marks the end of the transfer for the receiver.
                dataRiverTransfer.contentLength = 0 - 1;
                sendData(dataRiverTransfer);
                // Shutting down after the end marker makes any later timeOut return without
                // reporting a timeout.
                shutdown();
                expirationTime = System.currentTimeMillis() + (timeoutPeriod * 1000L);
            }
            String infoMsg = _resources.getString("SendContentTask.total.bytes.sent.destination", destinationId,
                    totalSize, transferUuid);
            if (destinationId.length() == 0) {
                infoMsg = _resources.getString("SendContentTask.total.bytes.sent", totalSize, transferUuid);
            }
            _logger.info(infoMsg);
        } catch (IOException e) {
            _logger.error(_resources.getString("SendContentTask.error.reading.stream", transferUuid));
        }
    }

    /**
     * Every message gets a new object carrying the shared headers, so per-message changes such as
     * the end marker's disposition do not leak into other messages.
     */
    private DataRiverContent getNewDataRiverContent() {
        DataRiverContent dataRiverTransfer = new DataRiverContent();
        dataRiverTransfer.riverService = SENDER_SERVICE;
        dataRiverTransfer.sourceId = sourceId;
        dataRiverTransfer.destinationId = destinationId;
        dataRiverTransfer.transferUuid = transferUuid.toString();
        dataRiverTransfer.sessionUuid = sessionUuid.toString();
        dataRiverTransfer.contentType = contentType;

        dataRiverTransfer.contentDisposition = contentDisposition;
        dataRiverTransfer.contentDescription = contentDescription;

        return dataRiverTransfer;
    }

    /**
     * Any exception from the controller leads to another attempt; the method returns either after
     * a successful write or once the task is shut down, and the caller cannot tell which.
     */
    private void sendData(DataRiverContent dataWriter) {
        boolean msgSent = false;
        // Try to write the message to the writer
        // Stop if we have successfully written to the writer
        // or if the task has been cancelled
        while (!msgSent && !isShutdown) {
            try {
                dataRiverController.sendContent(dataWriter, sessionUuid);
                msgSent = true; // No exception means we successfully wrote to the
                // writer
            } catch (Exception e) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug(_resources.getString("SendContentTask.writer.blocked", destinationId, transferUuid,
                            e));
                }
            }
        }
    }

    // A task timed out
    public void timeOut() {
        // Returns early once the task has been shut down, so a task that has already ended or been
        // shut down reports no timeout, and taskTimeout is called at most once per task.
        if (isShutdown) {
            return;
        }

        // Shutdown this task
        shutdown();
        dataSendImpl.taskTimeout(transferUuid);
    }

    protected long getExpirationTime() {
        return expirationTime;
    }

    protected void shutdown() {
        isShutdown = true;
    }
}
