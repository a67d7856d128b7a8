/*
 * Applies requested changes to group links by comparing each link's new output channels with the
 * outputs already stored for its transmitter, then runs link creation or link removal as a
 * runnable on a RunnableManager made from a component factory. The flow goes updateGroupLinks,
 * extractChangedOutputs, getExistingOutputSet and getOperationType, then createGroupLinks or
 * removeGroupLinks, then a runnable that opens a session, calls createLinks or removeLinks and
 * flushes. activate must build the three addressing workers before any link operation runs. The
 * linkRunnableManager field is replaced on each create or remove call and is what stop and
 * setThreadCount act on.
 */
package com.welvera.txa100.easy.link.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.services.common.AbstractRunnable;
import com.welvera.easy.services.common.RunnableManager;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.ChannelUtils;
import com.welvera.txa100.easy.dao.utils.GroupLinkHelper;
import com.welvera.txa100.easy.dao.utils.LinkUtils;
import com.welvera.txa100.easy.link.AddressModificationManager;
import com.welvera.txa100.easy.link.DomoveaAddressingWorker;
import com.welvera.txa100.easy.link.GroupAddressOptimizer;
import com.welvera.txa100.easy.link.LinkAddressingWorker;
import com.welvera.txa100.easy.link.LinkManager;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.services.ServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * metatype exposes the thread count property to configuration, with THREAD_COUNT (1) as its
 * default value.
 */
@Component(metatype = true)
@Service(value = { LinkManager.class })
@Properties(value = { //
                @Property(label = LinkManagerImpl.THREAD_COUNT_LABEL, description = LinkManagerImpl.THREAD_COUNT_DESC, name = LinkManagerImpl.THREAD_COUNT_NAME, intValue = LinkManagerImpl.THREAD_COUNT), // 
})
public class LinkManagerImpl implements LinkManager {

    /**
     * Logger
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /*
     * Properties types
     */
    protected static final String THREAD_COUNT_LABEL = "thread count";
    protected static final String THREAD_COUNT_DESC = "count of thread used for addressing links";
    // Key read from the configuration map in setThreadCount; it must match the name given in the
    // @Property annotation above.
    protected static final String THREAD_COUNT_NAME = "threadCount";
    protected static final int THREAD_COUNT = 1;

    /*
     * Service attributes
     */
    @Reference
    private EventAdmin eventAdmin;

    // Queried with a TRANSMITTER_ID filter to find the stored group link of an input channel.
    @Reference
    private GroupLinkDAO linkDao;

    /**
     * Component factory to get new runnableManager
     */
    @Reference(target = "(component.factory=RunnableManagerFactory)")
    private ComponentFactory runnableManagerFactory;

    // Called after linkAddressingWorker, and only once it succeeds, to add or remove RF-RF
    // supervision for the same links.
    @Reference
    private DomoveaAddressingWorker domoveaAddressingWorker;

    // Despite its name this is a LinkSessionManager: it is passed to all three workers, opened and
    // flushed by each runnable, and closed in stop.
    @Reference
    private LinkSessionManager linkRequestManagerFactory;

    @Reference
    private GroupLinkHelper grouplinkHelper;

    @Reference
    private LinkUtils linkUtils;

    @Reference
    private ChannelUtils channelUtils;

    @Reference
    private GroupAddressRepository groupAddressRepository;

    @Reference
    private KnxCouplerDAO knxCouplerDAO;

    /*
     * Private attributes
     */
    /**
     * Group Address manager instance
     */
    private GroupAddressOptimizer groupAddressOptimizer;

    /**
     * Modify address worker
     */
    private AddressModificationManager addressModificationManager;

    /**
     * LinkAddressing Worker instance
     */
    private LinkAddressingWorker linkAddressingWorker;

    /**
     * Execution Manager
     */
    private RunnableManager linkRunnableManager;

    /**
     * Count of thread for runnable
     */
    private Integer threadCount = THREAD_COUNT;

