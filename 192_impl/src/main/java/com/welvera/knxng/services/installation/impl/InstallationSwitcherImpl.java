/*
 * Fans one installation event out to every listener bound at the time of the call.
 * launchSwitchersInThreads starts one thread per listener, and each thread maps the topic to a
 * listener callback through runStep. The caller then joins the threads in start order and returns
 * once they have all ended. The component runtime fills and empties the listener list through
 * bindListener and unbindListener while launches may be running, so the list is a copy-on-write
 * list.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.InstallationSwitcher;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.hg.osgi.fwk.utils.events.InstallationSwitcherEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the registered installation switcher listeners for an installation event topic, each in
 * its own thread, and returns once they all have ended.
 */
@Component
@Service(InstallationSwitcher.class)
public class InstallationSwitcherImpl implements InstallationSwitcher {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /** The listeners registered as services. */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
            bind = "bindListener",
            unbind = "unbindListener",
            referenceInterface = InstallationSwitcherListener.class,
            policy = ReferencePolicy.DYNAMIC)
    private final List<InstallationSwitcherListener> listeners = new CopyOnWriteArrayList<InstallationSwitcherListener>();

    @Override
    public void launchSwitchersInThreads(final String topic, final Long installationId) {
        // Threads are collected so that every listener is started before any join; joining inside
        // the first loop would run the listeners one after another.
        final List<Thread> threads = new ArrayList<Thread>();
        // Iterates a snapshot of the copy-on-write list, so a listener bound or unbound during
        // this loop does not change which listeners this launch starts.
        for (final InstallationSwitcherListener listener : listeners) {
            // The thread is named after the text after the last '/' of the topic: "x/y/z" gives
            // "installation switcher z". A topic without '/' has lastIndexOf -1, so the whole
            // topic is used.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A RuntimeException from one listener is logged and ends only its own thread,
                    // so the other listeners and the join loop carry on.
                    try {
                        runStep(listener, topic, installationId);
                    } catch (final RuntimeException e) {
                        logger.error("Installation switcher listener {} failed on {}", listener, topic, e);
                    }
                }
            }, "installation switcher " + topic.substring(topic.lastIndexOf('/') + 1));
            threads.add(thread);
            thread.start();
        }
        // Joins in start order, so the method returns only after every thread has ended, unless
        // the calling thread is interrupted.
        for (final Thread thread : threads) {
            try {
                thread.join();
            } catch (final InterruptedException e) {
                // Restores the interrupt flag for the caller and returns at once without waiting;
                // the threads not yet joined keep running.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Picks the callback that matches the topic exactly; an unknown topic calls nothing and only
     * logs a warning, once per listener thread.
     */
    private void runStep(final InstallationSwitcherListener listener, final String topic, final Long id) {
        switch (topic) {
        case InstallationSwitcherEvents.TOPIC_BEFORE_OPENING:
            listener.onBeforeOpening(id);
            break;
        case InstallationSwitcherEvents.TOPIC_AFTER_OPENING:
            listener.onAfterOpening(id);
            break;
        case InstallationSwitcherEvents.TOPIC_BEFORE_CLOSING:
            listener.onBeforeClosing(id);
            break;
        case InstallationSwitcherEvents.TOPIC_AFTER_CLOSING:
            listener.onAfterClosing(id);
            break;
        case InstallationSwitcherEvents.TOPIC_OPEN_FAILED:
            listener.onOpenFailed(id);
            break;
        case InstallationSwitcherEvents.TOPIC_CLOSE_FAILED:
            listener.onCloseFailed(id);
            break;
        default:
            logger.warn("No installation switcher step for topic {}", topic);
            break;
        }
    }

    /**
     * The list accepts duplicates, so a listener bound twice is run twice per launch.
     */
    protected void bindListener(final InstallationSwitcherListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one occurrence; a launch already iterating its snapshot may still call the removed
     * listener.
     */
    protected void unbindListener(final InstallationSwitcherListener listener) {
        listeners.remove(listener);
    }
}
