/*
 * Holds the action name for creation requests on functional item factories.
 */
package com.zalnoren.mprm.gateway.fim.cu.common;

public interface FunctionalItemFactoryCUConstants {
    
    String ACTION_CREATE = "create";    

}
