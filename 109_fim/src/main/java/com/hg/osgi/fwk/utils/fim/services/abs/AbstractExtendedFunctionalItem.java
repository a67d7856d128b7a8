package com.hg.osgi.fwk.utils.fim.services.abs;

import com.google.gson.Gson;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.hg.osgi.fwk.utils.fim.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.reflection.ReflectionUtils;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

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

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functional item whose fields annotated with {@link PropertyOption} are
 * persisted, restored and exposed as registration properties.
 * 
 * @see Property
 * @see PropertyOption
 * @see Numeric
 * @see java.lang.reflect.Field
 */
public abstract class AbstractExtendedFunctionalItem extends AbstractFunctionalItem {
	private static final String LOG_HEADER = "{}\t{}\t";
	/**
	 * Logger
	 */
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * boolean to know if functional item is just createed
	 */
	private boolean isItemJustCreated = false;

	/**
	 * If a functional item is registered in OSGi Registry
	 */
	private boolean isRegistered = false;

	/**
	 * If the register callback has been already called.
	 */
	private boolean hasAlreadyCalledRegisterCallback = false;
	/**
	 * factory used by this item
	 */
	protected ExtendedFunctionalItemFactory<?> factory;

	/**
	 * List of persitent properties
	 */
	private final List<String> persistableProperties = new ArrayList<String>();

	/**
	 * List of properties to add to registration properties
	 */
	private final List<String> registrationProperties = new ArrayList<String>();

	/**
	 * ServiceRegistration
	 */
	private ServiceRegistration<?> serviceRegistration;

	/**
	 * Constructor
	 * 
	 * @param uid
	 * @param properties
	 * @param factory
	 */
	protected AbstractExtendedFunctionalItem(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> factory) {
		// Must run before setProperties below, because logInfo and the reflection helpers read
		// state that the superclass constructor sets up, such as the uid.
		super(uid);
		logInfo("Constructor : {}, {}, {}", uid, properties, factory);
		if (factory != null) {
			this.factory = factory;
		}
		if (properties != null) {
			// This flag makes register() store the given properties and makes loadData() skip
			// restoring, so values passed in are not overwritten by stored ones.
			this.isItemJustCreated = true;
			setProperties(properties);
		}
	}

	@Override
	public Map<String, ?> getAttributes() {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.putAll(super.getAttributes());
		if (factory != null) {
			attributes.put("factory.uid", factory.getUID());
		}
		attributes.putAll(getAnnotatedAttributesInternal());
		return attributes;
	}

	/**
	 * Return the non-null values of the registration properties
	 * 
	 * @return
	 */
	private Map<String, Object> getAnnotatedAttributesInternal() {
		Map<String, Object> resultAttributes = new HashMap<String, Object>();
		List<Field> annotatedFields = getAllRegistrationPropertyFields();
		for (Field field : annotatedFields) {
			PropertyOption property = field.getAnnotation(PropertyOption.class);

			// The accessibility of the field is remembered so that the finally block can put back
			// only what was changed here.
			boolean isPrivate = !field.isAccessible();
			try {
				field.setAccessible(true);
				Object value = field.get(this);
				// Null values are left out, so a property that is unset does not appear among the
				// attributes at all instead of showing up with a null value.
				if (value != null) {
					resultAttributes.put(property.name(), field.get(this));
				}
				logger.debug(" ... {}={}", property.name(), field.get(this));
			} catch (SecurityException e) {
				logger.warn("Error while setting the accessibility of the property '{}' in getAnnotatedAttributesInternal for uid {}.", property.name(), uid, e);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				logger.warn("Error while access the property '{}' for uid {}.", property.name(), uid, e);
			} finally {
				if (isPrivate) {
					field.setAccessible(false);
				}
			}
		}
		return resultAttributes;
	}

	/**
	 * Check if a functional is already registered in OSGi Registry
	 * 
	 * @return
	 */
	public final boolean isRegistered() {
		return isRegistered;
	}

	/**
	 * Check if, after the registration of the item a
	 * {@link #registerCallback()} has been called.
	 * 
	 * @return
	 */
	public boolean hasAlreadyCalledRegisterCallback() {
		return hasAlreadyCalledRegisterCallback;
	}

	/**
	 * If the item is just created.
	 * 
	 * @return
	 */
	protected final boolean isItemJustCreated() {
		return this.isItemJustCreated;
	}

