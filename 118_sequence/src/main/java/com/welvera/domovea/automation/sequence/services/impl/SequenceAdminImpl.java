/*
 * Manages the automation items called sequences and domograms as an OSGi component. It creates,
 * updates, duplicates and removes them, and keeps the rules held by SequenceRegistry in step with
 * each item's triggers, conditions and actions. createFunctionalItemInternal enforces a per-type
 * count limit from SequenceConfig, then builds a SequenceImpl and stores the rule ids the registry
 * returns. Configuration applied at activation and on modification updates the local limits and
 * pushes descriptor limits into the trigger, condition and action wrappers. The execute methods
 * turn an action's string configuration into notification beans, one per notification type, and
 * substitute variable values into the message text.
 */
package com.welvera.domovea.automation.sequence.services.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.DatapointMajorDescriptor;
import com.welvera.domovea.automation.commons.descriptor.DatapointMinorDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.ActionWrapper;
import com.welvera.domovea.automation.commons.services.ConditionWrapper;
import com.welvera.domovea.automation.commons.services.TriggerWrapper;
import com.welvera.domovea.automation.sequence.Sequence;
import com.welvera.domovea.automation.sequence.action.impl.AbstractNotificationAction;
import com.welvera.domovea.automation.sequence.action.impl.DialogOkAction;
import com.welvera.domovea.automation.sequence.action.impl.DialogOkCancelAction;
import com.welvera.domovea.automation.sequence.action.impl.DialogYesNoAction;
import com.welvera.domovea.automation.sequence.action.impl.ExportMeasuresAction;
import com.welvera.domovea.automation.sequence.action.impl.NotificationAction;
import com.welvera.domovea.automation.sequence.impl.SequenceImpl;
import com.welvera.domovea.automation.sequence.services.SequenceAdmin;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;
import com.welvera.domovea.automation.sequence.services.config.SequenceConfig;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.measures.services.admin.MeasuresAdmin;
import com.welvera.domovea.notifications.beans.AcknowledgementBean;
import com.welvera.domovea.notifications.beans.CreationNotificationBean;
import com.welvera.domovea.notifications.enums.DialogType;
import com.welvera.domovea.notifications.enums.NotificationPriority;
import com.welvera.domovea.notifications.enums.NotificationType;
import com.welvera.domovea.notifications.services.NotificationAdmin;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.FunctionalItemWithName;
import com.welvera.domovea.utils.services.PropertyAsFieldMetadata;
import com.welvera.domovea.utils.services.impl.AbstractVisibleExtendedFunctionalItemAdmin;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.annotations.Designate;

/**
 * The annotation declares no services. The EventHandler registration is made by hand in
 * registerEventHandler, with its own topic and filter, and is removed again in deactivate.
 */
@Component(service = {})
@Designate(ocd = SequenceConfig.class)
public class SequenceAdminImpl extends AbstractVisibleExtendedFunctionalItemAdmin<Sequence> implements SequenceAdmin, EventHandler{

	/**
	 * Thread pool used to run background updates of sequences
	 */
	@Reference
	ThreadPoolManager threadPoolManager;
	
	/**
	 * Service for using external apps to notify the user
	 */
	@Reference
	NotificationAdmin notificationAdmin;

	/**
	 * Service to manage all cumulative measures
	 */
	@Reference
	MeasuresAdmin measuresAdmin;
	
	/**
	 * Registry service containing wrapped services.
	 */
	@Reference
	SequenceRegistry sequenceRegistry;
	
	// Receives this admin's UID in registerCallback and has it removed again in unregister.
	@Reference
	DomoveaFactoryListener factoryListener;

	/**
	 * Message pattern to indicate variable in the text of notifications
	 */
	private static final String VARIABLE_UID_IN_TEXT_NOTIFICATION = "{%1$s}";

	// Returned by getPrefixItemUID as the prefix handed to the base admin.
	static final String SEQUENCE_UID_PREFIX = "fim:automation:Sequence:";

	// Permission key checked with "EXEC" at the start of remove, update, create and
	// createFunctionalItemInternal.
	public static final String ADMIN_SEQUENCE_PERM_KEY = "ADMIN_SEQUENCE";

	// Per-type limits read by createFunctionalItemInternal. These defaults stay in force until a
	// non-null SequenceConfig is applied.
	private int maximumNumberSequence = 100;
	private int maximumNumberDomogram = 50;	
	
	// Handle of this object's EventHandler registration, or null when none is held.
	// registerEventHandler tests it so that a repeated callback does not register twice, and
	// deactivate unregisters it and resets it to null.
	private ServiceRegistration<?> serviceRegistrationForGpsCoordinates;
	
