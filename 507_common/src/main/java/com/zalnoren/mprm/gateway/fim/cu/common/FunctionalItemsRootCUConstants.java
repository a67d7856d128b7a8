/*
 * Names the root CU of functional items; its type is the base type with ".root" appended.
 */
package com.zalnoren.mprm.gateway.fim.cu.common;

public interface FunctionalItemsRootCUConstants {

    String CU_TYPE = FunctionalItemCUConstants.SUPER_CU_TYPE + ".root";
    
    String CU_ID = "Functional Items";
}
