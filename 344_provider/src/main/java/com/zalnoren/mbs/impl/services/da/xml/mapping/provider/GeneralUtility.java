/*
 * Turns values configured in XML mapping data into objects of the types that metadata declares for
 * a class's properties and operation parameters. Property values and operation parameters are
 * first built from their Value definitions through constructObjectValue. They are then passed to
 * DAConvert together with the property or operation metadata. Every conversion resolves the class
 * through the FunctionalItemHelper from Activator, so these methods throw a RuntimeException while
 * no helper is set. compareValues gives an equality check that also handles arrays.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.common.da.convert.DAConvert;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.Property;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.SourceOperation;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.Value;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.VariableContainer;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Common methods that are used in the XML mapping provider
 * 
 *
 */
public class GeneralUtility
{

    /**
     * Throwing here makes even reflective instantiation fail.
     */
    private GeneralUtility()
    {
        throw new UnsupportedOperationException("Utility classes cannot be instantiated");
    }

    /**
     * Gets the real type of property for a given class name
     * 
     * @param className
     * @param property
     * @param container
     * @param xmlMappingProvider
     * @param xmlMappingData
     * @return
     * @throws Exception
     */
    public static Object getCorrectPropertyType(String className, Property property, VariableContainer container,
            XMLMappingProvider xmlMappingProvider, XMLMappingData xmlMappingData) throws Exception
    {
        // Fetched first so a missing helper fails before any value is constructed.
        FunctionalItemHelper fiHelper = Activator.getFIHelperOrThrowException();
        Value<?> propertyValue = property.getPropertyValue();
        
        Object realValue = null;
        // A property without a value passes null into the conversion step, and DAConvert decides
        // what null becomes for the property's type.
        if (propertyValue != null)
        {
            realValue = propertyValue.constructObjectValue(container, xmlMappingProvider, xmlMappingData, fiHelper);
        }

        // An unknown class name ends here with a RuntimeException that wraps the
        // ClassNotFoundException.
        Class<?> clazz = getClass(className);

        realValue = convertProperty(clazz, property.getPropertyName(), realValue);
        return realValue;
    }

    /**
     * Converts property with the name to the property type from given class
     * 
     * @param clazz
     * @param propertyName
     * @param value
     * @return
     * @throws Exception
     */
    public static Object convertProperty(Class<?> clazz, String propertyName, Object value) throws Exception
    {
        FunctionalItemHelper fiHelper = Activator.getFIHelperOrThrowException();
        PropertyMetadata propertyMetadata = DAConvert.getPropertyMetadata(fiHelper, clazz, propertyName);
        return DAConvert.getCorrectValue(fiHelper, propertyMetadata, value);
    }

    /**
     * Converts the params from class configured operation
     * 
     * @param sourceOperation input operaion for conversions
     * @param container
     * @param mappingProvider
     * @param xmlMappingData
     * @return the converted params
     * @throws Throwable
     */
    public static Object[] convertOperationParams(SourceOperation sourceOperation, VariableContainer container, XMLMappingProvider mappingProvider, XMLMappingData xmlMappingData) throws Throwable
    {
        String operationName = sourceOperation.getName();
        List<Value<?>> sourceOperationParams = sourceOperation.getParams();
        // The result is null when there are no parameters, and that null array is forwarded to the
        // conversion unchanged.
        Object[] srcParamsArray = GeneralUtility.constructObjectArray(sourceOperationParams, container, mappingProvider, xmlMappingData);
        return convertOperation(operationName, srcParamsArray, xmlMappingData);
    }

    private static Object[] constructObjectArray(List<Value<?>> sourceOperationParams, VariableContainer container, XMLMappingProvider mappingProvider, XMLMappingData xmlMappingData) throws Exception
    {
        Object[] srcParamsArray = null;
        // A null list counts as empty, and both give a null array rather than a zero-length one.
        // For example, a list of three whose middle entry is null gives an array of length 3 with
        // index 1 null.
        int srcParamSize = sourceOperationParams != null ? sourceOperationParams.size() : 0;
        if (srcParamSize > 0)
        {
            srcParamsArray = new Object[srcParamSize];
            for (int i = 0; i < srcParamSize; i++)
            {
                Value<?> sourceOperationParam = sourceOperationParams.get(i);
                if(sourceOperationParam == null)
                {
                    srcParamsArray[i] = null;
                }
                else
                {
                    // Unlike getCorrectPropertyType, this passes null as the helper argument to
                    // constructObjectValue.
                    srcParamsArray[i] = sourceOperationParam.constructObjectValue(container, mappingProvider, xmlMappingData, null);
                }
            }
        }
        return srcParamsArray;
    }

    private static Object[] convertOperation(String operationName, Object[] paramsArray, XMLMappingData xmlMappingData) throws Throwable
    {
        FunctionalItemHelper fiHelper = Activator.getFIHelperOrThrowException();

        // The class comes from the mapping data's source info rather than from the caller, so the
        // operation is always looked up on the mapped source class.
        Class<?> clazz = getClass(xmlMappingData.getMappingSourceInfo().getClassName());
        OperationMetadata operationMetadata = DAConvert.getOperationMetadata(fiHelper, clazz, operationName);
        // The class name and the mapping-provider log object are handed over so DAConvert can
        // report conversion problems under this provider's log.
        return DAConvert.getCorrectValues(clazz.getName(), fiHelper, operationMetadata, paramsArray, Log.getLog(), Log.MAPPING_PROVIDER);
    }

    /**
     * Gets the {@link java.lang.Class} for a given class name
     * 
     * @param className
     * @return
     */
    public static Class<?> getClass(String className)
    {
        FunctionalItemHelper fiHelper = Activator.getFIHelperOrThrowException();
        try
        {
            return fiHelper.findClass(className);
        }
        catch (ClassNotFoundException e)
        {
            // The failure is logged at debug level only when that level is enabled, and is then
            // rethrown unchecked with the cause kept.
            String message = "The class '" + className + "' can not be found";
            if(Log.hasDebugMappingProvider())
                Log.debugMappingProvider(message);
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Compare two objects
     * 
     * @param firstObject
     * @param secondObject
     * @return
     */
    public static boolean compareValues(Object firstObject, Object secondObject)
    {
        // firstObject must not be null, because its class is read directly.
        if (firstObject.getClass().isArray())
        {
            // An array never equals a non-array or null here; for two arrays deepEquals compares
            // contents, so two int arrays {1,2} give true where equals would give false.
            if (secondObject == null || !(secondObject.getClass().isArray()))
            {
                return false;
            }
            // Wrapping both arrays lets primitive and reference element types be compared alike.
            return Arrays.deepEquals(new Object[] { firstObject }, new Object[] { secondObject });
        }
        // For non-arrays the result is whatever firstObject's equals returns, and a null
        // secondObject is passed straight to it.
        return firstObject.equals(secondObject);
    }
}