    /**
     * Component activation method
     * 
     * @param properties
     *            properties
     */
    @Activate
    protected void activate(final Map<String, Object> properties) {
        // initialization
        groupAddressOptimizer = new GroupAddressOptimizerImpl(groupAddressRepository, channelUtils, linkUtils, knxCouplerDAO,
                        linkRequestManagerFactory);
        // Built after groupAddressOptimizer because it takes that instance as a constructor
        // argument.
        addressModificationManager = new AddressModificationManagerImpl(linkUtils, channelUtils, groupAddressOptimizer,
                        linkRequestManagerFactory);
        // Built last since it needs both the optimizer and the modification manager created just
        // above.
        linkAddressingWorker = new LinkAddressingWorkerImpl(groupAddressOptimizer, linkRequestManagerFactory, linkUtils, channelUtils,
                        addressModificationManager);
        // properties
        setThreadCount(properties);
    }

    /**
     * Component modification method
     * 
     * @param properties
     *            properties
     */
    @Modified
    protected void modified(final Map<String, Object> properties) {
        // properties
        setThreadCount(properties);
    }

    /**
     * Manage the property of thread count
     * 
     * @param properties
     *            properties
     */
    private void setThreadCount(final Map<String, Object> properties) {
        // A missing key yields null and leaves the setting unchanged; a value that is not an
        // Integer makes this cast throw ClassCastException.
        Integer newThreadCount = (Integer) properties.get(THREAD_COUNT_NAME);
        // The new count is applied only when a runnable manager already exists and the value is
        // above zero: 4 is stored and pushed to the current manager, while 0 or null is ignored.
        // The stored threadCount sizes the next manager made by buildRunnableManager.
        if (null != linkRunnableManager //
                        && null != newThreadCount //
                        && 0 < newThreadCount) {
            threadCount = newThreadCount;
            linkRunnableManager.setMaxThreadCount(newThreadCount);
        }
    }

    /**
     * Component deactivate method
     */
    @Deactivate
    protected void deactivate() {
        // stop runs first, while the workers still exist, and closes the session manager before
        // the worker references are dropped.
        stop();
        linkAddressingWorker = null;
        addressModificationManager = null;
        groupAddressOptimizer = null;
    }

    @Override
    public void stop() {
        // The field stays null until the first createGroupLinks or removeGroupLinks call, so this
        // guard avoids a NullPointerException.
        if (null != linkRunnableManager) {
            linkRunnableManager.stop();
        }
        linkRequestManagerFactory.close();
    }

    // Synchronized, so only one update at a time builds and feeds a runnable manager. Example:
    // stored outputs {1,2} and new outputs {1,2,3} give an addition of {3}; new outputs {1} give a
    // removal of {2}. A null or empty collection returns without doing anything.
    public synchronized void updateGroupLinks(final Collection<GroupLink> groupLinks) throws GroupLinkException {
        if (CollectionUtils.isNullOrEmpty(groupLinks)) {
            return;
        }

        Collection<Long> changedOutputs = new HashSet<>();

        // The Boolean is unboxed at the if below; it cannot be null here because the collection is
        // not empty and getOperationType either returns a value or throws.
        Boolean isAddition = extractChangedOutputs(groupLinks, changedOutputs);

        if (isAddition) {
            createGroupLinks(getInputs(groupLinks), changedOutputs);
        } else {
            removeGroupLinks(getInputs(groupLinks), changedOutputs);
        }
    }

    // Fills the caller's outputs collection with the changed channel ids and returns whether the
    // update is an addition. Each link's new set is compared with the stored set of its first
    // input channel.
    private Boolean extractChangedOutputs(final Collection<GroupLink> groupLinks, final Collection<Long> outputs) throws GroupLinkException {
        Boolean isAddition = null;
        for (GroupLink groupLink : groupLinks) {
            Collection<Long> newOutputSet = groupLink.getOutputChannelIds();
            Collection<Long> existingOutputSet = getExistingOutputSet(groupLink);
            // compare set size
            if (null == isAddition) {
                // Only the first link's size comparison sets the operation type; every later link
                // is then handled as the same type. Equal sizes throw before anything is
                // submitted.
                isAddition = getOperationType(newOutputSet, existingOutputSet);
            }
            // addition case
            if (isAddition) {
                // Addition: the changed outputs are the new ones minus those already stored.
                outputs.addAll(newOutputSet);
                outputs.removeAll(existingOutputSet);
            } else {
                // removal case
                outputs.addAll(existingOutputSet);
                // Removal: the changed outputs are the stored ones minus those still requested.
                outputs.removeAll(newOutputSet);
            }
        }
        return isAddition;
    }

