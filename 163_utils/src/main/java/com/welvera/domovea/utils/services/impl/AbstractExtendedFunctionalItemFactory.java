package com.welvera.domovea.utils.services.impl;

import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.PropertyAsFieldMetadata;
import com.hg.osgi.fwk.utils.fim.annotations.SupportedClasses;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItemFactory;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for factories that keep their items' UIDs and an id counter in persistent storage and
 * restore those items when the factory registers.
 */
public abstract class AbstractExtendedFunctionalItemFactory<T extends FunctionalItem> 
	extends AbstractFunctionalItemFactory<T> 
	implements ExtendedFunctionalItemFactory<T> {
	
	public static final String PROPERTY_ITEMS = "items";
	public static final String PROPERTY_ID_COUNTER = "idCounter";

	/**
	 * Holds the last UID number handed out; only createItemUID raises it, and each rise is stored
	 * at once.
	 */
	protected long idCounter;
	/**
	 * Replaced wholesale by loadData when a stored list exists, so callers must not keep a
	 * reference to the old list.
	 */
	protected List<String> uidList = new ArrayList<String>();
	protected Logger logger = LoggerFactory.getLogger(getClass());
	private CreationMetadata creationMetadata;

	protected AbstractExtendedFunctionalItemFactory(String uid) {
		super(uid);
	}

	/**
	 * Called by SCR. Binds the FunctionalItemAdminSpi.
	 * 
	 * @param newFunctionalItemAdminSpi
	 *            the FunctionalItemAdminSpi
	 */
	@Reference(name = "fiAdminSpi", cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	public void bindFiAdmin(FunctionalItemAdminSpi newFunctionalItemAdminSpi) {
		fiAdminSpi = newFunctionalItemAdminSpi;
	}

	/**
	 * Registers this factory in another thread.
	 * 
	 * @param componentContext
	 *            ComponentContext
	 */
	@Activate
	protected void activate(final ComponentContext componentContext) {
		logDebug("activating.");

		// Registration loads stored data and recreates every stored item, so it runs off the SCR
		// thread; activate returns before the factory is registered.
		new Thread(() -> {
			register(componentContext.getBundleContext(), fiAdminSpi);
		}).start();
		
		logDebug("activated.");
	}

	/**
	 * Unregisters this factory.
	 */
	@Deactivate
	protected void deactivate() {
		logDebug("deactivating.");
		
		// Runs synchronously, unlike registration, so deactivation can come before the
		// registration thread has finished.
		unregister();
		
		logDebug("deactivated.");
	}

	public Set<String> getSupportedClasses() {
		Set<String> supportedClasses = new HashSet<>();
		Class<?>[] classes = functionalItemClasses();
		// With no SupportedClasses annotation and functionalItemClass() returning null, the array
		// holds one null and getName throws.
		if (classes != null) {
			for (Class<?> c : classes) {
				supportedClasses.add(c.getName());
			}
		}
		return supportedClasses;
	}

	public CreationMetadata getCreationMetadata(String className) {
		checkFunctionalItemsClass(className);

		// Stays null until register has built it, so calls made before registration return null.
		return creationMetadata;
	}

	/**
	 * This method can be overridden.
	 */
	protected void checkFunctionalItemsAttributes(FunctionalItem item) {
		if (item instanceof AbstractExtendedFunctionalItem) {
			if (uid.equals(((AbstractExtendedFunctionalItem) item).getFactoryUID()))
				return;
		} else {
			Object factoryUID = item.getAttributes().get("factory.uid");
			
			if(uid.equals(factoryUID))
				return;
		}
		
		throw new IllegalArgumentException("The functional item '" + item.getUID() + "' should have an attribute '" + "factory.uid"
				+ "' with value '" + uid + '\'');
	}

	/**
	 * Creates an instance of an functional item.
	 * Does not add this item in the storage, so this is not persistent !!!
	 * Do this instead with storeUID(String uid).
	 * 
	 * @param className
	 *            the class name.
	 * @param creationProperties
	 *            the functional item properties.
	 * @return T the functional item.
	 */
	@Override
	public T create(String className, Map<String, ?> creationProperties) {
		logInfo("create({})", className);

		Map<String, ?> properties = creationProperties;
		// If there is a property named uid, it is ignored
		// in order not to get a IllegalArgumentException "Cannot change read-only property 'uid'"
		if(properties != null && properties.containsKey("uid")) {
			// Mutates the caller's map, so an immutable map passed in here throws
			// UnsupportedOperationException.
			properties.remove("uid");
		}
		
		return createItem(className, properties);
	}

	private T createItem(String className, Map<String, ?> creationProperties) {
		checkFunctionalItemsClass(className);

		T result = super.create(className, creationProperties);
		createExecuted(result);
		return result;
	}

	/**
	 * This method cannot be overridden, instead use fillEventProperties(EventProperties props, T item).
	 * 
	 * @param item the created functional item
	 */
	public final void createExecuted(T item) {

		EventProperties props = new EventProperties();
		props.put("create", item.getUID());
		props.put("itemUid", item.getUID());
		props.put("factory.uid", getUID());
		// getFunctionalItemType must not return null, or toString throws before the event is sent.
		props.put("functionalItemType", getFunctionalItemType(item).toString());
		
		if(item instanceof AbstractExtendedFunctionalItem) {
			Map<String, ?> itemAttributes = ((AbstractExtendedFunctionalItem) item).getAttributes();
			// Item attributes are added after the fixed keys, so an attribute named like "create"
			// or "factory.uid" overwrites them in the event.
			props.putAll(itemAttributes);
		}
		
		fillEventProperties(props, item);
		operationExecuted("create", null, props);
	}

	/**
	 * Returns the type of the given functional item.
	 * 
	 * @return the {@link FunctionalItemTypeEnum}
	 */
	protected abstract FunctionalItemTypeEnum getFunctionalItemType(T item);

	/**
	 * Specify extra properties to fill in the events. Implementation is empty for override.
	 * 
	 * @param props
	 *            the event properties
	 * @param item
	 *            the functional item
	 */
	protected void fillEventProperties(EventProperties props, T item) {
		logDebug("AbstractExtendedFunctionalItemFactory fillEventProperties({}, {}) empty.", props, item);
	}

	/**
	 * Registers this factory, then restores all stored items of this factory.
	 * 
	 * @param bc
	 *            the bundle context.
	 * @param admin
	 *            the functional item admin service.
	 */
	@Override
	public final ServiceRegistration<FunctionalItemFactory<FunctionalItem>> register(final BundleContext bc, final FunctionalItemAdminSpi admin) {
		logDebug("registering.");

		ServiceRegistration<FunctionalItemFactory<FunctionalItem>> reg = null;

		try {
			Map<String, FieldMetadata> configurationProperties = addMetadataFields(bc);
			// Must be set before super.register so the metadata is ready once the factory becomes
			// visible as a service.
			creationMetadata = new CreationMetadata("1.0.0", uid, configurationProperties);

			reg = super.register(bc, admin);

			// Restore all stored items that have this factory
			restoreAllFunctionalItems();

			registerCallback();
		} catch (RuntimeException ex) {
			logError("ServiceRegistration error :", ex);
		}
		return reg;
	}

	private void restoreAllFunctionalItems() {
		synchronized (this) {
			// One failing UID is logged and skipped, so a single broken item does not stop the
			// rest from being restored.
			for (String uid : uidList) {
				try {
					restoreFunctionalItem(uid, bundleContext);
					logInfo("data restored - UID {}", uid);
				} catch (Exception e) {
					logError("Unable to restore UID '{}'. Moving to next UID. Exception trace:", uid, e);
				}
			}
		}
	}
	/**
	 * Removes the item, see also {@link #buildRemoveExecutedProperties(String)} and {@link #removeExecuted(EventProperties)}
	 * 
	 * @param functionalItemUID
	 *            the UID of the item to remove
	 */
	@Override
	public void remove(String functionalItemUID) {
		logInfo("remove({})", functionalItemUID);
		// Properties are built before super.remove so that overrides can still read the item while
		// it exists.
		EventProperties props = buildRemoveExecutedProperties(functionalItemUID);

		super.remove(functionalItemUID);

		removeExecuted(props);
	}

	/**
	 * This method can be overridden, see also {@link #buildRemoveExecutedProperties(String)}
	 * 
	 * @param props
	 *            the EventProperties
	 */
	public void removeExecuted(EventProperties props) {
		operationExecuted("remove", null, props);
	}

	/**
	 * This method can be overridden.
	 * 
	 * @param functionalItemUID
	 *            the UID of the item to remove
	 * @return the property to pass to {@link #removeExecuted(EventProperties)}
	 */
	protected EventProperties buildRemoveExecutedProperties(String functionalItemUID) {
		EventProperties props = new EventProperties();
		props.put("remove", functionalItemUID);
		return props;
	}

	/**
	 * Callback after registered this functional item factory. Implementation is empty for override.
	 */
	protected void registerCallback() {
		logDebug("AbstractExtendedFunctionalItemFactory registerCallback empty.");
	}

	/**
	 * This method can be overridden, but do not forget to call super.
	 * Restore the previous properties from the persistent storage: the id counter and the UIDs of the stored items.
	 */
	@Override
	protected synchronized void loadData() {
		logDebug("loadData.");

		super.loadData();

		Object idCounterObj = loadProperty(PROPERTY_ID_COUNTER);
		// With no stored counter, numbering starts again from 0, so the first new UID ends in 1.
		idCounter = (idCounterObj != null) ? (long) idCounterObj : 0;
		logInfo("loadData() idCounter: {}", idCounter);

		@SuppressWarnings("unchecked")
		ArrayList<String> loadedList = (ArrayList<String>) loadProperty(PROPERTY_ITEMS);
		if (loadedList != null) {
			logInfo("loadData() restore {} UIDs", loadedList.size());
			// Overrides can call super.loadData first and then read uidList and idCounter.
			uidList = loadedList;
		} else {
			logInfo("loadData() restore 0 UID");
		}
	}

	/**
	 * This method cannot be overridden.
	 * 
	 * @return int the functional items count.
	 */
	protected final synchronized int getFunctionalItemsCount() {

		return uidList.size();
	}

	/**
	 * Builds the field metadata of the creation properties.
	 * 
	 * @param type
	 *            which properties are added as field metadata.
	 */
	protected Map<String, FieldMetadata> addMetadataFields(PropertyAsFieldMetadata type) {
		Map<String, FieldMetadata> configurationProperties = new HashMap<String, FieldMetadata>();

		if (type != PropertyAsFieldMetadata.NONE) {

			if (type == PropertyAsFieldMetadata.ONLY_NAME || type == PropertyAsFieldMetadata.ALL_PROPERTY) {
				final FieldMetadata nameMetadata = PropertyMetadata.createGenericFieldMetadata("name", new Class[] { String.class }, "The name of the functional item.", null, null);
				configurationProperties.put("name", nameMetadata);
			}

			if (type == PropertyAsFieldMetadata.ONLY_ANNOTATED_PROPERTY || type == PropertyAsFieldMetadata.ALL_PROPERTY) {
				Class<?>[] classes = functionalItemClasses();
				// getItemMetadata must return non-null for every class; if two classes share a
				// property name, the one handled later wins.
				for (Class<?> c : classes) {
					ItemMetadata bsMetadata = fiAdminSpi.getItemMetadata(c);
					Map<String, ? extends FieldMetadata> properties = bsMetadata.getProperties();
					configurationProperties.putAll(properties);
				}
			}
		}
		return configurationProperties;
	}

	/**
	 * @see #addMetadataFields(PropertyAsFieldMetadata)
	 */
	protected Map<String, FieldMetadata> addMetadataFields(BundleContext bc) {
		// The bundle context is not used; overriding this method is how a subclass picks another
		// PropertyAsFieldMetadata mode.
		return addMetadataFields(PropertyAsFieldMetadata.ALL_PROPERTY);
	}

	protected abstract String getPrefixItemUID();

	/**
	 * Restore entities from persistent storage. This method will need to create instances of the implemented functional items.
	 * 
	 * @param itemUid
	 *            the UID.
	 * @param bc
	 *            the bundle context.
	 */
	protected abstract void restoreFunctionalItem(String itemUid, BundleContext bc);

	/**
	 * @return T.class.
	 */
	protected abstract Class<T> functionalItemClass();

	/**
	 * Returns the classes of the SupportedClasses annotation, or functionalItemClass() if there is none.
	 */
	protected final Class<?>[] functionalItemClasses() {
		SupportedClasses sc = getClass().getAnnotation(SupportedClasses.class);
		// An annotation, when present, takes the place of functionalItemClass() entirely instead
		// of adding to it.
		return (sc == null) ? new Class<?>[] { functionalItemClass() } : sc.value();
	}
	
	/**
	 * This method cannot be overridden.
	 * 
	 * @return the implementation classes of the SupportedClasses annotation, or an empty array if there is none.
	 */
	protected final Class<?>[] functionalItemImplementationClasses() {
		SupportedClasses sc = getClass().getAnnotation(SupportedClasses.class);
		return (sc == null) ? new Class<?>[] {} : sc.implementations();
	}

	/**
	 * @param propertyName
	 *            the property name.
	 * @param propertyType
	 *            the expected property type.
	 * @param configurationProperties
	 *            the configuration properties.
	 * @return boolen true if the the property 'propertyName' is present, with the right type, in the form 'configurationProperties'.
	 */
	protected boolean isNotNullProperty(String propertyName, Class<?> propertyType, Map<String, ?> configurationProperties) {
		Object value = configurationProperties.get(propertyName);
		// Fails for a missing key, a null value or a value of the wrong type, and logs a warning
		// in each case.
		boolean result = (value != null && propertyType.isInstance(value));
		if (!result) {
			logger.warn("{} creation error. Cannot be null property : {}", getPrefixItemUID(), propertyName);
		}
		return result;
	}

	/**
	 * Increments and stores the id counter, and returns the new item UID.
	 */
	protected synchronized String createItemUID() {
		String prefixItemUID = getPrefixItemUID();
		
		idCounter = idCounter + 1;
		storeProperty(PROPERTY_ID_COUNTER, idCounter);

		return prefixItemUID + idCounter;
	}

	/**
	 * @param uid
	 *            the functional item uid.
	 */
	@Override
	public synchronized void storeUID(String uid) {
		logInfo("storeUID {}", uid);

		// Duplicates are ignored, and storage is written only when the list changes.
		if (!uidList.contains(uid)) {
			uidList.add(uid);
			storeProperty(PROPERTY_ITEMS, uidList);
		}
	}

	@Override
	public synchronized void removeUID(String uid) {
		logInfo("removeUID {}", uid);

		if (uidList.contains(uid)) {
			uidList.remove(uid);
			storeProperty(PROPERTY_ITEMS, uidList);
		}
	}
	
	protected final void logDebug(String message, Object... arguments) {
		if (logger.isDebugEnabled()) {
			logger.debug("[" + getUID() + "] " + message, arguments);
		}
	}
	
	protected final void logInfo(String message, Object... arguments) {
		if (logger.isInfoEnabled()) {
			logger.info("[" + getUID() + "] " + message, arguments);
		}
	}
	
	protected final void logError(String message, Object... arguments) {
		if (logger.isErrorEnabled()) {
			logger.error("[" + getUID() + "] " + message, arguments);
		}
	}

	public Timer getTimer() {
		logDebug("AbstractExtendedFunctionalItemFactory getTimer empty.");
		return null;
	}

	public EventAdmin getEventAdmin() {
		logDebug("AbstractExtendedFunctionalItemFactory getEventAdmin empty.");
		return null;
	}

	/**
	 * This call the remove function to delete all functional items of this factory
	 */
	@Override
	public synchronized void cleanAll() {
		if (uidList != null) {
			List<String> uidsToRemove = new ArrayList<>(uidList);
			// Iterates over a copy because remove can call removeUID, which changes uidList.
			for (String uid : uidsToRemove) {
				remove(uid);
			}
		}
	}

	@Override
	public T restore(String className, Map<String, ?> itemProperties) {
		return createItem(className, itemProperties);
	}

	@Override
	protected <O> void propertyChanged(String property, O newValue, O oldValue, boolean checkPropertyReadAccess, Map<String, Object> eventProperties) {
		// Property events are sent only when bundleContext is set, so changes made while items are
		// being built produce no events.
		if (this.bundleContext != null) {
			super.propertyChanged(property, newValue, oldValue, checkPropertyReadAccess, eventProperties);
		}
	}
	
	protected String getMainObjectClass(T item) {
		String result = null;
		
		if(item != null) {
			Class<? extends FunctionalItem> clazz = item.getClass();
			if(clazz != null) {
				Class<?>[] interfaces = clazz.getInterfaces();
				
				// Uses the first interface the item's class declares directly, so the order of its
				// implements clause matters; interfaces inherited from superclasses are not seen.
				result = (interfaces != null && interfaces.length > 0) ? interfaces[0].getName() : clazz.getName();
			}
		}
		
		return result;
	}

	@Override
	public FunctionalItemAdminSpi getFiAdminSpi() {
		return fiAdminSpi;
	}
}
