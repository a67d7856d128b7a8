package com.hg.osgi.fwk.utils.events;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <b>Abstract class which should be extended in order to get easily notifications about the intallationSwitcher events concerning opening of an installation. It registers
 * automatically to the events and allows to get notified of events by simply overriding only the expected events to get notified about</b>
 * 
 *
 */
public abstract class AbstractInstallationSwitcherEventHandler extends AbstractEventHandlerProxy {
    /**
     * Event property holding the installation id, used only when it is a Long.
     */
    private static final String INSTALLATION_ID = "Id";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * TOPIC_CLOSED, TOPIC_OPENING and the other remaining constants are not subscribed and never
     * reach doHandleEvent.
     */
    private static final String[] TOPICS_TO_SUBSCRIBE = { InstallationSwitcherEvents.TOPIC_BEFORE_OPENING, InstallationSwitcherEvents.TOPIC_BEFORE_CLOSING,
            InstallationSwitcherEvents.TOPIC_AFTER_OPENING, InstallationSwitcherEvents.TOPIC_AFTER_CLOSING, InstallationSwitcherEvents.TOPIC_OPEN_FAILED,
            InstallationSwitcherEvents.TOPIC_CLOSE_FAILED, InstallationSwitcherEvents.TOPIC_OPENED };
    protected BundleContext bundleContext;
    private ServiceRegistration eventHandlerSR;

    /**
     * Registers this handler as an EventHandler; nothing is registered when bc is null.
     */
    protected void activate(BundleContext bc) {
        this.bundleContext = bc;
        startListeningEvents();
    }

    protected void deactivate() {
        stopListeningEvents();
    }

    private void startListeningEvents() {
        if (this.bundleContext != null) {
            // now register the service
            Dictionary<String, Object> dict = new Hashtable<>();
            dict.put(EventConstants.EVENT_TOPIC, TOPICS_TO_SUBSCRIBE);
            // The registration is kept so deactivate can remove it exactly once.
            eventHandlerSR = bundleContext.registerService(EventHandler.class.getName(), this, dict);
        }
    }

    private void stopListeningEvents() {
        // Unregisters this handler from the events.
        if (this.eventHandlerSR != null) {
            eventHandlerSR.unregister();
            // Cleared so a second deactivate does not unregister twice.
            this.eventHandlerSR = null;
        }
    }

    @Override
    public void doHandleEvent(Event event) {
        if (event != null) {
            Object idProp = null;
            // A missing or non-Long id is passed on as null, so callbacks must accept null.
            Long id = (idProp = event.getProperty(INSTALLATION_ID)) != null && idProp instanceof Long ? (Long) idProp : null;
            // Switch on a String throws NullPointerException if the topic is null.
            switch (event.getTopic()) {
            case InstallationSwitcherEvents.TOPIC_BEFORE_OPENING:
                onBeforeOpening(id);
                break;
            case InstallationSwitcherEvents.TOPIC_BEFORE_CLOSING:
                onBeforeClosing(id);
                break;
            case InstallationSwitcherEvents.TOPIC_AFTER_OPENING:
                onAfterOpening(id);
                break;
            case InstallationSwitcherEvents.TOPIC_AFTER_CLOSING:
                onAfterClosing(id);
                break;
            case InstallationSwitcherEvents.TOPIC_OPEN_FAILED:
                onOpenFailed(id);
                break;
            case InstallationSwitcherEvents.TOPIC_CLOSE_FAILED:
                onCloseFailed(id);
                break;
            case InstallationSwitcherEvents.TOPIC_OPENED:
                onTopicOpened(id);
                break;
            // Unreachable for subscribed topics but kept for unexpected deliveries.
            default:
                // neither close nor open event received
                break;
            }
        }
    }

    /**
     * A function that is called upon receiving the {@code InstallationSwitcherEvents#TOPIC_OPENED} event. The default implementation only logs.
     * 
     * @param installationId
     *            the id of the installation opened
     */
    @CoverageIgnore(reason = "trivial")
    protected void onTopicOpened(Long installationId) {
        // slf4j uses {} placeholders, so "{0}" is printed literally and the id argument is not
        // substituted.
        logger.debug("onTopicOpened method called for installationId:{0}", installationId);
    }

    /**
     * A function that is called upon receiving the {@code InstallationSwitcherEvents#TOPIC_BEFORE_OPENING} event. The default implementation only logs.
     * 
     * @param installationId
     *            the id of the installation opened
     */
    @CoverageIgnore(reason = "trivial")
    public void onBeforeOpening(Long installationId) {
        logger.debug("onBeforeOpening method called for installationId:{0}", installationId);
    }

    /**
     * A function that is called upon receiving the {@code InstallationSwitcherEvents#TOPIC_BEFORE_CLOSING} event. The default implementation only logs.
     * 
     * @param installationId
     *            the id of the installation closing
     */
    @CoverageIgnore(reason = "trivial")
    public void onBeforeClosing(Long installationId) {
        logger.debug("onBeforeClosing method called for installationId:{0}", installationId);
    }

    /**
     * A function that is called upon receiving the {@code InstallationSwitcherEvents#TOPIC_AFTER_OPENING} event. The default implementation only logs.
     * 
     * @param installationId
     *            the id of the installation opened
     */
    @CoverageIgnore(reason = "trivial")
    public void onAfterOpening(Long installationId) {
        logger.debug("onAfterOpening method called for installationId:{0}", installationId);
    }

    /**
     * A function that is called upon receiving the {@code InstallationSwitcherEvents#TOPIC_AFTER_CLOSING} event. The default implementation only logs.
     * 
     * @param installationId
     *            the id of the installation closing
     */
    @CoverageIgnore(reason = "trivial")
    public void onAfterClosing(Long installationId) {
        logger.debug("onAfterClosing method called for installationId:{0}", installationId);
    }

    /**
     * A function that is called upon receiving the {@code InstallationSwitcherEvents#TOPIC_OPEN_FAILED} event. The default implementation only logs.
     * 
     * @param installationId
     *            the id of the installation which fatal error has occured
     */
    @CoverageIgnore(reason = "trivial")
    public void onOpenFailed(Long installationId) {
        logger.debug("onOpenFailed method called for installationId:{0}", installationId);
    }

    /**
     * A function that is called upon receiving the {@code InstallationSwitcherEvents#TOPIC_CLOSE_FAILED} event. The default implementation only logs.
     * 
     * @param installationId
     *            the id of the installation which fatal error has occured
     */
    @CoverageIgnore(reason = "trivial")
    public void onCloseFailed(Long installationId) {
        logger.debug("onCloseFailed method called for installationId:{0}", installationId);
    }
}