	// Cache of major datapoint descriptors, filled by getDatapoints on first use. The TreeSet
	// keeps them in the order defined by the descriptor's own comparison.
	private Set<DatapointMajorDescriptor> datapointDescriptors = new TreeSet<>();

	// Last non-null config applied. While it is null, the getMaximum getters return hard-coded
	// defaults instead.
	private SequenceConfig configuration;
	
	public SequenceAdminImpl() {
		super("fim:automation:SequenceAdmin");
	}

	// Base activation runs before the configuration is applied, so the config step comes last.
	@Activate
	protected void activate(ComponentContext cc, SequenceConfig config) {
		logger.debug("SequenceAdminImpl activating");
		super.activate(cc);
		applySequenceConfig(config);
		logger.debug("SequenceAdminImpl activated");
	}

	/**
	 * Used to unregister Event Handler
	 */
	@Deactivate
	@Override
	protected void deactivate() {
		// The base class is deactivated first, then the GPS event handler registration is
		// withdrawn if one exists.
		super.deactivate();
		if (serviceRegistrationForGpsCoordinates != null) {
			serviceRegistrationForGpsCoordinates.unregister();
			serviceRegistrationForGpsCoordinates = null;
		}
	}

	@Override
	protected void registerCallback() {
		logger.debug("SequenceAdminImpl callback activating");
		super.registerCallback();
        // Registers the GPS-change handler here, in the callback, rather than in activate. The
        // null check inside registerEventHandler makes repeated callbacks harmless.
        registerEventHandler();
        factoryListener.addFactoryUid(getUID());
		logger.debug("SequenceAdminImpl callback ending");
	}
	
	@Override
	protected void unregister(boolean clean) {
		// The finally block makes the base unregister run even when removing the factory UID
		// throws.
		try {
			factoryListener.removeFactoryUid(getUID());
		} finally {
			super.unregister(clean);
		}		
	}
	
	// A null config is ignored, so the previous limits and configuration stay in place. When the
	// registry or a wrapper is missing, its limits are skipped silently and are only pushed on the
	// next modification.
	private void applySequenceConfig(SequenceConfig config) {
		if (config != null) {			
			// Assigns and logs only when the value actually changes; an unchanged config writes
			// nothing to the log.
			if (maximumNumberSequence != config.maximumNumberSequence()) {
				maximumNumberSequence = config.maximumNumberSequence();
				logger.info("New value for maximumNumberSequence : " + maximumNumberSequence);
			}
			if (maximumNumberDomogram != config.maximumNumberDomogram()) {
				maximumNumberDomogram = config.maximumNumberDomogram();
				logger.info("New value for maximumNumberDomogram : " + maximumNumberDomogram);
			}
			// Each wrapper is looked up fresh from the registry because any of them may be absent
			// at the time.
			TriggerWrapper triggerWrapper = (sequenceRegistry != null) ? sequenceRegistry.getTriggerWrapper() : null;
			if (triggerWrapper != null) {
				triggerWrapper.setMaximumNumberTriggerDescriptors(config.maximumNumberTriggerDescriptors());
			}
			ConditionWrapper conditionWrapper = (sequenceRegistry != null) ? sequenceRegistry.getConditionWrapper() : null;
			if (conditionWrapper != null) {
				conditionWrapper.setMaximumNumberConditionDescriptors(config.maximumNumberConditionDescriptors());
				conditionWrapper.setMaximumLevelNestingConditionDescriptors(config.maximumLevelNestingConditionDescriptors());
			}
			ActionWrapper actionWrapper = (sequenceRegistry != null) ? sequenceRegistry.getActionWrapper() : null;
			if (actionWrapper != null) {
				actionWrapper.setMaximumLevelNestingActionDescriptors(config.maximumLevelNestingActionDescriptors());
				actionWrapper.setMaximumNumberActionDescriptors(config.maximumNumberActionDescriptors());
			}
			// Stored last, so the getters reflect this config only once the wrapper limits have
			// been pushed.
			configuration = config;
		}
	}

	// Re-applies the same steps as activation when the component configuration changes at runtime.
	@Modified
	protected void modified (SequenceConfig config) {
		applySequenceConfig(config);
	}

	@Override
	public void remove(String sequenceUID) {
		checkFIPermission(ADMIN_SEQUENCE_PERM_KEY, "EXEC");
		// Rules are removed from the registry only for a known item. super.remove still runs for
		// an unknown UID.
		Sequence sequence = getItemByUid(sequenceUID);
		if (sequence != null) {
			sequenceRegistry.removeRulesCorresponding(sequence);						
		}		
		super.remove(sequenceUID);
	}

