package com.zalnoren.mbs.impl.services.fim.jsonrpc;

import com.zalnoren.mbs.impl.services.fim.jsonrpc.data.FunctionalItemMetadata;
import com.zalnoren.mbs.impl.services.fim.jsonrpc.data.GenericMetaData;
import com.zalnoren.mbs.impl.services.fim.jsonrpc.data.GenericMetaDataSet;
import com.zalnoren.mbs.impl.services.fim.jsonrpc.data.TypeMetaData;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.core.tracker.FunctionaItemTrackerAccess;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.fim.util.TypeConverter;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Contains utility methods providing functionality for the remote access to functional items.
 * 
 */
final class RemoteUtil {

    /**
     * Single entry - 'value' of string class.
     */
    private static final Map<String, TypeMetaData> VALUE_OF_METADATA;

    /**
     * Metadata for the tags property.
     */
    private static final PropertyMetadata TAGS_METADATA;

    static {
        // toString on Object always exists; the catch is there only to satisfy the checked
        // exception, and toString stays null only if the lookup fails.
        Method toString = null;
        try {
            toString = Object.class.getMethod("toString");
        } catch (Exception e) {
            Activator.getLog().error(e.getMessage(), e);
        }

        // This field metadata describes a bean as a single String "value" field read through
        // Object.toString. It is used for beans that declare no fields.
        FieldMetadata propertyValueMeta = FieldMetadata.createGenericFieldMetadata(
                "value",
                new Class[] { String.class },
                null,
                null,
                toString,
                null);

        // The map is immutable and shared by every such bean's metadata, so it must never be
        // modified.
        VALUE_OF_METADATA = Collections.singletonMap("value",
                new TypeMetaData(propertyValueMeta));

        // The tags type is given as the class chain Set of String. It is used only to convert
        // incoming tag values.
        TAGS_METADATA = PropertyMetadata.createGenericPropertyMetadata(
                "tags",
                new Class[] { Set.class, String.class },
                null,
                null,
                null,
                false,
                null,
                Collections.EMPTY_MAP);
    }

    /**
     * Constructor.
     */
    private RemoteUtil() {
    }

    /**
     * Gets metadata for the specified functional item property.
     * 
     * @param functionalItem
     *            the functional item to get its property metadata
     * @param propertyName
     *            the property name
     * @param checkSystemProps
     *            <code>true</code> to return <code>null</code> for system properties; <code>false</code> to look up
     *            system properties in the item metadata as well
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * @return the property metadata; or <code>null</code>, if <code>checkSystemProps=true</code> and the property is
     *         system
     * @throws IllegalArgumentException
     *             if the specified property is not part of the metadata of the specified functional item
     */
    static PropertyMetadata checkAndGetPropertyMetadata(
            FunctionalItem functionalItem,
            String propertyName,
            boolean checkSystemProps,
            FunctionalItemHelper helper) {

        // "name" and "tags" are system properties served straight from the item. When the caller
        // asks to check them, null tells it to use the item's own getters instead of metadata.
        if (checkSystemProps && ("name".equals(propertyName) || "tags".equals(propertyName))) {
            return null;
        }
        return getPropertyMetadata(functionalItem, propertyName, helper);
    }

    /**
     * Gets the value of the specified functional item property.
     * 
     * @param functionalItem
     *            the functional item to get its property value
     * @param propertyName
     *            the name of the property
     * @param propMetadata
     *            metadata of the property
     * @param fiInvoker
     *            the <code>FunctionalItemInvoker</code> instance to invoke the property getter
     * @return the value of the specified property
     * @throws IllegalArgumentException
     *             if the property does not have a getter
     * @throws InvocationTargetException
     *             if an 'InvocationTargetException' occur during the invocation of the property getter
     */
    static Object getPropertyValue(
            FunctionalItem functionalItem,
            String propertyName,
            PropertyMetadata propMetadata,
            FunctionalItemInvoker fiInvoker) throws IllegalArgumentException, InvocationTargetException {
        // System properties are read from the item itself, before any metadata check. They
        // therefore work even when propMetadata is null.
        if ("name".equals(propertyName)) {
            return functionalItem.getName();
        } else if ("tags".equals(propertyName)) {
            return functionalItem.getTags();
        }

        if (propMetadata == null || propMetadata.getGetter() == null) {
            throw new IllegalArgumentException("Property is not readable");
        }

        Object value = fiInvoker.getProperty(functionalItem, propertyName);

        TypeMetadata.Type type = propMetadata.getType();
        // Bean and item values are converted to maps so they can be sent over the remote channel;
        // all other values are passed through unchanged.
        return (type == TypeMetadata.Type.BEAN || type == TypeMetadata.Type.ITEM)
                ? fiInvoker.containerToMap(value, propMetadata) : value;
    }

