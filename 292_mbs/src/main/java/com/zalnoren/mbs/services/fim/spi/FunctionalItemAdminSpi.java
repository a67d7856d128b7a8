package com.zalnoren.mbs.services.fim.spi;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The interface of the operations required by the Functional Item
 * implementation framework in order to store and load attributes of a
 * Functional Item.
 *
 */
@ProviderType
public interface FunctionalItemAdminSpi extends FunctionalItemHelper {

    /**
     * Stores the specified property value for a specified Functional Item
     * instance to external (persistent) storage. The way and format in which
     * the data is stored is implementation-specific.
     * 
     * @param <T> the property type
     * 
     * @param bundleId - the bundle identifier of the bundle which publishes the
     *            Functional item service
     * @param item - the target Functional Item
     * @param property - the property to store
     * @param value - the value of the property to store
     * @throws IOException - when there is an I/O error to store the property
     */
    <T> void storeProperty(String bundleId, FunctionalItem item, String property,
            T value) throws IOException;

    /**
     * Loads the specified property value for a specified Functional Item
     * instance from external (persistent) storage.
     * 
     * @param <T> the property type
     * 
     * @param uid - the uid of the item instance
     * @param property - the property to load
     * @param classLoader - the classloader of the requested item
     * @return the loaded property value
     * @throws IOException - when there is an I/O error to load the property
     */
    <T> T loadProperty(String uid, String property, ClassLoader classLoader) throws IOException;

    /**
     * Removes the specified property value for a specified Functional Item
     * instance from external (persistent) storage.
     * 
     * @param uid - the uid of the item instance
     * @param property - the property to delete
     * @throws IOException - when there is an I/O error to delete the property
     */
    void deleteProperty(String uid, String property) throws IOException;
    
    /**
     * Removes all property values for a specified Functional Item instance from
     * external (persistent) storage.
     * 
     * @param uid - the uid of the item instance
     * @throws IOException - when there is an I/O error to delete the item data
     */
    void clearData(String uid) throws IOException;
}