	// Returns null for an unknown UID. Otherwise the registry first rebuilds the rules from the
	// new descriptors and returns their ids.
	@Override
	public Sequence update(String sequenceUID, String name, Collection<TriggerDescriptor> triggers, Collection<ConditionDescriptor> conditions, Collection<ActionDescriptor> actions) {
		checkFIPermission(ADMIN_SEQUENCE_PERM_KEY, "EXEC");
		Sequence result = getItemByUid(sequenceUID);
		if (result != null) {
			List<String> rules = sequenceRegistry.updateRulesCorresponding(result, triggers, conditions, actions);
			// Only a SequenceImpl stores the new descriptors and rule ids. Any other Sequence
			// implementation is only renamed.
			if (result instanceof SequenceImpl) {
				((SequenceImpl)result).setTriggers(triggers);
				((SequenceImpl)result).setConditions(conditions);
				((SequenceImpl)result).setActions(actions);
				((SequenceImpl)result).setRules(rules);
			}
			result.setItemName(name);
		}
		return result;
	}

	@Override
	public Sequence createSequence(String name, Collection<TriggerDescriptor> triggers, Collection<ConditionDescriptor> conditions, Collection<ActionDescriptor> actions) {
		// "SEQUENCE" and "DOMOGRAM" are the two type strings that createFunctionalItemInternal
		// tells apart.
		return create(name, "SEQUENCE", triggers, conditions, actions);
	}

	@Override
	public Sequence createDomogram(String name, Collection<TriggerDescriptor> triggers, Collection<ConditionDescriptor> conditions, Collection<ActionDescriptor> actions) {
		return create(name, "DOMOGRAM", triggers, conditions, actions);
	}

	/**
	 * Used to create an instance of automation (Sequence or Domogram)
	 * 
	 * @param name is the name of the creation
	 * @param automationType is the type of the creation
	 * @param triggers is the collection of characteristics of the triggers to use
	 * @param conditions is a collection of the characteristics of the conditions where the actions must be executed if the condition tested is true
	 * @param actions is a collection of the actions characteristics
	 * @return a instance of the automation created
	 */
	private Sequence create(String name, String automationType, Collection<TriggerDescriptor> triggers, Collection<ConditionDescriptor> conditions,Collection<ActionDescriptor> actions) {
		checkFIPermission(ADMIN_SEQUENCE_PERM_KEY, "EXEC");
		// Packs the arguments into the property map expected by the inherited create, keyed by the
		// same names that createFunctionalItemInternal reads, such as automationType.
		Map<String, Object> itemProperties = new TreeMap<>();
		itemProperties.put("itemName",name);
		itemProperties.put("automationType", automationType);
		itemProperties.put("triggers",triggers);
		itemProperties.put("conditions",conditions);
		itemProperties.put("actions",actions);
		return create(functionalItemClass().getName(), itemProperties);
	}

	@Override
	protected String getPrefixItemUID() {
		return SEQUENCE_UID_PREFIX;
	}

	@Override
	protected void restoreFunctionalItem(String uid, BundleContext bc) {
		try {
			SequenceImpl item = new SequenceImpl(uid, null, this);
			registerFunctionalItem(item, bc);
		} catch (SecurityException ex) {
			logger.error("Error restoring sequence " + uid + ".", ex);
		}	
	}

	@Override
	protected Class<Sequence> functionalItemClass() {
		return Sequence.class;
	}

	@Override
	protected FunctionalItemTypeEnum getFunctionalItemType(Sequence item) {
		return FunctionalItemTypeEnum.AUTOMATION;
	}