    /**
     * Sets value of the specified property of particular functional item.
     * 
     * @param functionalItem
     *            the functional item to set its property
     * @param propertyName
     *            the name of the property to be set
     * @param propertyValue
     *            value for the property
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * 
     * @throws IllegalArgumentException
     *             if 'propertyValue' cannot be converted to the property type or if the property is unknown
     * @throws InvocationTargetException
     *             if the target method throws exception
     * @throws IllegalArgumentException
     *             if the set method executed on the functional item throws
     *             <code>IllegalArgumentException</code> or <code>ClassCastException</code>
     */
    static void setProperty(FunctionalItem functionalItem, String propertyName, Object propertyValue,
            FunctionalItemHelper helper) throws IllegalArgumentException, InvocationTargetException {
        // A null name is passed through as null. Any other value is stored as its toString form,
        // so a number 5 becomes the name "5".
        if ("name".equals(propertyName)) {
            functionalItem.setName(propertyValue == null ? null : propertyValue.toString());
            return;
        }

        TypeConverter typeConverter = helper.getConverter();
        if ("tags".equals(propertyName)) {
            // Tags are converted with TAGS_METADATA, whose types are Set and String. A null value
            // is rejected before conversion, so tags can never be cleared to null through this
            // path.
            if (propertyValue == null) {
                throw new IllegalArgumentException(
                        "Tags cannot be null for item '" + functionalItem.getUID() + '\'');
            }
            functionalItem.setTags((Set) typeConverter.convertToPropertyType(TAGS_METADATA, propertyValue));
            return;
        }

        // The system-property check is off here because "name" and "tags" were already handled
        // above. An unknown property throws IllegalArgumentException before any conversion is
        // attempted.
        PropertyMetadata propMetadata = checkAndGetPropertyMetadata(functionalItem, propertyName, false, helper);
        helper.getInvoker().setProperty(functionalItem, propertyName,
                typeConverter.convertToPropertyType(propMetadata, propertyValue));
    }

    /**
     * Invokes the specified method on the specified functional item.
     * 
     * @param functionalItem
     *            the functional item to invoke the method on
     * @param operationName
     *            the name of the method to invoke
     * @param parameters
     *            the operation parameters
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * 
     * @return the method return
     * 
     * @throws InvocationTargetException
     *             if the target method of the functional item throws
     * @throws IllegalArgumentException
     *             if a parameter cannot be converted to the type expected from the method or if the specified method
     *             name is not part of the metadata of the specified functional item
     */
    static Object invokeMethod(FunctionalItem functionalItem, String operationName, List<?> parameters,
            FunctionalItemHelper helper) throws InvocationTargetException {

        OperationMetadata operationMetadata =
                getOperationMetadata(functionalItem, operationName, helper);
        // Parameters are converted to the operation's declared types before the call. A parameter
        // that cannot be converted fails with IllegalArgumentException and the operation is not
        // invoked.
        Object[] params = helper.getConverter().convertToOperationParameterTypes(operationMetadata, parameters);
        Object result = helper.getInvoker().invokeOperation(functionalItem, operationName, params);

        TypeMetadata resultMetadata = operationMetadata.getReturnMetadata();
        // Void operations, or operations with no return metadata, return the raw result without
        // any wrapping.
        if (resultMetadata == null) {
            return result;
        }

        TypeMetadata.Type type = resultMetadata.getType();
        // Operations returning creation metadata are wrapped with the first call parameter as the
        // class name. This requires at least one parameter, and that parameter must be a String,
        // or a cast or index exception is thrown. The wrapped field references are not collected,
        // because null is passed as the references map.
        if (result instanceof CreationMetadata) {
            result = new GenericMetaData((String) parameters.get(0), (CreationMetadata) result,
                    getBeanMetaDataFields(((CreationMetadata) result).getFields(), null, true, helper), true);
        } else if (type == TypeMetadata.Type.BEAN || type == TypeMetadata.Type.ITEM) {
            result = helper.getInvoker().containerToMap(result, resultMetadata);
        }
        return result;
    }

