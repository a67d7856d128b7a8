/*
 * Turns a change of one source property into an update of the mapped target property, driven by
 * the property mappings of one XML mapping. sourcePropertyChanged applies the first property
 * mapping for the property name. It either passes the value on after conversion, or picks a value
 * mapping or event mapping by comparing the new value with values computed through the provider's
 * property cache. In that case the target value is then computed with the new value bound as
 * "sourceValue". Results and source errors both go back to the MappingSource given at
 * construction.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingControl;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingSource;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingTarget;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.EventMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.Property;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.PropertyMapping;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.ValueMapping;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;

import java.util.List;

/**
 * Represents implementation of MappingTarget. Main functionality of
 * MappingTarget is to change properties of items when property of other item
 * has been changed.
 */
public class XMLMappingTarget implements MappingTarget {
	/**
	 * Back reference that supplies the property cache and is passed into every cache lookup.
	 */
	private XMLMappingProvider	mappingProvider;
	private MappingSource		mappingSource;
	private MappingControl		mappingTargetControl;
	private XMLMappingData		mappingData;

	public XMLMappingTarget(XMLMappingProvider mappingProvider, XMLMappingData mappingData, MappingSource mappingSource) {
		this.mappingProvider = mappingProvider;
		this.mappingData = mappingData;
		this.mappingSource = mappingSource;
		// The control is created last and wraps this target; getMappingControl returns this
		// instance.
		mappingTargetControl = new XMLMappingTargetControl(this);
	}

	/**
	 * No teardown is performed; the cache and script handler stay owned by the provider.
	 */
	public void dispose() {
		// do nothing
	}

	public void sourcePropertyChanged(String propertyName, Object newValue) {
		// Any exception from the update chain is logged here and not rethrown, so a failing
		// conversion or script leaves the target unchanged and the caller unaffected.
		try {
			if (Log.hasDebugMappingProvider()) {
				Log.debugMappingProvider("The source property '" + propertyName + "' is changed with value '" + newValue
						+ "' in mapping: " + mappingData.getUID());
			}

			changeTargetProperty(propertyName, newValue);
		} catch (Exception e) {
			Log.errorMappingProvider("Error when the source property '" + propertyName + "' is changed with value '"
					+ newValue + "' in mapping: " + mappingData.getUID(), e);
		}
	}

	private void changeTargetProperty(String propertyName, Object newValue) throws Exception {
		List<PropertyMapping> propertyMappings = mappingData.getPropertyMappings();

		// A null mapping list counts as empty, so the change is silently ignored.
		int mappingsSize = propertyMappings != null ? propertyMappings.size() : 0;
		for (int i = 0; i < mappingsSize; i++) {
			PropertyMapping propertyMapping = propertyMappings.get(i);
			String sourcePropertyName = propertyMapping.getSourceProperty();

			// When propertyName equals sourcePropertyName, then the current
			// propertyMapping is found
			if (propertyName.equals(sourcePropertyName)) {
				// Only the first mapping for this source property is applied; later mappings with
				// the same source name are never reached.
				changeTargetProperty(propertyMapping, newValue);
				return;
			}
		}
	}

	private void changeTargetProperty(PropertyMapping propertyMapping, Object newValue) throws Exception {
		// The same-value path bypasses the property cache and any scripts.
		if (propertyMapping.hasSameValue()) {
			setSameValue(propertyMapping, newValue);
			return;
		}

		setComplexValue(propertyMapping, newValue);
	}

	private void setSameValue(PropertyMapping propertyMapping, Object newValue) throws Exception {
		String targetPropertyName = propertyMapping.getTargetProperty();

		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider("Updating target property '" + targetPropertyName + "' with value '" + newValue
					+ "' in mapping: " + mappingData.getUID());
		}

		// The target class is resolved by name on every change, and the value is converted to suit
		// the named property of that class.
		Class<?> clazz = GeneralUtility.getClass(mappingData.getMappingTargetInfo().getClassName());

		newValue = GeneralUtility.convertProperty(clazz, targetPropertyName, newValue);