	@Override
	protected Sequence createFunctionalItemInternal(String className, Map<String, ?> configurationProperties) {
		checkFIPermission(ADMIN_SEQUENCE_PERM_KEY, "EXEC");
		checkFunctionalItemsClass(className);
		// Copies into a new TreeMap so the default type can be added without changing the caller's
		// map; null input becomes an empty map.
		Map<String, Object> properties = new TreeMap<>((configurationProperties != null) ? configurationProperties : new TreeMap<>());
		// A missing or null automationType defaults to "SEQUENCE". A non-String value throws
		// ClassCastException on the cast below.
		if ( (!properties.containsKey("automationType")) || (properties.get("automationType") == null)) {
			properties.put("automationType","SEQUENCE");
		}
		String automationType = (String) properties.get("automationType");
		int count;
		try {
			// Counts existing Sequence services whose automationType equals this one, e.g. the
			// filter automationType=DOMOGRAM counts only domograms. A filter syntax error is
			// rethrown as IllegalArgumentException.
			String filter = LdapFilterUtils.stringEqual("automationType", automationType);
			count = FIUtils.countItemsByFilter(filter, Sequence.class, bundleContext);
		} catch (InvalidSyntaxException e) {
			logger.error(SequenceAdminImpl.class + " : createFunctionalItemInternal fired an exception.", e);
			throw new IllegalArgumentException(e);
		}
		int maxCount;
		String msg;
		// Any type other than "DOMOGRAM" is bounded by the sequence limit, although the count only
		// includes items of that exact type.
		switch (automationType) {
		case "DOMOGRAM":
			maxCount = maximumNumberDomogram;
			msg = "Domogram not created. Number maximum of domogram : ";
			break;
		case "SEQUENCE":
		default:
			maxCount = maximumNumberSequence;
			msg = "Sequence not created. Number maximum of sequence : ";
			break;
		}
		// The count is taken before creation, so with the default of 100, the 101st sequence is
		// refused when 100 already exist.
		if (count >= maxCount) {
			throw new RejectedExecutionException(msg + maxCount);
		}
		// A caller-supplied "uid" is kept, which lets duplicate and restore-like paths choose the
		// UID; otherwise a new one is generated.
		String itemUID = ((configurationProperties != null) && configurationProperties.containsKey("uid")) ? configurationProperties.get("uid").toString() : createItemUID();
		SequenceImpl result = new SequenceImpl(itemUID, properties, this);
		// Rules are registered from the descriptors the new SequenceImpl parsed, and their ids are
		// stored on it before it is returned.
		List<String> rules = sequenceRegistry.addRulesCorresponding(result.getItemName(), result.getTriggers(), result.getConditions(), result.getActions(), result.getUID());
		result.setRules(rules);
		return result;
	}

	@Override
	protected Map<String, FieldMetadata> addMetadataFields(PropertyAsFieldMetadata type) {
		// The requested type is ignored; base fields are always built with NONE, then merged with
		// the item-name properties from FunctionalItemWithName.
		Map<String, FieldMetadata> fields = super.addMetadataFields(PropertyAsFieldMetadata.NONE);
		ItemMetadata itemNameMetadata = fiAdminSpi.getItemMetadata(FunctionalItemWithName.class);
        Map<String, ? extends FieldMetadata> itemNameProperties = itemNameMetadata.getProperties();
        fields.putAll(itemNameProperties);

		// Each of the three fields is described as a Collection of descriptor beans, using the
		// bean metadata of that descriptor class.
		FieldMetadata triggersMetadata = FieldMetadata.createBeanFieldMetadata("triggers", new Class<?>[]{Collection.class, TriggerDescriptor.class}, initItemMetadata(TriggerDescriptor.class), "Triggers of the sequence.", null, null);
		FieldMetadata conditionsMetadata = FieldMetadata.createBeanFieldMetadata("conditions", new Class<?>[]{Collection.class, ConditionDescriptor.class}, initItemMetadata(ConditionDescriptor.class), "Conditions of the sequence.", null, null);
		FieldMetadata actionsMetadata = FieldMetadata.createBeanFieldMetadata("actions", new Class<?>[]{Collection.class, ActionDescriptor.class}, initItemMetadata(ActionDescriptor.class), "Actions of the sequence.", null, null);
		fields.put("triggers", triggersMetadata);
		fields.put("conditions", conditionsMetadata);
		fields.put("actions", actionsMetadata);
		return fields;
	}

	private <T> BeanMetadata initItemMetadata(Class<T> clazz) {
		return fiAdminSpi.getBeanMetadata(clazz);
	}

	@Override
	public List<TriggerType> getTriggerTypes() {
		// Returns a new empty list when the registry or its wrapper is absent, so callers never
		// get null from these six lookups.
		TriggerWrapper triggerWrapper = (sequenceRegistry != null) ? sequenceRegistry.getTriggerWrapper() : null;
		return (triggerWrapper != null) ? triggerWrapper.getTriggerTypes() : new ArrayList<>();
	}

	@Override
	public List<ConditionType> getConditionTypes() {
		ConditionWrapper conditionWrapper = (sequenceRegistry != null) ? sequenceRegistry.getConditionWrapper() : null;
		return (conditionWrapper != null) ? conditionWrapper.getConditionTypes() : new ArrayList<>();
	}

