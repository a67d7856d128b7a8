package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.services.fim.FunctionalItem;

/**
 * The classes that implement FunctionalItem internally extend this class.
 */

public abstract class ImplementFunctionalItemImpl extends FunctionalItemImpl implements FunctionalItem {

}
