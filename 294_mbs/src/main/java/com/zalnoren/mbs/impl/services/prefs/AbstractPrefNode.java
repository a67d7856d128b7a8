/*
 * Base class for a tree of preference nodes. Each node keeps its key/value pairs and child table
 * in memory and hands persistence to a shared PrefNodeImpl store. The typed put methods box or
 * Base64-encode values into one Hashtable through _put, which marks the node modified and passes
 * real changes to an event manager created lazily. The typed getters read back the stored object,
 * convert it and fall back to the default. The sync flag chooses between writing to the store at
 * once and setting modified for a later store() call. Subclasses supply child-table access, node
 * creation, sync, flush, node and parent.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.services.prefs.PreferencesNodeEventManager;
import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public abstract class AbstractPrefNode implements Preferences {
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    //root names and absolute paths
    protected final String absolutePath;

    /**
     * Last path segment of the node; the constructor makes it "" for the root and a non-empty name
     * without '/' for every other node.
     */
    protected final String name;

    //root node
    protected final AbstractPrefNode root;

    //path segments from the root to this node
    protected final String[] nameArr;

    //removed state
    protected boolean removed;

    //persistence
    protected boolean modified;

    //must be synced
    protected boolean sync;

    /**
     * Listeners passed to the event manager on property changes.
     */
    protected final Vector listeners = new Vector(5);

    //persistency support
    protected final PrefNodeImpl store;

    //properties and children
    protected Hashtable props;

    //children by name
    protected Hashtable children;

    /**
     * @param parent
     *          parent node, null for the root
     * @param name
     *          name that specify this node
     * @param nameArr
     *          absolute path as a array of names
     */
    protected AbstractPrefNode(AbstractPrefNode parent, String name,
        String[] nameArr) {

        // With no parent the node is the root: its name must be "", its path is "/" and it is its
        // own root.
        if(parent == null) {
            //root node name must be ""
            if(name.length() != 0) {
                throw new IllegalArgumentException(NLS.fmt("Ivalid node name: root name \"{0}\" must be \"\"", name));
            }

            absolutePath = "/";
            root = this;
        } else {
            // A child name is a single segment: "a/b" is rejected here and "" by the next check.
            if(name.indexOf('/') != -1) {
                throw new IllegalArgumentException(NLS.fmt("Node name \"{0}' contains illegal slash character(s)!", name));
            }

            if(name.length() == 0) {
                throw new IllegalArgumentException("Invalid node name: empty string");
            }

            root = parent.root;
            // A child of the root gets "/b" rather than "//b"; a deeper child appends to its
            // parent's path, e.g. parent "/a" and name "b" give "/a/b".
            absolutePath = parent == root ? '/' + name : (parent.absolutePath + '/' + name);
        }

        this.name = name;
        this.nameArr = nameArr;

        // The store is read from PreferencesActivator once per node and kept for the node's
        // lifetime.
        this.store = PreferencesActivator.prefNodeImpl;
    }

    @Override
    public void remove(String key) {
        assertKey(key);

        if(props != null) {
            props.remove(key);
        }

        // In sync mode the key is deleted from storage at once and a failure is only logged, so
        // the in-memory removal stays; otherwise modified defers the write to store().
        if(sync) {
            try {
                remove0(this, key);
            } catch (BackingStoreException bse) {
                PreferencesActivator.log.error(NLS.fmt("[Prefs][PrefNode] Fail to remove key {0} in node {1} from storage", key, name), bse);
            }
        } else {
            modified = true;
        }
    }

    @Override
    public void clear() throws BackingStoreException {
        assertState();

        if(props != null) {
            props.clear();
        }

        // Unlike remove, a storage failure here reaches the caller as BackingStoreException, after
        // props has already been cleared.
        if(sync) {
            removeProps(this);
        } else {
            modified = true;
        }
    }

    @Override
    public final void put(String key, String value) {
        _put(key, value);
    }

    @Override
    public final void putInt(String key, int value) {
        // Values keep their boxed type in props, so getInt can return an Integer directly;
        // replacing it with the String "5" counts as a change in _put.
        assertKey(key);
        _put(key, new Integer(value));
    }

    @Override
    public final void putLong(String key, long value) {
        assertKey(key);
        _put(key, new Long(value));
    }

    @Override
    public final void putFloat(String key, float value) {
        assertKey(key);
        _put(key, new Float(value));
    }

    @Override
    public final void putDouble(String key, double value) {
        assertKey(key);
        _put(key, new Double(value));
    }

    @Override
    public final void putBoolean(String key, boolean value) {
        // The key checks for this value happen inside _put.
        _put(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public final void putByteArray(String key, byte[] value) {
        assertKey(key);

        // Non-empty arrays are stored Base64-encoded and getByteArray decodes them again; an empty
        // array is stored as is and comes back without decoding.
        _put(key, value.length > 0 ? Base64.encode(value) : value);
    }

    @Override
    public final String get(String key, String def) {
        Object o = _get(key);

        // A stored byte array becomes a String of its raw bytes in the platform charset, with no
        // Base64 decoding; any other object uses toString, e.g. Integer 5 gives "5".
        if(o instanceof byte [] ) {
            try {
                return new String((byte[]) o);
            } catch (Throwable t) {
                return def;
            }
        } else if(o != null) {
            return o.toString();
        } else {
            return def;
        }
    }

    @Override
    public final int getInt(String key, int def) {
        Object o = _get(key);

        if(o instanceof Integer) {
            return ((Integer) o).intValue();
        } else if(o != null) {
            try {
                return Integer.parseInt(o.toString());
            } catch (NumberFormatException nfe) {
                PreferencesActivator.log.error(NLS.fmt("[Prefs][PrefNode] Can't convert {0} to requested number type.", o), nfe);
                return def;
            }
        } else {
            return def;
        }
    }

    @Override
    public final long getLong(String key, long def) {
        Object o = _get(key);

        // Same conversion as getInt but with Long.parseLong; a stored Double 2.0 has the text
        // "2.0", which fails to parse and yields def.
        if(o instanceof Long) {
            return ((Long) o).longValue();
        } else if(o != null) {
            try {
                return Long.parseLong(o.toString());
            } catch (NumberFormatException nfe) {
                PreferencesActivator.log.error(NLS.fmt("[Prefs][PrefNode] Can't convert {0} to requested number type.", o), nfe);
                return def;
            }
        } else {
            return def;
        }
    }

    @Override
    public final float getFloat(String key, float def) {
        Object o = _get(key);

        // Float.valueOf accepts decimal text, so a stored Integer 3 (text "3") gives 3.0f.
        if(o instanceof Float) {
            return ((Float) o).floatValue();
        } else if(o != null) {
            try {
                return Float.valueOf(o.toString()).floatValue();
            } catch (NumberFormatException nfe) {
                PreferencesActivator.log.error(NLS.fmt("[Prefs][PrefNode] Can't convert {0} to requested number type.", o), nfe);
                return def;
            }
        } else {
            return def;
        }
    }

    @Override
    public final double getDouble(String key, double def) {
        Object o = _get(key);

        // Conversion works as in getFloat, with double precision.
        if(o instanceof Double) {
            return ((Double) o).doubleValue();
        } else if(o != null) {
            try {
                return Double.valueOf(o.toString()).doubleValue();
            } catch (NumberFormatException nfe) {
                PreferencesActivator.log.error(NLS.fmt("[Prefs][PrefNode] Can't convert {0} to requested number type.", o), nfe);
                return def;
            }
        } else {
            return def;
        }
    }

    @Override
    public final boolean getBoolean(String key, boolean def) {
        Object o = _get(key);

        // Only Boolean and String values are read. A String is parsed by Boolean, which gives true
        // just for "true" in any case, so "yes" gives false rather than def. Other types, such as
        // Integer, return def.
        if(o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        } else if(o != null && o instanceof String) {
            return new Boolean((String) o).booleanValue();
        } else {
            return def;
        }
    }

    @Override
    public final byte[] getByteArray(String key, byte[] def)  {
        Object o = _get(key);
        byte[] bytes = null;

        // Stored arrays and the text of other values both go through Base64.decode, and any decode
        // failure returns def.
        if(o instanceof byte []) {
            bytes = (byte[]) o;
        } else if(o != null) {
            String tempS = o.toString();
            bytes = tempS.length() > 0 ? tempS.getBytes() : EMPTY_BYTE_ARRAY;
        }

        if(bytes != null) {
            try {
                return bytes.length > 0 ? Base64.decode(bytes) : bytes;
            } catch (Exception e) {
                return def;
            }
        } else {
            return def;
        }
    }

    //---- Final Methods ----
    @Override
    public final String name() {
        return name;
    }

    @Override
    public final String absolutePath() {
        return absolutePath;
    }

    /**
     * Array of all keys assigned to some value in this node.
     */
    @Override
    public final String[] keys() throws BackingStoreException {
        assertState();

        // In sync mode store.keys is called for this node before props is read; its return value
        // is not used here.
        if(sync) {
            loadKeys(this);
        }

        if(props == null) {
            return EMPTY_STRING_ARRAY;
        }

        // The array is sized from props.size() before the enumeration runs, because toStringArray
        // writes one slot per key.
        return toStringArray(props.keys(), new String[props.size()]);
    }

    @Override
    public final String[] childrenNames() throws BackingStoreException {
        assertState();

        Vector v = null;

        // When modified, children still in the table but marked removed are filtered out while the
        // table's lock is held; otherwise every key in the table is returned without filtering.
        if(modified) {
            if(children == null) {
                return EMPTY_STRING_ARRAY;
            }

            synchronized(children) {
                int size;

                if((size = children.size()) == 0) {
                    return EMPTY_STRING_ARRAY;
                }

                v = new Vector(size);

                for(Enumeration e = children.keys(); e.hasMoreElements();) {
                    AbstractPrefNode child = getChild((String) e.nextElement());
                    if(!child.removed) {
                        v.addElement(child.name());
                    }
                }
            }

            return toStringArray(v);
        } else {
            if(children == null) {
                return EMPTY_STRING_ARRAY;
            }

            return toStringArray(children.keys(), new String[children.size()]);
        }
    }

    @Override
    public final boolean nodeExists(String pathName) throws BackingStoreException {
        //--- CHECKS ----
        if(pathName == null) return false;
        //check if it's valid name
        assertName(pathName);
        // On a removed node only the empty path may be asked about, and it answers false; any
        // other path makes assertState throw IllegalStateException.
        if(removed) {
            if(pathName.length() == 0) {
                return false;
            } else {
                assertState();
            }
        }

        //---- CHECKS ----
        if(pathName.length() != 0 && !pathName.equals(absolutePath)) {
            String[] parsedPath = PrefNodeImpl.parsePath(pathName);

            // An empty path or this node's own absolute path always exists. Any other path is
            // checked against the in-memory tree only: an absolute path walks from the root, a
            // relative one from this node. For "/a/b" the root needs a live child "a" and that
            // child a live child "b"; a missing table, a missing child or a removed child gives
            // false.
            AbstractPrefNode tmpNode = pathName.charAt(0) == '/' ? root : this;

            for(int i = 0; i < parsedPath.length; i++) {
                String nextChild = parsedPath[i];

                if(tmpNode.children == null || (tmpNode = tmpNode.getChild(nextChild)) == null || tmpNode.removed) {
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    @Override
    public final void removeNode() throws BackingStoreException {
        assertState();

        // removed is set before descending, so calling again on this node throws, and each child
        // not yet removed is removed recursively. In sync mode the store drops the node now;
        // otherwise the deletion waits for flush.
        removed = true;

        if(children != null) {
            for(Enumeration e = children.keys(); e.hasMoreElements();) {
                AbstractPrefNode temp = getChild((String) e.nextElement());
                if(!temp.removed) {
                    temp.removeNode();
                }
            }
        }

        if(sync) {
            store.removeNode(this);
        } else {
            modified = true;
        }
    }

    @Override
    public final String toString() {
        String path = "";

        // Built from nameArr rather than absolutePath: segments ["a","b"] give "PrefNode:/a/b",
        // and an empty array gives "PrefNode:".
        for(int i = 0; i < nameArr.length; i++) {
            path += '/' + nameArr[i];
        }

        return "PrefNode:" + path;
    }

    /**
     *
     * @param pathName
     * @param loadChildren
     * @return
     */
    final Preferences node(String pathName, boolean loadChildren) {
        // Marks this node modified even when the path already exists, then lets the store find or
        // create the target in memory. A target in sync mode is synced at once; a
        // BackingStoreException from that sync is ignored and the node is still returned.
        assertState();
        assertName(pathName);

        modified = true;

        AbstractPrefNode pref = store.retrieveFromMemory(this, pathName, loadChildren);
        try {
            if(pref.sync) {
                ((Preferences) pref).sync();
            }
        } catch (BackingStoreException bse) {
        }

        return pref;
    }

    /**
     * Assertion state of this node, throws {@link IllegalStateException} if node
     * is removed.
     */
    final void assertState() {
        if(removed){
            throw new IllegalStateException("Node has been removed.");
        }
    }

    /**
     *
     * @param key
     */
    final void assertKey(String key) {
        assertState();

        if(key == null) {
            throw new NullPointerException("Key is null");
        }
    }

    /**
     * modified is cleared only after store.store returns, so a failed write leaves the node marked
     * for the next attempt. An unmodified node still reports a missing database by throwing when
     * PrefNodeImpl.db is null.
     */
    final void store() throws BackingStoreException {
        if(modified) {
            store.store(this);
            modified = false;
        } else if(PrefNodeImpl.db == null) {
            throw new BackingStoreException("DB unavailable");
        }
    }

    static final String[] EMPTY_STRING_ARRAY = {};

    /**
     *
     * @param e
     * @param arr
     */
    static final String[] toStringArray(Enumeration e, String[] arr) {

        // Fills arr from index 0. arr must be at least as long as the enumeration or an
        // ArrayIndexOutOfBoundsException is thrown; any extra slots stay null.
        for(int i = 0; e.hasMoreElements(); i++) {
            arr[i] = (String) e.nextElement();
        }

        return arr;
    }

    /**
     *
     * @param v
     * @return
     */
    static final String[] toStringArray(Vector v) {
        int size = 0;

        // A null or empty vector gives the shared empty array, so callers must not write into the
        // result.
        if(null != v && 0 != (size = v.size())) {
            String[] ret = new String[size];
            v.copyInto(ret);
            return ret;
        }

        return EMPTY_STRING_ARRAY;
    }

    //====INTERNAL/EXTERNAL METHODS=========
    /**
     *
     * @param name
     * @throws IllegalArgumentException
     */
    static final void assertName(String name) throws IllegalArgumentException {
        // Names of length 0 or 1, including "/" and "a", pass unchecked. Longer names may not end
        // with '/', so "a/" fails, and a doubled slash such as "a//b" fails too.
        if(name.length() <= 1) {
            return;
        }

        if(name.charAt(name.length() - 1) == '/') {
            //root can be only name
            throw new IllegalArgumentException("Non-root names can not end with slash!");
        }

        if(name.indexOf("//") > 0) {
            throw new IllegalArgumentException(NLS.fmt("Node name \"{0}' contains illegal slash character(s)!", name));
        }
    }

    /**
     *
     * @param key
     * @param value
     */
    private final void _put(String key, Object value) {
        assertKey(key);

        if(value == null) {
            throw new NullPointerException("Value is null");
        }

        // props is created on the first write; until then the getters and keys treat the node as
        // having no values.
        if(props == null) {
            props = new Hashtable(5);
        }

        Object oldValue = props.put(key, value);

        //fire only if the value changed
        if(oldValue == null || !value.equals(oldValue)) {
            // Equal values neither mark the node modified nor fire an event, so putInt("k", 5)
            // twice fires once. equals also compares types, so Integer 5 replacing "5" counts as a
            // change.
            modified = true;
            firePrefNodeEvent(value, oldValue, key);
        }
    }

    /**
     *
     * @param key
     * @return
     */
    private final Object _get(String key) {
        assertKey(key);
        return props == null ? null : props.get(key);
    }

    //---------------------------------------------------------
    /**
     *
     * @param node
     * @param key
     * @throws BackingStoreException
     */
    private final void remove0(AbstractPrefNode node, String key) throws BackingStoreException {
        store.removeProp(node, key);
    }

    /**
     *
     * @param node
     * @throws BackingStoreException
     */
    private final void removeProps(AbstractPrefNode node) throws BackingStoreException {
        store.clearProps(this);
    }

    /**
     *
     * @param node
     * @throws BackingStoreException
     */
    private final void loadKeys(AbstractPrefNode node) throws BackingStoreException {
        store.keys(node);
    }

    //-------------------------------------------------
    protected abstract AbstractPrefNode createNode(AbstractPrefNode parent, String name, String[] path, boolean loadChildren) throws IllegalArgumentException;

    protected abstract void addChild(String key, AbstractPrefNode node);

    /**
     * Callers here check that children is non-null before calling, and treat a null result as a
     * missing child.
     */
    protected abstract AbstractPrefNode getChild(String name);

    //-------------------------------------------------
    /**
     *
     * @throws BackingStoreException
     */
    public abstract void sync() throws BackingStoreException;

    //-------------------------------------------------
    /**
     *
     * @throws BackingStoreException
     */
    public abstract void flush() throws BackingStoreException;

    /**
     *
     * @param pathName
     * @return
     */
    public abstract Preferences node(String pathName);

    /**
     *
     * @return
     */
    public abstract Preferences parent();

    //====Listeners manager====================
    Object prefMan; //com.zalnoren.mbs.services.prefs.PreferencesNodeEventManager
    /**
     * Until this is true no event manager is created and changes fire nothing; the first change
     * after it becomes true builds the manager.
     */
    boolean addedListener = false;

    //the event manager is created lazily on the first event after a listener was added
    boolean firstTime = true;

    /**
     * firstTime is cleared before the reflective lookup, so a failed instantiation is logged once
     * and never retried. prefMan then stays null and later events are dropped.
     */
    private final void init() {
        firstTime = false;
        try {
            prefMan = Class.forName("com.zalnoren.mbs.listener.PreferencesNodeEventManagerImpl").newInstance();
        } catch (Throwable t) {
            PreferencesActivator.log.error("Error while getting instance of com.zalnoren.mbs.listener.PreferencesNodeEventManagerImpl!", t);
        }
    }

    /**
     *
     * @param newValue
     * @param oldValue
     * @param key
     */
    private final void firePrefNodeEvent(Object newValue, Object oldValue, String key) {
        // Once the manager exists, each change passes the listeners vector, this node, both values
        // and the key to addEvent. Anything the manager throws is logged, so it never reaches the
        // caller of put.
        if(firstTime && addedListener) {
            init();
        }

        if(!firstTime && null != prefMan) {
            try {
                ((PreferencesNodeEventManager) prefMan).addEvent(listeners, this, newValue, oldValue, key);
            } catch (Throwable t) { //we should avoid to delegate unchecked exception if there are any
                PreferencesActivator.log.error("Error sending event to Preference Event Manager!", t);
            }
        }
    }
}
