package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingControl;
import com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingSource;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.OperationMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.Property;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.PropertyMapping;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.ReadMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.ScriptData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.SourceOperation;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.ValueMapping;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.WriteMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * The MappingControl implementation for an XMLMappingTarget.
 * According to the mapping data corresponding to this object modifies and retrieves values from the mappings source object. 
 */
public class XMLMappingTargetControl implements MappingControl {
	
	/*
	 * The mapping target for the current mapping
	 */
	private XMLMappingTarget xmlMappingTarget;

	/**
	 * Creates new XMLMappingTargetControl with the specified mapping target
	 * @param xmlMappingTarget - XMLMappingTarget
	 */
	public XMLMappingTargetControl(XMLMappingTarget xmlMappingTarget) {
		this.xmlMappingTarget = xmlMappingTarget;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingControl#setProperty(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setProperty(String name, Object value) throws Throwable {
		if(Log.hasDebugMappingProvider())
			Log.debugMappingProvider("Invoke set Property on mapping control : " + name);
		setSourceProperty(name, value);
	}
	
	/*
	 * Find the @PropertyMapping according to the given property name and changed property value.
	 * If the property is same calls @setSameValue method, else calls @setComplexValue method
	 */
	private void setSourceProperty(String name, Object value) throws Throwable {
		XMLMappingData xmlMappingData = xmlMappingTarget.getXMLMappingData();
		MappingSource mappingSource = xmlMappingTarget.getMappingSource();
		List<PropertyMapping> propertyMappings = xmlMappingData.getPropertyMappings();
		// A null mapping list is treated as empty, so a set on an unmapped property is silently
		// ignored. Only the first mapping with the target name is used.
		int mappingsSize = propertyMappings != null ? propertyMappings.size() : 0;
		for (int i = 0; i < mappingsSize; i++) {
			PropertyMapping propertyMapping = propertyMappings.get(i);
			String targetPropertyName = propertyMapping.getTargetProperty();
			if (name.equals(targetPropertyName)) {
				setSourceProperty(propertyMapping, xmlMappingData, mappingSource, value);
				return;
			}
		}
	}
	
	/*
	 * Sets same value or complex value according to the value mapping of property mapping 
	 */
	private void setSourceProperty(PropertyMapping propertyMapping, XMLMappingData xmlMappingData, MappingSource mappingSource, Object value) throws Throwable {
		if(propertyMapping.hasSameValue()) {
			setSameValue(propertyMapping, xmlMappingData, mappingSource, value);
		}
		else {
			setComplexValue(propertyMapping, xmlMappingData, mappingSource, value);
		}
	}

