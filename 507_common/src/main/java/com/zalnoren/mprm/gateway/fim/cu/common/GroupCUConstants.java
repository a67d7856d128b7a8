/*
 * Type, root identity, action names and keys for functional item group CUs.
 */
package com.zalnoren.mprm.gateway.fim.cu.common;

public interface GroupCUConstants {
    
    String CU_TYPE = "mprm.osgi.fim.group";    
    
    /**
     * Yields "mprm.osgi.fim.group.root", because CU_TYPE is spelled out here rather than built
     * from the base functional item type.
     */
    String ROOT_CU_TYPE = CU_TYPE + ".root";
    
    String ROOT_CU_ID = "Functional Item Groups";
    
    String SV_PROPERTIES = "attributes";
    
    String SV_DISPLAY_NAME = ".displayName";
    
    String ACTION_CREATE_CHILD_GROUP = "createChildGroup";
    
    String ACTION_ADD_ITEM = "addItem";
    
    String ACTION_REMOVE_ITEM = "removeItem";
    
    String CONSTRUCTOR_ID = "$create.";
}
