/*
 * Static helpers that move configuration properties between Configuration Admin and the map form
 * used by callers. getProperties and toDictionary drop the three framework-managed keys named in
 * isInternalProperty. When a metatype provider exists for the pid, toDictionary also converts and
 * validates the values against it. convertProperties turns values into strings for display and
 * blanks passwords.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import com.zalnoren.mbs.services.metatype.Convertor;
import com.zalnoren.mbs.services.metatype.MetaDataManager;
import com.zalnoren.mbs.services.metatype.MetaTypeProviderExtern;
import com.zalnoren.mbs.services.metatype.MetaTypeUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import org.osgi.service.cm.Configuration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Util {

	static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private Util() {
		throw new AssertionError("This class must not be instantiated.");
	}

	/**
	 * Gets the modifiable properties of a configuration.
	 * 
	 * @param configuration
	 *            the configuration to read
	 * @return the properties without the internal ones
	 */
	public static Map<String, Object> getProperties(Configuration configuration) {
		// Configuration.getProperties returns null for a configuration that has never been
		// updated; this gives an empty map.
		Dictionary<String, Object> currentProperties = configuration.getProperties();
		Map<String, Object> result = new HashMap<>();
		if (currentProperties != null && !currentProperties.isEmpty()) {
			Enumeration<String> keys = currentProperties.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				// For example, a configuration holding service.pid, host and port yields a map
				// containing only host and port.
				if (!isInternalProperty(key)) {
					result.put(key, currentProperties.get(key));
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns an empty Hashtable for null or empty input. It throws IllegalArgumentException when
	 * conversion fails or when validation reports errors.
	 */
	public static Dictionary<String, Object> toDictionary(String pid, MetaDataManager metadataManager, MetaTypeUtils metaTypeUtils, Map<String, ?> properties) throws IOException {
		if (properties != null && !properties.isEmpty()) {
			// Copying into a Hashtable throws NullPointerException if any key or value in the map
			// is null.
			Hashtable<String, Object> newProperties = new Hashtable<>(properties);

			// Remove all internal properties
			for (Iterator<Map.Entry<String, Object>> iterator = newProperties.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, Object> next = iterator.next();
				if (isInternalProperty(next.getKey())) {
					iterator.remove();
				}
			}
			
			// Without a provider for the pid, the stripped copy is returned with its values
			// unconverted and unvalidated.
			if(metadataManager.getMetaTypeProvider(pid, false) == null) {
				return newProperties;
			}

			Dictionary<String, Object> result = null;
			try {
				result = metaTypeUtils.convertProperties(pid, newProperties);
			} catch (IllegalArgumentException e) {
				String warning = "Exception while converting configuration properties for pid " + pid + ".";
				LOGGER.warn(warning, e);
				throw e;
			}

			// Any non-null result counts as a failure, even an empty dictionary.
			Dictionary<String, String> errors = metaTypeUtils.validateProperties(pid, result, 2);

			if (errors != null) {
				throw new IllegalArgumentException("Could not validate properties " + errors);
			}

			return result;
		}
		return new Hashtable<>();
	}

	/**
	 * Returns an immutable empty map for null or empty input. Otherwise every key appears in the
	 * result, with password values replaced by the empty string.
	 */
	public static Map<String, String> convertProperties(String pid,
			MetaDataManager metaDataManager, Dictionary<String, Object> properties) {
		
		if (properties != null && !properties.isEmpty()) {
			Map<String, String> result = new HashMap<>();

			// A failed metatype lookup is logged; with no attribute definitions to tell passwords
			// apart, every value is then blanked.
			MetaTypeProviderExtern metaTypeProviderExtern = null;
			try {
				metaTypeProviderExtern = metaDataManager.getMetaTypeProvider(pid, true);
			} catch (IOException e) {
				LOGGER.error("There is no matching instance or the passed pid is null.", e);
				Enumeration<String> keys = properties.keys();
				while (keys.hasMoreElements()) {
					result.put(keys.nextElement(), "");
				}
				return result;
			}
			Map<String, AttributeDefinition> attributeDefinitionMap = new HashMap<>();
			// A null provider leaves the definition map empty, so no key is treated as a password
			// and every value goes through Convertor.objectToString.
			if (metaTypeProviderExtern != null) {
				ObjectClassDefinition objectClassDefinition = metaTypeProviderExtern
						.getObjectClassDefinition(pid, null);
				AttributeDefinition[] attributeDefinitions = objectClassDefinition
						.getAttributeDefinitions(ObjectClassDefinition.ALL);
				Stream.of(attributeDefinitions).forEach(
						attributeDefinition -> attributeDefinitionMap.put(attributeDefinition.getID(), attributeDefinition));
			}

			// Blank out the values of password properties
			Enumeration<String> keys = properties.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				// For example, if attribute secret is defined as PASSWORD, {secret=abc, port=80}
				// gives secret the value "" and port the string from Convertor.objectToString.
				if (attributeDefinitionMap.get(key) != null && attributeDefinitionMap.get(key)
						.getType() == AttributeDefinition.PASSWORD) {
					result.put(key, "");
				} else {
					result.put(key, Convertor.objectToString(properties.get(key)));
				}
			}

			return result;
		}
		return Collections.emptyMap();
	}

	/**
	 * Only exact, case-sensitive matches count; keys that are not listed are kept.
	 */
	static boolean isInternalProperty(String property) {
		return "service.pid".equals(property) || "service.factoryPid".equals(property)
				|| "service.bundleLocation".equals(property);
	}

}
