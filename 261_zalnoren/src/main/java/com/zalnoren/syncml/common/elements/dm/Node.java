package com.zalnoren.syncml.common.elements.dm;

import com.zalnoren.syncml.common.elements.Element;
import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

import java.util.Vector;

/**
 * Represents a Node element.
 */
public final class Node implements Element {

    /**
     * nodeName is never null after a public constructor or setNodeName.
     */
    private String nodeName;
    private String path;
    private RTProperties rtProperties;
    private DFProperties dfProperties;
    /**
     * Set only by the leaf constructor or setValue; interior nodes keep it null, so it is left out
     * of printing.
     */
    private String value;

    /**
     * Final and shared through getNodes, so callers mutate this node's children directly.
     */
    private final Vector nodes = new Vector();

    /**
     * Leaves nodeName null; only the public constructors and setNodeName enforce a non-null value.
     */
    protected Node() {
    }

    /**
     * Creates an object that represents a leaf node of type Node with specified
     * structure
     * 
     * @param nodeName
     *            <code>MUST</code> specify the name of the node.
     *            <code>MUST NOT</code> be set to null
     * @param path
     *            Optional element which <code>MAY</code> specifies the
     *            relative URI of the node contained by the Node element, and if
     *            omitted, the path to the node is presumed to be the same as its
     *            parent. If present it <code>MUST</code> specify a valid
     *            relative URI to the node.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param rtProperties
     *            represents the runtime set of the element a set which is
     *            dynamically generated at runtime and cannot be used to store
     *            data in the management object database.
     * @param dfProperties
     *            represents Data Format properties for the management node.
     * @param value
     *            <code>MUST</code> specify the value of the node.
     */
    public Node(String nodeName, String path, RTProperties rtProperties, DFProperties dfProperties, String value) {
        // Leaf constructor: no children are added, so the node list stays empty and is not
        // printed.
        setNodeName(nodeName);
        this.path = path;
        this.rtProperties = rtProperties;
        this.dfProperties = dfProperties;
        this.value = value;
    }

    /**
     * Creates an object that represents an interior node of type Node with specified
     * structure
     * 
     * @param nodeName
     *            <code>MUST</code> specify the name of the node.
     *            <code>MUST NOT</code> be set to null
     * @param path
     *            Optional element which <code>MAY</code> specifies the
     *            relative URI of the node contained by the Node element, and if
     *            omitted, the path to the node is presumed to be the same as its
     *            parent. If present it <code>MUST</code> specify a valid
     *            relative URI to the node.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param rtProperties
     *            represents the runtime set of the element a set which is
     *            dynamically generated at runtime and cannot be used to store
     *            data in the management object database.
     * @param dfProperties
     *            represents Data Format properties for the management node.
     * @param nodes
     *            <code>MAY</code> specify child nodes contained by the current
     *            node.
     */
    public Node(String nodeName, String path, RTProperties rtProperties, DFProperties dfProperties, Node[] nodes) {
        // Interior constructor: value stays null, and a null or empty array yields an interior
        // node with no children.
        setNodeName(nodeName);
        this.path = path;
        this.rtProperties = rtProperties;
        this.dfProperties = dfProperties;
        setNodes(nodes);
    }

    /**
     * Provides access to the vector which holds the children nodes of this one
     * 
     * @return an vector that holds child nodes of type <code>Node</code>
     * 
     */
    public Vector getNodes() {
        return nodes;
    }

    /**
     * Sets the child nodes of this interior node
     * 
     * @param _nodes
     *            an array with the child nodes of this interior node
     */
    public void setNodes(Node[] _nodes) {
        // Clears the children first, so passing null or an empty array removes all existing
        // children without failing.
        this.nodes.removeAllElements();
        if ((_nodes == null) || (_nodes.length == 0)) {
            return;
        }

        // Entries are stored unchecked, so a null element ends up in the Vector.
        for (int i = 0, size = _nodes.length; i < size; i++) {
            nodes.addElement(_nodes[i]);
        }
    }

    /**
     * Returns the name of the node
     * 
     * @return the <code>NodeName</code> of the node as <code>String</code>
     */
    public String getNodeName() {
        return nodeName;
    }

    /**
     * Sets the name of the node.
     * 
     * @param name
     *            the name of the node
     * @throws IllegalArgumentException
     *             if nodeName is null
     */
    public void setNodeName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("NodeName cannot be null");
        }

        nodeName = name;
    }

    /**
     * Returns the <code>DfProperties</code> of the node
     * 
     * @see DFProperties
     * @return the <code>DFProperties</code> of the node
     */
    public DFProperties getDfProperties() {
        return dfProperties;
    }

    /**
     * Sets the <code>DFProperties</code> of the node.
     * 
     * @param properties
     *            the <code>DFProperties</code> of the node
     */
    public void setDfProperties(DFProperties properties) {
        dfProperties = properties;
    }

    /**
     * Returns the <code>Path</code> of the node
     * 
     * @return the <code>Path</code> element as <code>String</code>
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the path of the node.
     * 
     * @param inputString
     *            the path of the node
     */
    public void setPath(String inputString) {
        path = inputString;
    }

    /**
     * Returns the <code>RtProperties</code> of the node
     * 
     * @see RTProperties
     * @return the <code>RtProperties</code> element as
     *         <code>RtProperties</code> instance
     */
    public RTProperties getRtProperties() {
        return rtProperties;
    }

    /**
     * Sets the <code>RtProperties</code> of the node.
     * 
     * @param properties
     *            the <code>RtProperties</code> of the node
     */
    public void setRtProperties(RTProperties properties) {
        rtProperties = properties;
    }

    /**
     * Returns the <code>Value</code> of the node.
     * 
     * @return the <code>Value</code> element as <code>String</code> element
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the <code>Value</code> of the node.
     * 
     * @param inputString
     *            the <code>Value</code> of the node
     */
    public void setValue(String inputString) {
        value = inputString;
    }

    /**
     * Children are printed last and only when present, so a leaf prints just its name, path, value
     * and property blocks.
     */
    StringBuffer printFields(StringBuffer buf) {
        PrintUtils.printField("NodeName", nodeName, buf);
        if (path != null) {
            PrintUtils.printField("Path", path, buf);
        }
        if (value != null) {
            PrintUtils.printField("Value", value, buf);
        }
        if (dfProperties != null) {
            PrintUtils.printField(dfProperties, buf);
        }
        if (rtProperties != null) {
            PrintUtils.printField(rtProperties, buf);
        }
        if (nodes != null && !nodes.isEmpty()) {
            PrintUtils.printItems("Nodes", nodes, buf);
        }
        return buf;
    }

    @Override
    public String toString() {
        return PrintUtils.print("Node", printFields(new StringBuffer()));
    }
}