	@Override
	public List<ActionType> getActionTypes() {
		ActionWrapper actionWrapper = (sequenceRegistry != null) ? sequenceRegistry.getActionWrapper() : null;
		return (actionWrapper != null) ? actionWrapper.getActionTypes() : new ArrayList<>();
	}

	@Override
	public List<String> getConfigurationMetadataForTriggerType(TriggerType triggerType) {
		TriggerWrapper triggerWrapper = (sequenceRegistry != null) ? sequenceRegistry.getTriggerWrapper() : null;
		return (triggerWrapper != null) ? triggerWrapper.getConfigurationMetadata(triggerType) : new ArrayList<>();
	}

	@Override
	public List<String> getConfigurationMetadataForConditionType(ConditionType conditionType) {
		ConditionWrapper conditionWrapper = (sequenceRegistry != null) ? sequenceRegistry.getConditionWrapper() : null;
		return (conditionWrapper != null) ? conditionWrapper.getConfigurationMetadata(conditionType) : new ArrayList<>();
	}

	@Override
	public List<String> getConfigurationMetadataForActionType(ActionType actionType) {
		ActionWrapper actionWrapper = (sequenceRegistry != null) ? sequenceRegistry.getActionWrapper() : null;
		return (actionWrapper != null) ? actionWrapper.getConfigurationMetadata(actionType) : new ArrayList<>();
	}

	@Override
	public void executeNotificationAction(Map<String, String> configuration) {
		// Does nothing when notificationAdmin is absent. One bean is sent per notification type,
		// so an empty type set sends nothing.
		if (notificationAdmin != null) {
			String automationUID = NotificationAction.getAutomationUID(configuration);
			String title = NotificationAction.getSubject(configuration);
			String message = getMessage(configuration);
			NotificationPriority priority = NotificationAction.getPriority(configuration);
			Set<NotificationType> notificationTypes = NotificationAction.getNotificationTypes(configuration);
			Set<String> attachments = NotificationAction.getAttachmentURLS(configuration);
			Set<String> recipients = NotificationAction.getRecipients(configuration);
			// The timeout is read through DialogOkAction's static helper. This plain notification
			// is the only kind that carries the automation UID and uses DialogType.OK without
			// acknowledgement topics.
			long timeout = DialogOkAction.getTimeOutInMilliseconds(configuration);

			for (NotificationType notifType : notificationTypes) {
				CreationNotificationBean bean = new CreationNotificationBean(notifType, recipients, title, message, automationUID, priority, DialogType.OK, attachments, timeout, null);
				notificationAdmin.sendNotification(bean);
			}
		}
	}

	@Override
	public void executeExportMeasuresAction(Map<String, String> configuration) {
		// A missing measuresAdmin or a null UID list makes this a no-op; otherwise each listed UID
		// is passed to measuresAdmin.getItemByUid.
		if (measuresAdmin != null) {
			List<String> measuresUID = ExportMeasuresAction.getMeasuresUIDToExport(configuration);

			if (measuresUID != null) {
				for (String uid : measuresUID) {
					measuresAdmin.getItemByUid(uid);
				}
			}
		}
	}
	
	@Override
	public void executeDialogOkAction(Map<String, String> configuration) {
		if (notificationAdmin != null) {
			String title = DialogOkAction.getSubject(configuration);
			String message = getMessage(configuration);
			NotificationPriority priority = DialogOkAction.getPriority(configuration);
			Set<NotificationType> notificationTypes = DialogOkAction.getNotificationTypes(configuration);
			Set<String> attachments = DialogOkAction.getAttachmentURLS(configuration);
			Set<String> recipients = DialogOkAction.getRecipients(configuration);
			long timeout = DialogOkAction.getTimeOutInMilliseconds(configuration);			
			// Acknowledgement topics go into each bean together with DialogType.WAIT_OK; the
			// automation UID is passed as null.
			AcknowledgementBean topics = DialogOkAction.getTopics(configuration);

			for (NotificationType notifType : notificationTypes) {
				CreationNotificationBean bean = new CreationNotificationBean(notifType, recipients, title, message, null, priority, DialogType.WAIT_OK, attachments, timeout, topics);
				notificationAdmin.sendNotification(bean);
			}
		}
	}

