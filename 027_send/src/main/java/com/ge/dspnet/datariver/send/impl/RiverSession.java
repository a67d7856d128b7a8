package com.ge.dspnet.datariver.send.impl;

import com.ge.dspnet.datariver.common.util.DataRiverException;
import com.ge.dspnet.datariver.common.util.DataRiverRequest;
import com.ge.dspnet.datariver.send.api.IRiverSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues requests and sends them one at a time on its own thread. After each send, the thread
 * waits on the request object until its transfer has ended, so at most one request of this
 * session is in flight.
 */
public class RiverSession implements IRiverSession, Runnable {
    private static Logger _logger = LoggerFactory.getLogger(RiverSession.class);
    private static final DataRiverResources _resources = DataRiverResources.getInstance();

    private BlockingQueue<DataRiverRequest> reqQueue;
    private DataSendImpl dataSend;
    private DataRiverRequest currRequest;
    private boolean activeSession = true;
    private UUID riverSessionUuid;
    private Thread worker;

    public RiverSession(DataSendImpl dataSend) {
        reqQueue = new LinkedBlockingQueue<DataRiverRequest>();
        this.dataSend = dataSend;
        riverSessionUuid = UUID.randomUUID();
        // The worker thread starts inside the constructor, so run may begin before the constructor
        // returns.
        worker = new Thread(this);
        worker.start();
        if (_logger.isDebugEnabled())
            _logger.debug(_resources.getString("DataRiverSession.session.started"));
    }

    @Override
    public void destroySession() {
        if (!activeSession) {
            _logger.warn(_resources.getString("DataRiverSession.session.already.destroyed"));
            return;
        }
        // Clearing the flag first makes send reject new requests and ends the run loop once the
        // worker is woken.
        activeSession = false;

        // Wake the sending thread, then clear the queue
        DataRiverRequest request = null;
        // Wakes the worker if it is waiting on the request in flight; without this it would block
        // forever.
        if (currRequest != null) {
            synchronized (currRequest) {
                currRequest.notify();
            }
        }

        // Requests still queued are never sent; their streams are closed here instead.
        while (reqQueue.size() > 0) {
            request = reqQueue.poll();
            if (request == null) {
                if (_logger.isDebugEnabled())
                    _logger.debug(_resources.getString("RiverSession.null.request"));
                continue;
            }

            InputStream stream = request.getStream();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    _logger.error(
                            _resources.getString("DataRiverSession.cannot.close.stream", request.getTransferUuid()), e);
                }
            }
        }
        // The worker is interrupted so it leaves take; after this, a late send would touch a null queue.
        worker.interrupt();
        reqQueue = null;
        dataSend.removeRiverSession(this);
        if (_logger.isDebugEnabled())
            _logger.debug(_resources.getString("DataRiverSession.session.cleared", riverSessionUuid));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.dspnet.datariver.send.api.IRiverSession#send(com.ge.dspnet.datariver.common.util.DataRiverRequest)
     */
    @Override
    public UUID send(DataRiverRequest request) {
        // A destroyed session rejects new work with an exception, while a null request only logs
        // an error and returns null.
        if (!activeSession) {
            throw new DataRiverException(_resources.getString("DataRiverSession.session.already.destroyed"));
        }
        if (request == null) {
            _logger.error(_resources.getString("RiverSession.null.request"));
            return null;
        }
        UUID transferUuid = UUID.randomUUID();
        // The transfer UUID is made here and returned at once; sending happens later on the worker
        // thread.
        request.setTransferUuid(transferUuid);
        request.setSessionUuid(riverSessionUuid);
        try {
            reqQueue.put(request);
        } catch (InterruptedException e) {
            throw new DataRiverException(e);
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("DataRiverSession.request.queued", request.getTransferUuid(),
                    reqQueue.size()));
        }
        return transferUuid;
    }

    @Override
    public void run() {
        while (activeSession) {
            try {
                // If interrupted, currRequest still holds the previous request and is sent again
                // below.
                currRequest = reqQueue.take();
            } catch (InterruptedException e) {
                if (!activeSession)
                    break;
                _logger.error(_resources.getString("DataRiverSession.error.on.take"), e);
            }

            // Hey, we can't send anything if there isn't anything to send
            if (currRequest == null) {
                if (_logger.isDebugEnabled())
                    _logger.debug(_resources.getString("DataRiverSession.no.request.found"));
                continue;
            }

            dataSend.send(currRequest);

            if (_logger.isDebugEnabled())
                _logger.debug(_resources.getString("DataRiverSession.request.sent", currRequest.getTransferUuid()));

            try {
                synchronized (currRequest) {
                    // Blocks while the request is still in flight: the data river drops it from its
                    // requests before notifying on it when the transfer ends, and destroySession
                    // clears activeSession before notifying, so a notify sent early is not lost.
                    while (activeSession && dataSend.getTransferIdToRequest().containsKey(currRequest.getTransferUuid()))
                        currRequest.wait();
                }
            } catch (InterruptedException e) {
                _logger.error(_resources.getString("DataRiverSession.error.waiting"), e);
            }
        }
    }

    protected UUID getRiverSessionUuid() {
        return riverSessionUuid;
    }
}