    /**
     * Gets metadata for the specified functional item property.
     * 
     * @param fi
     *            the functional item to get its property metadata
     * @param propertyName
     *            the property name
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * @return the property metadata
     * @throws IllegalArgumentException
     *             if the specified functional item property is not part of the metadata of the specified item
     */
    private static PropertyMetadata getPropertyMetadata(FunctionalItem fi, String propertyName,
            FunctionalItemHelper helper) {
        ItemMetadata itemMetadata = getItemMetadata(fi, helper);

        PropertyMetadata property = itemMetadata.getProperties().get(propertyName);
        if (property == null) {
            throw new IllegalArgumentException(
                    NLS.fmt("The functional item {0} doesn't have property {1}.", fi.getUID(), propertyName));
        }
        return property;
    }

    /**
     * Gets metadata for the specified functional item operation.
     * 
     * @param fi
     *            the functional item to get its operation metadata
     * @param operationName
     *            the operation name
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * @return the functional item operation metadata
     * @throws IllegalArgumentException
     *             if the specified functional item operation is not part of the metadata of the specified item
     */
    private static OperationMetadata getOperationMetadata(FunctionalItem fi, String operationName,
            FunctionalItemHelper helper) {
        ItemMetadata itemMetadata = getItemMetadata(fi, helper);

        OperationMetadata operation = itemMetadata.getOperations().get(operationName);
        if (operation == null) {
            throw new IllegalArgumentException(
                    NLS.fmt("The functional item {0} doesn't have operation {1}.", fi.getUID(), operationName));
        }
        return operation;
    }

    /**
     * Gets metadata for the specified functional item.
     * 
     * @param fi
     *            the functional item to get its metadata
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * @return the functional item metadata
     * @throws IllegalArgumentException
     *             if no metadata is available for the functional item
     */
    private static ItemMetadata getItemMetadata(FunctionalItem fi, FunctionalItemHelper helper) {
        // Metadata published by the item instance takes precedence over the metadata registered
        // for its class.
        ItemMetadata itemMetadata = fi.getItemMetadata();
        if (itemMetadata == null) {
            itemMetadata = helper.getItemMetadata(fi.getClass());
        }

        if (itemMetadata == null) {
            throw new IllegalArgumentException(
                    NLS.fmt("There is no functional item with UID {0}.", fi.getUID()));
        }
        return itemMetadata;
    }

    /**
     * Returns the creation metadata for the specified functional item classes. If <code>factoryUID</code> is
     * <code>null</code>, the creation metadata is taken from all <code>FunctionalItemFactory</code> items whose
     * <em>supportedClasses</em> property contains the class name; otherwise it is taken from the factory with UID
     * <code>factoryUID</code>. The metadata of all referenced beans is included.
     * 
     * @param factoryUID
     *            Factory UID or null
     * @param classNames
     *            Functional item's class names whose creation metadata must be retrieved.
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * @return Metadata set with combined creation metadata for functional item classes <code>className[]</code> and all
     *         its beans metadata.
     */
    public static Map getItemsCreationMetadata(String factoryUID, String[] classNames, FunctionalItemHelper helper) {
        return getMetadata(factoryUID, classNames, true, true, true, helper);
    }

    /**
     * Returns the metadata for the specified bean class names.
     * 
     * @param classNames
     *            the names of the bean classes to return metadata for
     * @param includeReferencedBeansMetadata
     *            <code>true</code> to include the metadata for the beans referenced by the specified bean classes
     *            metadata
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * @return an array of <code>GenericMetaData</code> representing the metadata for the classes specified with
     *         <code>classNames</code> and an array of <code>GenericMetaData</code> representing the metadata for the
     *         beans referenced by the classes specified with <code>classNames</code>
     */
    public static Map getBeansMetadata(String[] classNames,
            boolean includeReferencedBeansMetadata,
            FunctionalItemHelper helper) {

        return getMetadata(null, classNames, includeReferencedBeansMetadata, false, false, helper);
    }