    // Decides only by comparing sizes, not contents: sizes 3 and 2 give true, 1 and 2 give false,
    // and 2 and 2 throw BAD_ARGUMENT.
    private Boolean getOperationType(final Collection<Long> newOutputSet, final Collection<Long> existingOutputSet)
                    throws GroupLinkException {
        Boolean isAddition = null;
        if (newOutputSet.size() > existingOutputSet.size()) {
            isAddition = true;
        } else if (newOutputSet.size() < existingOutputSet.size()) {
            isAddition = false;
        } else {
            throw new GroupLinkException("same output set size, links are not updated", GroupLinkExceptionCode.BAD_ARGUMENT);
        }
        return isAddition;
    }

    // Looks up stored group links by the first input channel id of the given link; an empty input
    // set makes next() throw NoSuchElementException.
    private Collection<Long> getExistingOutputSet(final GroupLink firstNewGroupLink) {
        Map<String, Object> filter = FilterFactory.getFilter(LinkConstants.TRANSMITTER_ID.getValue(),
                        firstNewGroupLink.getInputChannelIds().iterator().next());
        List<GroupLink> existingGroupLinks = linkDao.find(filter);
        // With no stored link an empty list is returned, so any non-empty new output set counts as
        // an addition. When several links match, only the first one's outputs are used.
        return CollectionUtils.isNullOrEmpty(existingGroupLinks) ? new ArrayList<Long>()
                        : existingGroupLinks.iterator().next().getOutputChannelIds();
    }

    // Builds a new manager on every call and overwrites the field, hands it one
    // CreateLinksRunnable, then calls terminate on it.
    @Override
    public synchronized void createGroupLinks(final Collection<Long> inputs, final Collection<Long> outputs) throws GroupLinkException {
        linkRunnableManager = buildRunnableManager();
        linkRunnableManager.askForExecution(new CreateLinksRunnable(inputs, outputs));
        linkRunnableManager.terminate();
    }

    // Same pattern as createGroupLinks; it is not synchronized itself but is only called from the
    // synchronized updateGroupLinks.
    private void removeGroupLinks(final Collection<Long> inputs, final Collection<Long> outputs) throws GroupLinkException {
        linkRunnableManager = buildRunnableManager();
        linkRunnableManager.askForExecution(new RemoveLinksRunnable(inputs, outputs));
        linkRunnableManager.terminate();
    }

    /**
     * Extract all inputs from group links
     * 
     * @param groupLinks
     *            group links
     * @return the inputs
     */
    private Collection<Long> getInputs(final Collection<GroupLink> groupLinks) {
        // A HashSet merges input ids shared by several group links, so each input is processed
        // once.
        Collection<Long> inputs = new HashSet<>();
        for (GroupLink gl : groupLinks) {
            inputs.addAll(gl.getInputChannelIds());
        }
        return inputs;
    }

    /**
     * Build runnable manager to launch link request
     * 
     * @return a {@link RunnableManager}
     */
    private RunnableManager buildRunnableManager() {
        // Passes the current threadCount to the new manager and names it after this class's
        // canonical name.
        java.util.Properties runnableManagerProperties = new java.util.Properties();
        RunnableManager.setThreadCount(runnableManagerProperties, threadCount);
        runnableManagerProperties.put("name", this.getClass().getCanonicalName());
        return (RunnableManager) ServiceUtils.getNewInstanceFromComponentFactory(runnableManagerFactory, runnableManagerProperties);
    }

