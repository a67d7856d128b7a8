package com.zalnoren.mbs.services.fim.rest.fm.util;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.FunctionalItemPermission;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;
import com.zalnoren.mbs.services.fim.util.TypeConverter;
import com.zalnoren.mbs.services.rest.util.BasicUtils;
import com.zalnoren.mbs.services.rest.util.context.RepresentationConstraints;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functional items accessor maintains the available {@link FunctionalItem} instances and
 * provides methods for accessing them.
 */
public class ItemsAccessor implements ServiceTrackerCustomizer<FunctionalItem, FunctionalItem> {

    /**
     * The whitespace pattern
     */
    private static final Pattern PATTERN_WHITE_SPACE = Pattern.compile("\\s");

    /**
     * The bundle context of this bundle
     */
    private BundleContext context;

    /**
     * The service tracker
     */
    private ServiceTracker<FunctionalItem, FunctionalItem> tracker;

    /**
     * The functional items helper
     */
    private final FunctionalItemHelper helper;
    /**
     * The functional items. Map( key: uid, value: functionalItem).
     */
    private final Map<String, FunctionalItem> items = new HashMap<String, FunctionalItem>();

    /**
     * Map for storing the registration properties of functional items. Map( key: uid, value: properties)
     */
    private final Map<String, Map<String, Object>> itemProperties = new HashMap<String, Map<String, Object>>();

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ItemsAccessor.class);

    /**
     * Creates a new functional items accessor with the specified instance
     * of {@link FunctionalItemHelper} used for internal functionality.
     *
     * @param helper the instance of {@link FunctionalItemHelper} used for internal functionality
     */
    public ItemsAccessor(final FunctionalItemHelper helper) {
        if (helper == null) {
            throw new IllegalArgumentException("FunctionalItemHelper instance is expected");
        }
        this.helper = helper;
    }

    /**
     * Called upon the activation of the accessor.
     *
     * @param context the bundle context of this bundle
     */
    public void activate(final BundleContext context) {
        if (context == null) {
            throw new IllegalArgumentException("BundleContext is expected");
        }
        this.context = context;

        tracker = new ServiceTracker(context, FunctionalItem.class, this);
        tracker.open();
    }

    /**
     * Called upon the activation of the accessor with specified filter.
     *
     * @param context the bundle context of this bundle
     * @param filter filter for the ServiceTracker
     * @throws InvalidSyntaxException It is thrown if the specified filter is not syntactically correct.
     */
    public void activate(final BundleContext context, final String filter) throws InvalidSyntaxException {
        if (context == null) {
            throw new IllegalArgumentException("BundleContext is expected");
        }

        // The filter is parsed before any state is changed, so a syntax error leaves the accessor
        // inactive.
        Filter ldapFilter = context.createFilter(filter);

        this.context = context;

        tracker = new ServiceTracker(context, ldapFilter, this);
        tracker.open();
    }

    /**
     * Called upon the deactivation of the accessor.
     *
     * @param context the bundle context of this bundle
     */
    public void deactivate(final BundleContext context) {
        // Deactivation is keyed on the tracker, so calling it twice or before activation does
        // nothing; the context argument is not used.
        if (tracker != null) {
            tracker.close();
            tracker = null;
            this.context = null;
        }
    }

    /**
     * Gets a {@link FunctionalItem} by its identifier.
     *
     * @param gatewayID the gateway identifier
     * @param itemID the item identifier
     * @return the corresponding item or null if the item with this identifier cannot be found
     * @throws SecurityException if there is a security manager and the caller doesn't have the proper
     *             {@link FunctionalItemPermission} for getting the specified {@link FunctionalItem} object
     */
    public FunctionalItem getItem(String gatewayID, String itemID) {
        // The gateway identifier is not used; every lookup goes to the single local item map.
        return getItem(itemID);
    }

    /**
     * Gets a {@link FunctionalItem} by its identifier.
     *
     * @param itemID the item identifier
     * @return the corresponding item or null if the item with this identifier cannot be found
     * @throws SecurityException if there is a security manager and the caller doesn't have the proper
     *             {@link FunctionalItemPermission} for getting the specified {@link FunctionalItem} object
     */
    public synchronized FunctionalItem getItem(String itemID) {
        final FunctionalItem item = items.get(itemID);
        if (item != null) {
            checkItemGetPermission(item);
        }
        return item;
    }

    /**
     * Gets a {@link FunctionalItem} of the specified type by its identifier.
     *
     * @param itemID the item identifier
     * @param type the item type
     * @return the corresponding item or null if the item with this identifier cannot be found
     * @throws SecurityException if there is a security manager and the caller doesn't have the proper
     *             {@link FunctionalItemPermission} for getting the specified {@link FunctionalItem} object
     * @throws IllegalArgumentException if the item with the specified identifier cannot be cast to the specified type
     */
    public synchronized <T> T getItem(String itemID, final Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("The type given as argument is null!");
        }

        final FunctionalItem item = items.get(itemID);
        if (item != null) {
            checkItemGetPermission(item);
            // A type mismatch is reported as IllegalArgumentException after the permission check,
            // so a caller without GET permission learns nothing about the item's type.
            if (!type.isAssignableFrom(item.getClass())) {
                throw new IllegalArgumentException("Functional item with identifier " + itemID +
                        " cannot be cast to " + type.getName());
            }
            return type.cast(item);
        }
        return null;
    }

    /**
     * Gets a collection of {@link FunctionalItem}s
     *
     * @param filter LDAP-like filter
     * @param name the name part of the {@link FunctionalItem}
     * @param tags the tags of a potentially existing
     *        {@code BasicItem}
     * @param objectClass the list of mandatory implemented interfaces
     * @return the corresponding items or empty Collection if there are no such items
     * @throws InvalidSyntaxException if the specified {@code filter} is not syntactically correct.
     */
    public synchronized Collection<FunctionalItem> getItems(final String filter, final String name,
            final Collection<String> tags, final Collection<String> objectClass) throws InvalidSyntaxException {

        // A null class list is passed on as null, so the filter adds no object class restriction.
        final String[] classes = objectClass == null ? null : objectClass.toArray(new String[objectClass.size()]);

        return filterItems(createFilter(filter, name, tags, classes));
    }

    /**
     * Gets a collection of {@link FunctionalItem}s of the specified type
     *
     * @param filter LDAP-like filter
     * @param name the name part of the {@link FunctionalItem}
     * @param tags the tags of a potentially existing
     *        {@code BasicItem}
     * @param type the item type
     * @return the corresponding items or empty Collection if there are no such items
     * @throws InvalidSyntaxException if the specified {@code filter} is not syntactically correct.
     */
    public synchronized <T> Collection<T> getItems(final String filter, final String name, final Collection<String> tags,
            final Class<T> type) throws InvalidSyntaxException {

        if (type == null) {
            throw new IllegalArgumentException("The type given as argument is null!");
        }

        final String objectClass = type.getName();
        return filterItems(createFilter(filter, name, tags, objectClass), type);
    }

    /**
     * Gets the value of the specified property for the given functional item.
     *
     * @param item the functional item
     * @param propertyName the property name
     * @param propertyMetadata property metadata
     * @return the property value
     * @throws InvocationTargetException if an exception occurs during the getting of property
     * @throws IllegalStateException if there is an exception in the convertion process
     */
    public Object getItemProperty(final FunctionalItem item, final String propertyName,
                                  final PropertyMetadata propertyMetadata) throws InvocationTargetException {
        final FunctionalItemInvoker invoker = helper.getInvoker();
        try {
            final Object value = invoker.getProperty(item, propertyName);
            // Only bean and item values are turned into maps; any other type is returned as the
            // getter gave it.
            return propertyMetadata.getType() != TypeMetadata.Type.BEAN
                    && propertyMetadata.getType() != TypeMetadata.Type.ITEM ? value :
                    invoker.containerToMap(value, propertyMetadata);
        } catch (final InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof IllegalStateException) {
                // An IllegalStateException thrown by the item is unwrapped so the caller sees the
                // conversion error directly rather than a wrapped one.
                throw (IllegalStateException) cause;
            }
            throw ite;
        }
    }

    /**
     * Sets the value of the specified property for the given functional item.
     *
     * @param item the functional item
     * @param propertyName the property name
     * @param propertyMetadata property metadata
     * @param propertyValue the property value
     * @throws InvocationTargetException if an exception occurs during the setting of property
     * @throws IllegalArgumentException if an exception occurs during the setting of property
     * @throws IllegalStateException if there is an exception in the convertion process
     */
    public void setItemProperty(final FunctionalItem item, final String propertyName,
                                final PropertyMetadata propertyMetadata, final Object propertyValue)
            throws InvocationTargetException {

        FunctionalItemInvoker invoker = helper.getInvoker();
        TypeConverter converter = helper.getConverter();
        try {
            // The value is converted to the property's declared type before the setter is invoked,
            // so conversion errors come up before the item is touched.
            invoker.setProperty(item, propertyName, converter.convertToPropertyType(propertyMetadata, propertyValue));
        } catch (final InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) cause;
            }
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw ite;
        }
    }

    /**
     * Invokes the specified operation for the given functional item.
     *
     * @param item the functional item
     * @param operationName the operation name
     * @param operationMetadata operation metadata
     * @param arguments the operation arguments for the invoked operation
     * @return the result of the operation invocation
     * @throws InvocationTargetException if an exception occurs during the invoking of operation
     * @throws IllegalArgumentException if an exception occurs during the invoking of operation
     * @throws IllegalStateException if there is an exception in the convertion process
     */
    public Object invokeItemOperation(final FunctionalItem item, final String operationName,
                                      final OperationMetadata operationMetadata, final List<Object> arguments)
            throws InvocationTargetException {

        final FunctionalItemInvoker invoker = helper.getInvoker();
        try {
            // Arguments are converted before the call and the result after it; an
            // IllegalArgumentException or IllegalStateException from the operation is unwrapped
            // below.
            return convertOperationResult(item, invoker.invokeOperation(item, operationName,
                    convertOperationArguments(item, arguments, operationMetadata)), operationMetadata);
        } catch (final InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)cause;
            }
            if (cause instanceof IllegalStateException) {
                throw (IllegalStateException) cause;
            }
            throw ite;
        }
    }

    /**
     * Calculates the functional items references from the specified functional item
     * by analyzing its properties.
     *
     * @param item the functional item
     * @param depth the calculation depth
     * @return the list of calculated references
     */
    public Collection<FunctionalItem> getItemReferences(final FunctionalItem item, final int depth) {
        // The start item is cached first so that a cycle leading back to it stops there, and it is
        // removed afterwards so that it is never reported as its own reference.
        final Map<String, FunctionalItem> cache = new HashMap<String, FunctionalItem>();
        cache.put(item.getUID(), item);
        accumulateItemReferences(item, depth, cache);
        cache.remove(item.getUID());
        // The returned collection is a live view of the local map, which nothing else holds, so
        // later changes to the tracked items do not affect it.
        return cache.values();
    }

    /**
     * Gets the metadata for the particular functional item.
     *
     * @param gatewayID the id of the gateway  to which items belong
     * @param objectClass the java class name of the functional item for which metadata is returned.
     * @return the metadata for the specified functional item.
     * @throws ClassNotFoundException if the specified class  is missing
     */
    public ItemMetadata getItemMetadata(final String gatewayID, String objectClass) throws ClassNotFoundException {
        validateClassName(objectClass);

        return helper.getItemMetadata(helper.findClass(objectClass));
    }

    /**
     * Gets the list of {@link CreationMetadata} by java class name of the created functional items.
     *
     * @param gatewayID the id of the gateway  to which items belong
     * @param objectClass the java class name of the functional item for which {@link CreationMetadata}s are returned.
     * @return the {@link CreationMetadata}s for the available factories which create the specified functional item.
     * @throws ClassNotFoundException if the specified class cannot be found.
     */
    public Collection<CreationMetadata> getItemCreationMetadata(final String gatewayID, String objectClass)
            throws ClassNotFoundException {
        validateClassName(objectClass);

        // first try to obtain the CreationMetadata(s) using the functional item factories
        Collection<CreationMetadata> creationMetadataList = new LinkedList<CreationMetadata>();
        try {
            // The class name is escaped because it is placed inside a filter value; a backslash,
            // asterisk or parenthesis would otherwise change the filter. For example "a*b" becomes
            // "a\*b".
            String initialFilter = "(supportedClasses=" + escapeFilterValue(objectClass) + ')';
            String filter = BasicUtils.constructFilter(initialFilter, null, null,
                    new String[]{FunctionalItemFactory.class.getName()});

            final Collection<FunctionalItemFactory> functionalItemCollection =
                    getItems(filter, null, null, FunctionalItemFactory.class);
            for (FunctionalItemFactory factory : functionalItemCollection) {
                CreationMetadata creationMetadata = factory.getCreationMetadata(objectClass);
                creationMetadataList.add(creationMetadata);
            }
        } catch (InvalidSyntaxException e) {
            // an invalid filter leaves the list empty
        }

        // Factories found by the filter are preferred; the class lookup below runs only when none
        // matched.
        if (!creationMetadataList.isEmpty()) {
            return creationMetadataList;
        }

        // no CreationMetadata was found, so check that the item class can be found
        helper.findClass(objectClass);
        return null;
    }

    /**
     * Obtains the item creation metadata for the specified item class and factory id.
     *
     * @param gatewayID the id of the gateway  to which items belong
     * @param objectClass the class name of the item which will be created
     * @param factoryID (optional) the id of the factory used for creating the item
     * @return the creation metadata
     * @throws ClassNotFoundException if the specified class cannot be found
     */
    public CreationMetadata getItemCreationMetadata(final String gatewayID, String objectClass, String factoryID)
            throws ClassNotFoundException {
        validateClassName(objectClass);

        // An unknown or null factory identifier, or an item of another type, does not return null
        // quietly here: a mismatched type throws IllegalArgumentException.
        FunctionalItemFactory functionalItemFactory = getItem(factoryID, FunctionalItemFactory.class);
        if (functionalItemFactory != null) {
            return functionalItemFactory.getCreationMetadata(objectClass);
        }

        // no CreationMetadata was found, so check that the item class can be found
        helper.findClass(objectClass);
        return null;
    }

    /**
     * Gets the metadata for the particular bean class.
     * Throws exception when an invalid bean class name is specified.
     *
     * @param gatewayID the id of the gateway  to which items belong
     * @param className the java class name of the bean class for which metadata is returned.
     * @return the metadata for the specified bean class.
     * @throws ClassNotFoundException if the specified class cannot be found.
     */
    public BeanMetadata getBeanMetadata(final String gatewayID, final String className) throws ClassNotFoundException {
        validateClassName(className);
        return helper.getBeanMetadata(helper.findClass(className));
    }

    /**
     * Gets the {@link CreationMetadata} by java class name of the created bean.
     *
     * @param gatewayID the id of the gateway  to which items belong
     * @param className
     *        the java class name of the created bean
     * @return the creation metadata for the specified bean class
     * @throws ClassNotFoundException if the specified class cannot be found.
     * @throws IllegalArgumentException if a valid {@link CreationMetadata} for the specified object class cannot be created
     * @throws IllegalStateException if the specified object class instance cannot be created using its default constructor
     */
    public CreationMetadata getBeanCreationMetadata(final String gatewayID, final String className)
            throws ClassNotFoundException, IllegalArgumentException, IllegalStateException {

        validateClassName(className);
        return helper.getCreationMetadata(helper.findClass(className));
    }

    @Override
    public synchronized FunctionalItem addingService(ServiceReference<FunctionalItem> reference) {
        // The service is fetched through the context, and the item's UID becomes the key in both
        // maps; a second service with the same UID replaces the first, and removing either later
        // drops the entry for both.
        final FunctionalItem item = context.getService(reference);
        final String itemID = item.getUID();
        final Map<String, Object> registrationProperties = extractProperties(reference);
        items.put(itemID, item);
        itemProperties.put(itemID, registrationProperties);
        return item;
    }

    @Override
    public synchronized void modifiedService(ServiceReference<FunctionalItem> reference, FunctionalItem item) {
        // Only the registration properties are refreshed, since the tracked item object for a
        // reference stays the same; the UID is still read from the item.
        final String itemID = item.getUID();
        final Map<String, Object> registrationProperties = extractProperties(reference);
        itemProperties.put(itemID, registrationProperties);
    }

    @Override
    public synchronized void removedService(ServiceReference<FunctionalItem> reference, FunctionalItem item) {
        final String itemID = item.getUID();
        // Both maps are cleared together so the filtering methods never find properties without a
        // matching item.
        items.remove(itemID);
        itemProperties.remove(itemID);
    }

    /**
     * Creates a filter
     *
     * @param filter LDAP-like filter
     * @param name the name part of the {@link FunctionalItem}
     * @param tags the tags of a potentially existing
     *        {@code BasicItem}
     * @param objectClass the list of mandatory implemented interfaces
     * @return the filter, {@code null} if the {@code name},
     *         {@code tags} and {@code objectClass} are {@code null}
     * @throws InvalidSyntaxException if the specified {@code filter} is not syntactically correct.
     */
    private Filter createFilter(String filter, final String name,
            final Collection<String> tags, final String... objectClass) throws InvalidSyntaxException {

        filter = BasicUtils.constructFilter(filter, name, tags, objectClass);

        // A null filter means there is no restriction at all, so every item is returned and no
        // active context is needed.
        if (filter == null) {
            return null;
        }
        // The context is read into a local once because deactivate may set the field to null at
        // any time.
        BundleContext filterContext = context;
        if (filterContext == null) {
            throw new IllegalStateException("The ItemsAccessor is not active");
        }
        return filterContext.createFilter(filter);
    }

    /**
     * Escapes the characters with special meaning in an LDAP filter value.
     *
     * @param value the value to escape
     * @return the escaped value
     */
    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // These four characters are the ones with special meaning inside an LDAP filter value;
            // every other character is copied unchanged.
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * Returns filtered functional items
     *
     * @param filter the given filter or {@code null} if no filtering is requested
     * @return the collection of functional items
     */
    private Collection<FunctionalItem> filterItems(final Filter filter) {

        Collection<FunctionalItem> result = new LinkedList<FunctionalItem>();

        // Iteration runs over the registration properties rather than the items, because the
        // filter matches those properties; both maps are written under the same lock with the same
        // keys, so the lookup below finds the item.
        for (Map.Entry<String, Map<String, Object>> registrationProperties :
                itemProperties.entrySet()) {
            if (filter == null || filter.matches(registrationProperties.getValue())) {
                FunctionalItem item = items.get(registrationProperties.getKey());
                // Items the caller may not GET are silently left out here, whereas a lookup by
                // identifier throws instead.
                if (hasItemGetPermission(item)) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Returns filtered functional items casted to the given type
     *
     * @param filter the given filter
     * @param type the type of the functional items
     * @return the collection of filtered functional items
     */
    private <T> Collection<T> filterItems(final Filter filter, final Class<T> type) {
        Collection<T> result = new LinkedList<T>();

        for (Map.Entry<String, Map<String, Object>> registrationProperties : itemProperties.entrySet()) {
            if (filter == null || filter.matches(registrationProperties.getValue())) {
                FunctionalItem item = items.get(registrationProperties.getKey());
                // The type test comes first so the permission check, which may build a permission
                // object and consult the security manager, runs only for items that would be
                // returned.
                if (type.isAssignableFrom(item.getClass()) && hasItemGetPermission(item)) {
                    result.add(type.cast(item));
                }
            }
        }

        return result;
    }

    /**
     * Extracts registration properties
     *
     * @param reference the reference to the extracted service
     * @return the map
     */
    private static Map<String, Object> extractProperties(final ServiceReference<?> reference) {
        final String[] propertyKeys = reference.getPropertyKeys();

        // A Hashtable rejects null keys and values, so a property whose value is null would throw
        // here.
        final Map<String, Object> registrationProperties = new Hashtable<String, Object>(
                propertyKeys.length);
        for (String propertyKey : propertyKeys) {
            Object propertyValue = reference.getProperty(propertyKey);

            // The "uid" value is also stored under "id" so that filters written against either key
            // match; the original "uid" entry is still kept.
            if ("uid".equals(propertyKey)) {
                registrationProperties.put("id", propertyValue);
            }

            registrationProperties.put(propertyKey, propertyValue);
        }

        return registrationProperties;
    }

    /**
     * Checks the {@link FunctionalItemPermission} "GET" permission of the
     * specified functional item and if there is a security manager and the caller
     * doesn't have the proper permission an exception is thrown
     *
     * @param item the functional item
     * @throws SecurityException if there is a security manager and the caller
     *         doesn't have the proper {@link FunctionalItemPermission} for getting the
     *         specified {@link FunctionalItem} object
     */
    private static void checkItemGetPermission(FunctionalItem item) throws SecurityException {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            securityManager.checkPermission(new FunctionalItemPermission(item, "GET"));
        }
    }

    /**
     * Checks if the current caller has the {@link FunctionalItemPermission} "GET"
     * permission for the specified item. True is returned when there is no security manager or
     * permission is granted, otherwise false is returned.
     *
     * @param item the functional item
     * @return true if the current caller has the permission, otherwise false
     */
    private static boolean hasItemGetPermission(FunctionalItem item) {
        SecurityManager securityManager = System.getSecurityManager();
        if (securityManager != null) {
            try {
                securityManager.checkPermission(new FunctionalItemPermission(item, "GET"));
            } catch (SecurityException se) {
                return false;
            }
        }

        return true;
    }

    /**
     * Converts operation arguments to match the operation argument types or null if there are no arguments
     *
     * @param item the functional item
     * @param arguments the operation arguments for the invoked operation
     * @param operationMetadata the operation metadata
     * @return the array of converted operation arguments
     * @throws IllegalStateException if there is an exception in the convertion process
     * @throws IllegalArgumentException if there is no bean property editor found
     */
    private Object[] convertOperationArguments(FunctionalItem item, List<Object> arguments,
            OperationMetadata operationMetadata) {
        if (arguments == null) {
            return null;
        }
        final int argumentsCount = validateOperationArgumentsCount(arguments, operationMetadata);
        // When no arguments are expected, null is passed to the invoker rather than an empty
        // array.
        if (argumentsCount == 0) {
            return null;
        }

        return helper.getConverter().convertToOperationParameterTypes(operationMetadata, arguments);
    }

    /**
     * Validates the operation arguments count
     *
     * @param arguments the operation arguments for the specified operation
     * @param operationMetadata the operation metadata
     * @return the count of the operation arguments
     * @throws IllegalArgumentException if the operation arguments count doesn't
     *             match the specified operation parameters count
     */
    private static int validateOperationArgumentsCount(List<Object> arguments,
            OperationMetadata operationMetadata) {
        List<TypeMetadata> parametersMetadata = operationMetadata.getParametersMetadata();
        // A null list or null parameter metadata counts as zero, so a call with no arguments
        // matches a parameterless operation.
        int argumentsCount = arguments == null ? 0 : arguments.size();
        int parametersCount = parametersMetadata == null ? 0 : parametersMetadata.size();
        if (argumentsCount != parametersCount) {
            throw new IllegalArgumentException("Incorrect number of operation arguments given "
                    + argumentsCount + " but expected " + parametersCount);
        }
        return argumentsCount;
    }

    /**
     * Converts the operation result to suitable format or returns the result without modification
     * if special processing is not required. The result can be a bean, collection of beans
     * or functional item.
     *
     * @param item the functional item which operation was invoked
     * @param result the operation result
     * @param operationMetadata the operation metadata
     * @return converted result or the original value if no conversion is required
     * @throws IllegalStateException if there is an exception in the convertion process
     */
    private Object convertOperationResult(final FunctionalItem item, final Object result,
                                          final OperationMetadata operationMetadata) throws InvocationTargetException {
        if (result == null) {
            return null;
        }

        // A CreationMetadata result is wrapped as a creation metadata resource for the item's main
        // object class, before the return type metadata is consulted.
        if (result instanceof CreationMetadata) {
            String objectClass = ItemsRemoteUtils.getMainObjectClass(item);

            CreationMetadata creationMetadata = (CreationMetadata)result;
            return ItemMetadataResourceFactory.getItemCreationMetadataResource(this, null, objectClass, creationMetadata,
                    RepresentationConstraints.EMPTY, null);
        }

        TypeMetadata returnTypeMetadata = operationMetadata.getReturnMetadata();
        // With no return metadata the result is returned unchanged.
        return returnTypeMetadata == null || returnTypeMetadata.getType() != TypeMetadata.Type.BEAN &&
                returnTypeMetadata.getType() != TypeMetadata.Type.ITEM ? result :
                helper.getInvoker().containerToMap(result, returnTypeMetadata);
    }

    /**
     * Calculates recursively the functional items references from the specified functional item
     * by analyzing its properties.
     *
     * @param item the functional item
     * @param depth the calculation depth, 0 value stops the calculation, negative values indicate no limits
     * @param cache the list of calculated references
     */
    private void accumulateItemReferences(final FunctionalItem item, final int depth,
                                          final Map<String, FunctionalItem> cache) {
        // Depth counts down by one per item hop only, so collections, maps and arrays inside a
        // property do not use up depth; a negative depth never reaches zero and walks the whole
        // reachable graph, with the cache as the only stop.
        if (depth == 0) {
            return;
        }

        final ItemMetadata itemMetadata = item.getItemMetadata();
        final Map<String, PropertyMetadata> propertiesMetadata = itemMetadata != null ?
                itemMetadata.getProperties() : Collections.EMPTY_MAP;
        if (!propertiesMetadata.isEmpty()) {
            for (Map.Entry<String, PropertyMetadata> propertyMetadataEntry : propertiesMetadata.entrySet()) {
                final String propertyName = propertyMetadataEntry.getKey();
                final PropertyMetadata propertyMetadata = propertyMetadataEntry.getValue();
                // Only item-typed properties that have a getter can hold references; write-only
                // properties are skipped.
                if (propertyMetadata.getType() == TypeMetadata.Type.ITEM && propertyMetadata.getGetter() != null) {
                    try {
                        final Object propertyValue = helper.getInvoker().getProperty(item, propertyName);
                        processItemProperty(propertyValue, depth, cache);
                    } catch (Exception e) {
                        LOGGER.debug("Error while getting references for functional item with identifier "
                                + item.getUID() + " using property " + propertyName, e);
                    }
                }
            }
        }
    }

    /**
     * Processes the specified functional item property
     *
     * @param propertyValue the property value
     * @param depth the calculation depth
     * @param cache the list of calculated references
     */
    @SuppressWarnings("unchecked")
    private void processItemProperty(final Object propertyValue, final int depth,
                                     final Map<String, FunctionalItem> cache) {
        if (propertyValue == null) {
            return;
        }

        final Class<?> propertyValueType = propertyValue.getClass();
        if (FunctionalItem.class.isAssignableFrom(propertyValueType)) {
            final FunctionalItem propertyItem = (FunctionalItem)propertyValue;
            // An item already in the cache is neither added again nor walked again, which keeps
            // cyclic references from recursing forever and means each item appears once in the
            // result.
            if (!cache.containsKey(propertyItem.getUID())) {
                cache.put(propertyItem.getUID(), propertyItem);
                // Only a step into another item lowers the depth, so a depth of 1 yields just the
                // directly referenced items.
                accumulateItemReferences(propertyItem, depth - 1, cache);
            }
        } else if (Collection.class.isAssignableFrom(propertyValueType)) {
            Collection<Object> propertyCollection = (Collection<Object>)propertyValue;
            for (Object propertyCollectionElement : propertyCollection) {
                processItemProperty(propertyCollectionElement, depth, cache);
            }
        } else if (Map.class.isAssignableFrom(propertyValueType)) {
            Map<String, Object> propertyMap = (Map<String, Object>)propertyValue;
            for (Object propertyMapValue : propertyMap.values()) {
                processItemProperty(propertyMapValue, depth, cache);
            }
        } else if (propertyValueType.isArray()) {
            for (int i = 0; i < Array.getLength(propertyValue); i++) {
                processItemProperty(Array.get(propertyValue, i), depth, cache);
            }
        }
    }

    /**
     * Validates the specified class name.
     *
     * @param className the class name which will be validated
     */
    private static void validateClassName(final String className) {
        // Any whitespace character anywhere in the name rejects it before any class lookup is
        // tried.
        Matcher matcher = PATTERN_WHITE_SPACE.matcher(className);
        if (matcher.find()) {
            throw new IllegalArgumentException("Invalid class name: " + className);
        }
    }
}
