package com.zalnoren.syncml.common.elements.dm;

import com.zalnoren.syncml.common.elements.Element;
import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

/**
 * This class represents an Occurrence element.
 */
public final class Occurrence implements Element {

    /**
     * This constant may be used to prefill <code>occurrence</code> element in
     * the constructor or its set method, it specifies that exactly one
     * occurrence is allowed.
     */
    public static final int OCCURRENCE_ONE = 0x01;

    /**
     * This constant may be used to prefill <code>occurrence</code> element in
     * the constructor or its set method, it specifies that the occurrence is
     * optional and may appear zero or one times.
     */
    public static final int OCCURRENCE_ZERO_OR_ONE = 0x02;

    /**
     * This constant may be used to prefill <code>occurrence</code> element in
     * the constructor or its set method, it specifies that the occurrence is
     * optional and may appear zero or more times.
     */
    public static final int OCCURRENCE_ZERO_OR_MORE = 0x03;

    /**
     * This constant may be used to prefill <code>occurrence</code> element in
     * the constructor or its set method, it specifies that minimal occurrence is
     * once and multiple occurrences are allowed with as many occurrences as
     * needed.
     */
    public static final int OCCURRENCE_ONE_OR_MORE = 0x04;

    /**
     * This constant may be used to prefill <code>occurrence</code> element in
     * the constructor or its set method, it specifies that the minimum
     * occurrence is zero and the maximum occurrence is
     * <code>Occurrence.n</code>.
     */
    public static final int OCCURRENCE_ZERO_OR_N = 0x05;

    /**
     * This constant may be used to prefill <code>occurrence</code> element in
     * the constructor or its set method, it specifies that the minimum
     * occurrence is one and the maximum occurrence is <code>Occurrence.n</code>.
     */
    public static final int OCCURRENCE_ONE_OR_N = 0x06;

    /**
     * Always within OCCURRENCE_ONE..OCCURRENCE_ONE_OR_N after a public constructor or setType.
     */
    private int type;
    /**
     * The value -1 marks n as unset; setN only ever stores values from 2 to 65536.
     */
    private int n = -1;

    /**
     * Leaves type at 0, which is outside the range setType accepts.
     */
    protected Occurrence() {
    }

    /**
     * Creates an object to a given type.
     * @param type one of the <code>OCCURRENCE_XXX</code> constants specified in
     *             this class
     * @throws IllegalArgumentException
     *             if a value different from the constants <code>OCCURRENCE_XXX</code>
     *             is specified
     */
    public Occurrence(int type) {
        setType(type);
    }

    /**
     * Creates an object to a given type and and n-occurrence.
     * @param type one of the <code>OCCURRENCE_XXX</code> constants specified in this class
     * @param n the maximum occurrence of the node allowed
     * 
     * @throws IllegalArgumentException
     *             if a value different from the constants <code>OCCURRENCE_XXX</code>
     *             is specified or if n is out of the allowed range
     */
    public Occurrence(int type, int n) {
        // Type is checked before n, and setN does not look at the type, so n may be set even for
        // types that ignore it.
        setType(type);
        setN(n);
    }

    /**
     * Returns the object to a given type.
     * @return one of the <code>OCCURRENCE_XXX</code> constants specified in this class
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the object to a given type.
     * @param type one of the <code>OCCURRENCE_XXX</code> constants specified in this class
     * @throws IllegalArgumentException
     *             if a value different from the constants <code>OCCURRENCE_XXX</code>
     *             is specified
     */
    public void setType(int type) {
        // Range check that relies on the OCCURRENCE_XXX constants being contiguous from 0x01 to
        // 0x06.
        if (type < Occurrence.OCCURRENCE_ONE || type > Occurrence.OCCURRENCE_ONE_OR_N) {
            throw new IllegalArgumentException("illegal occurrence type");
        }

        this.type = type;
    }

    /**
     * Returns the maximum occurrence of a node.
     * @return the maximum occurrence of a node, or -1 if the type is not
     *         OCCURRENCE_ZERO_OR_N or OCCURRENCE_ONE_OR_N
     */
    public int getN() {
        // A stored n is hidden unless the type is one of the two bounded types. For example, type
        // ONE with n=5 returns -1.
        if (type != Occurrence.OCCURRENCE_ONE_OR_N && type != Occurrence.OCCURRENCE_ZERO_OR_N) {
            return -1;
        }

        return n;
    }

    /**
     * Sets the maximum occurrence of a node.
     * @param n the maximum occurrence of a node
     * 
     *n must be a positive integer value and <code>2 <= n <= 65536</code>
     * @throws IllegalArgumentException
     *             if the value of n argument is out of the specified range
     */
    public void setN(int n) {
        // 0, 1 and negative values are rejected, so -1 can only mean that n was never set.
        if (n < 2 || n > 65536) {
            throw new IllegalArgumentException("N MUST be a positive integer value between 2 and 65536");
        }

        this.n = n;
    }

    /**
     * Prints n whenever it was set, even when getN would return -1 for the current type.
     */
    StringBuffer printFields(StringBuffer buf) {
        PrintUtils.printField("Type", String.valueOf(type), buf);
        if (n > -1) {
            PrintUtils.printField("N", String.valueOf(n), buf);
        }

        return buf;
    }

    /**
     * Returns a toString presentation of all fields of the element.
     * @return a string representation of all fields
     */
    @Override
    public String toString() {
        return PrintUtils.print("Occurence", printFields(new StringBuffer()));
    }
}
