/*
 * Callback contract through which FunctionalItemAdmin reports each tracked item appearing or
 * disappearing, with its object class.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import com.zalnoren.mbs.services.fim.FunctionalItem;

public interface FunctionalItemListener {
    
    void functionalItemAdded(String objectClass, FunctionalItem functionalItem);
    
    void functionalItemRemoved(String objectClass, FunctionalItem functionalItem);

}
