package com.zalnoren.mbs.services.fim.spi.data;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemSecurityUtil;

import java.util.Collection;

/**
 * Special {@code SecureSet} implementation for wrapping a collection of <code>FunctionalItem</code>.<br/>
 * The permission check is performed for operation <code>GET</code> and for the corresponding FIM scope.
 * 
 * @see SecureSet
 */
public class FunctionalItemSecureSet<E extends FunctionalItem> extends SecureSet<E> {

    /**
     * The collection is copied by SecureSet, so later changes to it are not seen through this set.
     */
    public FunctionalItemSecureSet(Collection<E> c) {
        super(c);
    }

    @Override
    protected boolean checkPermission(E item) {
        try {
            // A thrown SecurityException means the caller lacks GET permission; the item is then
            // hidden instead of the exception propagating.
            FunctionalItemSecurityUtil.checkPermission(item, "GET", null);
        } catch (SecurityException ex) {
            return false;
        }

        return true;
    }
}