	@Override
	public void executeDialogOkCancelAction(Map<String, String> configuration) {
		if (notificationAdmin != null) {
			String title = DialogOkCancelAction.getSubject(configuration);
			String message = getMessage(configuration);
			NotificationPriority priority = DialogOkCancelAction.getPriority(configuration);
			Set<NotificationType> notificationTypes = DialogOkCancelAction.getNotificationTypes(configuration);
			Set<String> attachments = DialogOkCancelAction.getAttachmentURLS(configuration);
			Set<String> recipients = DialogOkCancelAction.getRecipients(configuration);
			long timeout = DialogOkCancelAction.getTimeOutInMilliseconds(configuration);			
			// Identical to the OK dialog except for the helper class it reads from and
			// DialogType.WAIT_OK_CANCEL.
			AcknowledgementBean topics = DialogOkCancelAction.getTopics(configuration);

			for (NotificationType notifType : notificationTypes) {
				CreationNotificationBean bean = new CreationNotificationBean(notifType, recipients, title, message, null, priority, DialogType.WAIT_OK_CANCEL, attachments, timeout, topics);
				notificationAdmin.sendNotification(bean);
			}
		}
	}

	@Override
	public void executeDialogYesNoAction(Map<String, String> configuration) {
		if (notificationAdmin != null) {
			String title = DialogYesNoAction.getSubject(configuration);
			String message = getMessage(configuration);
			NotificationPriority priority = DialogYesNoAction.getPriority(configuration);
			Set<NotificationType> notificationTypes = DialogYesNoAction.getNotificationTypes(configuration);
			Set<String> attachments = DialogYesNoAction.getAttachmentURLS(configuration);
			Set<String> recipients = DialogYesNoAction.getRecipients(configuration);
			long timeout = DialogYesNoAction.getTimeOutInMilliseconds(configuration);			
			// Identical to the OK dialog except for the helper class it reads from and
			// DialogType.WAIT_YES_NO.
			AcknowledgementBean topics = DialogYesNoAction.getTopics(configuration);

			for (NotificationType notifType : notificationTypes) {
				CreationNotificationBean bean = new CreationNotificationBean(notifType, recipients, title, message, null, priority, DialogType.WAIT_YES_NO, attachments, timeout, topics);
				notificationAdmin.sendNotification(bean);
			}
		}
	}

	/**
	 * Return the value of a variable in String format
	 * 
	 * @param uid the unique identifier of the variable
	 * @return the value of the variable or an empty string if a pb occurred or if no value was returned by OSGI.
	 */
	private String getStringValue(String uid) {
		Object result = null;
		try {
			// Reads the "value" property through the invoker rather than a typed getter. A missing
			// variable or invoker leaves the result null, which becomes "".
			Variable variable = FIUtils.getItemByUid(uid, Variable.class, bundleContext);
			FunctionalItemInvoker invoker = fiAdminSpi.getInvoker();
			if (variable!=null && invoker!=null) {
				result = invoker.getProperty(variable, "value");
			}
		} catch (InvalidSyntaxException | InvocationTargetException ex) {
			logger.error(SequenceAdminImpl.class + " : getStringValue fired an exception.", ex);
		}
		return (result != null) ? result.toString() : "";
	}
	
	@Override
	public List<ScheduledDateDescriptor> getScheduledDates(String beginDate, String endDate) {
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		// Merges the dates of every sequence in the given range, then sorts them ascending by
		// getDateTime across all sequences.
		Set<Sequence> sequences = getAllItems();

		for (Sequence sequence : sequences) {
			result.addAll(sequence.getScheduledDates(beginDate, endDate));
		}

		result.sort((item1, item2) -> item1.getDateTime().compareTo(item2.getDateTime()));
		return result;
	}

	@Override
	public void handleEvent(Event event) {
		// Snapshots the items into a HashSet before handing work to the thread pool, so later
		// additions or removals do not affect the loop.
		Set<Sequence> sequences = new HashSet<>(getAllItems());
        if (!sequences.isEmpty()) {
			// The event contents are not inspected; the registration filter already limits
			// delivery to the GPS property. Each GPS-dependent sequence is passed back through
			// update with its own current descriptors, so the registry rebuilds its rules.
			threadPoolManager.execute(() -> {
				for (Sequence sequence : sequences) {
					if (sequence.hasGpsCoordinates()) {
						update(sequence.getUID(), sequence.getItemName(), sequence.getTriggers(),
								sequence.getConditions(), sequence.getActions());
					}
				}
			}, "Thread updating sequences after GPS Coordinates changed");
		}
	}

