/*
 * Gives each subclass an exclusive-operation key equal to its fully qualified class name.
 */
package com.welvera.txa100.easy.installation;

public abstract class AbstractExclusiveProductOperation {
    public String getExclusiveOperationKey(){
        // Instances of one subclass share a key, and different subclasses get different keys.
        return this.getClass().getName();
    }
}