    /**
     * Returns the bean creation metadata for the specified bean class names.
     * 
     * @param classNames
     *            the names of the bean class to return metadata for
     * @param includeReferencedBeansMetadata
     *            <code>true</code> to include the metadata for the beans referenced by the specified bean classes
     *            metadata
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * @return an array of <code>GenericMetaData</code> representing the metadata for the classes specified with
     *         <code>classNames</code> and an array of <code>GenericMetaData</code> representing the metadata for the
     *         beans referenced by the classes specified with <code>classNames</code>
     */
    public static Map<String, GenericMetaData[]> getBeansCreationMetadata(String[] classNames,
            boolean includeReferencedBeansMetadata, FunctionalItemHelper helper) {

        return getMetadata(null, classNames, includeReferencedBeansMetadata, true, false, helper);
    }

    /**
     * Returns a {@link GenericMetaDataSet} containing metadata for the specified class names.
     * 
     * @param factoryUID
     *            UID of the factory to get functional item creation metadata from, or <code>null</code>
     * @param classNames
     *            the names of the classes to return metadata for
     * @param includeReferencedBeansMetadata
     *            <code>true</code> to also return metadata for the beans referenced by the class metadata
     * @param isCreation
     *            <code>true</code>, to retrieve bean creation metadata; <code>false</code>, to retrieve
     *            bean metadata
     * @param isFI
     *            <code>true</code>, to retrieve functional items creation metadata; <code>false</code>, to retrieve
     *            bean metadata
     * @param helper
     *            <code>FunctionalItemHelper</code> object
     * @return a generic metadata set with <code>GenericMetaData</code> entries for the classes specified with
     *         <code>classNames</code> and with <code>GenericMetaData</code> entries for the beans referenced by the
     *         classes specified with <code>classNames</code>
     */
    private static Map<String, GenericMetaData[]> getMetadata(
            String factoryUID,
            String[] classNames,
            boolean includeReferencedBeansMetadata,
            boolean isCreation,
            boolean isFI,
            FunctionalItemHelper helper) {

        if (classNames == null) {
            throw new IllegalArgumentException("Class names must not be null.");
        }

        // metadataClasses records only the classes that produced metadata. A class listed twice is
        // handled once, while a class that failed is tried again if it is listed again.
        HashSet<String> metadataClasses = new HashSet<String>(classNames.length);
        Collection<GenericMetaData> metadataValues = new ArrayList<>(classNames.length);
        Map<String, GenericMetaData> referencesMap = includeReferencedBeansMetadata
                ? new HashMap<String, GenericMetaData>(20, 1.0f) : null;
        FunctionalItemFactory<?> factory = null;
        // An unknown factory UID fails the whole call, while an unknown class name is only logged
        // and skipped.
        if (factoryUID != null) {
            factory = getFactory(factoryUID);
            if (factory == null) {
                throw new IllegalArgumentException(
                        NLS.fmt("There is no functional item with UID {0}.",
                                factoryUID));
            }
        }

        for (String className : classNames) {
            if (!metadataClasses.contains(className)) {
                Class<?> clazz = null;

                try {
                    clazz = helper.findClass(className);
                } catch (ClassNotFoundException e) {
                    Log log = Activator.getLog();
                    if (log != null) {
                        log.debug("Not found class '" + className + "' on its metadata retrieval", null);
                    }
                    continue;
                }

                // Functional item creation metadata is collected from factories. The resolved
                // class is used only to make sure the name can be loaded; the factories are asked
                // by name.
                if (isFI) {
                    Collection<GenericMetaData> cmd = getFICreationMD(factory, className,
                            referencesMap, helper);

                    // A class with no factory metadata is left out of metadataClasses, so it is
                    // not removed from the references map later.
                    if (cmd == null || cmd.isEmpty()) {
                        Log log = Activator.getLog();
                        if (log != null) {
                            log.debug("Null creation metadata returned for '" + className + '\'', null);
                        }
                    } else {
                        metadataClasses.add(className);
                        metadataValues.addAll(cmd);
                    }
                } else {
                    GenericMetaData md = isCreation ? getBeanCreationMetaData(
                            className, clazz, referencesMap, helper) :
                            getBeanMetaData(className, clazz, referencesMap, helper);

                    if (md == null) {
                        Log log = Activator.getLog();
                        if (log != null) {
                            log.debug("Not found class '" + className + "' on its metadata retrieval", null);
                        }
                    } else {
                        metadataClasses.add(className);
                        metadataValues.add(md);
                    }
                }
            }
        }

        // Referenced beans that were also requested directly are dropped from the references, so
        // each class appears only once in the result. Example: requesting A and B, where A has a
        // bean field of type B, returns B in the main array only, not also in the references
        // array.
        if (referencesMap != null) {
            //No reason to have duplicate metadata
            referencesMap.keySet().removeAll(metadataClasses);
        }

        // When referenced beans were not requested, the references array is null rather than
        // empty.
        return new GenericMetaDataSet(
                metadataValues.toArray(new GenericMetaData[metadataValues.size()]),
                referencesMap != null ? referencesMap.values().toArray(new GenericMetaData[referencesMap.size()])
                        : null);
    }

