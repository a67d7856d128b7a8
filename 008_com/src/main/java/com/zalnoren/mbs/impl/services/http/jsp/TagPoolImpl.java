/*
 * Keeps one AccessedObjectPool per tag class in a Hashtable so tag instances can be reused. get
 * finds or creates the pool for a class and takes an object from it, release hands an instance
 * back to the pool of its exact runtime class, and clear empties every pool. Pools are created
 * under a lock on the table, and once it holds maxTagClasses pools the least used ones are removed
 * first.
 */
package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.mbs.impl.services.http.HttpActivator;
import com.zalnoren.mbs.services.http.jsp.JspTagPool;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pool.ObjectPool;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Pools tag instances per tag class. When the number of pooled tag classes
 * reaches its limit, the least used pools are dropped.
 *
 */
public class TagPoolImpl implements JspTagPool {
    /**
     * Read in the constructor from framework properties (defaults 20 and 5); being static, each
     * new instance overwrites them for all instances.
     */
    private static int maxTagClasses, maxObjects;
    private Hashtable pools;

    public TagPoolImpl() {
        maxTagClasses = PropertyUtils.getInteger(HttpActivator.bc, "mbs.http.tag.classes", 20);
        maxObjects = PropertyUtils.getInteger(HttpActivator.bc, "mbs.http.tag.objects",5);
        pools = new Hashtable(maxTagClasses, 1f);
    }

    public Object get(Class c) {
        AccessedObjectPool op = (AccessedObjectPool) pools.get(c);

        if (op == null) {
            // The first lookup is unlocked for the common hit; rechecking under the lock stops two
            // threads from both creating a pool for one class.
            synchronized (pools) {
                op = (AccessedObjectPool) pools.get(c);
                if (op == null) {
                    if (pools.size() >= maxTagClasses) {
                        removeLeastUsedTag();
                    }

                    op = new AccessedObjectPool(c, maxObjects, 2, 1);
                    pools.put(c, op);
                }
            }
        }

        return op.getObject();
    }

    // Drops the least recently accessed pool and the least often accessed pool.
    private void removeLeastUsedTag() {
        Enumeration e = pools.keys();
        long minTime = 0;
        int minCount = 0;

        Object cTime = null, cCount = null;
        while (e.hasMoreElements()) {
            Object cl = e.nextElement();
            AccessedObjectPool op = (AccessedObjectPool) pools.get(cl);
            // A zero minimum means not yet set. E.g. A(lastAccess 100, count 3) and B(200, 1) give
            // cTime A and cCount B, so both go; if one pool holds both minimums, only it is
            // removed.
            if (op.lastAccess < minTime || minTime == 0) {
                minTime = op.lastAccess;
                cTime = cl;
            }
            if (op.accessCount < minCount || minCount == 0) {
                minCount = op.accessCount;
                cCount = cl;
            }
        }

        AccessedObjectPool op = null;
        op = (AccessedObjectPool) pools.remove(cCount);
        if (op != null)
            ((ObjectPool) op).clear();

        if (cTime != cCount) {
            op = (AccessedObjectPool) pools.remove(cTime);
            if (op != null)
                ((ObjectPool) op).clear();
        }
    }

    public void release(Object t) {
        AccessedObjectPool op = (AccessedObjectPool) pools.get(t.getClass());

        // If this class's pool was evicted, the instance is simply not pooled.
        if (op != null) {
            ((ObjectPool) op).releaseObject(t);
        }
    }

    public void clear() {
        for (Enumeration e = pools.elements(); e.hasMoreElements();) {
            ((AccessedObjectPool) e.nextElement()).clear();
        }

        pools.clear();
        // With the table set to null, get and release must not follow clear.
        pools = null;
    }
}
