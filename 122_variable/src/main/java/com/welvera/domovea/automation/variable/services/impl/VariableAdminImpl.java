/*
 * Manages variable items of eight types. New variables are built by reflection from an interface
 * class name, and persisted ones are rebuilt from their stored "type" property. It also supplies
 * per-class creation metadata. Component configuration arrives through activate and modified, and
 * both pass it to applyVariableConfig, which updates the cap on how many variables may exist.
 * Creation is checked against a permission, the supported classes and that cap, which is compared
 * with the size of the stored "items" list. Creation metadata is built once per class name and
 * kept in a static cache.
 */
package com.welvera.domovea.automation.variable.services.impl;

import com.google.common.collect.Sets;
import com.welvera.domovea.automation.variable.BooleanVariable;
import com.welvera.domovea.automation.variable.DateTimeVariable;
import com.welvera.domovea.automation.variable.DoubleVariable;
import com.welvera.domovea.automation.variable.FloatVariable;
import com.welvera.domovea.automation.variable.IntVariable;
import com.welvera.domovea.automation.variable.LongVariable;
import com.welvera.domovea.automation.variable.ShortVariable;
import com.welvera.domovea.automation.variable.StringVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.enums.Type;
import com.welvera.domovea.automation.variable.impl.BooleanVariableImpl;
import com.welvera.domovea.automation.variable.impl.DateTimeVariableImpl;
import com.welvera.domovea.automation.variable.impl.DoubleVariableImpl;
import com.welvera.domovea.automation.variable.impl.FloatVariableImpl;
import com.welvera.domovea.automation.variable.impl.IntVariableImpl;
import com.welvera.domovea.automation.variable.impl.LongVariableImpl;
import com.welvera.domovea.automation.variable.impl.ShortVariableImpl;
import com.welvera.domovea.automation.variable.impl.StringVariableImpl;
import com.welvera.domovea.automation.variable.services.VariableAdmin;
import com.welvera.domovea.automation.variable.services.config.VariableConfig;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemAdmin;
import com.welvera.domovea.utils.services.impl.AbstractVisibleExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.fim.annotations.SupportedClasses;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.Designate;

@SupportedClasses(value = { BooleanVariable.class, DateTimeVariable.class,
		DoubleVariable.class, FloatVariable.class, IntVariable.class,
		LongVariable.class, ShortVariable.class, StringVariable.class}, implementations = {
				BooleanVariableImpl.class, DateTimeVariableImpl.class,
				DoubleVariableImpl.class, FloatVariableImpl.class,
				IntVariableImpl.class, LongVariableImpl.class,
				ShortVariableImpl.class, StringVariableImpl.class })