    /**
     * Gets function item creation metadata for `className`.
     * 
     * @param factory
     *            if non-null get metadata from this factory. Otherwise lookup {@link FunctionalItemFactory} items
     *            with `className` in their supported classes.
     * @param className
     *            class name to get creation metadata for.
     * @param referencesMap
     *            add metadata for returned <code>GenericMetaData</code> fields
     * @param helper
     * @return collection with one entry if `factory` is not null, or with all factories for which `className` is
     *         a supported class.
     */
    private static Collection<GenericMetaData> getFICreationMD(FunctionalItemFactory<?> factory, String className,
            Map<String, GenericMetaData> referencesMap, FunctionalItemHelper helper) {
        // With an explicit factory, its metadata is used even if the class is not in the factory's
        // supportedClasses.
        if (factory != null) {
            CreationMetadata cmd = factory.getCreationMetadata(className);
            return Collections.singleton(new GenericMetaData(className, cmd,
                    getBeanMetaDataFields(cmd.getFields(), referencesMap, true, helper), true));
        }

        Collection<FunctionalItem> factories;
        try {
            // The LDAP filter matches factory items whose supportedClasses includes the class
            // name. The class name is inserted without escaping, and a filter that fails to parse
            // gives null, which the caller logs and skips.
            factories = FunctionaItemTrackerAccess.getFunctionalItems("(&(objectClass="
                    + FunctionalItemFactory.class.getName() + ")(" + "supportedClasses" + '='
                    + className + "))");
        } catch (InvalidSyntaxException e) {
            return null;
        }
        if (factories != null) {
            ArrayList<GenericMetaData> metadata = new ArrayList<>(factories.size());
            for (FunctionalItem fif : factories) {
                // The tracker may return items that match the filter but are not factories, so
                // those are skipped.
                if (fif instanceof FunctionalItemFactory) {
                    CreationMetadata cmd = ((FunctionalItemFactory<?>) fif).getCreationMetadata(className);
                    metadata.add(new GenericMetaData(className, cmd,
                            getBeanMetaDataFields(cmd.getFields(), referencesMap, true, helper), true));
                }
            }
            return metadata;
        }
        return null;
    }

    /**
     * @param factoryUID
     * @return the <code>FunctionalItemFactory</code> with <code>factoryUID</code> id, or <code>null</code>.
     */
    private static FunctionalItemFactory<?> getFactory(String factoryUID) {
        FunctionalItem fact = FunctionaItemTrackerAccess.getFunctionalItem(factoryUID);
        // A UID that refers to an item which is not a factory is treated the same as a missing one
        // and gives null.
        if (fact instanceof FunctionalItemFactory) {
            return (FunctionalItemFactory<?>) fact;
        }
        return null;
    }

