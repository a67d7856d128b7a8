/*
 * Describes one unit prefix, such as kilo with symbol k, reusing the symbol and name storage of
 * AbstractUnitInfo.
 */
package com.zalnoren.mbs.impl.services.units.web.items;

import com.zalnoren.mbs.services.units.web.items.PrefixInfo;

/**
 * Immutable implementation of {@link PrefixInfo}.
 *
 */
class PrefixInfoImpl extends AbstractUnitInfo implements PrefixInfo {

    PrefixInfoImpl(String symbol, String name) {
        super(symbol, name);
    }
    
}
