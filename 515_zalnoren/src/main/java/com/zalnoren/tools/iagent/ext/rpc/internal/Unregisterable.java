/*
 * A single method, unregister, for objects that can be withdrawn.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

public interface Unregisterable {
    
    void unregister();
}