    /**
     * Creates <code>TypeMetaData</code> for each of <code>fields</code> and, for bean typed fields, adds the
     * metadata of the bean class to <code>references</code> if missing.
     * 
     * @param fields
     * @param references
     *            add metadata for returned <code>TypeMetaData</code> fields
     * @param isCreation
     *            <code>true</code>, to retrieve bean creation metadata; <code>false</code>, to retrieve
     *            bean metadata
     * @param helper
     * @return new map with <code>TypeMetaData</code> for each of <code>fields</code> entries or <code>null</code> for
     *         <code>fields==null</code>.
     */
    private static Map<String, TypeMetaData> getBeanMetaDataFields(Map<String, FieldMetadata> fields,
            Map<String, GenericMetaData> references, boolean isCreation, FunctionalItemHelper helper) {
        // Null fields give null rather than an empty map, so callers can tell that no fields were
        // declared.
        if (fields != null) {
            Map<String, TypeMetaData> beanFieldsMap = new HashMap<>(fields.size(), 1.0f);
            for (Map.Entry<String, FieldMetadata> field : fields.entrySet()) {
                FieldMetadata fieldMeta = field.getValue();
                beanFieldsMap.put(field.getKey(), new TypeMetaData(fieldMeta));
                List<Class<?>> classes = MetadataUtil.getTypeClasses(fieldMeta);
                // The last class in the type-class list is used as the bean class. Example: for a
                // field whose type classes are Set and Address, the Address metadata is the one
                // looked up and stored in references.
                Class<?> clazz = classes.get(classes.size() - 1);
                String clazzName = clazz.getName();
                // References are filled only for bean fields that have not been seen yet. The
                // containsKey check keeps a bean that refers back to itself, directly or through
                // other beans, from being looked up again on every pass. For plain bean metadata
                // the field must also name a bean; creation metadata accepts every bean-typed
                // field.
                if (references != null && fieldMeta.getType() == TypeMetadata.Type.BEAN &&
                        (isCreation || fieldMeta.getBean() != null) && !references.containsKey(clazzName)) {
                    // A placeholder marks the bean as seen before its own fields are processed, so
                    // a bean that refers back to itself is not looked up again.
                    references.put(clazzName, null);
                    GenericMetaData md = isCreation ?
                            getBeanCreationMetaData(clazzName, clazz, references, helper) :
                            getBeanMetaData(clazzName, clazz, references, helper);
                    if (md != null) {
                        // The placeholder is replaced by the result, so a nested reference may be
                        // completed before the bean that refers to it. Null results are removed
                        // and never kept here.
                        references.put(clazzName, md);
                    } else {
                        references.remove(clazzName);
                    }
                }
            }
            return beanFieldsMap;
        } else {
            return null;
        }
    }

    /**
     * @param className
     * @param clazz
     * @param references
     *            add metadata if any
     * @param helper
     * @return new GenericMetaData for creation metadata or null if none.
     */
    private static GenericMetaData getBeanCreationMetaData(
            String className,
            Class<?> clazz,
            Map<String, GenericMetaData> references,
            FunctionalItemHelper helper) {
        CreationMetadata cmd = helper.getCreationMetadata(clazz);
        if (cmd == null) {
            Log log = Activator.getLog();
            if (log != null) {
                log.debug("Not found creation metadata for class '" + className + '\'', null);
            }
            return null;
        }
        return new GenericMetaData(className, cmd, getBeanMetaDataFields(
                cmd.getFields(), references, true, helper), false);
    }

    /**
     * @param className
     * @param clazz
     * @param references
     *            add metadata if any
     * @param helper
     * @return new GenericMetaData for bean metadata or null if none.
     */
    private static GenericMetaData getBeanMetaData(
            String className,
            Class<?> clazz,
            Map<String, GenericMetaData> references,
            FunctionalItemHelper helper) {

        BeanMetadata bmd = helper.getBeanMetadata(clazz);
        if (bmd == null) {
            Log log = Activator.getLog();
            if (log != null) {
                log.debug("Not found bean metadata for class '" + className + '\'', null);
            }
            return null;
        }

        Map<String, FieldMetadata> fields = bmd.getFields();
        if (fields == null) {
            // A bean without declared fields is described as a single String "value" field read
            // through toString.
            return new GenericMetaData(className, bmd, VALUE_OF_METADATA);
        } else {
            return new GenericMetaData(className, bmd, getBeanMetaDataFields(fields, references, false, helper));
        }
    }

