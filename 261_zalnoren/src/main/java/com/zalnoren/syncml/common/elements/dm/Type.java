package com.zalnoren.syncml.common.elements.dm;

import com.zalnoren.syncml.common.elements.Element;
import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * Represents the type element of the RTProperties.
 */
public final class Type implements Element {

    /**
     * The MIME constant may be used as a type element to the <code>type</code>
     * constructor parameter
     */
    public static final int TYPE_MIME = 0x01;

    /**
     * The DDFName constant may be used as a type element to the
     * <code>type</code> constructor parameter
     */
    public static final int TYPE_DDFNAME = 0x02;

    /**
     * The value may be null; the constructor does not check it, and printing leaves it out.
     */
    private String value;
    private int type;

    protected Type() {
    }

    /**
     * Creates object with specific value and type
     * 
     * @param _type
     *            the type of the value defined by the value parameter. This MUST
     *            be one of the TYPE_MIME or TYPE_DDFNAME constants defined by
     *            this class
     * @param _value
     *            one of the type, defined by the type parameter
     * @throws IllegalArgumentException
     *             if the type parameter is not TYPE_MIME or TYPE_DDFNAME
     */
    public Type(int _type, String _value) {

        // Only the two exact constants are allowed; 0x03 is rejected even though it sets both
        // bits.
        if (_type != Type.TYPE_DDFNAME && _type != Type.TYPE_MIME) {
            throw new IllegalArgumentException("type MUST be MIME or DDFName");
        }

        value = _value;
        type = _type;
    }

    /**
     * Returns the MIME type of the node.
     * 
     * @return the MIME type of the node, or null if the type is not TYPE_MIME
     */
    public String getMIME() {
        // The single value field serves both kinds, so the getter for the other kind returns null.
        return type != Type.TYPE_MIME ? null : value;
    }

    /**
     * Returns the name of the DDF document of that node.
     * 
     * @return the name of the DDF document of that node, or null if the type
     *         is not TYPE_DDFNAME
     */
    public String getDDFName() {
        return type != Type.TYPE_DDFNAME ? null : value;
    }

    StringBuffer printFields(StringBuffer buf) {

        PrintUtils.printField("Type", String.valueOf(type), buf);

        if (value != null) {
            PrintUtils.printField("Value", value, buf);
        }

        return buf;
    }

    @Override
    public String toString() {
        return PrintUtils.print("Type", printFields(new StringBuffer()));
    }
}