	/*
	 * Set the value of the @PropertyMapping to the source object
	 */
	private static void setSameValue(PropertyMapping propertyMapping, XMLMappingData xmlMappingData, MappingSource mappingSource, Object value) throws Throwable {
		String sourceProperty = propertyMapping.getSourceProperty();
		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider("Updating source property '" + sourceProperty + "' with value '" + value + "' in mapping: " + xmlMappingData.getUID());
		}
		// The value is converted to the type the source class declares for the property before it
		// is written. For the read direction the conversion uses the target class instead.
		Class<?> clazz = GeneralUtility.getClass(xmlMappingData.getMappingSourceInfo().getClassName());
		value = GeneralUtility.convertProperty(clazz, sourceProperty, value);
		mappingSource.getMappingControl().setProperty(sourceProperty, value);
	}
	
	/*
	 * Sets the value when the change of the target property has to be mapped to predefined property value.
	 * Can only handle the value mapping and write mapping tags
	 */
	private void setComplexValue(PropertyMapping propertyMapping, XMLMappingData xmlMappingData, MappingSource mappingSource, Object value) throws Throwable {
		PropertyCache propertyCache = xmlMappingTarget.getXMLMappingProvider().getPropertyCache();
		if (propertyMapping.hasValueMapping()) {
			setValueMapping(propertyMapping, xmlMappingData, mappingSource, value, propertyCache);
		}
		else {
			setWritableMapping(propertyMapping, xmlMappingData, mappingSource, value, propertyCache);
		}
	}

	/*
	 * Maps the current value to predefined property. 
	 */
	private void setValueMapping(PropertyMapping propertyMapping, XMLMappingData xmlMappingData, MappingSource mappingSource, Object value, PropertyCache propertyCache) throws Throwable {
		List<ValueMapping> valueMappings = propertyMapping.getValueMapping();
		for (ValueMapping valueMapping : valueMappings) {
			Property targetProperty = valueMapping.getTargetProperty();
			Object targetPropertyValue = propertyCache.getValue(xmlMappingData.getMappingTargetInfo().getClassName(), targetProperty, null, xmlMappingTarget.getXMLMappingProvider(), xmlMappingData);
			// The identity test lets a null change match a cached null value; compareValues is
			// only called with a non-null first argument, so a null value never matches a non-null
			// cached value.
			if (targetPropertyValue == value || (value != null && GeneralUtility.compareValues(value, targetPropertyValue))) {
				Property sourceProperty = valueMapping.getSourceProperty();
				setSourceProperty(value, sourceProperty, xmlMappingData, mappingSource, propertyCache);
				break;
			}
		}
	}
	
	/*
	 * Maps property value to property or process source operation according to the value 
	 */
	private void setWritableMapping(PropertyMapping propertyMapping, XMLMappingData xmlMappingData, MappingSource mappingSource, Object value, PropertyCache propertyCache) throws Throwable {
		List<WriteMappingData> writeMappingData = propertyMapping.getWriteMappings();
		// A write mapping with a target property is applied only when it matches, and the loop
		// stops at the first match. Write mappings without a target property are applied in list
		// order until that point, so their relative order decides which writes reach the source.
		for (WriteMappingData writeData : writeMappingData) {
			Property writeTargetProperty = writeData.getTargetProperty();
			if (writeTargetProperty != null) {
				Object writeTargetPropertyValue = propertyCache.getValue(xmlMappingData.getMappingTargetInfo().getClassName(), writeTargetProperty, null, xmlMappingTarget.getXMLMappingProvider(), xmlMappingData);
				if (writeTargetPropertyValue == value || (value != null && GeneralUtility.compareValues(value, writeTargetPropertyValue))) {
					setSourcePropertyOrInvokeOperation(value, xmlMappingData, mappingSource, writeData, propertyCache);
					break;
				}
			}
			else {
				// no target property to match: always applied, and the loop goes on
				setSourcePropertyOrInvokeOperation(value, xmlMappingData, mappingSource, writeData, propertyCache);
			}
		}
	}

	/*
	 * Invokes corresponding @SourceOperation or sets the value to @Property. The source operation is processed when the write mapping
	 * tag has a defined source operation tag. Otherwise the value is simply mapped to the given source property.
	 */
	private void setSourcePropertyOrInvokeOperation(Object value, XMLMappingData xmlMappingData, MappingSource mappingSource, WriteMappingData writableMapping, PropertyCache propertyCache) throws Throwable {
		Property sourceProperty = writableMapping.getSourceProperty();
		// The container and targetValue are set up before the branch, because the operation
		// parameters in the else branch are converted from the targetValue variable. The property
		// branch builds its own container instead.
		VariableContainer container = new VariableContainer();
		container.putVariable("targetValue", value);
		if (sourceProperty != null) {
			// sets the property according to a provided property
			setSourceProperty(value, sourceProperty, xmlMappingData, mappingSource, propertyCache);
		}
		else {
			// invokes an operation with the provided parameters according to a writable mapping
			SourceOperation sourceOperation = writableMapping.getSourceOperation();
			Object[] arguments = GeneralUtility.convertOperationParams(sourceOperation, container, xmlMappingTarget.getXMLMappingProvider(), xmlMappingData);
			// A null return script and false shouldReturn make the operation result come back
			// unchanged, and it is discarded by this caller.
			invokeSourceOperation(sourceOperation.getName(), null, false, container, mappingSource, arguments);
		}
	}

	/*
	 * Sets the provided value to the property according the mapping that was used to retrieve this property from the 
	 * source object.
	 */
	private void setSourceProperty(Object value, Property sourceProperty, XMLMappingData xmlMappingData, MappingSource mappingSource, PropertyCache propertyCache) throws Throwable {
		VariableContainer container = new VariableContainer();
		container.putVariable("targetValue", value);
		// The value written to the source is not the target value itself but the mapped source
		// property, resolved with targetValue available to it.
		Object sourcePropertyValue = propertyCache.getValue(xmlMappingData.getMappingSourceInfo().getClassName(), sourceProperty, container, xmlMappingTarget.getXMLMappingProvider(), xmlMappingData);
		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider("Updating source property '" + sourceProperty + "' with value " + sourcePropertyValue + "' in mapping: " + xmlMappingData.getUID());
		}
		mappingSource.getMappingControl().setProperty(sourceProperty.getPropertyName(), sourcePropertyValue);
	}
	
	/*
	 * Invokes operation on the source object. The operation is invoked on the source object and return script data is evaluated if this is requested
	 */
	private Object invokeSourceOperation(String operationName, ScriptData returnScriptData, boolean shouldReturn, VariableContainer container, MappingSource mappingSource, Object ... arguments) throws Throwable {
		if(Log.hasDebugMappingProvider())
			Log.debugMappingProvider("Invoking source operation " + operationName);
		return invokeSrcOperation(operationName, returnScriptData, shouldReturn, container, mappingSource, arguments);
	}
	
	/*
	 * Invokes the operation. Unless the raw result should be returned, copies a non-null result to the returnValue container
	 * variable, evaluates the returnScript script and returns its result
	 */
	private Object invokeSrcOperation(String operationName, ScriptData returnScriptData, boolean shouldReturn, VariableContainer container, MappingSource mappingSource, Object ... arguments) throws Throwable {
		Object srcResult =  mappingSource.getMappingControl().invokeOperation(operationName, arguments);
		// When shouldReturn is set, the raw operation result is returned and any return script is
		// ignored.
		if (shouldReturn)
			return srcResult;
		// A null result skips the return script, so scripts never see a null returnValue and the
		// caller gets null back.
		if(returnScriptData != null && srcResult != null) {
			container.putVariable("returnValue", srcResult);
			return evaluateScript(returnScriptData, container);
		}
		return srcResult;
	}

	/*
	 * Evaluates the returnScript operation and returns the result
	 */
	private Object evaluateScript(ScriptData returnScriptData, VariableContainer container) throws Exception {
		return xmlMappingTarget.getXMLMappingProvider().getScriptEngineHandler().evaluate(returnScriptData, container);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingControl#invokeOperation(java.lang.String, java.lang.Object[])
	 */
	@Override
	public Object invokeOperation(String operationName, Object... arguments) throws Throwable {
		XMLMappingData xmlMappingData = xmlMappingTarget.getXMLMappingData();
		MappingSource mappingSource = xmlMappingTarget.getMappingSource();
		if(Log.hasDebugMappingProvider())
			Log.debugMappingProvider("Invoke operation '" + operationName + "' for mapping " +  xmlMappingData.getUID());
		List<OperationMappingData> operationMapping = xmlMappingData.getOperationMappings();
		// A missing operation list acts as empty. An unknown operation name is not an error and
		// yields null.
		int n = operationMapping != null ? operationMapping.size() : 0;
		for (int i = 0; i < n; i++) {
			OperationMappingData operationData = operationMapping.get(i);
			if(operationName.equals(operationData.getTargetOperation())) {
				return invokeOperationOrChangeSourceProperty(operationData, xmlMappingData, mappingSource, arguments);
			}
		}
		return null;	
	}

	
	/*
	 * Processes the method if the source is an operation or changes the source property if the method only simulates the property change.
	 */
	private Object invokeOperationOrChangeSourceProperty(OperationMappingData operationData, XMLMappingData xmlMappingData, MappingSource mappingSource, Object... arguments) throws Throwable {
		// A source operation takes precedence over a source property when an operation mapping has
		// both. With neither, the target operation does nothing and returns null.
		if (operationData.getSourceOperation() != null) {
			VariableContainer container = new VariableContainer();
			// The raw target arguments are exposed to the parameter conversion and the return
			// script as the targetOperation variable.
			container.putVariable("targetOperation", arguments);
			Object[] params = GeneralUtility.convertOperationParams(operationData.getSourceOperation(), container, xmlMappingTarget.getXMLMappingProvider(), xmlMappingData);
			return invokeSourceOperation(operationData.getSourceOperation().getName(), operationData.getReturnScriptData(), operationData.shouldReturn(), container, mappingSource, params);
		}
		Property sourceProperty = operationData.getSourceProperty();
		if (sourceProperty != null) {
			return changeSourceProperty(sourceProperty, operationData.getReturnScriptData(), xmlMappingData, mappingSource, arguments);
		}
		return null;
	}
	
    /*
     * Sets the source property according to the target operation params and evaluates the return script if any 
     */
	private Object changeSourceProperty(Property sourceProperty, ScriptData returnScriptData, XMLMappingData xmlMappingData, MappingSource mappingSource, Object ... arguments) throws Throwable {
		VariableContainer container = new VariableContainer();
		// The source property value is computed from the targetOperation arguments through the
		// property cache. The return script is evaluated only after the source has been updated,
		// and with the same container.
		container.putVariable("targetOperation", arguments);
		PropertyCache propertyCache = xmlMappingTarget.getXMLMappingProvider().getPropertyCache();
		Object sourcePropertyValue = propertyCache.getValue(xmlMappingData.getMappingSourceInfo().getClassName(), sourceProperty, container, xmlMappingTarget.getXMLMappingProvider(), xmlMappingData);
		mappingSource.getMappingControl().setProperty(sourceProperty.getPropertyName(), sourcePropertyValue);
		// Without a return script, a target operation that only changes a property always returns
		// null.
		if(returnScriptData != null) {
			return evaluateScript(returnScriptData, container);
		}
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.impl.services.da.mapping.spi.mapping.MappingControl#getProperty(java.lang.String)
	 */
	@Override
	public Object getProperty(String targetPropertyName) throws Throwable {
		XMLMappingData xmlMappingData = xmlMappingTarget.getXMLMappingData();
		MappingSource mappingSource = xmlMappingTarget.getMappingSource();
		Object targetValue = getReadPropertyValue(xmlMappingData, mappingSource, targetPropertyName);
		// NOT_FOUND is compared by identity, so a mapping that legitimately reads null is returned
		// as null and does not fall through to the defaults; only the absence of a matching
		// mapping, value pair or read mapping reaches getDefaultPropertyValue.
		if(targetValue != NOT_FOUND) {
			return targetValue;
		}
		return getDefaultPropertyValue(xmlMappingData, mappingSource, targetPropertyName);
	}

	/*
	 * Marker returned when no mapping for a target property was found
	 */
	private static final Object NOT_FOUND = new Object();

	/*
	 * Returns the actual property value if the property mapping for this property is found or NOT_FOUND otherwise. If property mapping is found but the convertion of its values is not possible,
	 * throws exception
	 */
	private Object getReadPropertyValue(XMLMappingData xmlMappingData, MappingSource mappingSource, String targetPropertyName) throws Throwable  {
		try {
			if (Log.hasDebugMappingProvider()) {
				Log.debugMappingProvider("Reading value for target property '" + targetPropertyName + "' in mapping: " + xmlMappingData.getUID());
			}
			List<PropertyMapping> propertyMappings = xmlMappingData.getPropertyMappings();
			int size = propertyMappings != null ? propertyMappings.size() : 0;
			for (int i = 0; i < size; i++) {
				PropertyMapping propertyMapping = propertyMappings.get(i);
				if (targetPropertyName.equals(propertyMapping.getTargetProperty())) {
					return getTargetProperty(xmlMappingData, mappingSource, propertyMapping, targetPropertyName);
				}
			}
		}
		catch (Throwable e) {
			if (Log.hasDebugMappingProvider()) {
				Log.debugMappingProvider("Error when reading value for target property '" + targetPropertyName + "' in mapping: " + xmlMappingData.getUID(), e);
			}
			throw e;
		}
		return NOT_FOUND;
	}

	/*
	 * Returns the property according to the property mapping data. If the property mapping is set to same value, just the
	 * source property value is returned. Otherwise tries to find a corresponding value mapping or read mapping
	 */
	private Object getTargetProperty(XMLMappingData xmlMappingData, MappingSource mappingSource, PropertyMapping propertyMapping, String targetPropertyName) throws Throwable {
		String sourcePropertyName = propertyMapping.getSourceProperty();
		// The source value is read once, before the mapping kind is known, and is shared by the
		// same-value, value-mapping and read-mapping paths.
		Object sourceValue = mappingSource.getMappingControl().getProperty(sourcePropertyName);
		PropertyCache propertyCache = xmlMappingTarget.getXMLMappingProvider().getPropertyCache();
		if (propertyMapping.hasSameValue()) {
			if (Log.hasDebugMappingProvider()) {
				Log.debugMappingProvider("Return target property '" + targetPropertyName + "' with value '" + sourceValue + "' (same value) in mapping: " + xmlMappingData.getUID());
			}
			Class<?> clazz = GeneralUtility.getClass(xmlMappingData.getMappingTargetInfo().getClassName());
			sourceValue = GeneralUtility.convertProperty(clazz, targetPropertyName, sourceValue);
			return sourceValue;
		}
		if (propertyMapping.hasValueMapping()) {
			return getValueMapping(xmlMappingData, mappingSource, propertyMapping, sourceValue, propertyCache);
		}
		return getReadProperty(xmlMappingData, mappingSource, propertyMapping, sourceValue, propertyCache);
	}

	
	/*
	 * Finds corresponding value mapping and returns the target property according to it
	 */
	private Object getValueMapping(XMLMappingData xmlMappingData, MappingSource mappingSource, PropertyMapping propertyMapping, Object sourceValue, PropertyCache propertyCache) throws Throwable {
		List<ValueMapping> valueMappings = propertyMapping.getValueMapping();
		for (ValueMapping valuePair : valueMappings) {
			Property sourceProperty = valuePair.getSourceProperty();
			Object sourcePropertyValue = propertyCache.getValue(xmlMappingData.getMappingSourceInfo().getClassName(), sourceProperty, null, xmlMappingTarget.getXMLMappingProvider(), xmlMappingData);
			// The same null rule as on write applies here: a null source value matches only a
			// value pair whose cached source value is also null. The first matching pair wins, so
			// list order decides between overlapping pairs.
			if (sourcePropertyValue == sourceValue || (sourceValue != null && GeneralUtility.compareValues(sourceValue, sourcePropertyValue))) {
				Property targetProperty = valuePair.getTargetProperty();
				return getTargetProperty(xmlMappingData, mappingSource, sourceValue, targetProperty);
			}
		}
		return NOT_FOUND;
	}
	
	/*
	 * Find the correspondent read mapping and returns the target value according to it
	 */
	private Object getReadProperty(XMLMappingData xmlMappingData, MappingSource mappingSource, PropertyMapping propertyMapping, Object sourceValue, PropertyCache propertyCache) throws Throwable {
		List<ReadMappingData> rms = propertyMapping.getReadMappings();
		for (ReadMappingData rm : rms) {
			Property readSourceProperty = rm.getSourceProperty();
			Property targetProperty = rm.getTargetProperty();
			// A read mapping with a source property must match the current source value. One with
			// only a target property matches anything, so any read mapping after it is never
			// reached. One with neither property is skipped.
			if (readSourceProperty != null) {
				Object readSourcePropertyObject = propertyCache.getValue(xmlMappingData.getMappingSourceInfo().getClassName(), readSourceProperty, null, xmlMappingTarget.getXMLMappingProvider(), xmlMappingData);
				if (readSourcePropertyObject == sourceValue || (sourceValue != null && GeneralUtility.compareValues(sourceValue, readSourcePropertyObject))) {
					return getTargetProperty(xmlMappingData, mappingSource, sourceValue, targetProperty);
				}

			}
			else if (targetProperty != null) {
				return getTargetProperty(xmlMappingData, mappingSource, sourceValue, targetProperty);
			}
		}
		return NOT_FOUND;
	}

	/*
	 * Returns the target property value according to a given source value
	 */
	private Object getTargetProperty(XMLMappingData xmlMappingData, MappingSource mappingSource, Object sourceValue, Property targetProperty) throws Exception {
		VariableContainer container = new VariableContainer();
		// Target property expressions can refer to the matched source value through the
		// sourceValue variable.
		container.putVariable("sourceValue", sourceValue);
		Object targetPropertyValue = GeneralUtility.getCorrectPropertyType(xmlMappingData.getMappingTargetInfo().getClassName(), targetProperty, container, xmlMappingTarget.getXMLMappingProvider(), xmlMappingData);
		if (Log.hasDebugMappingProvider()) {
			Log.debugMappingProvider("Return target property '" + targetProperty.getPropertyName() + "' with value '" + targetPropertyValue + "' (read tag) in mapping: " + xmlMappingData.getUID());
		}
		return targetPropertyValue;
	}
	
	/*
	 * Returns the default value for a certain target property. First tries to get the default property from the mapping. If such 
	 * property does not exist returns the default primitive value for the property
	 */
	private Object getDefaultPropertyValue(XMLMappingData xmlMappingData, MappingSource mappingSource, String targetPropertyName) throws Throwable {
		List<Property> defaults = xmlMappingData.getDefaults();
		if (defaults != null) {
			Iterator<Property> iterator = defaults.iterator();
			while (iterator.hasNext()) {
				Property defaultProperty = iterator.next();
				if (targetPropertyName.equals(defaultProperty.getPropertyName())) {
					// The default property's own value is passed as sourceValue, so a default can
					// be computed from its declared value.
					return getTargetProperty(xmlMappingData, mappingSource, defaultProperty.getPropertyValue(), defaultProperty);
				}
			}
		}
		if(Log.hasDebugMappingProvider())
			Log.debugMappingProvider("MappingControl no default value for property '" + targetPropertyName + '\'');
		return getDefaultPrimitiveValue(targetPropertyName);
	}
	
	/*
	 * Returns the default value for the specified target property if it is primitive type. If the property is not of primitive
	 * type returns <code>null</code>
	 */
	private Object getDefaultPrimitiveValue(String targetPropertyName) {
		PropertyMetadata propertyMetadata = getPropertyMetadata(targetPropertyName);
		// A property with no metadata is an error at this point rather than a null default,
		// because reaching here means neither a mapping nor a default covered it.
		if (propertyMetadata == null)
			throw new RuntimeException("There is no PropertyMetadata for property '" + targetPropertyName + "' of item '" + xmlMappingTarget.getXMLMappingData().getMappingTargetInfo().getClassName() + '\'');
		List<String> classes = propertyMetadata.getClasses();
		// A zero default is given only when the metadata lists exactly one class and it is a
		// primitive; for example, "int" gives 0 and "boolean" gives false. Wrapper classes or
		// several classes give null.
		if (classes.size() == 1) {
			String className = classes.get(0);
			if (className.equals(Byte.TYPE.getName()))
				return Byte.valueOf((byte) 0);
			if (className.equals(Short.TYPE.getName()))
				return Short.valueOf((short) 0);
			if (className.equals(Integer.TYPE.getName()))
				return Integer.valueOf(0);
			if (className.equals(Long.TYPE.getName()))
				return Long.valueOf(0L);
			if (className.equals(Float.TYPE.getName()))
				return Float.valueOf(0.0f);
			if (className.equals(Double.TYPE.getName()))
				return Double.valueOf(0.0d);
			if (className.equals(Boolean.TYPE.getName()))
				return Boolean.valueOf(false);
			if (className.equals(Character.TYPE.getName()))
				return Character.valueOf((char) 0);
		}
		return null;
	}

	/*
	 * Returns the FIM PropertyMetadata for the related target class properties
	 */
	private PropertyMetadata getPropertyMetadata(String targetPropertyName) {
		XMLMappingData xmlMappingData = xmlMappingTarget.getXMLMappingData();
		Class<?> clazz = GeneralUtility.getClass(xmlMappingData.getMappingTargetInfo().getClassName());
		ItemMetadata itemMetadata = Activator.getFIHelperOrThrowException().getItemMetadata(clazz);
		// Missing item metadata is reported as null, which the caller then turns into an
		// exception.
		if(itemMetadata == null)
			return null;
		Map<String, PropertyMetadata> properties = itemMetadata.getProperties();
		return properties.get(targetPropertyName);
	}

}