	@Override
	public <I> ServiceRegistration<I> register(BundleContext bc, FunctionalItemAdminSpi functionalItemAdminSpi) {
		logInfo("register");
		// The superclass call comes first so that serviceRegistration is set before
		// registerCallback or any later updateRegistrationProperties reads it.
		ServiceRegistration<I> aReg = super.register(bc, functionalItemAdminSpi);
		serviceRegistration = aReg;
		isRegistered = true;
		// Each call to register appends to these lists again, so a second register without a new
		// instance puts duplicate names in them.
		persistableProperties.add("name");
		persistableProperties.add("tags");

		// Every PropertyOption field is scanned here, and each name goes into the lists its
		// annotation marks it for.
		for (Field field : getAllAnnotatedFields(PropertyOption.class)) {
			PropertyOption property = field.getAnnotation(PropertyOption.class);
			if (property.isPersistable()) {
				persistableProperties.add(property.name());
			}
			if (property.isRegistrationProperty()) {
				registrationProperties.add(property.name());
			}
		}

		// Stored values are written only for newly created items, while items restored from
		// storage keep what loadData read.
		if (isItemJustCreated) {
			storePersistableProperties();
		}

		if (factory != null) {
			factory.storeUID(uid);
		}

		// registerCallback runs after the UID is stored in the factory, and the flag is set only
		// after it returns, so it stays false if the callback throws.
		registerCallback();
		hasAlreadyCalledRegisterCallback = true;

		return aReg;
	}

	/**
	 * This callback method is called at the end of {@link #register(BundleContext, FunctionalItemAdminSpi)}:
	 * <ul>
	 * <li>The functional item has been registered</li>
	 * <li>Its persistent attributes are stored if the item is just created</li>
	 * <li>Its UID is stored in the factory if applicable</li>
	 * </ul>
	 *
	 * Only logs by default.
	 */
	protected void registerCallback(){
		logInfo("AbstractExtendedFunctionalItem registerCallback empty.");
	}
	
	/**
	 * Return the persistable properties
	 * 
	 * @return
	 */
	protected final String[] getPersistableProperties() {
		return persistableProperties.toArray(new String[persistableProperties.size()]);
	}

	/**
	 * Return the registration properties
	 * 
	 * @return
	 */
	final protected String[] getRegistrationProperties() {
		return registrationProperties.toArray(new String[registrationProperties.size()]);
	}

	protected List<Field> getAllPersistablePropertyFields() {
		ArrayList<Field> lAnnotedPersistableFields = new ArrayList<>();
		for (Field property : getAllAnnotatedFields(PropertyOption.class)) {
			if (property.getAnnotation(PropertyOption.class).isPersistable()) {
				lAnnotedPersistableFields.add(property);
			}
		}
		return lAnnotedPersistableFields;
	}

	protected List<Field> getAllRegistrationPropertyFields() {
		ArrayList<Field> lAnnotedRegistrationFields = new ArrayList<>();
		for (Field property : getAllAnnotatedFields(PropertyOption.class)) {
			if (property.getAnnotation(PropertyOption.class).isRegistrationProperty()) {
				lAnnotedRegistrationFields.add(property);
			}
		}
		return lAnnotedRegistrationFields;
	}

	protected List<Field> getAllPropertyFields() {
		return getAllAnnotatedFields(Property.class);
	}

	protected List<Field> getAllAnnotatedFields(final Class<? extends Annotation> annotationClass) {
		return ReflectionUtils.getAllAnnotatedFields(this.getClass(), annotationClass);
	}

