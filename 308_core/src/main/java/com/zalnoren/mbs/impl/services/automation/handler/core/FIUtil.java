/*
 * Looks up a functional item's operation or property metadata by name. Metadata the item carries
 * itself is used first; the admin SPI is asked for metadata of the item's class only when the item
 * has none. Both lookups return null instead of throwing when the metadata, its map or the named
 * entry is absent, so callers must check for null.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.util.Map;

public final class FIUtil {

    private FIUtil() {
    }

    /**
     * The SPI is consulted only when the item returns null. Its answer may also be null, and both
     * callers check for that.
     */
    private static ItemMetadata getItemMetadata(FunctionalItem fi, FunctionalItemAdminSpi fiAdminSpi) {
        ItemMetadata itemMetadata = fi.getItemMetadata();
        if (itemMetadata == null) {
            itemMetadata = fiAdminSpi.getItemMetadata(fi.getClass());
        }
        return itemMetadata;
    }

    public static OperationMetadata getOperationMetadata(FunctionalItem fi, String operationName, FunctionalItemAdminSpi fiAdminSpi) {
        ItemMetadata itemMetadata = getItemMetadata(fi, fiAdminSpi);
        if (itemMetadata == null) {
            return null;
        }

        Map<String, OperationMetadata> operations = itemMetadata.getOperations();
        // A null or empty map gives null, which is the same answer as a name that is missing from
        // a non-empty map.
        if (operations == null || operations.isEmpty()) {
            return null;
        }

        OperationMetadata operation = operations.get(operationName);
        return operation;
    }

    public static PropertyMetadata getPropertyMetadata(FunctionalItem fi, String propertyName, FunctionalItemAdminSpi fiAdminSpi) {
        ItemMetadata itemMetadata = getItemMetadata(fi, fiAdminSpi);
        if (itemMetadata == null) {
            return null;
        }

        Map<String, PropertyMetadata> properties = itemMetadata.getProperties();
        // This mirrors the operation lookup: a missing or empty property map is reported as null.
        if (properties == null || properties.isEmpty()) {
            return null;
        }

        PropertyMetadata property = properties.get(propertyName);
        return property;
    }

}
