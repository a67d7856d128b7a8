package com.zalnoren.mbs.services.fim.jsonrpc;

import com.zalnoren.mbs.services.remote.json.RemoteServiceException;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This service extends the Functional Item Management Service to allow access of
 * functional items and their services through the JSON remote services. The interface
 * provides methods for retrieving and working with Functional Items, designated by
 * their uid property. Each Functional Item has a set of objectClass,
 * properties and operations. These entities are used by the retrieving the Item, within
 * the FunctionalItem Interface(see {@link com.zalnoren.mbs.services.fim.FunctionalItem}). The metadata for these FI
 * is also available (through methods: {@link #getItemsCreationMetadata(String, String[])}({@link #getItemsMetadata(String[], boolean)})).
 *
 * @see com.zalnoren.mbs.services.fim.FunctionalItem
 * @see com.zalnoren.mbs.impl.services.fim.jsonrpc.data.FunctionalItemInstance
 * @see com.zalnoren.mbs.impl.services.fim.jsonrpc.data.FunctionalItemSet
 * @see com.zalnoren.mbs.impl.services.fim.jsonrpc.data.FunctionalItemInfo
 * @see com.zalnoren.mbs.impl.services.fim.jsonrpc.data.FunctionalItemMetadata
 * @see com.zalnoren.mbs.impl.services.fim.jsonrpc.data.GenericMetaDataSet
 * @see com.zalnoren.mbs.impl.services.fim.jsonrpc.data.GenericMetaData
 * @see com.zalnoren.mbs.impl.services.fim.jsonrpc.data.TypeMetaData
 */
@ProviderType
public interface FunctionalItemRemoteService
{
    /**
     * Provides the UIDs(universal identifiers) of the active functional items.
     *
     * @return The active functional items identifiers
     */
    String[] getFunctionalItemUIDs(String filterString) throws RemoteServiceException;

    /**
     * Provides data (UID, properties, objectClass) for the active functional items(filtered in accordance
     * with the filter parameter) and all of the related items.
     * The filterString parameter is used for filtering the active items that will be returned.
     *
     * @param filterString The filterString to filter the active items
     * @return A map containing all the functional items, referenced by the result in addition.
     * @see #getFunctionalItemUIDs(String)
     */
    Map<String, Object> getFunctionalItemsByFilter(String filterString, int options) throws RemoteServiceException;

    /**
     * Provides data (UID, properties, objectClass) for the active functional items and all the related items.
     *
     * @param uids Array with fim instances' object uids
     * @return Array with object ad function item uids as keys and values.
     */
    Map<String, Object> getFunctionalItems(String[] uids, int options) throws RemoteServiceException;

    /**
     * Provides data (UID, properties, objectClass) for an functional item and all the related items.
     *
     * @param uid The universal identifier of the requested item
     * @return A map containing the Functional item and other related FI.
     */
    Map<String, Object> getFunctionalItem(String uid, int options) throws RemoteServiceException;

    /**
     * Retrieves the property given its name for that component.
     *
     * @param itemUid the item uid
     * @param property name of the property to get
     * @return the property's value
     */
    Object getProperty(String itemUid, String property) throws RemoteServiceException;

    /**
     * Accepts new value for the property as Object.
     *
     * @param itemUid the item uid
     * @param property the property name
     * @param newValue new value for the property
     */
    void setProperty(String itemUid, String property, Object newValue) throws RemoteServiceException;

    /**
     * Invokes the operation on the FI with the specified itemUID and providing the data(data in the form of a list). If
     * the operation must return result it will be returned to the caller.
     *
     * @param itemUid the item uid
     * @param operation name of the operation
     * @param data the materials for the operation
     * @return Object, the result if the operation(can be null if nothing is returned)
     */
    Object invokeOperation(String itemUid, String operation, List<?> data) throws RemoteServiceException;

    /**
     * Provides creation metadata array of specified item type.
     *
     * @param factoryUID      the uid of the factory to retrieve the metadata for
     * @param objectClasses an array of object class interface
     * @return an array of the creation metadata of the specified object class
     */
    Map<String, Map<String, ?>[]> getItemsCreationMetadata(String factoryUID, String[] objectClasses) throws RemoteServiceException;

    /**
     * Provides metadata array of specified item type.
     *
     * @param objectClasses an array of object class interface
     * @param includeHidden if true the hidden items will also be returned
     * @return an array of the metadata of the specified object class
     */
    Map<String, Map<String, ?>[]> getItemsMetadata(String[] objectClasses, boolean includeHidden) throws RemoteServiceException;

    /**
     * Returns by specified class names the bean creation metadata which contains information such as
     * normal or base bean construction requirements, field metadata
     *
     * @param classNames an array of object class interface
     * @param onlyWritable if true skips creation of metadata for non writable fields
     * @return an array of the creation metadata of the specified object class
     */
    Map<String, Map<String, ?>[]> getBeansCreationMetadata(String[] classNames, boolean onlyWritable) throws RemoteServiceException;

    /**
     * Provides metadata for specified array of bean classes.
     *
     * @param classNames an array of object class interface
     * @param allowNotSerializable if true also returns metadata for not serializable bean fields
     * @return an array of the metadata of the specified classes
     */
    Map<String, Map<String, ?>[]> getBeansMetadata(String[] classNames, boolean allowNotSerializable) throws RemoteServiceException;
}