		mappingSource.targetPropertyChanged(targetPropertyName, newValue);
	}

	private void setComplexValue(PropertyMapping propertyMapping, Object newValue) throws Exception {
		PropertyCache propertyCache = mappingProvider.getPropertyCache();

		// When a mapping has value mappings, its event mappings are not consulted.
		if (propertyMapping.hasValueMapping()) {
			setValueMapping(propertyMapping, newValue, propertyCache);
		} else {
			setEventMapping(propertyMapping, newValue, propertyCache);
		}
	}

	private void setValueMapping(PropertyMapping propertyMapping, Object newValue, PropertyCache propertyCache)
			throws Exception {
		List<ValueMapping> valueMappings = propertyMapping.getValueMapping();
		for (ValueMapping valueMapping : valueMappings) {
			Property sourceProperty = valueMapping.getSourceProperty();

			// No variable container is passed, so the candidate source values are computed without
			// "sourceValue".
			Object sourcePropertyValue = propertyCache.getValue(mappingData.getMappingSourceInfo().getClassName(),
					sourceProperty, null, mappingProvider, mappingData);

			// The identity check also covers both values being null, and compareValues is only
			// reached with a non-null new value. Example: new null against candidate null matches,
			// while new null against candidate 5 does not.
			if (sourcePropertyValue == newValue
					|| (newValue != null && GeneralUtility.compareValues(newValue, sourcePropertyValue))) {
				Property targetProperty = valueMapping.getTargetProperty();
				setTargetProperty(newValue, propertyMapping, targetProperty, propertyCache);
				// The first matching value mapping wins; if none matches, the target is not
				// touched.
				return;
			}
		}
	}

	private void setEventMapping(PropertyMapping propertyMapping, Object newValue, PropertyCache propertyCache)
			throws Exception {
		List<EventMappingData> eventMappings = propertyMapping.getEventMappings();

		for (EventMappingData eventMapping : eventMappings) {
			Property eventSourceProperty = eventMapping.getSourceProperty();
			if (eventSourceProperty != null) {
				Object sourcePropertyValue = propertyCache.getValue(mappingData.getMappingSourceInfo().getClassName(),
						eventSourceProperty, null, mappingProvider, mappingData);

				if (sourcePropertyValue == newValue
						|| (newValue != null && GeneralUtility.compareValues(newValue, sourcePropertyValue))) {
					setTargetProperty(newValue, propertyMapping, eventMapping.getTargetProperty(), propertyCache);
					return;
				}
			} else {
				// Event mappings without a source property fire unconditionally and the loop
				// continues. For [A without source, B matching, C], A fires, then B fires, and C
				// is never reached.
				setTargetProperty(newValue, propertyMapping, eventMapping.getTargetProperty(), propertyCache);
			}
		}
	}

	private void setTargetProperty(Object newValue, PropertyMapping propertyMapping, Property targetProperty,
			PropertyCache propertyCache) throws Exception {
		// A mapping entry without a target property produces no update.
		if (targetProperty == null) {
			return;
		}

		// Putting the value of the changed source property, so it can be
		// injected inside the expression
		VariableContainer container = new VariableContainer();
		// The new value is bound as "sourceValue", the name the target expression uses to read it.
		container.putVariable("sourceValue", newValue);

		Object targetPropertyValue = propertyCache.getValue(mappingData.getMappingTargetInfo().getClassName(),
				targetProperty, container, mappingProvider, mappingData);

		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider("Updating target property '" + targetProperty + "' with value '"
					+ targetPropertyValue + "' in mapping: " + mappingData.getUID());
		}

		// The name reported comes from the property mapping, while targetProperty only decides how
		// the value is computed.
		mappingSource.targetPropertyChanged(propertyMapping.getTargetProperty(), targetPropertyValue);
	}

	public MappingControl getMappingControl() {
		return mappingTargetControl;
	}

	public void sourcePropertyExceptionOccurred(String propertyName, Throwable t) {
		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider("sourcePropertyExceptionOccurred for property '" + propertyName + '\'', t);
		}

		// get the target property that has this source property
		String targetPropertyName = getTargetProperty(propertyName);
		// A source property with no mapping is only logged, so its exception reaches no target.
		if (targetPropertyName == null) {
			if (Log.hasDebugMappingProvider()) {
				Log.debugMappingProvider("Source property '" + propertyName + "' had no mapping but caused exception", t);
			}
			return;
		}

		mappingSource.targetPropertyExceptionOccurred(targetPropertyName, t);
	}

	/**
	 * Finds and returns the target property name for given source property name.
	 *
	 * @param sourcePropertyName - a source property name
	 * @return - target property name
	 */
	private String getTargetProperty(String sourcePropertyName) {
		List<PropertyMapping> propertyMappings = mappingData.getPropertyMappings();

		// Like changeTargetProperty, the first matching mapping wins, so errors go to the same
		// target that value updates would reach.
		for (PropertyMapping propertyMapping : propertyMappings) {
			if (propertyMapping.getSourceProperty().equals(sourcePropertyName)) {
				return propertyMapping.getTargetProperty();
			}
		}

		return null;
	}

	public MappingSource getMappingSource() {
		return mappingSource;
	}

	public XMLMappingData getXMLMappingData() {
		return mappingData;
	}

	public XMLMappingProvider getXMLMappingProvider() {
		return mappingProvider;
	}

}
