/*
 * Models a home status automatism with a persisted on/off state, a list of sequence UIDs to play,
 * triggers and rule UIDs. Switching the state to ENABLE plays each listed sequence through the
 * SequenceAdmin. While the instance is registered and the list is non-empty, it registers itself
 * as an OSGi EventHandler whose filter matches "remove" events for its own sequences, so a removed
 * sequence is dropped from the list on a shared background thread. Schedule queries, wrapper
 * lookups and the version-1 upgrade all reach the HomeStatusRegistry through the factory, and only
 * when that factory is a HomeStatusFactory.
 */
package com.welvera.domovea.automation.homestatus.impl;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.commons.services.impl.AbstractAutomatism;
import com.welvera.domovea.automation.homestatus.HomeStatus;
import com.welvera.domovea.automation.homestatus.enums.HomeStatusState;
import com.welvera.domovea.automation.homestatus.services.HomeStatusFactory;
import com.welvera.domovea.automation.homestatus.services.HomeStatusRegistry;
import com.welvera.domovea.automation.sequence.Sequence;
import com.welvera.domovea.automation.sequence.services.SequenceAdmin;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class HomeStatusImpl extends AbstractAutomatism implements HomeStatus, EventHandler {

    private static final int MINIMUM_POOL_SIZE = 0;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 60;

    /**
     * Static, so it is shared by every instance. The core size is 0, the maximum is 1 and the
     * queue is unbounded, so all handled events run one at a time in arrival order on at most one
     * thread, and that thread ends after 60 idle seconds.
     */
    private static ExecutorService threadPool =
	    new ThreadPoolExecutor(MINIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
		    new LinkedBlockingQueue<Runnable>(), new ThreadFactoryBuilder()
		    .setNameFormat("Thread for HomeStatus - %d").build());

    /**
     * Holds the registration of this object as an EventHandler. It is null whenever no
     * subscription is active, and the subscribe and unsubscribe methods rely on that.
     */
    private ServiceRegistration<?> eventServiceRegistration;

    @PropertyOption(name = "state", isPersistable = true)
    private HomeStatusState state = HomeStatusState.DISABLE;

    @PropertyOption(name = "isRemovable", isPersistable = true)
    private boolean isRemovable;

    @PropertyOption(name = "sequencesToPlay", isPersistable = true)
    private List<String> sequencesToPlay;

    @PropertyOption(name = "triggers", isPersistable = true)
    private Collection<TriggerDescriptor> triggers;

    @PropertyOption(name = "rules", isPersistable = true)
    private List<String> rules;

    @PropertyOption(name = "functionalItemType", isPersistable = false, isRegistrationProperty = true)
    private static final String FUNCTIONAL_ITEM_TYPE = FunctionalItemTypeEnum.AUTOMATION.toString();

    @PropertyOption(name = "automationType", isPersistable = false, isRegistrationProperty = true)
    private static final String ATTRIBUTE_AUTOMATION_TYPE_KEY = "HOME_STATUS";

    private SequenceAdmin sequenceAdmin;

    public HomeStatusImpl(final String uid, final Map<String, ?> properties, final HomeStatusFactory factory,
	    final SequenceAdmin sequenceAdmin) {
	super(uid, (Map) properties, (ExtendedFunctionalItemFactory) factory);
	// isRemovable is forced to true only when there are no properties or they lack the
	// "isRemovable" key.
	if ((properties == null) || !(properties.containsKey("isRemovable"))) {
	    isRemovable = true;
	}
	this.sequenceAdmin = sequenceAdmin;
	isVisible = true;
    }

    public HomeStatusState getState() {
	return state;
    }

    public boolean getIsRemovable() {
	return isRemovable;
    }

    public void setState(final HomeStatusState state) {
	// this.state is never null, because it starts as DISABLE and a null argument is mapped to
	// DISABLE, so this equals call cannot fail.
	if (!this.state.equals(state)) {
	    final HomeStatusState oldValue = this.state;
	    this.state = state != null ? state : HomeStatusState.DISABLE;
	    propertyChanged("state", this.state, oldValue, true);
	    // Sequences play only on a change into ENABLE. Setting ENABLE when the state is already
	    // ENABLE skips this block entirely.
	    if (this.state == HomeStatusState.ENABLE) {
		executeSequencesToPlay();
	    }
	}
    }

    private void executeSequencesToPlay() {
	if ((this.sequenceAdmin != null) && (this.sequencesToPlay != null)) {

	    for (final String uid : this.sequencesToPlay) {
		// A UID that resolves to null is skipped inside executeSequenceToPlay, so stale UIDs do
		// not stop the remaining sequences from playing.
		executeSequenceToPlay(sequenceAdmin.getItemByUid(uid));
	    }
	}
    }

    /**
     * Executes the sequence
     * 
     * @param sequence 
     */
    private void executeSequenceToPlay(final Sequence sequence) {
	if (sequence != null) {
	    sequence.play();
	}
    }

    public List<String> getSequencesToPlay() {
	// Returns a copy, or an empty list when none is set, so callers cannot change the internal
	// list.
	return this.sequencesToPlay != null ? new ArrayList<String>(this.sequencesToPlay) : new ArrayList<String>();
    }

    public void addSequenceToPlay(final String sequenceUID) {
	// oldValue is the same list object that is changed in place below, so it differs from the new
	// value only when the list was null.
	final List<String> oldValue = this.sequencesToPlay;
	if (this.sequencesToPlay == null) {
	    this.sequencesToPlay = new ArrayList<String>();
	}
	// Duplicates are ignored, and a UID is added only if a Sequence with that UID can currently be
	// found.
	if (!this.sequencesToPlay.contains(sequenceUID) && existSequence(sequenceUID)) {
	    this.sequencesToPlay.add(sequenceUID);
	    // Re-subscribing rebuilds the event filter so that it also covers the newly added UID.
	    if (this.isRegistered()) {
		subscribeToEvents();
	    }
	    propertyChanged("sequencesToPlay", this.sequencesToPlay, oldValue, true);
	}
    }

    /**
     * Checks if the Sequence really exists
     * 
     * @param uid
     * 	UID of the Sequence to check
     * 
     * @return <code>true</code> Sequence exists
     */
    private boolean existSequence(final String uid) {
	boolean result = false;
	try {
	    // An InvalidSyntaxException from the lookup is logged and treated as "does not exist", so
	    // the UID is not added.
	    Sequence sequence = FIUtils.getItemByUid(uid, Sequence.class, this.bundleContext);
	    if (sequence != null) {
		result = true;
	    }
	} catch (InvalidSyntaxException ex) {
	    logWarn(getClass() + " : InvalidSyntaxException in existSequence method.", ex);
	}
	return result;
    }

    public void removeSequenceToPlay(final String sequenceUID) {
	final List<String> oldValue = this.sequencesToPlay;
	if ((this.sequencesToPlay != null) && this.sequencesToPlay.contains(sequenceUID)) {
	    // List.remove(Object) removes the first match, and the add method never stores duplicates.
	    this.sequencesToPlay.remove(sequenceUID);
	    // When the last UID is removed, subscribeToEvents finds no filter and unregisters the
	    // handler.
	    if (this.isRegistered()) {
		subscribeToEvents();
	    }
	    propertyChanged("sequencesToPlay", this.sequencesToPlay, oldValue, true);
	}
    }

    /**
     * {@inheritDoc}
     */
    public Collection<TriggerDescriptor> getTriggers() {
	// Unlike getSequencesToPlay, this returns null rather than an empty list when no triggers are
	// set.
	return (this.triggers != null) ? new ArrayList<TriggerDescriptor>(this.triggers) : null;
    }

    public List<String> getRules() {
	return (this.rules != null) ? new ArrayList<String>(this.rules) : null;
    }

    public void setTriggers(final Collection<TriggerDescriptor> triggers) {
	// When the current value is null, the assignment and change notification always happen, even
	// if the new value is also null.
	if ((this.triggers == null) || !this.triggers.equals(triggers)) {
	    final Collection<TriggerDescriptor> oldValue = this.triggers;
	    this.triggers = triggers != null ? new ArrayList<TriggerDescriptor>(triggers) : null;
	    propertyChanged("triggers", this.triggers, oldValue, true);
	}
    }

    public void setRules(final List<String> ruleUIDs) {
	if ((this.rules == null) || !this.rules.equals(ruleUIDs)) {
	    final List<String> oldValue = this.rules;
	    this.rules = ruleUIDs != null ? new ArrayList<String>(ruleUIDs) : null;
	    propertyChanged("rules", this.rules, oldValue, true);
	}
    }

    /**
     * Computes the properties of the event to subscribe.<p>
     * 
     * Only when a sequence is deleted.
     * 
     * @return
     * 	<code>Dictionary</code> of associated properties
     * 
     * @see EventHandler
     */
    private Dictionary<String, Object> getEventProperties() {
	String filter = getFilterEventTopic();
	Dictionary<String, Object> properties = null;
	// Returns null when there is no sequence to play, which tells subscribeToEvents to drop the
	// handler.
	if ((filter != null) && !(filter.isEmpty())) {
	    properties = new Hashtable<String, Object>();
	    // The topic selects executed-operation events, and the filter below narrows them to
	    // removals of this instance's sequences.
	    properties.put("event.topics", "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
	    properties.put("event.filter", filter);
	    logInfo("{} eventProperties filter = \n\n{}\n", getUID(), filter);
	}
	return properties;
    }

    /**
     * Builds the event filter matching the removal of any sequence to play.
     * 
     * @return the filter, or <code>null</code> when there is no sequence to play.
     */
    private String getFilterEventTopic() {
	String result = null;
	if ((this.sequencesToPlay != null) && !this.sequencesToPlay.isEmpty()) {
	    // Builds an OR over the "remove" property with one value per UID. For the list [a, b], an
	    // event carrying remove=b matches and one carrying remove=c does not.
	    result = LdapFilterUtils.stringWithOperatorOrForPropertyWithValues("remove",
		    this.sequencesToPlay);
	}
	return result;
    }

    /**
     * {@inheritDoc}
     * Subscribes to sequence removal events once registered.
     */
    @Override
    protected void registerCallback() {
	super.registerCallback();
	// The check follows super.registerCallback(), so the handler is only registered once the item
	// itself counts as registered.
	if (this.isRegistered()) {
	    subscribeToEvents();
	}
    }

    /**
     * {@inheritDoc}
     * Unregister a {@link HomeStatusImpl} instance.
     */
    @Override
    public void unregister() {
	// The handler is unregistered before the item, so no removal events reach an unregistered
	// instance.
	unsubscribeToEvents();
	super.unregister();
    }

    /**
     * Registers or updates the {@link EventHandler} in the framework, or
     * unregisters it when there is nothing to listen to.
     */
    private void subscribeToEvents() {
	Dictionary<String, Object> eventProperties = getEventProperties();
	if (eventProperties != null) {
	    // The first call registers this object as a service. Later calls only replace the
	    // properties of the existing registration, which changes its filter in place.
	    if (this.eventServiceRegistration == null) {
		this.eventServiceRegistration = bundleContext.registerService(EventHandler.class.getName(), this,
			eventProperties);
	    } else {
		this.eventServiceRegistration.setProperties(eventProperties);
	    }
	} else if (this.eventServiceRegistration != null) {
	    unsubscribeToEvents();
	}
    }

    /**
     * Unregister the {@link EventHandler}.
     */
    private void unsubscribeToEvents() {
	if (this.eventServiceRegistration != null) {
	    this.eventServiceRegistration.unregister();
	    // Resetting to null lets a later subscribeToEvents register a new service.
	    this.eventServiceRegistration = null;
	}
    }

    /**
     * {@inheritDoc}
     */
    public void handleEvent(final Event event) {
	// Returns at once. The removal runs later on the shared pool thread, not on the thread that
	// delivers the event.
	threadPool.execute(new Runnable() {
	    public void run() {
		handleOperationExecuted(event);
	    }
	});
    }

    /**
     * Handle an 'Operation Executed' event.<p>
     * On a 'remove' operation, removes the removed sequence from the
     * sequences to play.
     * 
     * @param event
     * 	The event to handle
     * @see Event
     * @see EventHandler
     */
    private void handleOperationExecuted(final Event event) {
	final String operation = (String) event.getProperty("operation.name");
	if ("remove".equals(operation)) {
	    logInfo("handleOperationExecuted OPERATION = {}", operation);
	    // The "remove" property carries the removed UID. removeSequenceToPlay ignores a UID that
	    // is not in the list.
	    final String sequenceUID = (String) event.getProperty("remove");
	    removeSequenceToPlay(sequenceUID);
	}
    }

    public List<ScheduledDateDescriptor> getNextScheduledDates(final int numberOccurrences) {
	// The permission check runs before any work is done.
	checkFIPermission("ADMIN_HOMESTATUS", "EXEC");
	final List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();
	// Without a HomeStatusFactory there is no registry, and the method returns an empty list.
	HomeStatusRegistry homeStatusRegistry = factory instanceof HomeStatusFactory
		? ((HomeStatusFactory) factory).getHomeStatusRegistry() : null;
	if (homeStatusRegistry != null) {
	    // This passes the triggers field itself, while getScheduledDates passes the copy from
	    // getTriggers().
	    List<ScheduledDateDescriptor> descriptors = homeStatusRegistry.getNextScheduledDates(this.triggers,
		    numberOccurrences, getUID());
	    for (ScheduledDateDescriptor scheduledDateDescriptor : descriptors) {
		// Each result is rebuilt with this item's UID and the "HOME_STATUS" type, keeping the date
		// and trigger that the registry returned.
		result.add(new ScheduledDateDescriptor(getUID(), "HOME_STATUS",
			scheduledDateDescriptor.getDateTimeAsObject(), scheduledDateDescriptor.getTriggerDescriptor()));
	    }
	}
	return result;
    }

    public List<ScheduledDateDescriptor> getScheduledDates(final String beginDate, final String endDate) {
	checkFIPermission("ADMIN_HOMESTATUS", "EXEC");
	final List<ScheduledDateDescriptor> result = new ArrayList<ScheduledDateDescriptor>();
	// Both bounds are parsed with the same "YYYY-MM-dd" pattern and passed to the registry.
	final DateTime begin = DateTimeUtil.getDateTime("YYYY-MM-dd", beginDate);
	final DateTime end = DateTimeUtil.getDateTime("YYYY-MM-dd", endDate);
	HomeStatusRegistry homeStatusRegistry = factory instanceof HomeStatusFactory
		? ((HomeStatusFactory) factory).getHomeStatusRegistry() : null;
	if (homeStatusRegistry != null) {
	    final List<ScheduledDateDescriptor> descriptors = homeStatusRegistry.getScheduledDates(getTriggers(),
		    begin, end, getUID());
	    for (ScheduledDateDescriptor scheduledDateDescriptor : descriptors) {
		result.add(new ScheduledDateDescriptor(getUID(), "HOME_STATUS",
			scheduledDateDescriptor.getDateTimeAsObject(), scheduledDateDescriptor.getTriggerDescriptor()));
	    }
	}
	return result;
    }

    private void forceUpdate() throws UpgradeDowngradeException {
	// The variable is named sequenceRegistry but holds the HomeStatusRegistry.
	HomeStatusRegistry sequenceRegistry = factory instanceof HomeStatusFactory
		? ((HomeStatusFactory) factory).getHomeStatusRegistry() : null;
	if (sequenceRegistry != null) {
	    logger.info("HomeStatus " + getUID() + " updating.");
	    try {
		// The existing rules are removed by their current UIDs before the list is cleared, because
		// clearing first would lose those UIDs. factory.update then rebuilds the item from its
		// name and triggers. Any RuntimeException from these steps is wrapped in an
		// UpgradeDowngradeException.
		sequenceRegistry.removeRulesCorresponding(rules);
		setRules(new ArrayList<String>());
		((HomeStatusFactory) factory).update(getUID(), getItemName(), getTriggers());
	    } catch (RuntimeException e) {
		throw new UpgradeDowngradeException("Forcing update " + getUID() + " failed.", e);
	    }
	    logger.info("HomeStatus " + getUID() + " updated.");
	} else {
	    // A missing registry is an error here, whereas the query methods just return empty
	    // results.
	    throw new UpgradeDowngradeException("HomeStatusRegistry instance is NULL.");
	}
    }
    
    /**
     * Each of the three wrapper getters returns null when the factory is not a HomeStatusFactory
     * or it has no registry.
     */
    protected TriggerWrapper getTriggerWrapper() {
	HomeStatusRegistry sequenceRegistry = factory instanceof HomeStatusFactory
		? ((HomeStatusFactory) factory).getHomeStatusRegistry() : null;
	return sequenceRegistry != null ? sequenceRegistry.getTriggerWrapper() : null;
    }
    protected ConditionWrapper getConditionWrapper() {
	HomeStatusRegistry sequenceRegistry = factory instanceof HomeStatusFactory
		? ((HomeStatusFactory) factory).getHomeStatusRegistry() : null;
	return sequenceRegistry != null ? sequenceRegistry.getConditionWrapper() : null;
    }
    
    protected ActionWrapper getActionWrapper() {
	HomeStatusRegistry sequenceRegistry = factory instanceof HomeStatusFactory
		? ((HomeStatusFactory) factory).getHomeStatusRegistry() : null;
	return sequenceRegistry != null ? sequenceRegistry.getActionWrapper() : null;
    }

    @Override
    public void upgradeVersion(int toVersion) throws UpgradeDowngradeException {
    	// Only version 1 is handled here, by forcing the update. Every other target version goes
    	// to the base class.
    	switch (toVersion ) {
	    case 1: 
	    	this.forceUpdate();
	    	break;
	    default : 
	    	super.upgradeVersion(toVersion);
	    	break;
    	}
    }
}