	/**
	 * Return the {@link Property} annotated field whose value equals the given
	 * property name, or null if none matches.
	 * 
	 * @param propertyName
	 * @return
	 * @throws IllegalAccessException
	 */
	protected Field getPropertyField(final String propertyName) throws IllegalAccessException {

		List<Field> propertyFields = getAllAnnotatedFields(Property.class);

		for (Field field : propertyFields) {
			// Each Property field is read as a String holding a property name, so a non-String
			// field throws ClassCastException, and a field that is not public throws
			// IllegalAccessException because no setAccessible call is made here.
			String pName = (String) field.get(this);
			if (pName == null) {
				continue; // this field exist, but is null
			}

			if (pName.equals(propertyName)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * remove the functional item when he is removed.
	 */
	@Override
	protected void clean() {
		// The finally block makes sure super.clean() runs even when removing the UID from the
		// factory throws.
		try {
			if (factory != null) {
				factory.removeUID(uid);
			}
		} finally {
			super.clean();
		}
	}

	/**
	 * unregister the service.
	 */
	@Override
	protected void unregister(boolean clean) {
		super.unregister(clean);
		this.serviceRegistration = null;
		this.isRegistered = false;
	}

	/**
	 * Set the attributes, uid, name and tags on the service registration.
	 * 
	 */
	protected void updateRegistrationProperties() {
		ServiceRegistration<?> aServiceReg = this.serviceRegistration;
		if (aServiceReg != null) {
			Map<String, ?> additionalProps = getAttributes();
			// The capacity allows for the attributes plus the three keys added below, and the load
			// factor of 1 keeps the table from resizing while it is filled.
			Hashtable props = new Hashtable<String, Object>(3 + additionalProps.size(), 1f);
			props.putAll(additionalProps);
			// The uid is mandatory and throws if it is null, while name and tags are left out when
			// they are null.
			addPropertyValue(props, "uid", uid, this.uid, false);
			addPropertyValue(props, "name", name, this.uid, true);
			addPropertyValue(props, "tags", tags, this.uid, true);
			aServiceReg.setProperties(props);
		}
	}

	@Override
	protected void loadData() {
		logInfo("loadData (isItemJustCreated: {})", this.isItemJustCreated);
		super.loadData();
		// A newly created item keeps the values from its constructor, so nothing is restored for
		// it.
		if (isItemJustCreated) {
			return;
		}

		List<Field> annotatedFields = getAllPersistablePropertyFields();
		for (Field field : annotatedFields) {
			PropertyOption property = field.getAnnotation(PropertyOption.class);
			String propertyName = property.name();
			Object value = loadProperty(propertyName);
			// When no value is stored, the field keeps its initializer or constructor value.
			if (value == null) {
				logInfo("no value restored for field {}", propertyName);
				continue;
			}

			boolean isPrivate = !field.isAccessible();
			try {
				field.setAccessible(true);
				// The stored value is set without conversion, so a type mismatch only logs a
				// warning and leaves the field unchanged.
				field.set(this, value);
				logInfo("value restored field:{} - value:{}", propertyName, field.get(this));
			} catch (SecurityException e) {
				logger.warn("Error while setting the accessibility of the property '{}' in loadData for uid {}.", propertyName, uid, e);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				logger.warn("Error while setting the property '{}' for uid {}.", propertyName, uid, e);
			} finally {
				if (isPrivate) {
					field.setAccessible(false);
				}
			}
		}

		logInfo("end of loadData");
	}

	/**
	 * Store the persistable properties.
	 */
	protected void storePersistableProperties() {
		logInfo("storePersistableProperties");

		// Store persist properties
		storeProperty("name", this.name);
		storeProperty("tags", this.tags);

		logInfo(" ... NAME={} TAGS={}", this.name, this.tags);

		List<Field> annotatedFields = getAllPersistablePropertyFields();
		for (Field field : annotatedFields) {
			PropertyOption property = field.getAnnotation(PropertyOption.class);

			boolean isPrivate = !field.isAccessible();
			try {
				field.setAccessible(true);
				// A null value is also passed to storeProperty.
				storeProperty(property.name(), field.get(this));
				logInfo(" ... {}={}", property.name(), field.get(this));
			} catch (SecurityException e) {
				logger.warn("Error while setting the accessibility of the property '{}' in storePersistableProperties for uid {}.", property.name(), uid, e);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				logger.warn("Error while storing the property '{}' for uid {}.", property.name(), uid, e);
			} finally {
				if (isPrivate) {
					field.setAccessible(false);
				}
			}
		}
	}

	/**
	 * Set the property of an item
	 * 
	 * @param properties
	 */
	private void setProperties(final Map<String, ?> properties) {

		logInfo("setProperties(properties={})", properties);

		// A missing name sets name to null, but missing tags leave the current tags as they are.
		this.name = (String) properties.get("name");
		@SuppressWarnings("unchecked")
		Collection<String> tempTags = (Collection<String>) properties.get("tags");
		if (tempTags != null) {
			// The tags are copied into a new set so that later changes to the caller's collection
			// do not affect this item.
			this.tags = new HashSet<>(tempTags);
		}

		List<Field> annotatedFields = getAllPersistablePropertyFields();
		for (Field field : annotatedFields) {
			PropertyOption property = field.getAnnotation(PropertyOption.class);

			// Absent or null entries are skipped, so the field keeps its default value.
			if (properties.get(property.name()) == null) {
				continue;
			}
			Object newValue = properties.get(property.name());
			this.setFieldValue(field, newValue);
		}
	}

	protected <T> void propertyChanged(String property, T newValue, T oldValue, boolean checkPropertyReadAccess) {
		propertyChanged(property, newValue, oldValue, checkPropertyReadAccess, null);
	}
	
	@Override
	protected <T> void propertyChanged(String property, T newValue, T oldValue, boolean checkPropertyReadAccess, final Map<String, Object> eventProperties) {
		// Registration properties are refreshed before the event is sent through super.
		if (TypeUtil.contains(getRegistrationProperties(), property)) {
			updateRegistrationProperties();
		}
		super.propertyChanged(property, newValue, oldValue, checkPropertyReadAccess, eventProperties);
	}

	/**
	 * implement how to set a value in a provided field.
	 * 
	 * @param field
	 * @param fieldValue
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setFieldValue(Field field, Object fieldValue) {
		boolean isPrivate = !field.isAccessible();

		try {
			field.setAccessible(true);
			logInfo(" ... set(field={}, value={})", field.getName(), fieldValue);

			// The checks go in this order: a value that can be assigned directly, then a primitive
			// parsed from its text, then an enum looked up by name, then a String decoded as JSON
			// into the field type. Any other value is rejected and logged as a warning.
			if (field.getType().isAssignableFrom((fieldValue.getClass()))) {
				field.set(this, fieldValue);
			} else if (field.getType().isPrimitive()) {
				// Parsing uses the boxed valueOf methods, so for example "42" sets an int field to
				// 42, while a malformed string throws NumberFormatException, which is not caught
				// here.
				setPrimitiveValue(field, fieldValue.toString());
			} else if (field.getType().isEnum()) {
				field.set(this, Enum.valueOf((Class) field.getType(), fieldValue.toString()));
			} else {
				if (fieldValue instanceof String) {
					Object beanObject = new Gson().fromJson(((String) fieldValue), field.getType());
					field.set(this, beanObject);
				} else {
					throw new IllegalArgumentException("Type value is not supported [" + fieldValue.getClass() + "]");
				}
			}
		} catch (SecurityException e) {
			logger.warn("Error while setting the accessibility of the property '{}' in setProperties for uid {}.", field.getName(), uid, e);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			logger.warn("Error while loading the property '{}' for uid {}.", field.getName(), uid, e);
		} finally {
			if (isPrivate) {
				field.setAccessible(false);
			}
		}
	}

	/**
	 * Convert the value in its primitive format
	 * 
	 * @param field
	 * @param fieldValue
	 * @throws IllegalAccessException
	 */
	private void setPrimitiveValue(final Field field, final String fieldValue) throws IllegalAccessException {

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
		// Every type not listed falls through to char, which uses only the first character, so
		// "yes" gives 'y' and an empty string throws StringIndexOutOfBoundsException.
		default:
			field.setChar(this, fieldValue.charAt(0));
			break;
		}
	}

	protected BundleContext getBundleContext() {
		return this.bundleContext;
	}

	/**
	 * Check if the value is in range within its authorized min/max and not null
	 * 
	 * @param value
	 * @param propertyName
	 */
	protected void checkInRangeAndNotNull(Object value, String propertyName) {
		checkNotNull(value, propertyName);
		checkInRange(value, propertyName);
	}

	/**
	 * Check if the value not null
	 * 
	 * @param value
	 * @param propertyName
	 */
	protected void checkNotNull(Object value, String propertyName) {
		if (value == null) {
			throw new IllegalArgumentException("Null value is not acceptable for property [" + propertyName + "]");
		}
	}

	protected void checkNotNullAndSize(Object[] array, int arraySize, String propertyName) {
		if (array == null || array.length != arraySize) {
			logError("Invalid array length, should be an array with {} elements!", arraySize);
			throw new IllegalArgumentException("Invalid array, either null or with length != " + arraySize + "for property [" + propertyName + "]");
		}
	}

	/**
	 * Check if the given value is in range
	 * 
	 * @param value
	 * @param propertyName
	 */
	protected void checkInRange(Object value, String propertyName) {
		try {
			// The property must match the value of some Property field, otherwise an
			// IllegalStateException is thrown even when value is null.
			Field propertyField = getPropertyField(propertyName);
			if (propertyField == null) {
				throw new IllegalStateException("Unknown property [" + propertyName + "] for class [" + this.getClass() + "]");
			}

			if (value != null) {
				Numeric numericAnnotation = propertyField.getAnnotation(Numeric.class);
				if (numericAnnotation != null) {
					// Only values annotated with Numeric are range checked, and the check works on
					// the value's boxed class, not on the declared type of the field.
					if (!(value instanceof Number)) {
						throw new IllegalArgumentException("Value must be a Number. Value : " + value);
					}

					checkNumberRange((Number) value, numericAnnotation);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("A problem occured while trying to check value range for property [" + propertyName + "]", e);
		}
	}

	/**
	 * Check if the number stands in the range defined by min and max defined in
	 * the annotation
	 * 
	 * @param value
	 * @param numericAnnotation
	 */
	private static final void checkNumberRange(Number value, Numeric numericAnnotation) {
		String min = numericAnnotation.min();
		String max = numericAnnotation.max();
		checkNumberRange(value, min, max);
	}

	/**
	 * Check if the given value is in the range
	 * 
	 * @param value
	 * @param min
	 * @param max
	 */
	public static final void checkNumberRange(Number value, String min, String max) {
		boolean rangeSatisfied;
		// The min and max strings are parsed with the same type as the value, so for an Integer a
		// min of "0.5" throws NumberFormatException. Both bounds are inclusive, so with min 0 and
		// max 10 a value of 10 passes.
		if (value instanceof Integer) {
			int val = ((Integer) value).intValue();
			int minValue = Integer.parseInt(min);
			int maxValue = Integer.parseInt(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Long) {
			long val = ((Long) value).longValue();
			long minValue = Long.parseLong(min);
			long maxValue = Long.parseLong(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Float) {
			// A NaN float or double fails every comparison and is always reported as out of range.
			float val = ((Float) value).floatValue();
			float minValue = Float.parseFloat(min);
			float maxValue = Float.parseFloat(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Double) {
			double val = ((Double) value).doubleValue();
			double minValue = Double.parseDouble(min);
			double maxValue = Double.parseDouble(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Short) {
			short val = ((Short) value).shortValue();
			short minValue = Short.parseShort(min);
			short maxValue = Short.parseShort(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else if (value instanceof Byte) {
			byte val = ((Byte) value).byteValue();
			byte minValue = Byte.parseByte(min);
			byte maxValue = Byte.parseByte(max);
			rangeSatisfied = val >= minValue && val <= maxValue;
		} else {
			throw new IllegalArgumentException("Value is a number, but its class is unhandled. Value : " + value + ". Class : " + value.getClass());
		}

		if (!rangeSatisfied) {
			throw new IllegalArgumentException("Value must be in range [" + min + ".." + max + "]. Value = " + value);
		}
	}

	protected final void logInfo(final String message, final Object... arguments) {
		if (logger.isInfoEnabled()) {
			logger.info(LOG_HEADER+message, getLogParam(arguments));
		}
	}

	protected final void logDebug(final String message, final Object... arguments) {
		if (logger.isDebugEnabled()) {
			logger.debug(LOG_HEADER+message, getLogParam(arguments));
		}
	}

	protected final void logWarn(final String message, final Object... arguments) {
		if (logger.isWarnEnabled()) {
			logger.warn(LOG_HEADER+message, getLogParam(arguments));
		}
	}

	protected final void logError(final String message, final Object... arguments) {
		if (logger.isErrorEnabled()) {
			logger.error(LOG_HEADER+message, getLogParam(arguments));
		}
	}

	/**
	 * Compute and return the arguments to log: class name and item uid
	 * 
	 * @param arguments
	 * @return
	 */
	private Object[] getLogParam(final Object... arguments) {
		ArrayList<Object> result = new ArrayList<>();
		// The class name and uid are put first to fill the two placeholders of LOG_HEADER, and the
		// caller's arguments follow for its own placeholders.
		result.add(this.getClass().getSimpleName());
		result.add(getUID());
		if (arguments != null && arguments.length > 0) {
			result.addAll(Arrays.asList(arguments));
		}
		return result.toArray();
	}

	/**
	 * Add a property value in the given map for a given key. If value is null and
	 * optional boolean is true, do nothing; otherwise, illegal argument exception
	 * is thrown.
	 * 
	 * @param map
	 *            map in which property value must be added
	 * @param key
	 *            property key
	 * @param value
	 *            property value
	 * @param uid
	 *            uid of the functional item, used in the error message
	 * @param isOptional
	 *            true if the property is optional
	 */
	private void addPropertyValue(final Map<String, Object> map, final String key, final Object value, final String uid, final boolean isOptional) {
		if (value == null) {
			if (isOptional) {
				return;
			}
			throw new IllegalArgumentException("[FunctionalItemEvent] Unable to get '" + key + "' of functional item '" + uid + '\'');
		}
		map.put(key, value);
	}
}