    /**
     * Returns a {@link GenericMetaDataSet} containing metadata for the specified functional item class names.
     * 
     * @param classNames
     *            the names of the functional items to return metadata for
     * @param includeReferencedBeansMetadata
     *            <code>true</code> to also return metadata for the beans referenced by the functional item metadata
     * @param helper
     * @return generic metadata set with combined metadata for <code>classNames</code> and, for <code>includeReferencedBeansMetadata==true</code>, referenced bean
     *         classes metadata.
     */
    public static GenericMetaDataSet getItemsMetadata(
            String[] classNames,
            boolean includeReferencedBeansMetadata,
            FunctionalItemHelper helper) {

        if (classNames == null) {
            throw new IllegalArgumentException("Class names must not be null.");
        }

        // LinkedHashMap keeps the result in the same order as the requested names, and putting the
        // result in this map also skips duplicate names.
        Map<String, FunctionalItemMetadata> metadataMap = new LinkedHashMap<String, FunctionalItemMetadata>(classNames.length, 1.0f);
        Map<String, GenericMetaData> referencesMap = includeReferencedBeansMetadata
                ? new HashMap<String, GenericMetaData>(20, 1.0f) : null;

        for (String className : classNames) {
            if (!metadataMap.containsKey(className)) {
                Class<?> clazz = null;

                try {
                    clazz = helper.findClass(className);
                } catch (ClassNotFoundException e) {
                    Log log = Activator.getLog();
                    if (log != null) {
                        log.debug("Not found class '" + className + "' on its metadata retrieval", e);
                    }
                    continue;
                }

                ItemMetadata md = helper.getItemMetadata(clazz);
                if (md == null) {
                    Log log = Activator.getLog();
                    if (log != null) {
                        log.debug("No metadata returned for '" + className + '\'', null);
                    }
                } else {
                    TypeMetaData[] pmd = null;
                    Map<String, PropertyMetadata> properties = md.getProperties();

                    // Empty or missing properties, operations and eventable operations are sent as
                    // null arrays rather than empty ones.
                    if (properties != null && !properties.isEmpty()) {
                        pmd = getPropertiesMetadata(properties, referencesMap, helper);
                    }

                    TypeMetaData[] omd = null;
                    Map<String, OperationMetadata> operations = md.getOperations();
                    if (operations != null && !operations.isEmpty()) {
                        omd = getOperationsMetadata(operations, referencesMap, helper);
                    }

                    TypeMetaData[] emd = null;
                    Map<String, OperationMetadata> eventableOperations = md.getEventableOperations();
                    if (eventableOperations != null && !eventableOperations.isEmpty()) {
                        emd = getOperationsMetadata(eventableOperations, referencesMap, helper);
                    }

                    metadataMap.put(className,
                            new FunctionalItemMetadata(className, md, pmd, omd, emd));
                }
            }
        }

        return new GenericMetaDataSet(
                metadataMap.values().toArray(new GenericMetaData[metadataMap.size()]),
                referencesMap != null ? referencesMap.values().toArray(new GenericMetaData[referencesMap.size()])
                        : null);
    }

    /**
     * @param properties
     * @param references
     * @param helper <code>FunctionalItemHelper</code> object
     * @return <code>TypeMetaData</code> with the metadata for <code>properties</code> and adds the metadata for
     *         their <code>Type.BEAN</code> properties to <code>references</code> if not <code>null</code>.
     */
    private static TypeMetaData[] getPropertiesMetadata(Map<String, PropertyMetadata> properties,
            Map<String, GenericMetaData> references, FunctionalItemHelper helper) {
        // The array follows the iteration order of the values in the given map.
        int i = 0;
        TypeMetaData[] propertiesMetadata = new TypeMetaData[properties.size()];
        for (PropertyMetadata property : properties.values()) {
            propertiesMetadata[i++] = new TypeMetaData(property);
            if (property.getType() == TypeMetadata.Type.BEAN && references != null) {
                addBeanMetaDataReference(property, references, helper);
            }
        }
        return propertiesMetadata;
    }