	private void registerEventHandler() {
		if (serviceRegistrationForGpsCoordinates == null) {			
			Dictionary<String, String> propertiesForServiceRegistration = new Hashtable<>();
			// Subscribes only to functional-item PROPERTY_CHANGED events, narrowed further by
			// getEventFilter.
			propertiesForServiceRegistration.put("event.topics", "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED");
			propertiesForServiceRegistration.put("event.filter", getEventFilter());
			serviceRegistrationForGpsCoordinates = bundleContext.registerService(EventHandler.class, this, propertiesForServiceRegistration);
		}
	}
	
	/**
	 * Return an event filter to only handle modifications that occurred on
	 * gpsCoordinates of the user settings manager
	 * 
	 * @return the filter of the event handler as string
	 */
	private String getEventFilter() {
		Collection<String> conditions = new ArrayList<>();
		conditions.add(LdapFilterUtils.stringEqual("uid", "fim:users:settings:manager"));
		conditions.add(LdapFilterUtils.stringEqual("objectClass", FunctionalItem.class.getName()));
		conditions.add(LdapFilterUtils.stringEqual("property.name", "gpsCoordinates"));
		// Combines the three equality tests with AND, so an event must match the settings manager
		// UID, the FunctionalItem class and the gpsCoordinates property.
		return LdapFilterUtils.stringWithOperatorAnd(conditions);
	}

	/**
	 * Return the text of the message and replace variables by their values
	 * 
	 * @param configuration contains all characteristics of the notification
	 * @return the message to present to the user
	 */
	private String getMessage(Map<String, String> configuration) {
		// Each "{uid}" placeholder is replaced by that variable's current value. For example,
		// "Temp {abc}" with abc holding 21 becomes "Temp 21", and an unreadable variable is
		// replaced by "".
		String result = AbstractNotificationAction.getText(configuration);
		Set<String> variablesUID = AbstractNotificationAction.getVariablesUID(configuration);
		for (String variableUID : variablesUID) {
			result = result.replace(String.format(VARIABLE_UID_IN_TEXT_NOTIFICATION, variableUID), getStringValue(variableUID));
		}
		return result;
	}

	@Override
	public Set<DatapointMajorDescriptor> getDatapoints() {
		// Built on first call. If building yields no descriptors, it is retried on every call. A
		// copy is returned so callers cannot alter the cache.
		if (datapointDescriptors.isEmpty()) {
			buildDatapointTypes();
		}
		return new TreeSet<>(datapointDescriptors);
	}

	private void buildDatapointTypes() {
		Collection<DatapointType> collectionDatapointTypes = DatapointType.getDatapointTypes().values();
		for (DatapointType datapointType : collectionDatapointTypes) {
			// Only types with minor number -1 are treated as majors; every other type appears only
			// as a child.
			DatapointMajorDescriptor descriptor = (datapointType.getMinorNumber() == -1) ? getDatapointMajorDescriptor(datapointType, getChildren(datapointType)) : null;
			if (descriptor != null && !datapointDescriptors.contains(descriptor)) {
				datapointDescriptors.add(descriptor);
			}
		}
	}

	/**
	 * Build children descriptors from the parents
	 * 
	 * @param major the major datapoint
	 * @return a set containing the children descriptors built from the major datapoint given
	 */
	private Set<DatapointMinorDescriptor> getChildren(DatapointType major) {
		Set<DatapointMinorDescriptor> result = new TreeSet<>();

		// Returns an empty set for a non-major. A null type map is treated as empty.
		if (major.getMinorNumber()==-1) {
			Map<String, DatapointType> mapDatapointTypes = DatapointType.getDatapointTypes();
			Collection<DatapointType> collectionDatapointTypes = (mapDatapointTypes != null) ? mapDatapointTypes.values() : new ArrayList<>();
			for (DatapointType datapointType : collectionDatapointTypes) {
				// Children share the major number but exclude the major itself. For example, major
				// 9 with minor -1 collects 9.001 and 9.002 but not itself.
				DatapointMinorDescriptor descriptor = (major.getMajorNumber() == datapointType.getMajorNumber() &&
						!major.equals(datapointType)) ?
								getDatapointMinorDescriptor(datapointType) : null;
								if (descriptor != null && !result.contains(descriptor)){
									result.add(descriptor);
								}
			}
		}		
		return result;
	}

	/**
	 * Used to build a major datapoint descriptor
	 * 
	 * @param datapointType is the datapoint from which the descriptor must be built
	 * @param children are the sons of the descriptor
	 * @return the descriptor built
	 */
	private DatapointMajorDescriptor getDatapointMajorDescriptor(DatapointType datapointType, Set<DatapointMinorDescriptor> children) {
		return new DatapointMajorDescriptor(datapointType.getId(), datapointType.getName(), datapointType.getDescription(),
				datapointType.getMajorNumber(), datapointType.getMinorNumber(), datapointType.getSizeInBits(), children);
	}	

