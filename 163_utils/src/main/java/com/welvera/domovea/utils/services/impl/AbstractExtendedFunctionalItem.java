/*
 * Base class for functional items that ties annotated fields to three stores: the OSGi service
 * registration properties, the item's persisted properties and the property map passed to the
 * constructor. Building the item with a map copies its values into the persistable fields.
 * register then does one of two things before calling registerCallback: for a new item it stamps
 * the class version and persists those fields, and for a restored item it migrates step by step to
 * the class version. loadData copies persisted values back into fields unless the constructor map
 * supplied the same key. getAttributes builds the registration values once, and propertyChanged
 * keeps them and the live service properties in step, forwarding events only while registered.
 */
package com.welvera.domovea.utils.services.impl;

import com.google.gson.Gson;
import com.welvera.domovea.utils.ObjectUtils;
import com.welvera.domovea.utils.ReflectionUtils;
import com.welvera.domovea.utils.exceptions.UpgradeDowngradeException;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.Versionable;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.util.TypeConverter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExtendedFunctionalItem extends AbstractFunctionalItem implements FunctionalItem {
	/**
	 * Two placeholders that getLogParam fills with the simple class name and the item uid, so
	 * every message logged through the logX helpers starts with them, tab separated.
	 */
	private static final String LOG_HEADER = "{}\t{}\t";
	/**
	 * Template with three placeholders: the action word (init or upgrade), the uid and the class
	 * name.
	 */
	private static final String IMPOSSIBLE_TO_XXX_BECAUSE_NO_ITEM_METADATA_COULD_BE_FOUND_FOR_CLASS = "Impossible to {} [{}] because no ItemMetadata could be found for class [{}].";
	/**
	 * Named after the runtime class, so subclasses log under their own name. As a field
	 * initializer it runs only after super(uid) returns, so a call made before that would find it
	 * null; the logX helpers check for this.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Registration-only option: it is published as a service property when non-null, and it is
	 * never stored or set from the constructor map, because storePersistableProperties and
	 * setProperties handle only persistable fields.
	 */
	@PropertyOption(name = "isVisible", isPersistable = false, isRegistrationProperty = true)
	protected Boolean isVisible = null;
	
	/**
	 * Set to <code>true</code> when the instance is constructed with a properties map
	 */
	protected boolean isItemJustCreated = false;
	/**
	 * is set to true when the service is registered
	 */
	private boolean isRegistered = false;
	
	/**
	 * Set once register has run registerCallback; unregister does not reset it, so it stays true
	 * for any later registration of the same instance.
	 */
	private boolean hasAlreadyCalledRegisterCallback = false;
	
	/**
	 * May stay null; every use below is guarded by a null check, including the fallback in
	 * getFiAdminSpi, which is reached only from a branch that requires a factory.
	 */
	protected ExtendedFunctionalItemFactory<?> factory;
	
	/**
	 * Names of persistable options, filled without duplicates by
	 * getAllPersistablePropertyOptionFields; null until that method first runs.
	 */
	private List<String> persistableProperties;
	
	/**
	 * Snapshot of registration-property values keyed by option name; null until the first
	 * getAttributes call, and after that changed only by attributeChanged.
	 */
	private Map<String, Object> registrationProperties;
	
	/**
	 * Non-null only between register and unregister; updateRegistrationProperties does nothing
	 * while it is null.
	 */
	private ServiceRegistration<?> serviceRegistration;
	/**
	 * Kept for loadPropertyField, which gives any non-null entry of this map priority over the
	 * persisted value of the same name.
	 */
	private Map<String, ?> constructorProperties;
	
	
	/**
	 * A null properties map means the item is being restored rather than created:
	 * isItemJustCreated stays false, no field is set here, and values come later from loadData. A
	 * null factory leaves the field at its default.
	 */
	protected AbstractExtendedFunctionalItem(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		super(uid);
		this.logInfo("Constructor : {}, {}, {}", uid, properties, factory);
		if(factory != null) {
			this.factory = factory;
		}
		if (properties != null){
			isItemJustCreated = true;
			setProperties(properties);
		}
	}
	
	
	@Override
	public final Map<String, ?> getAttributes() {
		Map<String, Object> attributes = new HashMap<>();
		// Superclass attributes go in first, so factory.uid and the registration properties below
		// overwrite any entry with the same key.
		attributes.putAll(super.getAttributes());
		if(factory != null) {
			attributes.put("factory.uid", factory.getUID());
		}
		
		// Only the first call reads the annotated fields. Later writes to a registration field
		// reach this map only through propertyChanged or attributeChanged, so a subclass must
		// report such a change that way to have it published.
		if(registrationProperties == null) {
			registrationProperties = new HashMap<>();
			/*
			 * lazy init. 
			 */
			final List<Field> annotatedFields = getRegistrationPropertyOptionFields();
			for (Field field : annotatedFields) {
				final PropertyOption property = field.getAnnotation(PropertyOption.class);		
				registrationProperties.put(property.name(), getFieldValue(field));
			}
			this.logDebug("getAttributes init PropertyOption with isRegistrationProperty = true : {}", registrationProperties.toString());
		}
		
		// Null values are dropped, so an option such as isVisible is absent from the attributes
		// instead of being published as null.
		for (Map.Entry<String, Object> entry : registrationProperties.entrySet()) {
			if(entry.getValue() != null) {
				attributes.put(entry.getKey(), entry.getValue());
			}
		}
		
		return attributes;
	}

	/**
	 * @return is set to true when the service is registered
	 */
	public final boolean isRegistered() {
		return isRegistered;
	}
	
	public boolean hasAlreadyCalledRegisterCallback()
	{
		return hasAlreadyCalledRegisterCallback;
	}
	
	/**
	 * @return <code>true</code> if this FunctionalItem instance has just be created (and has never been registered before).
	 */
	protected final boolean isItemJustCreated() {
		return isItemJustCreated;
	}
	
	@Override
	public <I> ServiceRegistration<I> register(final BundleContext bc, final FunctionalItemAdminSpi functionalItemAdminSpi) {
		this.logInfo("register");
		// The superclass registers the service first; the registration is kept so that later
		// property updates can be pushed to it.
		final ServiceRegistration<I> aReg = super.register(bc, functionalItemAdminSpi);
		this.serviceRegistration = aReg;
		this.isRegistered = true;
		
		if (isItemJustCreated()) {
			/*
			 *  - We init version here, because storePersistableProperties will store persistable properties plus current itemVersion class.
			 *  - we init version BEFORE storePersistableProperties
			 */
			initItemVersionToCurrentClassValue();
			storePersistableProperties();
		} else {
			/*
			 *  - if the FI has been created in a previous execution of the bundle, we need to check if the current version of this class 
			 *    is the same as the one this item has been persisted with.
			 *  - if not, automatically upgrade or downgrade it to the class version
			 */
			upgradeOrDowngradeIfNecessary();
		}
		// The uid is recorded with the factory after any version migration and before the
		// callback; clean removes it again.
		if(factory != null) {
			factory.storeUID(uid);
		}
		// registerCallback runs last, once the registration, the persisted state and the factory
		// record are all in place; the flag is set only if it returns normally.
		registerCallback();
		this.hasAlreadyCalledRegisterCallback = true;
		return aReg;
	}	
		
	/**
	 * Only the minor part of the metadata version counts as the item version: for example "1.3.0"
	 * parses to minor 3. Returns null when no metadata is found; parseVersion throws
	 * IllegalArgumentException for a malformed string.
	 */
	private Integer getFunctionalItemClassVersion() {
		final ItemMetadata itemMetadata = getItemMetadata();
		if(itemMetadata != null) {
			final Version classVersion = Version.parseVersion(itemMetadata.getVersion());
			return classVersion.getMinor();
		} 
		return null;
	}
	
	private void initItemVersionToCurrentClassValue() {
		final Integer classVersionAsInt = getFunctionalItemClassVersion();
		if(classVersionAsInt != null) {
			// Items that are not Versionable are left alone even when metadata exists.
			if(this instanceof Versionable) {
				((Versionable) this).setItemVersion(classVersionAsInt);
			}
		} else {
			logDebug(IMPOSSIBLE_TO_XXX_BECAUSE_NO_ITEM_METADATA_COULD_BE_FOUND_FOR_CLASS, "init", getUID(), getClass().getName());
		}
	}
	
	private void upgradeOrDowngradeIfNecessary() {
		// Compares the version held by the item with the class's minor version; nothing happens
		// for non-Versionable items, and missing metadata is only logged at debug level.
		final Integer classVersionAsInt = getFunctionalItemClassVersion();
		if(classVersionAsInt != null) {
			if(this instanceof Versionable) {
				final int itemVersion = ((Versionable) this).getItemVersion();
				upgradeOrDowngradeIfNecessary(itemVersion, classVersionAsInt);
			}
		} else {
			logDebug(IMPOSSIBLE_TO_XXX_BECAUSE_NO_ITEM_METADATA_COULD_BE_FOUND_FOR_CLASS, "upgrade", getUID(), getClass().getName());
		}
	}
	
	private void upgradeOrDowngradeIfNecessary(final int fromVersion, final int toVersion) {
		// is upgrade or downgrade is necessary ?
		if (fromVersion != toVersion) {
			// Both attempts always run, but at most one loop iterates. From 5 to 3, only
			// tryDowngrade calls downgradeVersion(4) and then downgradeVersion(3), while
			// tryUpgrade finds 3 > 5 false and returns true at once. The casts rely on the caller
			// having checked Versionable.
			final boolean downgradeOk = tryDowngrade(fromVersion, toVersion);
			final boolean upgradeOk = tryUpgrade(fromVersion, toVersion);
			
			// after successful downgrade and/or upgrade
			if (downgradeOk && upgradeOk) {
				((Versionable) this).afterSuccessfulDowngradeOrUpgrade();
			}
		}
	}
	
	/**
	 * Try to upgrade the FI starting from <code>fromVersion</code> up to <code>toVersion</code>. 
	 * Only possible if the FI actually is {@link Versionable}.
	 * Calls to <code>upgradeVersion(int)</code> and <code>setItemVersion(int)</code> are done sequentially, starting from <code>fromVersion + 1</code> up to <code>toVersion</code>.
	 * @param fromVersion	Starting version. The FI currently is at this version.
	 * @param toVersion	Target version. The FI will be upgraded to this version.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private boolean tryUpgrade(final int fromVersion, final int toVersion) {
		// itemVersion tracks the step being attempted, so the error log names the version whose
		// upgrade failed. Because setItemVersion follows each successful step, the item keeps the
		// last version reached: from 2 to 4, a failure at 4 leaves it at 3.
		int itemVersion = fromVersion;
		try {
			// When toVersion is not greater than fromVersion the loop never runs and the method
			// returns true.
			while(toVersion > itemVersion) {
				itemVersion++;
				((Versionable) this).upgradeVersion(itemVersion);
				((Versionable) this).setItemVersion(itemVersion);
			}
			
		}
		catch (final UpgradeDowngradeException e) {
			// The exception is the last argument and stays last after getLogParam prepends its two
			// values, so SLF4J logs it as the throwable with its stack trace.
			logError("Impossible to upgrade [{}] from version [{}] to version [{}] for class [{}]. Some features may disappear, or configuration might have been lost.",
				getUID(), fromVersion, itemVersion, getClass().getName(), e);
			return false;
		}
		return true;
	}
	
	/**
	 * Try to downgrade the FI starting from <code>fromVersion</code> down to <code>toVersion</code>.
	 *  Only possible if the FI actually is {@link Versionable}.
	 * Calls to <code>downgradeVersion(int)</code> and <code>setItemVersion(int)</code> are done sequentially, starting from <code>fromVersion - 1</code> down to <code>toVersion</code>.
	 * @param fromVersion	Starting version. The FI currently is at this version.
	 * @param toVersion	Target version. The FI will be downgraded to this version.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	private boolean tryDowngrade(final int fromVersion, final int toVersion) {
		// Mirror of tryUpgrade: from 5 to 3 it calls downgradeVersion(4), setItemVersion(4),
		// downgradeVersion(3), setItemVersion(3); if the step to 3 throws, the item remains at 4.
		int itemVersion = fromVersion;
		try {
			while(toVersion < itemVersion) {
				itemVersion--;
				((Versionable) this).downgradeVersion(itemVersion);
				((Versionable) this).setItemVersion(itemVersion);
			}
			
		}
		catch (final UpgradeDowngradeException e) {
			logError("Impossible to downgrade [{}] from version [{}] to version [{}] for class [{}]. Some features may disappear, or configuration might have been lost.",
				getUID(), fromVersion, itemVersion, getClass().getName(), e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * if this method is called then the service is registered.
	 * {@link #serviceRegistration} is available
	 */
	protected void registerCallback(){
		// The default only logs; subclasses override it to act once the service exists.
		this.logDebug("AbstractExtendedFunctionalItem registerCallback empty.");
	}

	protected final String[] getPersistableProperties() {
		// Empty until getAllPersistablePropertyOptionFields has run at least once, as it does from
		// setProperties, loadData and storePersistableProperties.
		if (persistableProperties == null)
			return new String[0];
		return persistableProperties.toArray(new String[persistableProperties.size()]);
	}

	/**
	 * Besides returning the persistable fields, it records each option name once in
	 * persistableProperties. Two fields sharing a name add the name once, but both fields are
	 * returned.
	 */
	protected final List<Field> getAllPersistablePropertyOptionFields() {
		if (persistableProperties == null)
			persistableProperties = new ArrayList<>();
		final ArrayList<Field> lAnnotedPersistableFields = new ArrayList<>();
		for (final Field field : this.getAllAnnotatedFields(PropertyOption.class)) {
			final PropertyOption property = field.getAnnotation(PropertyOption.class);
			if (property.isPersistable()) {
				if (!persistableProperties.contains(property.name())) {
					persistableProperties.add(property.name());
				}
				lAnnotedPersistableFields.add(field);
			}
		}
		return lAnnotedPersistableFields;
	}
	
	/**
	 * Returns the fields whose PropertyOption marks them as registration properties, whether or
	 * not they are also persistable.
	 */
	protected final List<Field> getRegistrationPropertyOptionFields() {
		final ArrayList<Field> lAnnotedRegistrationPropertyFields = new ArrayList<>();
		
		for (final Field property : this.getAllAnnotatedFields(PropertyOption.class)) {
			if(property.getAnnotation(PropertyOption.class).isRegistrationProperty()) {
				lAnnotedRegistrationPropertyFields.add(property);
			}
		}		
		return lAnnotedRegistrationPropertyFields;
	}
	
	protected List<Field> getAllAnnotatedFields(final Class<? extends Annotation> annotationClass) {
		// Lookup runs on the runtime class, so fields declared in subclasses are included.
		return ReflectionUtils.getAllAnnotatedFields(this.getClass(),annotationClass);
	}
	
	/**
	 * Fields annotated with Property are read as Strings and matched by their value, not by their
	 * field name. The first field whose value equals propertyName is returned, null when none
	 * matches. It reads with field.get without changing accessibility.
	 */
	protected Field getPropertyField(final String propertyName) throws IllegalAccessException {
		final List<Field> propertyFields = getAllAnnotatedFields(Property.class);
		for (final Field field : propertyFields) {
			final String pName = (String) field.get(this);
			if(pName != null && pName.equals(propertyName)) {
				return field;
			}
		}
		return null;
	}
	
	@Override
	protected void clean() {
		// The factory record is removed inside try so that super.clean runs even if removeUID
		// throws.
		try {
			if(factory != null) {
				factory.removeUID(uid);
				
			}
		}
		finally {
			super.clean();
		}
	}
	
	@Override
	protected void unregister(boolean clean) {
		super.unregister(clean);
		// Clearing the registration turns updateRegistrationProperties into a no-op, and the
		// cleared flag stops propertyChanged from forwarding events.
		this.serviceRegistration = null;
		this.isRegistered = false;
	}
	
	protected void updateRegistrationProperties() {
		// Read once into a local so that the null check and the setProperties call use the same
		// registration.
		final ServiceRegistration<?> aServiceReg = this.serviceRegistration;
		if(aServiceReg != null) {
			// Rebuilds the full property set each time: the attributes first, then uid, name and
			// tags, which overwrite any attribute with those keys.
			final Map<String, ?> additionalProps = getAttributes();
			// room for the 3 extra elements added below, with a load factor of 1.0f
			final Hashtable<String, Object> props = new Hashtable<>(3+additionalProps.size(), 1.0f);
	        
	        // Copy directly properties from additional properties
	        props.putAll(additionalProps);
	
	        // Add FunctionalItem properties
			this.addPropertyValue(props, 				"uid", uid, uid, false);
			// uid above is mandatory and throws if null; name and tags are optional and are left
			// out when null.
			this.addPropertyValue(props, 				"name", name, uid, true);
			this.addPropertyValue(props, 				"tags", tags, uid, true);
			// setProperties replaces the whole property set of the registration, which is why the
			// map is rebuilt in full.
			aServiceReg.setProperties(props);
			this.logDebug("updateRegistrationProperties : {}",props.toString());
		}
	}

	@Override
	protected void loadData() {
		final boolean isJustCreated = isItemJustCreated();
		this.logInfo("loadData (isItemJustCreated: {})", isJustCreated);
		super.loadData();
		// A just-created item restores nothing here, because the constructor map already supplied
		// its values; only restored items copy persisted values into persistable fields.
		if (!isJustCreated) {
			final List<Field> annotatedPersistablePropertyFields = getAllPersistablePropertyOptionFields();
			for (final Field persistablePropertyField : annotatedPersistablePropertyFields) {
				loadPropertyField(persistablePropertyField);
			}
		} 
		this.logInfo("end of loadData");
	}
	
	protected String getFactoryUID(){
		String fiFactoryUID = null;
		if(this.factory != null) {
			fiFactoryUID = this.factory.getUID();
		}
		return fiFactoryUID;		
	}
	
	private void loadPropertyField(final Field field) {
		final PropertyOption property = field.getAnnotation(PropertyOption.class);
		final String propertyName = property.name();
		// A non-null constructor entry for the same name wins, and the persisted value is then
		// left unused.
		final Object constructorValue = (constructorProperties == null ? null : constructorProperties.get(propertyName));
		
		final Object value = loadProperty(propertyName);
		// A missing persisted value leaves the field's current value untouched.
		if (value == null) {
			this.logInfo("no value restored for field {}", propertyName);
			return;
		}
		// Accessibility is remembered and put back in finally, so a field opened here does not
		// stay accessible.
		final boolean isPrivate = !field.isAccessible();
		try {
			field.setAccessible(true);
			final Object currentValue = field.get(this);
			
			/*
			 * we set data only if constructor values is not set
			 */
			if (constructorValue == null){
				field.set(this, value);
				this.logInfo("value restored for field: [{}] - value: [{}], previous value was [{}]", propertyName, value, currentValue);
			} else {
				this.logError("[THIS IS NOT AN ERROR WHEN UPGRADING] value NOT restored for field: [{}] - value: [{}], since this field is already set by FI contructor properties map with value [{}]", propertyName, value, currentValue);
			}
		} catch (final SecurityException e) {
			logger.warn("Error while setting the accessibility of the property '{}' in loadData for uid {}.", propertyName, uid, e);
		} catch (final IllegalArgumentException | IllegalAccessException e) {
			logger.warn("Error while setting the property '{}' for uid {}.", propertyName, uid, e);
		} finally {
			if(isPrivate) {
				field.setAccessible(false);
			}
		}
	}
	
	
	protected void storePersistableProperties() {	
		this.logInfo("storePersistableProperties");

		// name and tags are stored under fixed keys before the annotated fields; each persistable
		// field is then stored with its current value, null included.
		storeProperty("name", name);
		storeProperty("tags", tags);
		this.logInfo(" ... NAME={} TAGS={}", name, tags);
		
		final List<Field> annotatedFields = getAllPersistablePropertyOptionFields();
		for (final Field field : annotatedFields) {
			final PropertyOption property = field.getAnnotation(PropertyOption.class);
			storeProperty(property.name(), getFieldValue(field));
		}
		
	}
	
	private void setProperties(final Map<String, ?> properties) {
		this.logInfo("setProperties(properties={})", properties);
		this.constructorProperties = (Map<String, ?>) ObjectUtils.clone(properties);

		// name is taken as it stands, null when absent.
		this.name = (String) properties.get("name");

		// tags is always replaced with a fresh set, which stays empty when the map has no usable
		// tags entry.
		tags = new HashSet<>();
		final Object tagsObject = properties.get("tags");
		if(tagsObject!=null) {

			// A String is read as a JSON array of strings: ["kitchen","floor1"] gives the set
			// {kitchen, floor1}, and a null result from Gson adds nothing. A Collection is added
			// element by element; any other type is ignored.
			if (tagsObject instanceof String) {
				final String[] parsedJsonTagsAsStringArray = new Gson().fromJson((String) tagsObject, String[].class);
				if(parsedJsonTagsAsStringArray != null) {
					tags.addAll(Arrays.asList(parsedJsonTagsAsStringArray));
				}
			} else if (tagsObject instanceof Collection) {
				tags.addAll((Collection<String>) tagsObject);
			}
		}
		
	
		final List<Field> annotatedFields = getAllPersistablePropertyOptionFields();
		for (final Field field : annotatedFields) {
			final PropertyOption property = field.getAnnotation(PropertyOption.class);
			final String propertyName = property.name();
			// Missing or null entries are skipped, so the field keeps its initial value; each
			// remaining value is converted by setFieldValue.
			if (properties.get(propertyName) == null) {
				continue;
			}
			final Object newValue = properties.get(propertyName);
			setFieldValue(field, propertyName, newValue);
		}
	}

	protected final <T> void propertyChanged(final String property, final T newValue, final T oldValue) {
		this.propertyChanged(property, newValue, oldValue, true);
	}

	protected <T> void propertyChanged(final String property, final T newValue, final T oldValue, boolean checkPropertyReadAccess) {
		this.propertyChanged(property, newValue, oldValue, checkPropertyReadAccess, null);
	}

	@Override
	protected <T> void propertyChanged(final String property, final T newValue, final T oldValue, boolean checkPropertyReadAccess,
									   Map<String, Object> eventProperties) {
		// The registration snapshot and service properties are updated even before registration;
		// only the event goes through the superclass, and only while registered.
		attributeChanged(property, newValue, oldValue);

		if (this.isRegistered){
			super.propertyChanged(property, newValue, oldValue, checkPropertyReadAccess, eventProperties);
		}
	}
	
	/**
	 * With no old value, any non-null value counts as a change and is published; a null value is
	 * ignored, because null deep-equals null.
	 */
	protected <T> void attributeChanged(final String property, final T newValue) {
		attributeChanged(property, newValue, null);
	}

	private <T> void attributeChanged(final String property, final T newValue, final T oldValue) {
		// Only keys already in the snapshot are tracked, so nothing happens before the first
		// getAttributes call or for names that are not registration properties.
		if (isRegistrationProperties(property)) {
			// deepEquals compares arrays by content, so an equal array in a new instance does not
			// trigger a service update.
			if (!Objects.deepEquals(newValue, oldValue)) {
				registrationProperties.put(property, newValue);
				updateRegistrationProperties();
			}
		}
	}

	private void setFieldValue(final Field field, final String propertyName, final Object fieldValue) {
		// fieldValue must be non-null, because its class is read below; setProperties skips null
		// entries before calling.
		final boolean isPrivate = !field.isAccessible();
		try {		
			if (isPrivate)
				field.setAccessible(true);
			this.logInfo(" ... set(field={}, value={})", field.getName(), fieldValue);
			final Class<?> fieldType = field.getType();
			// Conversion order: a value already of the field's type is set directly; a primitive
			// field gets the value's text parsed, so Integer 5 or "5" goes into an int field via
			// setInt; an enum field looks the constant up by name; any other field takes a String
			// parsed as JSON. NumberFormatException and unknown enum names are
			// IllegalArgumentExceptions, so they are only logged and the field is left unchanged.
			if (fieldType.isAssignableFrom(fieldValue.getClass())) {
				field.set(this, fieldValue);
			}
			else if (fieldType.isPrimitive()) {
				setPrimitiveValue(field, fieldValue.toString());
			}
			else if (fieldType.isEnum()) {
				field.set(this, Enum.valueOf(fieldType.asSubclass(Enum.class), fieldValue.toString()));
			}
			else if(fieldValue instanceof String) {
				setFieldValueWhenString(field, propertyName, (String) fieldValue);
			}
			else {
				throw new IllegalArgumentException("Type value is not supported [" + fieldValue.getClass() + "]");
			}
		} catch (final SecurityException e) {
			logger.warn("Error while setting the accessibility of the property '{}' in setProperties for uid {}.", field.getName(), uid, e);
		} catch (final IllegalArgumentException | IllegalAccessException e) {
			logger.warn("Error while loading the property '{}' for uid {}.", field.getName(), uid, e);
		} finally {
			if(isPrivate)
				field.setAccessible(false);
		}
	}
	
	private void setFieldValueWhenString(final Field field, final String propertyName, final String fieldValue) throws IllegalAccessException {
		Object convertedValue = null;
		final Class<?> fieldType = field.getType();
		
		// Collection fields need element types that the erased field type does not carry, so they
		// go through the admin SPI converter with the types from the item's metadata; this path is
		// taken only when a factory exists.
		if (Collection.class.isAssignableFrom(fieldType) && this.factory != null){	
			final FunctionalItemAdminSpi functionalItemAdminSpi = this.getFiAdminSpi();
			final TypeConverter converter = functionalItemAdminSpi.getConverter();
			final ItemMetadata itemMetadata = functionalItemAdminSpi.getItemMetadata(this.getClass());
			final Map<String, PropertyMetadata> properties = itemMetadata.getProperties();
			final PropertyMetadata propertyMetadata = properties.get(propertyName);

			convertedValue = converter.fromJSONString(fieldValue, propertyMetadata.getType(),
					MetadataUtil.getTypeClasses(propertyMetadata));
		}
		else {
			// Otherwise the JSON text is parsed straight into the field's declared type, for
			// example "2.5" into a Double field.
			convertedValue = new Gson().fromJson(fieldValue, field.getType());
		}
		field.set(this, convertedValue);
	}

	private FunctionalItemAdminSpi getFiAdminSpi() {
		// Uses the item's own admin SPI when set, and the factory's otherwise.
		return this.fiAdminSpi == null ? this.factory.getFiAdminSpi() : this.fiAdminSpi;
	}

	protected Object getFieldValue(final Field field) {
		Object result = null;
		final boolean isPrivate = !field.isAccessible();
		try {		
			if (isPrivate)
				field.setAccessible(true);
			this.logInfo(" ... get(field={})", field.getName());
			// On any caught failure the error is logged and null is returned, so a null result
			// does not prove that the field holds null.
			result = field.get(this);
		} catch (final SecurityException e) {
			logger.warn("Error while setting the accessibility of the property '{}' in setProperties for uid {}.", field.getName(), uid, e);
		} catch (final IllegalArgumentException | IllegalAccessException e) {
			logger.warn("Error while loading the property '{}' for uid {}.", field.getName(), uid, e);
		} finally {
			if(isPrivate)
				field.setAccessible(false);
		}
		return result;
	}
	
	private void setPrimitiveValue(final Field field, final String fieldValue) throws IllegalAccessException {
		// Dispatches on the primitive type's name and parses the text with the wrapper's valueOf:
		// "true" gives true, and "42" gives 42 for an int field.
		switch (field.getType().getName()) {
		case "boolean":
			field.setBoolean(this, Boolean.valueOf(fieldValue));
			break;
		case "byte":
			field.setByte(this, Byte.valueOf(fieldValue));
			break;
		case "double":
			field.setDouble(this, Double.valueOf(fieldValue));
			break;
		case "float":
			field.setFloat(this, Float.valueOf(fieldValue));
			break;
		case "int":
			field.setInt(this, Integer.valueOf(fieldValue));
			break;
		case "long":
			field.setLong(this, Long.valueOf(fieldValue));
			break;
		case "short":
			field.setShort(this, Short.valueOf(fieldValue));
			break;
		case "char":
		default:
			// char takes the first character of the text.
			field.setChar(this, fieldValue.charAt(0));
			break;
		}
	}
	
	protected BundleContext getBundleContext(){
		return bundleContext;
	}
	
	protected void checkInRangeAndNotNull(final Object value, final String propertyName) {
		// The null check comes first, so checkInRange below always receives a non-null value.
		AbstractExtendedFunctionalItem.checkNotNull(value, propertyName);
		this.checkInRange(value, propertyName);
	}
	
	public static void checkNotNull(final Object value, final String propertyName) {
		if (value == null) {
			throw new IllegalArgumentException("Null value is not acceptable for property [" + propertyName + "]");
		}
	}
	
	protected void checkNotNullAndSize(final Object[] array, final int arraySize, final String propertyName) {
		if (array == null || array.length != arraySize) {
			// Logs the expected length before throwing.
			this.logError("Invalid array length, should be an array with {} elements!", arraySize);
			throw new IllegalArgumentException("Invalid array, either null or with length != " + arraySize + "for property [" + propertyName + "]");
		}
	}
	
	protected void checkInRange(final Object value, final String propertyName) {
		try {
			// The property must be known even when value is null; a null value then passes without
			// any range check.
			final Field propertyField = getPropertyField(propertyName);
			
			if (propertyField == null) {
				throw new IllegalStateException("Unknown property [" + propertyName + "] for class [" + this.getClass() + "]");
			} else if (value != null) {
				// Only fields annotated Numeric are range-checked, and their value must then be a
				// Number.
				final Numeric numericAnnotation = propertyField.getAnnotation(Numeric.class);
				if (numericAnnotation != null) {
					if (value instanceof Number) {
						checkNumberRange((Number) value, numericAnnotation);
					} else {
						throw new IllegalArgumentException("Value must be a Number. Value : " + value);
					}
				}
			}
		} catch (final IllegalAccessException e) {
			// Reflection failures become IllegalStateException, so callers see only unchecked
			// exceptions.
			throw new IllegalStateException("A problem occured while trying to check value range for property [" + propertyName + "]", e);
		}
	}
	
	protected void checkInRange(final Integer value, final Integer min, final Integer max) {
		// Bounds are inclusive, and a null min or max leaves that side open: 5 with min 1 and max
		// null passes, while 0 fails with "Value must be >= 1".
		if (value == null) {
			throw new IllegalArgumentException("Value must not be null");
		} else if (min != null && value < min) {
			throw new IllegalArgumentException("Value must be >= " + min);
		} else if (max != null && value > max) {
			throw new IllegalArgumentException("Value must be <= " + max);
		}
	}

	private static final void checkNumberRange(final Number value, final Numeric numericAnnotation) {
		final String min = numericAnnotation.min();
		final String max = numericAnnotation.max();

		checkNumberRange(value, min, max);
	}

	protected static final void checkNumberRange(final Number value, final String min, final String max) {
		boolean rangeSatisfied = false;
		// min and max are parsed in the value's own type, so they must be valid text for it. An
		// Integer checked against "0" and "10" passes for 0 through 10, while a bound like "0.5"
		// makes parseInt throw NumberFormatException. Bounds are inclusive.
		if (value instanceof Integer) {
			final int val = value.intValue();
			final int minValue = Integer.parseInt(min);
			final int maxValue = Integer.parseInt(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Long) {
			final long val = value.longValue();
			final long minValue = Long.parseLong(min);
			final long maxValue = Long.parseLong(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Float) {
			final float val = value.floatValue();
			final float minValue = Float.parseFloat(min);
			final float maxValue = Float.parseFloat(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Double) {
			final double val = value.doubleValue();
			final double minValue = Double.parseDouble(min);
			final double maxValue = Double.parseDouble(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Short) {
			final short val = value.shortValue();
			final short minValue = Short.parseShort(min);
			final short maxValue = Short.parseShort(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Byte){
			final byte val = value.byteValue();
			final byte minValue = Byte.parseByte(min);
			final byte maxValue = Byte.parseByte(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else {
			// Any other Number type, such as BigDecimal, is rejected.
			throw new IllegalArgumentException("Value is a number, but its class is unhandled. Value : " + value + ". Class : " + value.getClass());
		}
		
		if(!rangeSatisfied) {
			throw new IllegalArgumentException("Value must be in range [" + min + ".." + max + "]. Value = " + value);
		}
	}
	
	protected final void logInfo(final String message, final Object... arguments){
		// Each helper checks the level before building the parameter array, so disabled levels
		// cost no allocation.
		if(logger != null && logger.isInfoEnabled()) {
			logger.info(LOG_HEADER + message, getLogParam(arguments));
		}
		
	}
	
	protected final void logDebug(final String message, final Object... arguments){
		if(logger != null && logger.isDebugEnabled()) {
			logger.debug(LOG_HEADER + message, getLogParam(arguments));
		}		
	}
	
	protected final void logWarn(final String message, final Object... arguments){
		if(logger != null && logger.isWarnEnabled()) {
			logger.warn(LOG_HEADER + message, getLogParam(arguments));
		}		
	}
	
	protected final void logError(final String message, final Object... arguments){
		if(logger != null && logger.isErrorEnabled()) {
			logger.error(LOG_HEADER + message, getLogParam(arguments));
		}		
	}
	private Object[] getLogParam(final Object ... arguments){
		final ArrayList<Object> result = new ArrayList<>();
		// Prepends the class's simple name and the uid to fill LOG_HEADER: logInfo("register") on
		// a class named Lamp with uid u1 logs Lamp, a tab, u1, a tab, then register.
		result.add(this.getClass().getSimpleName());
		result.add(getUID());
		if(arguments != null && arguments.length > 0) {
			result.addAll(Arrays.asList(arguments));
		}
		return result.toArray();
	}
	
	private void addPropertyValue(final Map<String, Object> map, final String key, final Object value, final String uid, final boolean isOptional) {
    	// For an optional key, null is skipped silently; for a mandatory key it raises
    	// IllegalArgumentException. The uid is used only in that message.
    	if (value == null) {
    		if(isOptional){
    			return;
    		}
    		throw new IllegalArgumentException("[FunctionalItemEvent] Unable to get '" + key + "' of functional item '" + uid + '\'');
    	}
    	map.put(key, value);
    }
	
	private boolean isRegistrationProperties(String property) {
		// Returns false while the snapshot has not been built yet.
		if(this.registrationProperties == null) {
			return false;
		}
		return this.registrationProperties.containsKey(property);
	}	
}
