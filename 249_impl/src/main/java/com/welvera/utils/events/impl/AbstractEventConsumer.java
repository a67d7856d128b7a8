/*
 * Runs one background worker thread that takes handler/event pairs from a bounded queue and hands
 * each to the subclass's handleEvent. The queue method starts the worker lazily when none is
 * running, then offers the pair. start joins any live worker before launching a new one. The
 * volatile isRunning flag is the stop signal that run checks on every pass.
 */
package com.welvera.utils.events.impl;

import com.welvera.utils.events.AbstractAsyncEventHandler;
import com.welvera.utils.events.EventAndHandler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEventConsumer implements Runnable {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private static final int EVENT_QUEUE_CAPACITY = 10000;
    private static final int OFFER_EVENT_TIMEOUT_S = 1;

    /**
     * Holds at most 10000 pairs. When it is full, queue waits one second for space, then drops the
     * event and logs its topic.
     */
    private BlockingQueue<EventAndHandler> eventQueue = new ArrayBlockingQueue<>(EVENT_QUEUE_CAPACITY);

    private volatile boolean isRunning = false;

    private Thread thread = null;
    private volatile boolean isStarting = false;

    public synchronized void start() {
        if (!isStarting) {
            isStarting = true;
            try {
                // Joining the old worker first keeps a restart from leaving two threads draining
                // the same queue.
                stop();
                startNewThread();
            } finally {
                isStarting = false;
            }
        } else {
            log.debug("event consumer is already starting");
        }
    }

    private void startNewThread() {
        // Set before the thread starts, so run's loop condition is already true on its first
        // check.
        isRunning = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        if (isConsuming()) {
            // run sees the cleared flag after its current poll or handleEvent returns, so the join
            // waits up to about one second plus any handling in progress.
            isRunning = false;
            try {
                thread.join();
            } catch (InterruptedException e) {
                log.error("thread interrupted while stopping", e);
            }
        }
    }

    private boolean isConsuming() {
        return thread != null && thread.isAlive();
    }

    public void queue(AbstractAsyncEventHandler handler, Event event) {
        if (!isRunning || !isConsuming()) {
            start();
        }
        try {
            if(!eventQueue.offer(new EventAndHandler(handler, event), OFFER_EVENT_TIMEOUT_S, TimeUnit.SECONDS)) {
                log.error("Queue of events is out of capacity. Event {} can not be offered", event.getTopic());
            }
        } catch (InterruptedException e) {
            log.error("Thread interrupted while waiting for queue available space. Event {} can not be offered.", event.getTopic(), e);
            isRunning = false;
        }
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                // poll returns null after one idle second, so handleEvent must accept null; the
                // timeout lets the loop recheck isRunning.
                handleEvent(eventQueue.poll(OFFER_EVENT_TIMEOUT_S, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                log.error("interrupted while waiting for new event");
                isRunning = false;
            }
        }
    }

    protected abstract void handleEvent(EventAndHandler event);

}
