package com.zalnoren.syncml.common.elements.dm;

import com.zalnoren.syncml.common.elements.Element;
import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

import java.util.Vector;

/**
 * Represents a MgmtTree element.
 */
public final class MgmtTree implements Element {

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the node data is Base64 encoded.
     */
    public static final int FORMAT_B64 = 0x01;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the node data is binary.
     */
    public static final int FORMAT_BIN = 0x02;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the data is boolean.
     */
    public static final int FORMAT_BOOL = 0x03;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the data is character computer readable.
     */
    public static final int FORMAT_CHR = 0x04;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that node data is an Integer.
     */
    public static final int FORMAT_INT = 0x05;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the node only represents its children and does not
     * contain data itself.
     */
    public static final int FORMAT_NODE = 0x06;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the node data is of a NULL type.
     */
    public static final int FORMAT_NULL = 0x07;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the node data is with XML format.
     * 
     */
    public static final int FORMAT_XML = 0x08;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the node data is a date.
     */
    public static final int FORMAT_DATE = 0x09;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the node data is a time.
     */
    public static final int FORMAT_TIME = 0x0a;

    /**
     * This constant specifies a data format of a management tree node. It may be
     * used to signify that the node data is a floating point number.
     */
    public static final int FORMAT_FLOAT = 0x0b;

    /**
     * verDTD is never null or empty after a public constructor, while man and mod may be null.
     */
    private String verDTD;
    private String man;
    private String mod;

    /**
     * Final and only refilled, never replaced, so getNodes hands out the live list of nodes.
     */
    private final Vector nodes = new Vector();

    /**
     * Leaves verDTD null and the node list empty, which the public constructor would reject.
     */
    protected MgmtTree() {
    }

    /**
     * Creates a MgmtTree object with the data elements specified by this class
     * 
     * @param verDTD
     *            <code>MUST</code> tell the version to which
     *            the MgmtTree is related.<br>
     *            <b>Cannot be omitted from the output or set to null or empty
     *            String</b>
     * @param man
     *            Optional element which may optionally contain manufacturer
     *            information.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param mod
     *            Optional element which may optionally contain device model
     *            information.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param nodes
     *            the nodes of the tree.<br>
     *            <b>Cannot be omitted from the output or set to null or empty
     *            array</b>
     * 
     */
    public MgmtTree(String verDTD, String man, String mod, Node[] nodes) {
        // verDTD is checked before the nodes, so a bad verDTD throws even when the nodes are valid
        // too.
        setVerDTD(verDTD);
        this.man = man;
        this.mod = mod;
        setNodes(nodes);
    }

    /**
     * Returns all the child nodes.
     * @return the Vector with all the child nodes of the tree
     */
    public Vector getNodes() {
        // Returns the internal Vector directly; callers can empty it, which breaks the non-empty
        // rule set at construction.
        return nodes;
    }

    /**
     * Private and called only from the constructor, so the non-empty rule can only be enforced at
     * construction.
     */
    private void setNodes(Node[] _nodes) {
        if(_nodes == null || _nodes.length == 0) {
            throw new IllegalArgumentException("nodes cannot be null or empty");
        }

        nodes.removeAllElements();

        // Copies the array element by element, so a null entry is stored as it is and no check is
        // made on it.
        for(int i = 0, size = _nodes.length; i < size; i++) {
            nodes.addElement(_nodes[i]);
        }
    }

    /**
     * The version of the Management Tree standard which is required by the
     * MgmtTree is returned.
     * @return the version of the Management Tree standard
     */
    public String getVerDTD() {
        return verDTD;
    }

    /**
     * Sets the version of the Management Tree standard which is required by the
     * MgmtTree.
     * @param verDTD version of the Management Tree standard
     * @throws IllegalArgumentException if verDTD is null or empty
     */
    public void setVerDTD(String verDTD) {
        // Both null and "" are rejected, so the printed VerDTD field always has content.
        if(verDTD == null || verDTD.length() == 0) {
            throw new IllegalArgumentException("VerDTD cannot be null or empty");
        }

        this.verDTD = verDTD;
    }

    /**
     * Returns the contains manufacturer information.
     * @return the string that contains manufacturer information
     */
    public String getMan() {
        return man;
    }

    /**
     * Sets the containing manufacturer information.
     * @param man the containing manufacturer information
     */
    public void setMan(String man) {
        this.man= man;
    }

    /**
     * Returns the containing device model information.
     * @return the containing device model information
     */
    public String getMod() {
        return mod;
    }

    /**
     * Sets the containing device model information.
     * @param mod the containing device model information
     */
    public void setMod(String mod) {
        this.mod= mod;
    }

    /**
     * VerDTD and Nodes are always printed, while Mod is printed before Man and each only when
     * non-null.
     */
    StringBuffer printFields(StringBuffer buf) {
        PrintUtils.printField("VerDTD", verDTD, buf);

        if(mod != null) {
            PrintUtils.printField("Mod", mod, buf);
        }
        if(man != null) {
            PrintUtils.printField("Man", man, buf);
        }

        PrintUtils.printItems("Nodes", nodes, buf);

        return buf;
    }

    @Override
    public String toString() {
        return PrintUtils.print("MgmtTree", printFields(new StringBuffer()));
    }
}