    // Runs on the calling thread, with no runnable and no session open or flush around it; an
    // empty result skips the workers.
    @Override
    public void removeLinksOfChannels(final Collection<Long> channelIds) throws GroupLinkException {
        logger.debug("Remove Link with channel {}", channelIds);
        List<Link> linksToClean = grouplinkHelper.getLinksOfChannels(channelIds);
        if (!CollectionUtils.isNullOrEmpty(linksToClean)) {
            removeLinks(linksToClean);
        }
    }

    // Removes then re-creates the same links so the workers address them again. If removal throws,
    // creation is skipped; the error is only logged and nothing is rethrown.
    @Override
    public void optimizeAddresses(final Collection<Link> links) {
        try {
            removeLinks(links);
            createLinks(links);
        } catch (GroupLinkException e) {
            logger.error("error while optimizing links after domovea export modification", e);
        }
    }

    // Called by CreateLinksRunnable. Builds links between every given input and output without
    // addresses, then addresses them. A failure is logged and reported by posting a
    // GROUP_LINK_FAILED_TOPIC event with an empty property map, so the runnable itself completes
    // normally.
    public void createLinks(final Collection<Long> inputs, final Collection<Long> outputs) {
        try {
            List<Link> newLinks = grouplinkHelper.initLinksWithoutAddress(inputs, outputs);
            createLinks(newLinks);
        } catch (GroupLinkException e) {
            logger.error("Error occurs while creating links", e);
            eventAdmin.postEvent(new Event(LinkConstants.GROUP_LINK_FAILED_TOPIC.getValue(), new HashMap<String, Object>()));
        }
    }

    // An AddressingException from either worker is wrapped with code GROUPLINK_NOT_ADDED;
    // supervision is added only after addressing succeeds.
    private void createLinks(final Collection<Link> newLinks) throws GroupLinkException {
        try {
            linkAddressingWorker.createLinks(newLinks);
            domoveaAddressingWorker.addRfRfLinksSupervision(newLinks);
        } catch (AddressingException e) {
            throw new GroupLinkException(e, GroupLinkExceptionCode.GROUPLINK_NOT_ADDED);
        }
    }

    // Called by RemoveLinksRunnable. Unlike creation, a failure here is only logged and no failure
    // event is posted.
    private void removeLinks(final Collection<Long> inputs, final Collection<Long> outputs) {
        try {
            removeLinks(getLinksToClean(inputs, outputs));
        } catch (GroupLinkException e) {
            logger.error("Error occurs while deleting links", e);
        }
    }

    // Mirrors createLinks: the links are unaddressed first, then their supervision is removed, and
    // an AddressingException is wrapped as GROUPLINK_NOT_REMOVED.
    @Override
    public void removeLinks(final Collection<Link> linksToClean) throws GroupLinkException {
        try {
            linkAddressingWorker.removeLinks(linksToClean);
            domoveaAddressingWorker.removeRfRfLinksSupervision(linksToClean);
        } catch (AddressingException e) {
            throw new GroupLinkException(e, GroupLinkExceptionCode.GROUPLINK_NOT_REMOVED);
        }
    }

    /**
     * Get the links to remove between the given inputs and outputs
     * 
     * @param inputs
     *            the inputs
     * @param outputs
     *            the outputs
     * @return the links to clean
     * @throws GroupLinkException
     *             group link exception
     */
    private Collection<Link> getLinksToClean(final Collection<Long> inputs, final Collection<Long> outputs) throws GroupLinkException {
        // For each input, only the first stored group link with that transmitter id is used, and
        // the helper selects its links to the given outputs. Inputs with no stored link add
        // nothing, and the HashSet drops duplicates.
        Collection<Link> linksToClean = new HashSet<>();

        for (Long input : inputs) {
            List<GroupLink> groupLinks = linkDao.find(FilterFactory.getFilter(LinkConstants.TRANSMITTER_ID.getValue(), input));
            // linked case
            if (!CollectionUtils.isNullOrEmpty(groupLinks)) {
                linksToClean.addAll(grouplinkHelper.getLinksOfChannels(groupLinks.iterator().next(), outputs));
            }
        }
        return linksToClean;
    }

