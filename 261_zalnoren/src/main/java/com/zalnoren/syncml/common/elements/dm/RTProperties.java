package com.zalnoren.syncml.common.elements.dm;

import com.zalnoren.syncml.common.elements.Element;
import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * Represents a RTProperties element.
 */
public final class RTProperties implements Element {

    /**
     * All fields except type and format are optional and are left out of printing when null.
     */
    private String acl;
    private String name;
    /**
     * Integer rather than int so that null can mean the size is absent.
     */
    private Integer size;
    private String title;
    private String tStamp;
    /**
     * Kept within 0..65535 by setVerNo; null means absent.
     */
    private Integer verNo;

    private Type type;
    /**
     * Unlike DFProperties, 0 is accepted here, so 0..0x0b is valid.
     */
    private int format;

    /**
     * Leaves type null, which setType would reject and printFields passes on unchecked.
     */
    protected RTProperties() {
    }

    /**
     * Creates a RTProperties object
     * 
     * @param acl 
     *            Optional element used to enumerate the command preceded
     *            with a plus sign to be granted and a minus sign to be denied.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param format
     *            The Format element identifies the data format of the node. It
     *            MUST be 0 or one of the <code>MgmtTree.FORMAT_XXX</code> (FORMAT_B64,
     *            FORMAT_BIN and etc.) constants
     * @param name
     *            Optional element used to provide a globally unique name for the
     *            management object.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param size
     *            Optional element used to contain the size in bytes of the data
     *            of this group of nodes.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param title
     *            Optional element used to carry a more verbose name or title for
     *            the management object.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param tstamp
     *            Optional element used to encode the date and time of the last
     *            modification of this node.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * @param type
     *            <code>MUST</code> contain either the MIME type for this node
     *            or a DDF name for the node.
     * @param verNo
     *            the version of the node.
     *            <code>VerNo</code> must be a 16bit unsigned short.<br>
     *            <b>Will be omitted from the output if it is null</b>
     * 
     */
    public RTProperties(String acl, int format, String name, Integer size, String title, String tstamp, Type type, Integer verNo) {
        this.acl = acl;
        // Format is checked before type and verNo, so a bad format throws first.
        setFormat(format);
        this.name = name;
        this.size = size;
        this.title = title;
        tStamp = tstamp;
        setType(type);
        setVerNo(verNo);
    }

    /**
     * Identifies the data format of the node. 
     * Must be 0 or one of the <code>MgmtTree.FORMAT_XXX</code> constants.
     * @return the identifier for a node format
     */
    public int getFormat() {
        return format;
    }

    /**
     * Sets the data format of the node. Must be 0 or one of the
     * <code>MgmtTree.FORMAT_XXX</code> constants.
     * @param format identifier for a node format
     */
    public void setFormat(int format) {
        // Allows 0 in addition to FORMAT_B64..FORMAT_FLOAT; for example 0 passes and 12 throws.
        if(format < 0 || format > MgmtTree.FORMAT_FLOAT) {
            throw new IllegalArgumentException("Format MUST be one of the valid data formats");
        }

        this.format = format;
    }

    /**
     * Returns the object which element contains either the MIME type for this
     * node or a DDF name for the node
     * 
     * @see Type
     * @return an Type object
     */
    public Type getType() {
        return type;
    }

    /**
     * Sets the Type object
     * 
     * @param type
     *            the MIME type for this node of a DDF name for the node
     * @throws IllegalArgumentException
     *             if the type parameter is null
     */
    public void setType(Type type) {
        if(type == null) {
            throw new IllegalArgumentException("Type cannot be null");
        }

        this.type = type;
    }

    /**
     * Returns a String representation of the ACL element. May be null if not
     * specified
     * 
     * @return ACL element of the node
     */
    public String getAcl() {
        return acl;
    }

    /**
     * Sets a String represetation of the ACL element
     * 
     * @param acl
     *            String represetation of the ACL element
     */
    public void setAcl(String acl) {
        this.acl = acl;
    }

    /**
     * Returns the name of the node. May be null if not specified
     * 
     * @return name of the node
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the node
     * 
     * @param string
     *            name of the node
     */
    public void setName(String string) {
        name = string;
    }

    /**
     * Returns the number of bytes in the data related to this branch of the
     * tree. May be null if not specified
     * 
     * @return Size of the node
     */
    public Integer getSize() {
        return size;
    }

    /**
     * Sets the number of bytes in the data related to this branch of the tree
     * 
     * @param integer
     *            Size of the node
     */
    public void setSize(Integer integer) {
        size = integer;
    }

    /**
     * Returns a text representation of the title of this node. May be null if
     * not specified
     * 
     * @return title for this node
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets a text representation of the title of this node
     * 
     * @param string
     *            title for this node
     */
    public void setTitle(String string) {
        title = string;
    }

    /**
     * Returns the date and time of the last modification of this node. May be
     * null if not specified
     * 
     * @return date and time of the last modification of this node
     */
    public String getTStamp() {
        return tStamp;
    }

    /**
     * Sets the date and time of the last modification of this node
     * 
     * @param string
     *            date and time of the last modification of this node
     */
    public void setTStamp(String string) {
        tStamp = string;
    }

    /**
     * Returns a Integer representation of the version number of the node
     * management object. May be null if not specified
     * 
     * @return version number of the node management object
     */
    public Integer getVerNo() {
        return verNo;
    }

    /**
     * Sets an Integer representation of the version number of the node
     * management object
     * 
     * @param i
     *            version number of the node management object
     * @throws IllegalArgumentException
     *             if the argument <code>VerNo</code> is not a 16 bit unsigned
     *             short
     */
    public void setVerNo(Integer i) {
        // Masking out the low 16 bits catches both large and negative values. For example, 65536
        // and -1 throw and 65535 passes.
        if(i != null && (i.intValue() & ~0xFFFF) != 0) {
            throw new IllegalArgumentException("VerNo MUST be a 16 bit unsigned integer");
        }

        verNo = i;
    }

    /**
     * Format and Type are always printed, while the others are printed only when present.
     */
    StringBuffer printFields(StringBuffer buf) {

        if(acl != null) {
            PrintUtils.printField("Acl", acl, buf);
        }
        PrintUtils.printField("Format", String.valueOf(format), buf);
        if(name != null) {
            PrintUtils.printField("Name", name, buf);
        }
        if(size != null) {
            PrintUtils.printField("Size", size, buf);
        }
        if(title != null) {
            PrintUtils.printField("Title", title, buf);
        }
        if(tStamp != null) {
            PrintUtils.printField("TStamp", tStamp, buf);
        }

        PrintUtils.printField(type, buf);
        if(verNo != null) {
            PrintUtils.printField("VerNo", verNo, buf);
        }

        return buf;
    }

    @Override
    public String toString() {
        return PrintUtils.print("RTProperties", printFields(new StringBuffer()));
    }
}
