/*
 * Guava predicate that accepts a channel catalog when its channel type bytes have the same content
 * as any array in the given collection.
 */
package com.welvera.easy.services.catalog.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.services.catalog.ChannelCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ChannelCatalogByIdPredicate implements Predicate<ChannelCatalog> {

    private Collection<byte[]> channelTypes;

    public ChannelCatalogByIdPredicate(Collection<byte[]> channelTypes) {

        // Copies the collection so later changes to the caller's collection do not affect
        // matching, though the byte arrays themselves are still shared.
        this.channelTypes = new ArrayList<byte[]>(channelTypes);
    }

    @Override
    public boolean apply(ChannelCatalog input) {
        for(byte[] array : channelTypes) {
            // Arrays.equals compares contents rather than array identity, and it treats two null
            // arrays as equal.
            if(Arrays.equals(array, input.getChannelType())) {
                return true;
            }
        }
        return false;
    }

}