	/**
	 * Used to build a minor datapoint descriptor
	 * 
	 * @param datapointType is the datapoint from which the descriptor must be built
	 * @return the descriptor built
	 */
	private DatapointMinorDescriptor getDatapointMinorDescriptor(DatapointType datapointType) {
		return new DatapointMinorDescriptor(datapointType.getId(), datapointType.getName(), datapointType.getDescription(),
				datapointType.getMajorNumber(), datapointType.getMinorNumber(), datapointType.getSizeInBits());
	}

	@Override
	public Sequence duplicate(String uidToDuplicate, String nameForDuplicatedItem) {
		Sequence result = null;
		List<Sequence> itemsCreated = new ArrayList<>();
		// The callback runs only if a service with that UID is found. The list carries the result
		// out, since a lambda cannot assign the local variable.
		FIUtils.withServiceByUid(uidToDuplicate, Sequence.class, bundleContext, item -> {
			Sequence itemToDuplicate = item;
			Map<String, Object> itemProperties = itemToDuplicate.getPropertiesToBackup();
			// Dropping uid and itemTimestamp makes create generate a fresh UID and timestamp
			// instead of clashing with the source item.
			itemProperties.remove("uid");
			itemProperties.remove("itemTimestamp");
			// A non-empty given name is used as is; otherwise FIUtils derives a duplication name
			// from the source item.
			if ((nameForDuplicatedItem != null) && !nameForDuplicatedItem.isEmpty()) {
				itemProperties.put("itemName", nameForDuplicatedItem);
			} else {
				itemProperties.put("itemName", FIUtils.getItemNameForDuplication(itemToDuplicate, Sequence.class, bundleContext));				
			}
			Sequence itemCreated = create(getMainObjectClass(itemToDuplicate), itemProperties);
			if (itemCreated != null) {
				itemsCreated.add(itemCreated);
			}
		});
		if (!itemsCreated.isEmpty()) {
			result = itemsCreated.get(0);						
		}
		// Null when the source is not found or creation returned null. A limit overflow propagates
		// as RejectedExecutionException from creation.
		return result;
	}

	@Override
	public int getMaximumNumberSequence() {
		// These getters read the stored config, not the local fields. The defaults 100 and 50
		// match the field initialisers.
		return (configuration != null) ? configuration.maximumNumberSequence() : 100;
	}

	@Override
	public int getMaximumNumberDomogram() {
		return (configuration != null) ? configuration.maximumNumberDomogram() : 50;
	}
	
	@Override
	public int getMaximumNumberTriggerDescriptors() {
		// Fallback limits apply only until a config is applied; they are not pushed to the
		// wrappers.
		return (configuration != null) ? configuration.maximumNumberTriggerDescriptors() : 25;
	}
	
	@Override
	public int getMaximumNumberConditionDescriptors() {
		return (configuration != null) ? configuration.maximumNumberConditionDescriptors() : 25;
	}
	
	@Override
	public int getMaximumLevelNestingConditionDescriptors() {
		return (configuration != null) ? configuration.maximumLevelNestingConditionDescriptors() : 3;
	}
	
	@Override
	public int getMaximumLevelNestingActionDescriptors() {
		return (configuration != null) ? configuration.maximumLevelNestingActionDescriptors() : 4;
	}
	
	@Override
	public int getMaximumNumberActionDescriptors() {
		return (configuration != null) ? configuration.maximumNumberActionDescriptors() : 100;
	}

	@Override
	public void reset() {
		cleanAll();
	}
	
	@Override
	public List<ScheduledDateDescriptor> getNextScheduledDates(int numberOccurrences) {
		// Each sequence is asked for numberOccurrences dates, and the merged list is sorted and
		// cut to numberOccurrences. A negative count makes Stream.limit throw
		// IllegalArgumentException.
		List<ScheduledDateDescriptor> result = new ArrayList<>();
		Set<Sequence> items = getAllItems();

		for (Sequence item : items) {
			result.addAll(item.getNextScheduledDates(numberOccurrences));
		}

		result.sort((item1, item2) -> item1.getDateTime().compareTo(item2.getDateTime()));
		return result.stream().limit(numberOccurrences).collect(Collectors.toList());
	}
	
	// Exposes the same registry this admin uses for rule maintenance and for the trigger,
	// condition and action wrappers.
	@Override
	public SequenceRegistry getSequenceRegistry() {
		return sequenceRegistry;
	}
}