    // //////////////////////////////////////////////////////////
    // Services binders
    // //////////////////////////////////////////////////////////
    /**
     * Add an EventAdmin
     * 
     * @param eventAdmin
     *            EventAdmin service
     */
    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        // Add the EventAdmin
        this.eventAdmin = eventAdmin;
    }

    /**
     * Remove an EventAdmin
     * 
     * @param admin
     *            EventAdmin service
     */
    protected void unbindEventAdmin(final EventAdmin admin) {
        // The identity check keeps a late unbind of a replaced service from clearing a newer one
        // bound in the meantime. The same rule holds for every unbind method below.
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    /**
     * Bind link dao
     * 
     * @param linkDao
     *            {@link GroupLinkDAO}
     */
    protected void bindLinkDao(final GroupLinkDAO linkDao) {
        this.linkDao = linkDao;
    }

    /**
     * Unbind link dao
     * 
     * @param dao
     *            {@link GroupLinkDAO}
     */
    protected void unbindLinkDao(final GroupLinkDAO dao) {
        // Once cleared, getExistingOutputSet and getLinksToClean would fail with
        // NullPointerException until a new DAO is bound.
        if (this.linkDao == dao) {
            this.linkDao = null;
        }
    }

    /**
     * Bind runnableManagerFactory
     * 
     * @param runnableManagerFactory
     *            {@link ComponentFactory}
     */
    protected void bindRunnableManagerFactory(final ComponentFactory runnableManagerFactory) {
        this.runnableManagerFactory = runnableManagerFactory;
    }

    /**
     * Unbind runnableManagerFactory
     * 
     * @param factory
     *            {@link ComponentFactory}
     */
    protected void unbindRunnableManagerFactory(final ComponentFactory factory) {
        if (this.runnableManagerFactory == factory) {
            this.runnableManagerFactory = null;
        }
    }

    /**
     * Bind domoveaAddressingWorker
     * 
     * @param domoveaAddressingWorker
     *            {@link DomoveaAddressingWorker}
     */
    protected void bindDomoveaAddressingWorker(final DomoveaAddressingWorker domoveaAddressingWorker) {
        this.domoveaAddressingWorker = domoveaAddressingWorker;
    }

    /**
     * Unbind domoveaAddressingWorker
     * 
     * @param worker
     *            {@link DomoveaAddressingWorker}
     */
    protected void unbindDomoveaAddressingWorker(final DomoveaAddressingWorker worker) {
        if (this.domoveaAddressingWorker == worker) {
            this.domoveaAddressingWorker = null;
        }
    }

    /**
     * Bind LinkRequestManagerFactory
     * 
     * @param linkRequestManagerFactory
     *            {@link LinkSessionManager}
     */
    protected void bindLinkRequestManagerFactory(final LinkSessionManager linkRequestManagerFactory) {
        this.linkRequestManagerFactory = linkRequestManagerFactory;
    }

    /**
     * Unbind LinkRequestManagerFactory
     * 
     * @param manager
     *            {@link LinkSessionManager}
     */
    protected void unbindLinkRequestManagerFactory(final LinkSessionManager manager) {
        // stop calls close on this field without a null check, so a deactivation after this unbind
        // would throw.
        if (this.linkRequestManagerFactory == manager) {
            this.linkRequestManagerFactory = null;
        }
    }

    /**
     * Bind GrouplinkHelper
     * 
     * @param grouplinkHelper
     *            {@link GroupLinkHelper}
     */
    protected void bindGrouplinkHelper(final GroupLinkHelper grouplinkHelper) {
        this.grouplinkHelper = grouplinkHelper;
    }

    /**
     * Unbind GrouplinkHelper
     * 
     * @param helper
     *            {@link GroupLinkHelper}
     */
    protected void unbindGrouplinkHelper(final GroupLinkHelper helper) {
        if (this.grouplinkHelper == helper) {
            this.grouplinkHelper = null;
        }
    }

    /**
     * Bind LinkUtils
     * 
     * @param linkUtils
     *            {@link LinkUtils}
     */
    protected void bindLinkUtils(final LinkUtils linkUtils) {
        this.linkUtils = linkUtils;
    }

    /**
     * Unbind LinkUtils
     * 
     * @param utils
     *            {@link LinkUtils}
     */
    protected void unbindLinkUtils(final LinkUtils utils) {
        if (this.linkUtils == utils) {
            this.linkUtils = null;
        }
    }

    /**
     * Bind ChannelUtils
     * 
     * @param channelUtils
     *            {@link ChannelUtils}
     */
    protected void bindChannelUtils(final ChannelUtils channelUtils) {
        this.channelUtils = channelUtils;
    }

    /**
     * Unbind ChannelUtils
     * 
     * @param utils
     *            {@link ChannelUtils}
     */
    protected void unbindChannelUtils(final ChannelUtils utils) {
        if (this.channelUtils == utils) {
            this.channelUtils = null;
        }
    }

    /**
     * Bind GroupAddressRepository
     * 
     * @param groupAddressRepository
     *            {@link GroupAddressRepository}
     */
    protected void bindGroupAddressRepository(final GroupAddressRepository groupAddressRepository) {
        this.groupAddressRepository = groupAddressRepository;
    }

    /**
     * Unbind GroupAddressRepository
     * 
     * @param repository
     *            {@link GroupAddressRepository}
     */
    protected void unbindGroupAddressRepository(final GroupAddressRepository repository) {
        if (this.groupAddressRepository == repository) {
            this.groupAddressRepository = null;
        }
    }

    /**
     * Bind KnxCouplerDAO
     * 
     * @param knxCouplerDAO
     *            {@link KnxCouplerDAO}
     */
    protected void bindKnxCouplerDAO(final KnxCouplerDAO knxCouplerDAO) {
        this.knxCouplerDAO = knxCouplerDAO;
    }

    /**
     * Unbind KnxCouplerDAO
     * 
     * @param dao
     *            {@link KnxCouplerDAO}
     */
    protected void unbindKnxCouplerDAO(final KnxCouplerDAO dao) {
        if (this.knxCouplerDAO == dao) {
            this.knxCouplerDAO = null;
        }
    }

    /**
     * Runnable to create new links
     * 
     */
    protected class CreateLinksRunnable extends AbstractRunnable {
        /**
         * The inputs and outputs are stored as given and read later on the manager's thread;
         * callers should not change these collections after handing them over.
         */
        private Collection<Long> inputs;
        private Collection<Long> outputs;

        protected CreateLinksRunnable(final Collection<Long> inputs, final Collection<Long> outputs) {
            this.inputs = inputs;
            this.outputs = outputs;
        }

        protected void doRun() {
            try {
                // The session is opened under the runnable's name before any link request is made.
                linkRequestManagerFactory.open("CreateLinksRunnable");
                createLinks(inputs, outputs);
            } finally {

                // The flush in finally sends whatever the session holds, even if createLinks
                // throws a runtime exception.
                linkRequestManagerFactory.flush();
            }
        }

        /**
         * Returns the same name that doRun uses to open the session.
         */
        public String getName() {
            return "CreateLinksRunnable";
        }
    }

    /**
     * Runnable to remove the link
     * 
     */
    protected class RemoveLinksRunnable extends AbstractRunnable {
        private Collection<Long> inputs;
        private Collection<Long> outputs;

        protected RemoveLinksRunnable(final Collection<Long> inputs, final Collection<Long> outputs) {
            this.inputs = inputs;
            this.outputs = outputs;
        }

        /**
         * Same open, work and flush order as CreateLinksRunnable, but it removes the links between
         * the inputs and the changed outputs.
         */
        protected void doRun() {
            try {
                linkRequestManagerFactory.open("RemoveLinksRunnable");
                removeLinks(inputs, outputs);
            } finally {

                linkRequestManagerFactory.flush();
            }
        }

        /**
         * Matches the session name opened in doRun.
         */
        public String getName() {
            return "RemoveLinksRunnable";
        }
    }
}