    /**
     * Gets the metadata of the specified operations.
     * 
     * @param operations
     *            the operations to get metadata for
     * @param references
     *            add metadata if any.
     * @param helper <code>FunctionalItemHelper</code> object
     * @return the operations metadata
     */
    private static TypeMetaData[] getOperationsMetadata(Map<String, OperationMetadata> operations,
            Map<String, GenericMetaData> references, FunctionalItemHelper helper) {
        int i = 0;
        TypeMetaData[] operationsMetadata = new TypeMetaData[operations.size()];
        for (OperationMetadata operation : operations.values()) {
            operationsMetadata[i++] = getOperationMetadata(operation, references, helper);
        }
        return operationsMetadata;
    }

    /**
     * @param meta
     * @param references
     *            add metadata if any.
     * @param helper <code>FunctionalItemHelper</code> object
     * @return TypeMetaData for operation metadata and add referenced beans metadata map.
     */
    private static TypeMetaData getOperationMetadata(OperationMetadata meta,
            Map<String, GenericMetaData> references, FunctionalItemHelper helper) {

        List<TypeMetadata> params = meta.getParametersMetadata();
        TypeMetaData[] paramsMetadata = null;
        // An operation with no parameters gets a null parameter array rather than an empty one.
        if (!params.isEmpty()) {
            paramsMetadata = new TypeMetaData[params.size()];
            for (int i = 0; i < paramsMetadata.length; i++) {
                TypeMetadata pmd = params.get(i);
                paramsMetadata[i] = new TypeMetaData(pmd);
                if (pmd.getType() == TypeMetadata.Type.BEAN && references != null) {
                    addBeanMetaDataReference(pmd, references, helper);
                }
            }
        }

        TypeMetadata rmd = meta.getReturnMetadata();
        TypeMetaData returnMetadata = null;
        if (rmd != null) {
            returnMetadata = new TypeMetaData(rmd);

            if (rmd.getType() == TypeMetadata.Type.BEAN && references != null) {
                addBeanMetaDataReference(rmd, references, helper);
            }
        }

        // Event properties are filled in only for operations that declare an event name. All other
        // operations share the empty immutable map.
        Map<String, TypeMetaData> eventProperties = Collections.EMPTY_MAP;
        if (meta.getEventName() != null) {
            Map<String, TypeMetadata> metaEventProps = meta.getEventProperties();
            if (!metaEventProps.isEmpty()) {
                eventProperties = new HashMap<String, TypeMetaData>(metaEventProps.size(), 1.0f);
                for (Map.Entry<String, TypeMetadata> e : metaEventProps.entrySet()) {
                    eventProperties.put(e.getKey(), new TypeMetaData(e.getValue()));
                }
            }
        }

        return new TypeMetaData(meta, paramsMetadata, returnMetadata, eventProperties);
    }

    /**
     * @param md
     * @param references
     *            add bean metadata.
     * @param helper <code>FunctionalItemHelper</code> object
     */
    private static void addBeanMetaDataReference(TypeMetadata md, Map<String, GenericMetaData> references,
            FunctionalItemHelper helper) {
        // The component type is used, so array or collection bean types register their element
        // bean class. An existing entry is overwritten.
        Class<?> clazz = MetadataUtil.getComponentType(md);
        references.put(clazz.getName(),
                getBeanMetaData(clazz.getName(), clazz, references, helper));
    }

    /**
     * Converts the specified array into a string of the form <code>[value1,value2,...]</code>.
     * 
     * @param values
     *            the array to convert
     * @return <code>values</code> converted to string or "null"
     */
    public static String arrayToString(Object[] values) {
        // A null array gives the text "null", matching how StringBuilder appends null elements.
        if (values == null) {
            return "null";
        }

        StringBuilder valueStr = new StringBuilder(16);
        valueStr.append('[');
        // Elements are separated by commas with no spaces. Example: {1, "a", null} gives
        // "[1,a,null]".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                valueStr.append(',');
            }
            valueStr.append(values[i]);
        }
        valueStr.append(']');
        return valueStr.toString();
    }
}
