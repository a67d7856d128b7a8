package com.zalnoren.mbs.services.fim.spi;

import com.zalnoren.mbs.impl.services.fim.Activator;
import com.zalnoren.mbs.impl.services.fim.FIMUtility;
import com.zalnoren.mbs.impl.services.fim.Log;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.util.ldap.LDAPFilterUtil;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * {@link FunctionalItem} validation, enabled through the
 * {@code mbs.fim.validation.enable} system property.
 */
final class FunctionalItemValidator {
	private FunctionalItemValidator() {
	}

	private static final String SPI_VALIDATION_ID = "mbs.fim.validation.enable";

	/**
	 * Read once at class load, so changing the system property later has no effect.
	 */
	public static final boolean VALIDATE = Boolean.getBoolean(SPI_VALIDATION_ID);

	/**
	 * Validates {@link FunctionalItem} according to its contract.
	 * 
	 * @param fi
	 *            {@link FunctionalItem} instance to be validated
	 * @param bundleContext
	 *            context of the bundle that is used to access
	 *            {@link ServiceReference} currently registered with {@code uid}
	 *            of {@code fi}
	 */
	static void validateFI(AbstractFunctionalItem fi, BundleContext bundleContext) {
		validateUID(fi, bundleContext);
		validatePersistableProperties(fi);
		validateTags(fi);
		validateAttributes(fi);
	}

	/**
	 * Validates {@link FunctionalItem} persistable properties.
	 * 
	 * @param fi
	 *            {@link FunctionalItem} instance to be validated
	 */
	static void validatePersistableProperties(AbstractFunctionalItem fi) {
		String[] persitableProperties = fi.getPersistableProperties();
		// A null or empty list of persistable properties needs no metadata and passes without
		// checks.
		if (persitableProperties == null || persitableProperties.length == 0) {
			return;
		}

		Map<String, PropertyMetadata> props = fi.getItemMetadata().getProperties();
		String uid = fi.getUID();
		// Persistable properties are declared but there is no metadata to check them against,
		// which is a hard failure; unknown or non-eventable names below only log warnings.
		if (props == null || props.isEmpty()) {
			Activator.throwRuntimeException(printUID(uid) + "does not have any properties", Log.VALIDATION);
		}
		for (String prop : persitableProperties) {
			// Null entries in the persistable list are skipped silently.
			if (null != prop) {
				PropertyMetadata pmd = props.get(prop);
				if (null == pmd) {
					Log.warningValidation(printUID(uid) + "has no property '" + prop + "'" + '.');
				} else if (!pmd.getEventable()) {
					Log.warningValidation("Persistable property '" + prop + "' should be eventable for " + printUID(uid)
							+ '.');
				}
			}
		}
	}

	/**
	 * Validates that the identifier of the {@link FunctionalItem} is unique.
	 * 
	 * @param fi
	 *            {@link FunctionalItem} instance to be validated
	 * @param bundleContext
	 *            context of the bundle that is used to access
	 *            {@link ServiceReference} currently registered with {@code uid}
	 *            of {@code fi}
	 */
	static void validateUID(AbstractFunctionalItem fi, BundleContext bundleContext) {
		String uid = fi.getUID();
		// The uid is escaped so that characters with filter meaning, such as '(', ')' or '*',
		// match literally instead of changing or breaking the filter.
		String uidFilter = "(uid=" + LDAPFilterUtil.escapeValue(uid) + ')';
		ServiceReference[] fis;
		try {
			fis = bundleContext.getServiceReferences(FunctionalItem.class.getName(), uidFilter);
			// Any service already registered under FunctionalItem with this uid fails validation,
			// so this check has to run before the item itself is registered, or it would always
			// find itself.
			if (fis != null && fis.length > 0) {
				Activator.throwRuntimeException(printUID(uid) + "identifier is not unique", Log.VALIDATION);
			}
		} catch (InvalidSyntaxException e) {
			// The filter is built here from the escaped uid, so a syntax error is reported as an
			// invalid uid.
			Activator.throwRuntimeException("Invalid " + printUID(uid), Log.VALIDATION);
		}
	}

	static void validateTags(AbstractFunctionalItem fi) {
		if (fi.getTags() == null) {
			Activator.throwRuntimeException("Null tags not allowed for " + printUID(fi.getUID()), Log.VALIDATION);
		}
	}

	static void validateAttributes(AbstractFunctionalItem fi) {
		Map<String, ?> attributes = fi.getAttributes();
		if (attributes == null) {
			Activator.throwRuntimeException("Null attributes not allowed for " + printUID(fi.getUID()), Log.VALIDATION);
		}
		if (FIMUtility.containsNull(attributes)) {
			Activator.throwRuntimeException(printUID(fi.getUID()) + " attributes could not contain 'null' values", Log.VALIDATION);
		}
		// The keys uid, name and tags are reserved and may not appear as attributes.
		for (String attribute : attributes.keySet()) {
			if ("uid".equals(attribute) || "name".equals(attribute)
					|| "tags".equals(attribute)) {
				Activator.throwRuntimeException(printUID(fi.getUID()) + " attributes could not contain preserved attribute key '" + attribute + '\'',
						Log.VALIDATION);
			}
		}
		// Items that also implement FunctionalItemFactory must declare supportedClasses; only the
		// key's presence is checked, not its value.
		if (FunctionalItemFactory.class.isAssignableFrom(fi.getClass())) {
			if (!attributes.containsKey("supportedClasses")) {
				
				Activator.throwRuntimeException(
						"Factory '" + fi.getUID() + "' attributes must contain the mandatory attribute '"
								+ "supportedClasses" + '\''
						,
						Log.VALIDATION);
			}
		}
	}

	/**
	 * The trailing space lets callers append text directly, e.g. "FunctionalItem 'a' does not have
	 * any properties".
	 */
	static String printUID(final String uid) {
		return "FunctionalItem '" + uid + "' ";
	}
}
