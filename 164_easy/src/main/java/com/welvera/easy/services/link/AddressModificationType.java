/*
 * Six constant address modification kinds, with no fields or behaviour of their own.
 */
package com.welvera.easy.services.link;

public enum AddressModificationType {
    KEEP,
    
    REMOVE,
    
    CHANGE,
    
    ADD,
    
    KEEP_UNUSED,
    
    RECYCLE
}
