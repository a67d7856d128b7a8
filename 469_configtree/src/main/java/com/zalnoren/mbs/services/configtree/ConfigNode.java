package com.zalnoren.mbs.services.configtree;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * ConfigNode is an implementation of the composite pattern. It takes its place in the ConfigTree
 * and represents the elementary part of the configuration tree.
 * 
 * A node has a name, a map of properties and an ordered map of named child nodes. The
 * {@link #addChild(ConfigNode)} and {@link #setProperty(String, Object)} methods do not allow
 * the same name to be used both as a child node name and as a property key.
 */
@Deprecated
public class ConfigNode implements Cloneable {

    /**
     * The string used in place of a null value.
     */
    public static final String NULL = "null";

    /**
     * Map holding all children for this Node, keyed by child name.
     */
    private Map children;

    /**
     * Own this node name.
     */
    private String name;

    /**
     * A map of content of this node.
     */
    private Map<String, Object> props;

    /**
     * Constructs the ConfigNode object and assigns default values of its members:
     * "name" - null and "children" - null.
     */
    public ConfigNode() {
    }

    /**
     * Constructs the ConfigNode object which reflects the input parameter name and sets it to
     * this objects name.
     * @param name The value withs which to initialize the node name.
     */
    public ConfigNode(String name) {
        // setName rejects null, so this constructor never yields a node without a name. The
        // no-argument constructor does.
        setName(name);
    }

    /**
     * Gets the count of the first level child nodes (entries) of this node in the tree.
     * If this node doesn't have any child nodes the method returns 0.
     * @return Count of this node first level children.
     */
    public synchronized int getChildrenCount() {
        // With no children map yet, the node counts as having zero children.
        return children != null ? children.size() : 0;
    }

    /**
     * Return <code>true</code> if a specified string matches name of any node's first
     * level child.
     * Otherwise <code>false</code>.
     *
     * @param pName This node's children name to be looked for.
     * @return <code>true</code> if a specified string matches name of any node's first
     * level child. Otherwise <code>false</code>.
     */
    public synchronized boolean hasChild(String pName) {
        if(children == null) {
            return false;
        }

        return children.containsKey(pName);
    }

    /**
     * Returns ConfigNode's child with the specified name. If no node with the given key is found,
     * the result will be null.
     * @param pName The name of the desired child.
     * @return The found child node or null.
     */
    public synchronized ConfigNode getChild(String pName) {
        if(children == null) {
            return null;
        }

        // Children are only ever stored as ConfigNode, so this cast holds for any name found.
        ConfigNode result = (ConfigNode)children.get(pName);
            return result;
    }

    /**
     * Adds to the end of this node's children list the ConfigNode object if it is not
     * already in the list.
     * @param child The child node to be added to this ConfigNode object.
     * @throws IllegalArgumentException If argument passed is null or without name or the name is
     * already used as a child node name or a property key.
     *
     */
    public synchronized void addChild(ConfigNode child) {
        if (child == null) {
            throw new IllegalArgumentException("Can not add NULL child!");
        }

        String childName = child.getName();
        if (childName == null) {
            throw new IllegalArgumentException("Can not add child without name!");
        }

        // Both maps are checked so a child name can never match an existing property key.
        // replaceChild does not make the property check.
        if (hasChild(childName) || hasProperty(childName)) {
            throw new IllegalArgumentException("Can not add the child. Duplicate child or property name: " + childName);
        }

        createChildrenIfNeeded();
        children.put(childName, child);
    }


    /**
     * This method replaces an existing child in the children collection with the provided one.
     * If there is no such child the provided one is added. Null children and children without
     * name are ignored.
     * @param child Node to be used for replacement.
     */
    public synchronized void replaceChild(ConfigNode child) {
        if(child == null) {
            return;
        }

        String childName = child.getName();
        if(childName == null) {
            return;
        }

        // An existing child with the same name is overwritten in place, and an absent one is
        // appended.
        createChildrenIfNeeded();
        children.put(childName, child);
    }

    /**
     * Removes a child from this node. If the specified node is not present as a direct child of
     * this node nothing will happen.
     * @param child The child node object instance to drop.
     */
    public void removeChild(ConfigNode child) {
        if(child == null) {
            return ;
        }

        String childName = child.getName();
        if(childName == null) {
            return ;
        }

        // Removal goes by name only, so a different instance that has the same name is removed
        // too.
        removeChild(childName);
    }

    /**
     * Removes a child node with the specified name from this node.If the specified node is not
     * present as a direct child of this node nothing will happen.
     * @param childName The name of the child node to be removed.
     */
    public synchronized void removeChild(String childName) {
        if (children != null) {
            children.remove(childName);
        }
    }

    /**
     * Returns all children nodes if any;<code>Empty Enumeration</code> if no children;
     * @return First level children nodes;
     */
    public synchronized Enumeration getChildren() {
        if (children == null) {
            return EMPTY_ENUMERATION;
        }
        return Collections.enumeration(children.values());
    }

    /**
     * Returns all children nodes as a Collection. If there are not any children, an empty
     * collection is returned.
     */
    public synchronized Collection children() {
        // A non-empty result is a live view of the internal map, and changes made to the node
        // later show through it. With no children, an immutable empty list is returned.
        return children != null ? children.values() : Collections.EMPTY_LIST;
    }

    /**
     * Returns all children names as a Set. If there are not any children, an
     * empty set will be returned.
     *
     */
    public synchronized Set childrenNames() {
        // This is a live key view when children exist, and an immutable empty set otherwise.
        return children != null ? children.keySet() : Collections.EMPTY_SET;
    }

    /**
     * Returns a Set view of the mappings (children name + children) contained in this
     * node's children collection. If there are not any children, an empty set will be returned.
     *
     */
    public synchronized Set childrenEntries() {
        return children != null ? children.entrySet() : Collections.EMPTY_SET;
    }

    /**
     * Returns all property keys as a Set. If there are not any properties, an
     * empty set will be returned.
     */
    public synchronized Set keys() {
        return props != null ? props.keySet() : Collections.EMPTY_SET;
    }

    /**
     * Returns all property values as a Collection. If there are not any properties, an
     * empty collection will be returned.
     */
    public synchronized Collection values() {
        return props != null ? props.values() : Collections.EMPTY_LIST;
    }

    /**
     * Returns a Set view of the property mappings (key + value) of this node.
     * If there are not any properties, an empty set will be returned.
     */
    public synchronized Set entries() {
        return props != null ? props.entrySet() : Collections.EMPTY_SET;
    }

    /**
     * Returns all children names if any;<code>Empty Enumeration</code> if no children;
     * @return First level children names;
     */
    public synchronized Enumeration getChildrenNames() {
        if (children == null) {
            return EMPTY_ENUMERATION;
        }
        return Collections.enumeration(children.keySet());
    }

    /**
     * Removes all this node's children. After this method returns, a call to
     * <code>ConfigNode.getChildren()</code> would return an EMPTY_ENUMERATION.
     */
    public synchronized void removeChildren() {
        if (children != null) {
            children.clear();
            // The map is set to null and not just emptied, so the next add creates it lazily again
            // and the null checks elsewhere treat the node as childless.
            children = null;
        }
    }

    /**
     * Removes all this node's properties.
     */
    public synchronized void removeProperties() {
        if (props != null) {
            props.clear();
            props = null;
        }
    }

    /**
     * Creates children map if necessary.
     */
    private synchronized void createChildrenIfNeeded() {
        if (children == null) {
            // LinkedHashMap keeps children in insertion order. Putting an existing name again, as
            // replaceChild does, keeps that child's original position.
            children = new LinkedHashMap(10);
        }
    }

    /**
     * Returns all node's properties keys if any.
     * If there are no properties a java.util.Enumeration object with no elements will be returned.
     * @return java.util.Enumeration holding this nodes property keys.
     * Note that the keys are of <code>String</code> type.
     */
    public synchronized Enumeration propertyKeys() {
        return props != null ? Collections.enumeration(props.keySet()) : EMPTY_ENUMERATION;
    }

    /**
     * Returns all node's properties values if any.
     * If there are no properties a java.util.Enumeration object with no elements will be returned.
     * @return java.util.Enumeration holding this nodes property values.
     */
    public synchronized Enumeration propertyValues() {
        return props != null ? Collections.enumeration(props.values()) : EMPTY_ENUMERATION;
    }

    /**
     * Returns the value to which the specified key is mapped in this nodes property map.
     * @param key Key whose associated value is to be returned.
     * @return Value or null.
     */
    public synchronized Object getProperty(String key) {
        return props != null ? props.get(key) : null;
    }

    /**
     * Returns a Dictionary containing the properties for this node.
     *
     */
    public synchronized Dictionary getAllProperties() {
        return getAllProperties(null);
    }

    /**
     * Returns a Dictionary containing the properties for this node.
     * @param nameId Id passed to the created properties dictionary.
     */
    public synchronized Dictionary getAllProperties(String nameId) {
        return new CftProperties(this, nameId);
    }

    /**
     * <p>New property with the passed name and value is created("property get/put").
     * If value param is not null its type must be a type supported by the object
     * factory (e.g. Integer, int[], String[] and etc.). Thus the container is kept
     * consistent - which all values it holds are valid ConfigNode types.
     * </p>
     *
     * @param key Key with which the specified value is to be associated.
     * @param value Property value or null.
     * @throws <code>IllegalArgumentException</code> If the value type is unsupported
     * or the key is already used as a child node name.
     */
    public synchronized void setProperty(String key, Object value) {
        // The value type is checked before anything changes. A rejected call leaves the node
        // untouched, and null is always accepted.
        if ((value != null) && (ImportExportUtil.getObjectFactory().getConfigTypeName(value) == null)) {
            throw new IllegalArgumentException("Unsupported ConfigNode value: " + value);
        }

        // Together with the check in addChild, this keeps a name from being used both as a child
        // and as a property key.
        if (hasChild(key)) {
            throw new IllegalArgumentException("Can not set the property. Duplicate child name: " + key);
        }

        if (props == null) {
            // Properties use a HashMap, so their order is not kept when they are listed or
            // printed.
            props = new HashMap(10);
        }

        props.put(key,value);

    }

    /**
     * Removes the property for key param from this node.
     * @param key Key to specify property which is to be removed.
     */
    public synchronized void removeProperty(String key) {
        if (props != null) {
            props.remove(key);
        }
    }

    /**
     * Returns true if this node have properties set.
     * @return True - if this node has properties set.
     */
    public synchronized boolean hasProperties(){
        return props != null ? !props.isEmpty() : false;
    }

    /**
     * Returns true if this container has property with given key.
     * @param pName Property key.
     * @return True - if this container has property with given key.
     */
    public synchronized boolean hasProperty(String pName) {
        if(props == null) {
            return false;
        }

        return props.containsKey(pName);
    }

    /**
     * Clears the content of the ConfigNode object and sets the name to null.
     * @see #clear()
     */
    public synchronized void reset() {
        name = null;
        clear();
    }

    /**
     * Clears the Node content: properties and children.
     * After this method return the ConfigNode object's properties map and
     * the children container are null.
     * @see #removeChildren()
     */
    public synchronized void clear() {
        // Properties are set to null and not just emptied, matching removeChildren, so both maps
        // are recreated lazily.
        if (props != null) {
            props.clear();
        }
        props = null;
        removeChildren();
    }

    /**
     * Returns the size of properties collection.
     * @return The size of properties map.
     */
    public synchronized int propertiesSize() {
        return props != null ? props.size() : 0;
    }

    /**
     * Returns this node name.
     * @return This node name. The name can be null.
     */
    public synchronized String getName() {
        return name;
    }

    /**
     * Sets the name for this node.
     * @param name New node name.
     * @throws IllegalArgumentException If Name is null.
     */
    public synchronized void setName(String name) {
        if(name == null) {
            throw new IllegalArgumentException("Name can not be null!");
        }

        this.name = name;
    }

    /**
     * Creates string representation of the ConfigNode.
     * @return String that represents the ConfigNode afte its properties and edges are
     * printed out as readable structure.
     * @see #printNodeTree(boolean, ConfigNode, StringBuffer)
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        printNodeTree(true, this, sb);
        return sb.toString();
    }

    public boolean equals(Object obj) {
        // Check on equal references
        if (this == obj) {
            return true;
        }

        if ((obj == null) || !(obj instanceof ConfigNode)) {
            return false;
        }

        ConfigNode extNode = (ConfigNode) obj;

        // Check for equal names
        if(!compareNames(extNode.getName())) {
            return false;
        }

        // Check for equal properties
        if(!compareProperties(extNode)) {
            return false;
        }

        // Check for equal children number
        Collection<ConfigNode> childNodes = children();
        Collection<ConfigNode> extChildNodes = extNode.children();
        // Equal counts plus a match for every name means both nodes have the same set of child
        // names.
        if (childNodes.size() != extChildNodes.size()) {
            return false;
        }

        // Check for available child nodes with equal names matching the same child hierarchy levels
        Iterator<ConfigNode> it = childNodes.iterator();
        while (it.hasNext()) {
            ConfigNode child = it.next();
            // getChild returns null for a missing name, and equals(null) is false, so a missing
            // counterpart child fails the comparison.
            if (!child.equals(extNode.getChild(child.getName()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares properties for the two nodes.
     * @param node The external node against which the comparison will be directed.
     * @return <code>true</code> if the external node has the same properties as the current one; otherwise
     * <code>false</code>.
     */
    private synchronized boolean compareProperties(ConfigNode node) {
        Set<Map.Entry<String, Object>> propSet = entries();
        Set<Map.Entry<String, Object>> extPropSet = node.entries();

        // Check for equal properties number
        if (propSet.size() != extPropSet.size()) {
            return false;
        }

        // Check for available properties with equal keys and values
        Iterator<Map.Entry<String, Object>> iterator = propSet.iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object val = entry.getValue();
            Object extPropVal = node.getProperty(key);
            // Values are compared through ConfigUtils.equalValues, not equals, so array contents
            // can be compared. Because the sizes are equal, a key missing on the other side shows
            // up as a null value there.
            if (!ConfigUtils.equalValues(val, extPropVal)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares the names for the two nodes.
     * @param extName The name of the external node against which the comparison will be directed.
     * @return <code>true</code> if the external node has the same name as the current one; otherwise
     * <code>false</code>.
     */
    private synchronized boolean compareNames(String extName) {
        // Two unnamed nodes count as equal by name.
        return (name == null) ? (extName == null) : (name.equals(extName));
    }

    /**
     * Returns the ConfigNode's hash code value which depends on its name, own properties and children.
     */
    public synchronized int hashCode() {
        // The sum adds 0 for any part that is null, so a new node hashes to 0.
        return ((name != null) ? name.hashCode() : 0) +
                ((props != null) ? propsHash(props) : 0) +
                ((children != null) ? children.hashCode() : 0);
    }

    /**
     * Hashes the properties by array contents, skipping null values, in line with compareProperties.
     */
    private static int propsHash(Map<String, Object> map) {
        int h = 0;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() != null) {
                h += ((e.getKey() != null) ? e.getKey().hashCode() : 0)
                        ^ Arrays.deepHashCode(new Object[] {e.getValue()});
            }
        }
        return h;
    }

    public synchronized Object clone() throws CloneNotSupportedException {
        // The copy made here is discarded. The real copy is built by clone(-1), which copies the
        // whole subtree.
        super.clone();

        return clone(-1);
    }

    /**
     * Cloning ConfigNode object.
     * @param depth How many child levels to clone; a negative value clones the whole subtree.
     * @return Cloned object.
     * @throws CloneNotSupportedException Exception, while properties values or object itself cloning.
     */
    public synchronized Object clone(int depth) throws CloneNotSupportedException {
        ConfigNode cloneObj = new ConfigNode();
        // Set name
        String name = getName();
        if(name != null) {
            cloneObj.setName(name);
        }
        // Set properties
        if(props != null) {
          Iterator it = props.entrySet().iterator();
          Map.Entry propertyEntry;
          while(it.hasNext()) {
              propertyEntry = (Map.Entry) it.next();
              // Property values are passed on by reference, not duplicated, and setProperty checks
              // their type again.
              cloneObj.setProperty((String) propertyEntry.getKey(), propertyEntry.getValue());
          }
        }
        // Set children nodes
        if(children != null && depth != 0) {
          Iterator it = children.keySet().iterator();
          while(it.hasNext()) {
              String childCNName = (String) it.next();
              ConfigNode cn = getChild(childCNName);
              // addChild keeps the source order in the clone's LinkedHashMap.
              cloneObj.addChild((ConfigNode) cn.clone(depth - 1));
          }
        }

        return cloneObj;
    }

   /**
    * Returns the representation of this node as a Map object, with all it's
    * children represented as Map objects as well. The returned Map contains the
    * node's properties as key-value pairs, with the keys being the properties'
    * keys and values being the properties' values, and an entry for each child
    * with the child's name as key and the child's Map representation as value.
    *
    */
    public synchronized Map toMap() {
      // Properties are copied into a new map, and the child entries are put after them. Values
      // inside the map are the same objects the node holds.
      Map result = props != null ? new HashMap(props) : new HashMap();
      if (children != null) {
        Iterator it = children.entrySet().iterator();
        while(it.hasNext()) {
          Map.Entry entry = (Map.Entry)it.next();
          // Children are converted recursively, so a child always appears as a nested Map and
          // never as a ConfigNode.
          result.put(entry.getKey(), ((ConfigNode)entry.getValue()).toMap());
        }
      }
      return result;
   }

   /**
    * Clears this node and sets its properties and children from a Map object.
    * Null values are skipped, Map values become child nodes, arrays and lists
    * are stored as String or byte arrays when possible or otherwise as a child
    * node with index keys, and all other values become properties.
    *
    */
   public synchronized void setMap(Map data) {
      // Everything the node held is dropped first, so the node ends up containing only what the
      // map describes.
      clear();
      if (data != null) {
         Iterator i = data.entrySet().iterator();
         while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            Object val = entry.getValue();
            if(null == val) continue;
            // Primitive arrays such as byte[] are not Object[] and are stored as properties below.
            if (val instanceof Object[]) {
              // Lists are turned into Object[] and go the same way as arrays.
              Object[] array = (Object[]) val;
              setArray(key, array);
            } else if(val instanceof List) {
              setArray(key, ((List)val).toArray());
            }
            else if(val instanceof Map) {
              ConfigNode child = new ConfigNode();
              child.setName(key);
              // The child is filled before it is attached. addChild throws if an earlier entry
              // already used this key as a property.
              child.setMap((Map)val);
              addChild(child);
            }
            else {
              // Any remaining value has to be a type setProperty accepts, or
              // IllegalArgumentException is thrown partway through, leaving the earlier entries
              // applied.
              setProperty(key, val);
            }
         }
      }
   }

   private void setArray(String key, Object[] array) {
      if (array == null || array.length == 0) {
        return;
      }
      // String[] is checked before byte[], so a list made only of Strings always becomes a
      // String[] property.
      Object result = getStringArray(array);
      if (result != null) {
        setProperty(key, result);
      } else if( (result = getByteArray(array)) != null ) {
        setProperty(key, result);
      } else {
        // This is the fallback for mixed or out-of-range elements. An existing child with this
        // name is reused and filled rather than replaced, so properties it already holds stay
        // beside the new ones.
        ConfigNode child = getChild(key);
        if (null == child) {
          child = new ConfigNode();
          child.setName(key);
          addChild(child);
        }
        for (int x = 0; x < array.length; x++) {
          // Index keys are the decimal positions "0", "1", "2" and so on. Each element still goes
          // through setProperty, so an unsupported element type throws IllegalArgumentException.
          child.setProperty(Integer.toString(x), array[x]);
        }
      }
   }

   private static String[] getStringArray(Object[] array) {
      if (array == null) {
        return null;
      }
      // An array that is already a String[] is returned as is and stored without copying. Other
      // all-String arrays are copied into a new String[].
      if (array instanceof String[]) {
        return (String[])array;
      }
      for (int i = 0; i < array.length; i++) {
        if (!(array[i] instanceof String)) {
          return null;
        }
      }
      String[] result = new String[array.length];
      System.arraycopy(array, 0, result, 0, array.length);
      return result;
   }

   private static byte[] getByteArray(Object[] array) {
      if (array == null) {
        return null;
      }
      byte[] result = new byte[array.length];
      for (int i = 0; i < array.length; i++) {
          if(!(array[i] instanceof Number)) {
              return null;
          }
          int n = ((Number)array[i]).intValue();
          // Any value outside 0..255 makes the whole array unsuitable for byte[], and the caller
          // then tries the next form.
          if (n < 0 || n > 255) {
              return null;
          }
          result[i] = (byte)n;
      }
      return result;
   }

    // ***** Debug
    public static void printNodeTree(boolean dumpProps, ConfigNode node, StringBuffer sb) {
        sb.append('\n' + node.getName());
        if (dumpProps) {
            // totalDepth is the child count plus one, so currentDepth 0 only equals totalDepth-1
            // when there are no children. With children, the root's properties get the "|"
            // connector.
            printProps(" ", node, sb, 0, node.getChildrenCount() + 1);
        }
        printNodeTree(" ", dumpProps, node, sb);
    }

    private static void printNodeTree(String inset, boolean dumpProps, ConfigNode node, StringBuffer sb) {
        int c = node.getChildrenCount();
        int i = 0;
        Iterator it = node.children().iterator();
        while (it.hasNext()) {
            ConfigNode temp = (ConfigNode) it.next();
            sb.append('\n'+inset+"+--"+temp.getName());
            if (dumpProps) {
                printProps(inset, temp, sb, i, c);
            }
            // i only advances for children that are not last. The last child, at index c-1, gets a
            // blank inset so no vertical bar is drawn below it.
            if (i == c-1) {
                printNodeTree(inset + "   ", dumpProps, temp, sb);
            } else {
                printNodeTree(inset + "|  ", dumpProps, temp, sb);
                i++;
            }
        }
    }

    private static void printProps(String inset, ConfigNode node, StringBuffer sb, int currentDepth, int totalDepth) {
        Iterator it = node.entries().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String key = (String) e.getKey();
            Object value = e.getValue();
            // A property line keeps the "|" connector unless its node is the last child of its
            // parent.
            if (currentDepth != totalDepth-1) {
                printProperty(inset + "|  +--", key, value, sb);
            } else {
                printProperty(inset + "   +--", key, value, sb);
            }
        }
    }

    private static void printProperty(String inset, String key, Object value, StringBuffer sb) {
        // Null values and their types are both shown as the NULL text.
        String val = (value != null) ? getValueAsString(value) : NULL;
        String type = (value != null) ? getValueType(value) : NULL;
        sb.append('\n'+inset+"("+key+"="+val+") {"+type+"}");
    }

    private static String getValueAsString(Object value) {
        if (value instanceof byte[]) {
            return "[" + arrayToString((byte[])value) + "]";
        } else if (value instanceof short[]) {
            return "[" + arrayToString((short[])value) + "]";
        } else if (value instanceof String[]) {
            return "[" + arrayToString((String[])value) + "]";
        }
        return value.toString();
    }

    private static String getValueType(Object value) {
        if (value instanceof byte[]) {
            return "byte[]";
        } else if (value instanceof short[]) {
            return "short[]";
        } else if (value instanceof String[]) {
            return "string[]";
        } else {
            String className = value.getClass().getName();
            if (className.startsWith("java.lang")) {
                // Ten characters covers "java.lang." including the dot, so java.lang.Integer
                // prints as Integer. Other classes keep their full name.
                return className.substring(10, className.length());
            }
            return value.getClass().getName();
        }
    }

    private static String arrayToString(byte[] array) {
        if(array == null || array.length == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for(int i=0; i<array.length; i++) {
            sb.append(array[i]);
            if(i < array.length-1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    private static String arrayToString(String[] array) {
        if(array == null || array.length == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for(int i=0; i<array.length; i++) {
            sb.append(array[i]);
            if(i < array.length-1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    private static String arrayToString(short[] array) {
        if(array == null || array.length == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for(int i=0; i<array.length; i++) {
            sb.append(array[i]);
            if(i < array.length-1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    /**
     * One shared instance can be returned to every caller because it has no elements and is never
     * advanced.
     */
    private static final Enumeration EMPTY_ENUMERATION = new Vector(0).elements();

}
