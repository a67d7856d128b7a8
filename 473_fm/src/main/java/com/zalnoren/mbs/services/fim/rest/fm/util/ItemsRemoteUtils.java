package com.zalnoren.mbs.services.fim.rest.fm.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.pagination.CollectionPage;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageAccessor;
import com.zalnoren.mbs.services.rest.pagination.CollectionPageService;
import com.zalnoren.mbs.services.rest.util.BasicUtils;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;
import com.zalnoren.mbs.services.rest.util.context.RequestContextUtils;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.InvalidSyntaxException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that turn accessor failures and bad request input into WebApplicationExceptions
 * with HTTP status and error codes, and convert bean values to maps. Several methods end with
 * "return null" only because the compiler cannot see that the error helper always throws.
 */
public final class ItemsRemoteUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemsRemoteUtils.class);


    private ItemsRemoteUtils() {
    }

    /**
     * Represents the regular expression pattern of the offset query parameter.
     */
    public static final Pattern OFFSET_PATTERN = Pattern.compile("offset:(-?\\d+)");

    /**
     * Represents the regular expression pattern of the limit query parameter.
     */
    public static final Pattern LIMIT_PATTERN = Pattern.compile("limit:(-?\\d+)");

    /**
     * Represents the regular expression pattern of the depth query parameter.
     */
    public static final Pattern DEPTH_PATTERN = Pattern.compile("depth:(-?\\d+)");

    /**
     * Returns the item using the identifier passed as argument and throws a
     * {@link javax.ws.rs.WebApplicationException} if no item with the
     * specified identifier is found in the platform or its identifier is not valid.
     *
     * @param itemsAccessor the accessor
     * @param gatewayID identifier of the gateway that the items are over
     * @param itemID functional item identifier
     * @return the {@link FunctionalItem} instance related to the identifier
     * @throws javax.ws.rs.WebApplicationException
     */
    public static FunctionalItem getItem(ItemsAccessor itemsAccessor, String gatewayID,
            String itemID) throws WebApplicationException {
        // A blank identifier such as "  " is rejected with 400 before the accessor is asked, so a
        // lookup miss is always a 404.
        if (itemID == null || itemID.trim().length() == 0) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50203,
                    "Functional item identifier is missing!", null, null);
        }
        FunctionalItem item = itemsAccessor.getItem(gatewayID, itemID);
        if (item == null) {
            ErrorDescriptionUtils.throwWebApplicationException(404, 50201,
                    "No functional item found with identifier " + itemID, null, null);
        }
        return item;
    }

    /**
     * Returns the main object class associated with a functional item instance and throws a
     * {@link javax.ws.rs.WebApplicationException} if
     * the item does not have an object class.
     *
     * @param item representation of the functional item
     * @return the object class name associated with the item
     * @throws javax.ws.rs.WebApplicationException
     */
    public static String getMainObjectClass(FunctionalItem item)
            throws WebApplicationException {
        List<String> objectClass = item.getObjectClass();
        // An empty object class list is a 400 error; when there are several, the first entry is
        // taken as the main one.
        if (objectClass.size() < 1) {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50240,
                    "Missing functional item object class " + objectClass,
                    "The functional item instance metadata does not contain an object class name!", null);
        }
        return objectClass.get(0);
    }

    /**
     * Returns the property metadata of a property with a specified
     * name and throws a {@link javax.ws.rs.WebApplicationException} if the property metadata
     * for those item is not found in the platform or its name is not valid.
     *
     * @param objectClass the functional item object class
     * @param propertyName name of the property
     * @param itemMetadata the metadata of the item to get this property from
     * @return the property metadata
     * @throws javax.ws.rs.WebApplicationException
     */
    public static PropertyMetadata validateItemPropertyName(String objectClass, String propertyName,
            ItemMetadata itemMetadata) throws WebApplicationException {
        // A blank name gets 400; a null item metadata or a missing properties map is treated like
        // an unknown property and gets 404.
        if (propertyName == null || propertyName.trim().length() == 0) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50211,
                    "Property name is missing!", null, "name");
        }
        // Property lookup is by exact name, with no trimming or case folding.
        Map<String, PropertyMetadata> propertiesMetada = itemMetadata != null ? itemMetadata.getProperties() : null;
        PropertyMetadata propertyMetadata = propertiesMetada != null ? propertiesMetada.get(propertyName) : null;
        if (propertyMetadata == null) {
            ErrorDescriptionUtils.throwWebApplicationException(404,
                    50210,
                    "No functional item property found with name " + propertyName + " for functional item with interface "
                            + objectClass, null, "name");
        }
        return propertyMetadata;
    }

    /**
     * Returns the value of the specified property and throws a
     * {@link javax.ws.rs.WebApplicationException} if that property cannot be retrieved.
     *
     * @param itemsAccessor the accessor
     * @param item representation of the functional item
     * @param propertyName property name
     * @param propertyMetadata the meta data of the property
     * @param failOnUnreadable if this is true then invocation of this method will throw exception if it is impossible to 
     * read the property value. Otherwise the property value will not be read no exception will be thrown as 
     * the property should be returned anyway. In the latter case the returned value of this method will be null.
     * @return the value of the property
     * @throws javax.ws.rs.WebApplicationException
     */
    public static Object getItemProperty(ItemsAccessor itemsAccessor, FunctionalItem item, String propertyName,
            PropertyMetadata propertyMetadata, boolean failOnUnreadable) throws WebApplicationException {
        // The setter and getter presence in the metadata decides readability; the accessor is
        // never called when there is no getter.
        if (propertyMetadata.getGetter() != null) {
            try {
                return itemsAccessor.getItemProperty(item, propertyName, propertyMetadata);
            } catch (IllegalArgumentException iae) {
                // In lenient mode every failure is logged at debug level and the method returns
                // null, so callers cannot tell a null value from an unreadable one.
                if (failOnUnreadable) {
                    ErrorDescriptionUtils.throwWebApplicationException(400,
                            50212,
                            "Cannot get value of property " + propertyName + " for functional item with identifier "
                                    + item.getUID() + " : " + iae.getMessage(),
                            "The property value is invalid and cannot be converted to a serializable type", "value", -1, iae);
                } else {
                    LOGGER.debug("Cannot get value of property " + propertyName + " for functional item with identifier "
                            + item.getUID() + " : " + iae.getMessage()
                            + ". The property value is invalid and cannot be converted to a serializable type", iae);
                }
                return null;
            } catch (IllegalStateException ise) {
                if (failOnUnreadable) {
                    ErrorDescriptionUtils.throwWebApplicationException(500,
                            50202,
                            "Cannot get value of property " + propertyName
                                    + " for functional item with identifier " + item.getUID() + " : " + ise.getMessage(),
                            "The undelying service is unavailable or in an illegal state", null, -1, ise);
                } else {
                    LOGGER.debug("Cannot get value of property " + propertyName + " for functional item with identifier "
                            + item.getUID() + " : " + ise.getMessage()
                            + ". The undelying service is unavailable or in an illegal state", ise);
                }
                return null;
            } catch (InvocationTargetException ite) {
                // The cause of the wrapped exception is reported rather than the reflection
                // wrapper.
                Throwable cause = ite.getCause();
                if (failOnUnreadable) {
                    ErrorDescriptionUtils.throwWebApplicationException(500, 
                            50230,
                            "Cannot get value of property " + propertyName + " for functional item with identifier " + item.getUID() + " due to invocation error : " + cause.getMessage(),
                            null, null, -1, cause);
                } else {
                    LOGGER.debug("Cannot get value of property " + propertyName
                            + " for functional item with identifier " + item.getUID()
                            + " due to invocation error : " + cause.getMessage(), cause);
                }
                return null;
            } catch (SecurityException se) {
                if (failOnUnreadable) {
                    // In strict mode a SecurityException is propagated as is, not mapped to an
                    // HTTP error, so its handling is left to outer layers.
                    throw se;
                } else {
                    LOGGER.debug("Cannot get value of property " + propertyName
                            + " for functional item with identifier " + item.getUID()
                            + " due to insufficient permissions : " + se.getMessage(), se);
                }
                return null;
            }
        }
        // Reached only when the metadata has no getter; strict mode turns that into a 400 error
        // with code 50213.
        if (failOnUnreadable) {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50213,
                    "Cannot get value of property " + propertyName + " for functional item with identifier " + item.getUID(),
                    "The property is not readable based on the property metadata", "value");
        } else {
            LOGGER.debug("Cannot get value of property " + propertyName
                    + " for functional item with identifier " + item.getUID()
                    + ". The property is not readable based on the property metadata");
        }
        return null;
    }

    /**
     * Sets the new value of the specified property and throws a
     * {@link javax.ws.rs.WebApplicationException} if that property cannot be
     * set.
     *
     * @param itemsAccessor the accessor
     * @param item functional item
     * @param propertyName name of the property to set
     * @param propertyValue new value of the property
     * @param propertyMetadata the meta data of the property
     * @throws WebApplicationException
     */
    public static void setItemProperty(ItemsAccessor itemsAccessor, FunctionalItem item, String propertyName,
            Object propertyValue, PropertyMetadata propertyMetadata) throws WebApplicationException {
        // Unlike reading, writing has no lenient mode: every failure, including a missing setter,
        // ends in a WebApplicationException.
        if (propertyMetadata.getSetter() != null) {
            try {
                itemsAccessor.setItemProperty(item, propertyName, propertyMetadata, propertyValue);
            } catch (IllegalArgumentException iae) {
                ErrorDescriptionUtils.throwWebApplicationException(400,
                        50212,
                        "Cannot set value for property " + propertyName + " for functional item with identifier "
                                + item.getUID() + " : " + iae.getMessage(),
                        "The property value is invalid and cannot be converted to the expected Java type", "value", -1, iae);
            } catch (IllegalStateException ise) {
                ErrorDescriptionUtils.throwWebApplicationException(500,
                        50202,
                        "Cannot set value for property " + propertyName + " for functional item with identifier "
                                + item.getUID() + " : " + ise.getMessage(),
                        "The undelying service is unavailable or in an illegal state", null, -1, ise);
            } catch (InvocationTargetException ite) {
                Throwable cause = ite.getCause();
                ErrorDescriptionUtils.throwWebApplicationException(500, 
                        50230,
                        "Cannot set value for property " + propertyName + " for functional item with identifier "
                                + item.getUID() + " : " + cause.getMessage(),
                        null, null, -1, cause);
            }
        }
        else {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50213,
                    "Cannot set value of property " + propertyName + " for functional item with identifier " + item.getUID(),
                    "The property is not writable based on the property metadata", "value");
        }
    }

    /**
     * Returns the metadata of a method with a specified name and throws a
     * {@link javax.ws.rs.WebApplicationException} if the method metadata for those item is
     * not found in the platform or its name is not valid.
     *
     * @param objectClass the functional item object class
     * @param operationName the name of the operation
     * @param itemMetadata the metadata of the item to get this operation from
     * @return the metadata of the operation
     * @throws WebApplicationException
     */
    public static OperationMetadata validateItemOperationName(String objectClass, String operationName,
            ItemMetadata itemMetadata) {
        // Same rules as property validation: blank names give 400, and null metadata or a missing
        // operation gives 404.
        if (operationName == null || operationName.trim().length() == 0) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50221,
                    "Operation name is missing!", null, "name");
        }
        Map<String, OperationMetadata> operationsMetadata =
            itemMetadata != null ? itemMetadata.getOperations() : null;
        OperationMetadata operationMetadata =
            operationsMetadata != null ? operationsMetadata.get(operationName) : null;
        if (operationMetadata == null) {
            ErrorDescriptionUtils.throwWebApplicationException(404,
                    50220,
                    "No functional item operation found with name " + operationName
                    + " for functional item with object class " + objectClass, null, "name");
        }
        return operationMetadata;
    }

    /**
     * Invokes the operation with specified name and throws
     * {@link javax.ws.rs.WebApplicationException} if this operation cannot
     * be executed or operation with the specified functional item is not found.
     *
     * @param itemsAccessor the accessor
     * @param item functional item
     * @param operationName the name of The operation
     * @param arguments the arguments to invoke the operation with
     * @param operationMetadata the meta data of the operation
     * @return the result of the operation
     * @throws WebApplicationException
     */
    public static Object invokeItemOperation(ItemsAccessor itemsAccessor, FunctionalItem item,
            String operationName, List<Object> arguments, OperationMetadata operationMetadata) throws WebApplicationException {
        try {
            // Exceptions other than the three caught here, such as SecurityException, propagate
            // unchanged.
            return itemsAccessor.invokeItemOperation(item, operationName, operationMetadata, arguments);
        } catch (IllegalArgumentException iae) {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50222,
                    "Invalid arguments " + arguments + " for operation " + operationName
                    + " for functional item with identifier " + item.getUID() + " : " + iae.getMessage(),
                    "The arguments values provided in the resource cannot be properly converted to the expected Java types",
                    "arguments", -1, iae);
        } catch (IllegalStateException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(500,
                    50202,
                    "Cannot execute operation " + operationName + " with arguments " + arguments
                            + " for functional item with identifier " + item.getUID() + " : " + ise.getMessage(),
                    "The undelying service is unavailable or in an illegal state", null, -1, ise);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            ErrorDescriptionUtils.throwWebApplicationException(500, 
                    50230,
                    "Cannot execute operation " + operationName + " with arguments " + arguments
                    + " for functional item with identifier " + item.getUID() + " : " + cause.getMessage(), null, null, -1, cause);
        }
        // Reached only if the error helper returns instead of throwing; a successful invocation
        // returns from inside the try.
        return null;
    }

    /**
     * Returns the meta data that describes the specified functional item interface
     * and throws a {@link javax.ws.rs.WebApplicationException} if either an
     * exception has occurred or the metadata is requested to be returned only if
     * the interface can be found and it is not found on the platform.
     *
     * @param itemsAccessor the accessor
     * @param gatewayID the identifier of the FeG Gateway that should be used
     *            for requesting
     * @param objectClass the fully classified interface name of the required functional item
     * @param ignoreNotFound if not found should be ignored or not
     * @return the item metadata or <code>null</code> if it is not found and
     *         the corresponding parameter specifies that this is not an error
     * @throws WebApplicationException
     */
    public static ItemMetadata getItemMetadata(ItemsAccessor itemsAccessor, String gatewayID,
            String objectClass, boolean ignoreNotFound) throws WebApplicationException {
        // Not-found can arise two ways, a ClassNotFoundException or a null result, and
        // ignoreNotFound suppresses both; malformed names and service state errors are always
        // reported.
        ItemMetadata itemMetadata = null;
        try {
            itemMetadata = itemsAccessor.getItemMetadata(gatewayID, objectClass);
        } catch (ClassNotFoundException cnf) {
            // When ignored, execution falls through with null metadata and the method returns
            // null.
            if (!ignoreNotFound) {
                ErrorDescriptionUtils.throwWebApplicationException(404,
                        50241,
                        "Cannot load functional item object class " + objectClass,
                        "Cannot find java class with the provided object class name", null, -1, cnf);
            }
        } catch (IllegalArgumentException iae) {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50240,
                    "Illegal functional item object class name " + objectClass,
                    "The provided object class name is not a valid fully classified java class name", null, -1, iae);
        } catch (IllegalStateException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(500,
                    50002,
                    "Cannot load functional item object class " + objectClass,
                    "The undelying service components are unavailable or in an illegal state", null, -1, ise);
        }
        if (!ignoreNotFound && itemMetadata == null) {
            ErrorDescriptionUtils.throwWebApplicationException(404,
                    50242,
                    "No metadata found for functional item object class " + objectClass, null, null, -1, null);
        }
        return itemMetadata;

    }

    //    ignoreNotFound should ignore only case when the interface or its metadata would not be found
    //    no other error cases should be ignored
    /**
     * Returns the meta data that describe the creation of items that implement
     * the specified functional item interface and throws a
     * {@link javax.ws.rs.WebApplicationException} if either an exception has
     * occurred or the metadata is requested to be returned only if the
     * interface can be found and it is not found on the platform.
     *
     * @param itemsAccessor the accessor
     * @param gatewayID the identifier of the FeG Gateway that should be used
     *            for requesting
     * @param objectClass the fully classified interface name of the required functional item
     * @param ignoreNotFound if not found should be ignored or not
     * @return list of meta data objects that describe the creation of items
     *         that implement the specified functional item interface or <code>null</code>
     *         if it is not found and the corresponding parameter specifies that
     *         this is not an error
     * @throws WebApplicationException
     */
    public static Collection<CreationMetadata> getItemCreationMetadata(ItemsAccessor itemsAccessor,
            String gatewayID, String objectClass, boolean ignoreNotFound) throws WebApplicationException {
        // Follows the same not-found rules as item metadata: only a missing class or a null result
        // is suppressed by ignoreNotFound.
        Collection<CreationMetadata> creationMetadataCollection = null;
        try {
            creationMetadataCollection = itemsAccessor.getItemCreationMetadata(gatewayID, objectClass);
        } catch (ClassNotFoundException cnfe) {
            if (!ignoreNotFound) {
                ErrorDescriptionUtils.throwWebApplicationException(404,
                        50241,
                        "Object class name cannot be found " + objectClass,
                        "The provided object class name cannot be found", null, -1, cnfe);
            }
        } catch (IllegalArgumentException iae) {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50240,
                    "Illegal functional item object class name " + objectClass,
                    "The provided object class name is not a valid fully classified java class name", null, -1, iae);
        } catch (IllegalStateException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(500,
                    50002,
                    "Cannot load functional item object class " + objectClass,
                    "The undelying service components are unavailable or in an illegal state", null, -1, ise);
        }
        if (!ignoreNotFound && creationMetadataCollection == null) {
            ErrorDescriptionUtils.throwWebApplicationException(404,
                    50243,
                    "No creation metadata found for functional item factory object class "
                            + objectClass, null, null);
        }
        return creationMetadataCollection;
    }

    /**
     * Returns the meta data that describe the creation of functional 
     * items created by an item factory (has specified factoryID) that implement
     * the specified functional item interface and throws a
     * {@link javax.ws.rs.WebApplicationException} if either an exception has
     * occurred or the metadata is requested to be returned only if the
     * interface can be found and it is not found on the platform.
     *
     * @param itemsAccessor the accessor
     * @param gatewayID the identifier of the FeG Gateway that should be used
     *            for requesting
     * @param objectClass the fully classified interface name of the required functional item
     * @param factoryID the identifier of the item factory
     * @param ignoreNotFound if not found should be ignored or not
     * @return the creation metadata or <code>null</code> if it is not found and
     *         the corresponding parameter specifies that this is not an error
     * @throws WebApplicationException
     */
    public static CreationMetadata getItemCreationMetadata(ItemsAccessor itemsAccessor,
            String gatewayID, String objectClass, String factoryID, boolean ignoreNotFound) throws WebApplicationException {
        CreationMetadata creationMetadata = null;
        // The factory identifier is checked before anything is looked up, and this check is not
        // relaxed by ignoreNotFound.
        if (factoryID == null || factoryID.trim().isEmpty()) {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50203,
                    "Missing or empty functional item factory identifier", null, null);
        }
        try {
            creationMetadata = itemsAccessor.getItemCreationMetadata(gatewayID, objectClass, factoryID);
        } catch (ClassNotFoundException cnfe) {
            if (!ignoreNotFound) {
                ErrorDescriptionUtils.throwWebApplicationException(404,
                        50241,
                        "Object class name cannot be found " + objectClass,
                        "The provided object class name cannot be found", null, -1, cnfe);
            }
        } catch (IllegalArgumentException iae) {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50240,
                    "Illegal functional item object class name " + objectClass,
                    "The provided object class name is not a valid fully classified java class name", null, -1, iae);
        } catch (IllegalStateException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(500,
                    50002,
                    "Cannot load functional item object class " + objectClass,
                    "The undelying service components are unavailable or in an illegal state", null, -1, ise);
        }
        if (!ignoreNotFound && creationMetadata == null) {
            ErrorDescriptionUtils.throwWebApplicationException( 404,
                    50243,
                    "No creation metadata found for functional item factory object class " + objectClass 
                        + " and factoryID " + factoryID, null, null);
        }
        return creationMetadata;
    }

    /**
     * Returns the meta data that describes the specified bean type and throws a
     * {@link javax.ws.rs.WebApplicationException} if either an exception has occurred or the metadata is
     * requested to be returned only if the class can be found and it is not
     * found on the platform.
     *
     * @param itemsAccessor the accessor
     * @param gatewayID the identifier of the FeG Gateway that should be used
     *            for requesting
     * @param className the fully classified name of the class the bean is associated with
     * @param ignoreNotFound if not found should be ignored or not
     * @return the item metadata or <code>null</code> if it is not found and
     *         the corresponding parameter specifies that this is not an error
     * @throws WebApplicationException
     */
    public static BeanMetadata getBeanMetadata(ItemsAccessor itemsAccessor, String gatewayID, String className,
            boolean ignoreNotFound) throws WebApplicationException {
        // Same not-found handling as item metadata, using the bean specific error codes 50250 to
        // 50252.
        BeanMetadata beanMetadata = null;
        try {
            beanMetadata = itemsAccessor.getBeanMetadata(gatewayID, className);
        } catch (ClassNotFoundException cnf) {
            if (!ignoreNotFound) {
                ErrorDescriptionUtils.throwWebApplicationException(404,
                        50251,
                        "Cannot load bean type class " + className,
                        "Cannot find java class with the provided class name", null, -1, cnf);
            }
        } catch (IllegalArgumentException iae) {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50250,
                    "Illegal bean type name " + className,
                    "The provided bean type name is not a valid fully classified java class name", null, -1, iae);
        } catch (IllegalStateException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(500,
                    50002,
                    "Cannot load bean type class " + className,
                    "The undelying service components are unavailable or in an illegal state", null, -1, ise);
        }
        if (!ignoreNotFound && beanMetadata == null) {
            ErrorDescriptionUtils.throwWebApplicationException(404,
                    50252,
                    "No metadata found for bean type " + className, null, null, -1, null);
        }
        return beanMetadata;
    }

    /**
     * Returns the meta data that describe the creation of custom types with the
     * specified class object and throws a {@link javax.ws.rs.WebApplicationException}
     * if either an exception has occurred or the metadata is requested to be
     * returned only if the class can be found and it is not found on the platform.
     *
     * @param itemsAccessor the accessor
     * @param gatewayID the identifier of the FeG Gateway that should be used
     *            for requesting
     * @param className the fully classified name with which the custom types are associated with
     * @param ignoreNotFound if not found should be ignored or not
     * @return the meta data object that describes the creation of the type
     *         or <code>null</code>
     *         if it is not found and the corresponding parameter specifies that
     *         this is not an error
     * @throws WebApplicationException
     */
    public static CreationMetadata getBeanCreationMetadata(ItemsAccessor itemsAccessor,
            String gatewayID, String className, boolean ignoreNotFound) throws WebApplicationException {
        // Same not-found handling as bean metadata, with code 50253 for a null creation result.
        CreationMetadata beanCreationMetadata = null;
        try {
            beanCreationMetadata = itemsAccessor.getBeanCreationMetadata(gatewayID, className);
        } catch (ClassNotFoundException cnf) {
            if (!ignoreNotFound) {
                ErrorDescriptionUtils.throwWebApplicationException(404,
                        50251,
                        "Cannot load bean type class " + className,
                        "Cannot find java class with the provided class name", null, -1, cnf);
            }
        } catch (IllegalArgumentException iae) {
            ErrorDescriptionUtils.throwWebApplicationException(400,
                    50250,
                    "Illegal bean type class name " + className,
                    "The provided type class name is not a valid fully classified java class name", null, -1, iae);
        } catch (IllegalStateException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(500,
                    50002,
                    "Cannot load bean type class " + className,
                    "The undelying service components are unavailable or in an illegal state", null, -1, ise);
        }
        if (!ignoreNotFound && beanCreationMetadata == null) {
            ErrorDescriptionUtils.throwWebApplicationException(404,
                    50253,
                    "No type creation metadata found for bean type " + className, null, null);
        }
        return beanCreationMetadata;
    }

    /**
     * Returns the value of the depth query parameter is specified in the
     * request and throws a {@link javax.ws.rs.WebApplicationException} if the query parameter
     * has invalid value (not positive number). If not specified in the request,
     * it returns <code>-1</code>
     *
     * @param request the HTTP request
     * @return the value of the parameter or <code>-1</code>
     * @throws WebApplicationException
     */
    public static int getItemReferencesDepth(HttpServletRequest request) throws WebApplicationException {
        // Only an absent parameter yields -1; a present value must parse as an int greater than
        // zero, so "0", "-3" and "abc" all give a 400 error with code 50204.
        String depth = RequestContextUtils.getQueryParameterValue(request, "depth");
        if (depth != null) {
            try {
                // Values outside the int range, e.g. "3000000000", throw NumberFormatException and
                // are reported as not being a number.
                int depthValue = Integer.valueOf(depth);
                if (depthValue <= 0) {
                    ErrorDescriptionUtils.throwWebApplicationException(400,
                            50204,
                            "Depth parameter should be a positive number but was " + depthValue, null, "depth");
                }
                // This is reached only when the value is positive; the error helper above is
                // expected to throw before it.
                return depthValue;
            } catch (NumberFormatException nfe) {
                ErrorDescriptionUtils.throwWebApplicationException(400,
                        50204,
                        "Depth parameter shoul dbe a number but was " + depth, null, "depth", -1, nfe);
            }
        }
        return -1;
    }

    /**
     * Returns the value of the depth query parameter is specified in the
     * request URI and throws a {@link javax.ws.rs.WebApplicationException} if the query parameter
     * has invalid value (not positive number). If not specified in the request,
     * it returns <code>-1</code>
     *
     * @param ui the URI information of the request
     * @return the value of the parameter or <code>-1</code>
     * @throws WebApplicationException
     */
    public static int getItemReferencesDepth(UriInfo ui) throws WebApplicationException {
        // Same rules as the request based variant, but the parameter is read from the URI
        // information.
        String depth = RequestContextUtils.getQueryParameterValue(ui, "depth");
        if (depth != null) {
            try {
                int depthValue = Integer.valueOf(depth);
                if (depthValue <= 0) {
                    ErrorDescriptionUtils.throwWebApplicationException(400,
                            50204,
                            "Depth parameter should be a positive number but was " + depthValue, null, "depth");
                }
                return depthValue;
            } catch (NumberFormatException nfe) {
                ErrorDescriptionUtils.throwWebApplicationException(400,
                        50204,
                        "Depth parameter shoul dbe a number but was " + depth, null, "depth", -1, nfe);
            }
        }
        return -1;
    }

    /**
     * Returns the page accessor for the collection bound to the current session and
     * request URI, registering a new one if none exists yet.
     *
     * @param collection the collection to be paged
     * @param uriBuilder builder of the request URI
     * @param request the HTTP request
     * @param pageService the pagination service
     * @param type the type of the collection elements
     * @return the page accessor
     */
    public static <E> CollectionPageAccessor<E> getCollectionPageAccessor(Collection<E> collection,
            UriBuilder uriBuilder, HttpServletRequest request, CollectionPageService pageService, Class<E> type) {
        // The accessor key joins the session id and the full ASCII request URI, so the same URI
        // with a different query string, or from a different session, gets its own accessor and
        // paging state.
        String accessorID = request.getSession().getId() + "-" + uriBuilder.build(new Object[0]).toASCIIString();
        CollectionPageAccessor<E> pageAccessor = pageService.getCollectionPageAccessor(accessorID, type);
        // An existing accessor for the key is reused and the collection argument is then ignored,
        // so later pages keep the contents captured when the accessor was first registered.
        if (pageAccessor == null) {
            pageAccessor = pageService.addCollectionPageAccessor(collection, request.getSession().getId(), accessorID);
        }
        return pageAccessor;
    }

    /**
     * Returns the requested page and throws a {@link javax.ws.rs.WebApplicationException}
     * if the offset or limit are invalid.
     *
     * @param pageAccessor the page accessor
     * @param offset the page offset
     * @param limit the page size
     * @param type the type of the collection elements
     * @return the page
     * @throws WebApplicationException
     */
    public static <E> CollectionPage<E> getCollectionPage(CollectionPageAccessor<E> pageAccessor, int offset,
            int limit, Class<E> type) throws WebApplicationException {
        try {
            // An IllegalArgumentException from the accessor for offset or limit is reported as a
            // 400 error.
            return pageAccessor.getPage(offset, limit);
        } catch (IllegalArgumentException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50040,
                    "Offset need to be in range and limit has to be a positive number.",
                    "Make sure offset is in range and limit is positive number.", null, -1, e);
            // This return is reached only if the helper call does not throw; the helper is
            // expected to raise the error.
            return null;
        }
    }

    /**
     * Returns the parsed values of the object class query parameter.
     *
     * @param request the HTTP request
     * @param failOnEmptyObjectClass whether a missing or empty parameter is an error
     * @return the object class names
     */
    public static Collection<String> getObjectClassParameter(HttpServletRequest request,
            boolean failOnEmptyObjectClass) {
        try {
            Collection<String> objectClass = BasicUtils.parseSimpleExpression(
                    RequestContextUtils.getQueryParameterValue(request, "objectClass"));
            // When failing is disabled, a null or empty result is returned to the caller as is;
            // otherwise both count as a missing parameter.
            if (!failOnEmptyObjectClass || objectClass != null && !objectClass.isEmpty()) {
                return objectClass;
            }
            ErrorDescriptionUtils.throwWebApplicationException(400, 50240,
                    "The object class query parameter does not contain a valid list of functional item interface names",
                    "Include interfaces query parameter which contains a valid list of functional item interface names",
                    "className");
            return null;
        } catch (InvalidSyntaxException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50240,
                    "The object class query parameter does not contain a valid list of functional item interface names",
                    "Include interfaces query parameter which contains a valid list of functional item interface names",
                    "className");
            return null;
        }
    }

    /**
     * Returns the parsed values of the class name query parameter, which must not be empty.
     *
     * @param request the HTTP request
     * @return the class names
     */
    public static Collection<String> getClassNameParameter(HttpServletRequest request) {
        try {
            Collection<String> classes = BasicUtils.parseSimpleExpression(
                    RequestContextUtils.getQueryParameterValue(request, "className"));
            // Unlike the object class parameter, an empty or null class list is always an error
            // here.
            if (classes != null && !classes.isEmpty()) {
                return classes;
            }
            ErrorDescriptionUtils.throwWebApplicationException(400, 50250,
                    "The classes query parameter is not present or does not contain a valid list of custom type class names",
                    "Include classes query parameter which contains a valid list of custom type class names",
                    "className");
            return null;
        } catch (InvalidSyntaxException e) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50250,
                    "The classes query parameter is not present or does not contain a valid list of custom type class names",
                    "Include classes query parameter which contains a valid list of custom type class names",
                    "className");
            return null;
        }
    }

    /**
     * Returns the representation constraints of the request.
     *
     * @param request the HTTP request
     * @return the representation constraints
     * @throws WebApplicationException
     */
    public static RepresentationConstraints getRepresentationConstraints(HttpServletRequest request)
            throws WebApplicationException {
        try {
            return RepresentationConstraints.get(request);
        } catch (InvalidSyntaxException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50021,
                    "Representation constraints expression has invalid syntax : " + ise.getMessage(), null, null, -1,
                    ise);
            return null;
        }
    }

    /**
     * Returns the representation constraints of the request for the given field.
     *
     * @param request the HTTP request
     * @param field the field name
     * @return the representation constraints
     * @throws WebApplicationException
     */
    public static RepresentationConstraints getRepresentationConstraints(HttpServletRequest request, String field)
            throws WebApplicationException {
        try {
            return RepresentationConstraints.get(request, field);
        } catch (InvalidSyntaxException ise) {
            ErrorDescriptionUtils.throwWebApplicationException(400, 50021,
                    "Representation constraints expression has invalid syntax : " + ise.getMessage(), null, null, -1,
                    ise);
            return null;
        }
    }

    /**
     * Returns the request path relative to the context path, starting with a slash
     * and without a trailing slash.
     *
     * @param request the HTTP request
     * @return the page path
     */
    public static String createPagePath(HttpServletRequest request) {
        // Strips the context path so the result is relative to the web application, e.g. URI
        // "/app/items/" with context "/app" gives "/items/".
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // Drops one trailing slash only: "/items/" becomes "/items", while "/items//" becomes
        // "/items/".
        path = !path.isEmpty() && path.charAt(path.length() - 1) == '/' ? path.substring(0, path.length() - 1) : path;
        // Guarantees a leading slash, so an empty remainder (URI equal to the context path) yields
        // "/".
        path = !path.isEmpty() && path.charAt(0) == '/' ? path : '/' + path;
        return path;
    }

    /**
     * Converts a bean or item value (or an array, collection or map of such values)
     * into its map representation.
     *
     * @param object the value to convert
     * @param typeMetadata the type metadata of the value
     * @param helper the functional item helper
     * @return the map representation
     */
    public static Object toMap(Object object, TypeMetadata typeMetadata, FunctionalItemHelper helper) {
        // Only BEAN and ITEM metadata may be converted; a null metadata or any other type fails
        // immediately with IllegalArgumentException, before the value is inspected.
        if (typeMetadata != null && (typeMetadata.getType() == TypeMetadata.Type.BEAN
                || typeMetadata.getType() == TypeMetadata.Type.ITEM)) {
            // The walk starts with a null visited set; it is created only if a nested bean field
            // is met.
            return containerToMap0(object, typeMetadata, helper, null);
        }
        throw new IllegalArgumentException("Object type is neither BEAN nor ITEM type!");
    }

    /**
     * Unwraps arrays, collections and maps recursively using the same metadata for every element
     * and converts each leaf with toMap0. Null stays null at any depth, and an array of any
     * component type becomes an Object[].
     */
    private static Object containerToMap0(Object object, TypeMetadata metadata, FunctionalItemHelper helper,
            Set<Object> visited) {
        if (object == null) {
            return null;
        }
        if (object.getClass().isArray()) {
            int length = Array.getLength(object);
            // Primitive arrays are boxed element by element through Array.get, so int[] {1, 2}
            // becomes Object[] {1, 2}; those elements then reach toMap0 as if they were beans.
            Object[] result = new Object[length];
            for (int i = 0; i < length; i++) {
                result[i] = containerToMap0(Array.get(object, i), metadata, helper, visited);
            }
            return result;
        }
        if (object instanceof Collection) {
            Collection<?> collection = (Collection<?>) object;
            List<Object> result = new ArrayList<>(collection.size());
            for (Object element : collection) {
                result.add(containerToMap0(element, metadata, helper, visited));
            }
            return result;
        }
        if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) object;
            // Keys are copied unchanged; only values are converted. Load factor 1.0 with the
            // source size avoids rehashing.
            Map<Object, Object> result = new HashMap<>(map.size(), 1.0F);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                result.put(entry.getKey(), containerToMap0(entry.getValue(), metadata, helper, visited));
            }
            return result;
        }
        return toMap0(object, metadata, helper, visited);
    }

    private static Map<String, ?> toMap0(Object object, TypeMetadata metadata, FunctionalItemHelper helper,
            Set<Object> visited) {
        if (metadata.getType() == TypeMetadata.Type.ITEM) {
            // Items are never expanded; only their identifier is emitted, which also stops
            // recursion through item references.
            return Collections.singletonMap("uid", ((FunctionalItem) object).getUID());
        }
        Class<?> clazz = MetadataUtil.getComponentType(metadata);
        // Metadata objects are refused explicitly rather than being walked field by field.
        if (TypeMetadata.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("Map representations of metadata objects are not supported " + object);
        }
        CreationMetadata creationMetadata = helper.getCreationMetadata(clazz);
        // Types without creation metadata, and beans with no fields, fall back to their toString()
        // text under the key "value".
        if (creationMetadata == null) {
            return Collections.singletonMap("value", object.toString());
        }
        Map<String, FieldMetadata> fieldsMetadata = creationMetadata.getFields();
        if (fieldsMetadata != null && !fieldsMetadata.isEmpty()) {
            try {
                // Sized to the field count with load factor 1.0 so the map never rehashes while
                // being filled, e.g. 4 fields give capacity 4.
                Map<String, Object> map = new HashMap<>(fieldsMetadata.size(), 1.0F);
                for (Map.Entry<String, FieldMetadata> entry : fieldsMetadata.entrySet()) {
                    FieldMetadata fieldMetadata = entry.getValue();
                    Method getter = MetadataUtil.getGetter(fieldMetadata);
                    // Fields without a getter are left out of the map instead of appearing with a
                    // null value.
                    if (getter != null) {
                        // Field values of any other type are stored as returned by the getter,
                        // without conversion.
                        Object fieldValue = getter.invoke(object);
                        if (fieldMetadata.getType() == TypeMetadata.Type.BEAN
                                || fieldMetadata.getType() == TypeMetadata.Type.ITEM) {
                            // track the beans on the current path to detect reference loops
                            if (visited == null) {
                                // The set is created lazily on the first nested BEAN or ITEM
                                // field, so flat beans never allocate it; the root is added right
                                // after.
                                visited = new HashSet<>();
                            } else if (visited.contains(object)) {
                                throw new IllegalArgumentException("Loop detected in bean : " + object);
                            }
                            visited.add(object);
                            // The field's own metadata, not the parent's, drives the nested
                            // conversion, so arrays, collections and maps inside a field are
                            // unwrapped against the element type the field declares.
                            fieldValue = containerToMap0(fieldValue, fieldMetadata, helper, visited);
                            // Removing the bean after its subtree is done keeps the set
                            // path-scoped; if an exception escapes here the set is left dirty, but
                            // the whole conversion is then abandoned anyway.
                            visited.remove(object);
                        }
                        map.put(entry.getKey(), fieldValue);
                    }
                }
                return map;
            } catch (IllegalAccessException e) {
                // Reflection access failures are reported as IllegalArgumentException so callers
                // see a single unchecked failure type for unconvertible values.
                throw new IllegalArgumentException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // A SecurityException thrown by a getter is rethrown unwrapped so permission
                // failures are not turned into argument errors; every other getter failure becomes
                // an IllegalArgumentException carrying the original cause.
                if (cause instanceof SecurityException) {
                    throw (SecurityException) cause;
                }
                throw new IllegalArgumentException(cause);
            }
        }
        return Collections.singletonMap("value", object.toString());
    }

}