@Component(service = {})
@Designate(ocd = VariableConfig.class)
public class VariableAdminImpl extends
		AbstractVisibleExtendedFunctionalItemAdmin<Variable> implements
		VariableAdmin {

	// Holds the last non-null configuration applied, and getMaximumNumberVariable reads it; it
	// stays null until a non-null config is applied.
	private VariableConfig configuration;

	private static final String VARIABLE_UID_PREFIX = "fim:automation:Variable:";
	private static final String ADMIN_VARIABLE_PERM_KEY = "ADMIN_VARIABLE";
	// Starts at the default, so the creation limit holds even before any configuration has been
	// applied.
	private int maximumNumberVariable = VariableConfig.MAXIMUM_NUMBER_VARIABLE;

	// The shared set is never handed out directly, because getSupportedClasses returns a copy of
	// it.
	private static Set<String> SUPPORTED_CLASSES = Sets.newHashSet(
			BooleanVariable.class.getName(), ShortVariable.class.getName(),
			IntVariable.class.getName(), LongVariable.class.getName(),
			FloatVariable.class.getName(), DoubleVariable.class.getName(),
			DateTimeVariable.class.getName(), StringVariable.class.getName());

	// Cache keyed by interface class name; it is static, so it is shared by every instance and
	// survives reactivation, and entries are never removed.
	private static Map<String, CreationMetadata> mapCreationMetaDatas = new HashMap<>();

	public VariableAdminImpl() {
		super("fim:automation:VariableAdmin");
	}

	@Activate
	protected void activate(final ComponentContext cc, final VariableConfig config) {
		logger.debug("VariableAdminImpl activating");
		super.activate(cc);
		applyVariableConfig(config);
		logger.debug("VariableAdminImpl activated");
	}

	@Modified
	protected void modified(final VariableConfig config) {
		applyVariableConfig(config);
	}

	private void applyVariableConfig(final VariableConfig config) {
		// A null config changes nothing; the cap and the stored configuration keep their previous
		// values.
		if (config != null) {
			// Only a changed value is logged, but the configuration object is replaced on every
			// call.
			if (maximumNumberVariable != config.maximumNumberVariable()) {
				maximumNumberVariable = config.maximumNumberVariable();
				logger.info("New value for maximumNumberVariable : "
						+ maximumNumberVariable);
			}
			configuration = config;
		}
	}

	@Override
	protected String getPrefixItemUID() {
		return VARIABLE_UID_PREFIX;
	}

	@Override
	public Set<String> getSupportedClasses() {
		return new HashSet<>(SUPPORTED_CLASSES);
	}

	@Override
	public CreationMetadata getCreationMetadata(final String className) {
		checkFunctionalItemsClass(className);
		// The first call for a class name builds the metadata from the implementation's item
		// metadata; later calls return the cached object.
		if (!mapCreationMetaDatas.containsKey(className)) {
			Map<String, FieldMetadata> creationProperties = new HashMap<>();
			Class<?> clazz = getImplementationClass(className);
			if (clazz == null) {
				throw new IllegalArgumentException("Type '" + className
						+ "' is not of specified type");
			}
			ItemMetadata bsMetadata = fiAdminSpi.getItemMetadata(clazz);
			Map<String, ? extends FieldMetadata> properties = bsMetadata
					.getProperties();
			creationProperties.putAll(properties);
			// These four properties are removed so they are not listed among the creation fields.
			creationProperties.remove("itemData");
			creationProperties.remove("itemAdditionalInformation");
			creationProperties.remove("itemTimestamp");
			creationProperties.remove("type");
			mapCreationMetaDatas.put(className, new CreationMetadata("1.0.10",
					"fim:automation:VariableAdmin", creationProperties));
		}
		return mapCreationMetaDatas.get(className);
	}

	public Class<?> getImplementationClass(final String interfaceClassname) {
		try {
			Class<?> interfaceClass = Class.forName(interfaceClassname);
			Class<?>[] availableClasses = functionalItemImplementationClasses();
			// Returns the first implementation in array order that implements or extends the
			// interface, so if several match, their order decides.
			for (Class<?> availableClass : availableClasses) {
				if (interfaceClass.isAssignableFrom(availableClass)) {
					return availableClass;
				}

			}
			// Null means no implementation matched or the name could not be loaded; both callers
			// turn null into an IllegalArgumentException.
			return null;

		} catch (ClassNotFoundException e) {
			logger.error("Impossible to find class {}", interfaceClassname, e);
			return null;
		}
	}

	@Override
	protected void restoreFunctionalItem(String uid, BundleContext bc) {
		try {
			// loadPropertyFromDB yields null on any store exception, so the null check below
			// covers both a missing and an unreadable type.
			Type variableType = loadPropertyFromDB(uid, "type", Type.class);
			logInfo("Item type retreived from UID: Type = '{}'", variableType);
			if (variableType == null) {
				logger.warn("Unable to get variable type from UID {}", uid);
				return;
			}
			// Restored variables are built with null properties through the Type switch, not by
			// reflection.
			Variable var = createVariable(variableType, uid);
			registerFunctionalItem(var, bc);
		} catch (SecurityException ex) {
			logger.error("Error restoring variable " + uid + ".", ex);
		}
	}

	private <T> T loadPropertyFromDB(final String pUID, final String pProperty, final Class<T> clazz) {
		T result = null;
		try {
			// T is erased, so this cast checks nothing at run time; the requested type's class
			// loader is passed to the store.
			result = (T) fiAdminSpi.loadProperty(pUID, pProperty,
					clazz.getClassLoader());
		} catch (Exception e) {
			logger.warn(
					"Exception raised when retreiving UID '{}' property '{}'",
					pUID, pProperty, e);

		}
		return result;
	}

	@Override
	protected Class<Variable> functionalItemClass() {
		return Variable.class;
	}

	@Override
	protected FunctionalItemTypeEnum getFunctionalItemType(final Variable item) {
		return FunctionalItemTypeEnum.AUTOMATION;
	}

	@Override
	protected Variable createFunctionalItemInternal(final String className,
			final Map<String, ?> configurationProperties) {
		checkFIPermission(ADMIN_VARIABLE_PERM_KEY, "EXEC");
		checkFunctionalItemsClass(className);
		// Refuse creation once the configured maximum number of variables is reached
		List<String> guids = (List<String>) loadProperty("items");
		// && binds tighter than ||. With a cap of 100, a stored list of 100 UIDs is rejected and
		// 99 is allowed; with no list stored, only a cap of 0 rejects.
		if (guids != null && guids.size() >= maximumNumberVariable
				|| guids == null && maximumNumberVariable == 0) {
			throw new RejectedExecutionException(
					"Variable not created. Number maximum of variable : "
							+ maximumNumberVariable);
		}
		// A caller-supplied "uid" property takes priority and is converted with toString();
		// otherwise a fresh UID is generated.
		String itemUID = (configurationProperties != null && configurationProperties
				.containsKey("uid")) ? configurationProperties.get("uid")
				.toString() : createItemUID();

		return createVariable(className, itemUID, configurationProperties);
	}

	private Variable createVariable(final String className, final String uid,
			final Map<String, ?> properties) {
		Class<?> clazz = getImplementationClass(className);
		if (clazz == null) {
			String msg = String
					.format("UID [%s] - Exception caught and unable to create an instance of [%s].",
							getUID(), className);
			throw new IllegalArgumentException(msg);
		}
		try {
			// Each implementation must declare a (String, Map,
			// AbstractExtendedFunctionalItemAdmin) constructor; every reflection failure is
			// rethrown as IllegalArgumentException with the original cause.
			Constructor<?> constructor = clazz.getDeclaredConstructor(
					String.class,
					Map.class,
					AbstractExtendedFunctionalItemAdmin.class);
			// The admin passes itself as the third argument, so the new variable is tied to this
			// instance.
			return (Variable) constructor.newInstance(uid, properties, this);
		} catch (InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException |
				NoSuchMethodException | SecurityException e) {
			String msg = String
					.format("UID [%s] - Exception caught and unable to create an instance of [%s].",
							getUID(), className);
			throw new IllegalArgumentException(msg, e);
		}
	}

	private Variable createVariable(final Type variableType,
			final String uid) {
		Variable var;
		// variableType must be non-null, since switching on null throws NullPointerException;
		// restoreFunctionalItem checks this first.
		switch (variableType) {
		case BOOLEAN:
			var = new BooleanVariableImpl(uid, null, this);
			break;
		case DATETIME:
			var = new DateTimeVariableImpl(uid, null, this);
			break;
		case DOUBLE:
			var = new DoubleVariableImpl(uid, null, this);
			break;
		case FLOAT:
			var = new FloatVariableImpl(uid, null, this);
			break;
		case INT:
			var = new IntVariableImpl(uid, null, this);
			break;
		case LONG:
			var = new LongVariableImpl(uid, null, this);
			break;
		case SHORT:
			var = new ShortVariableImpl(uid, null, this);
			break;
		case STRING:
			var = new StringVariableImpl(uid, null, this);
			break;
		// This branch is reached by any Type constant not listed above.
		default:
			throw new IllegalArgumentException("Type '" + variableType
					+ "' is not of specified type for UID: " + uid);
		}
		return var;
	}

	@Override
	public int getMaximumNumberVariable() {
		// This reports the configured value rather than the cap field; the two agree once a
		// non-null config has been applied, and before that it gives the default.
		return configuration != null ? configuration.maximumNumberVariable() : VariableConfig.MAXIMUM_NUMBER_VARIABLE;
	}

	@Override
	public void reset() {
		cleanAll();
	}

}
