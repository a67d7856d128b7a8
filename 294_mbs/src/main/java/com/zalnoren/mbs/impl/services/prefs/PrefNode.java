/*
 * Concrete preference node that keeps a parent link and stores its children in the inherited
 * Hashtable. A new node takes its parent's sync mode and loads from the store when asked to or
 * when syncing. flush and flush0 walk the subtree depth-first: removed nodes are deleted from the
 * store and from their parent's table, and the rest are stored. sync runs the same walk and then
 * puts the node into sync mode.
 */
package com.zalnoren.mbs.impl.services.prefs;

import java.util.Enumeration;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

final class PrefNode extends AbstractPrefNode {

    protected final PrefNode parent;

    public PrefNode(PrefNode parent, String name, String[] path,
        boolean loadChildren) {
        super(parent, name, path);

        //setup the parent
        this.parent = parent;

        // A child of a syncing node syncs too; otherwise the node starts unsaved and is marked
        // modified, so the next flush writes it.
        if(parent != null) {
            super.sync = ((AbstractPrefNode) parent).sync;
        }

        if(loadChildren || super.sync) {
            super.store.load(this, true);
        } else {
            super.modified = true;
        }
    }

    @Override
    public Preferences parent() {
        assertState();
        return parent;
    }

    @Override
    public Preferences node(String pathName) {
        return node(pathName, true);
    }

    @Override
    public void flush() throws BackingStoreException {
        // A removed node is deleted from storage and unlinked from its parent, then assertState
        // throws IllegalStateException, so the caller still gets an error after the deletion.
        if(removed) {
            super.store.removeNode(this);
            if(parent != null) {
                parent.children.remove(super.name);
            }

            assertState();
        }

        //if there are children do same to them
        if(super.children != null) {
            for(Enumeration e = super.children.elements(); e.hasMoreElements();) {
                PrefNode child = (PrefNode) e.nextElement();
                child.flush0();
            }
        }

        //at last flush myself if we are not removed
        store();
    }

    void flush0() throws BackingStoreException {
        if(removed) {
            super.store.removeNode(this);
            // flush0 is called only on entries of a parent's children table, so parent is set
            // here; the subtree of a removed child is not visited.
            parent.children.remove(super.name);
        } else {
            if(super.children != null) {
                for(Enumeration e = super.children.elements(); e.hasMoreElements();) {
                    PrefNode child = (PrefNode) e.nextElement();
                    child.flush0();
                }
            }

            //at last flush myself if we are not removed
            store();
        }
    }

    /**
     * Sync recursively all children and handle the remove state properly.
     */
    @Override
    public void sync() throws BackingStoreException {
        assertState();

        if(super.children != null) {
            for(Enumeration e = super.children.elements(); e.hasMoreElements();) {
                PrefNode child = (PrefNode) e.nextElement();

                // Removed children are flushed rather than synced, because sync asserts state and
                // would throw; the flush() call below walks the children once more before sync is
                // switched on.
                if(child.removed) {
                    child.flush0();
                } else {
                    child.sync();
                }
            }
        }

        flush();
        super.sync = true;
    }

    @Override
    protected AbstractPrefNode createNode(AbstractPrefNode parent, String name,
        String[] nameArr, boolean loadChildren) throws IllegalArgumentException {
        return new PrefNode((PrefNode) parent, name, nameArr, loadChildren);
    }

    @Override
    protected void addChild(String key, AbstractPrefNode node) {
        super.children.put(key, node);
    }

    @Override
    protected AbstractPrefNode getChild(String name) {
        return (AbstractPrefNode) super.children.get(name);
    }
}
