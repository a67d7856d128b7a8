// Stand-in for the DDS middleware API, not served: a sequence of bytes, read as CDR.
package com.lornevex.dds.infrastructure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/** A sequence of bytes; it may lend the caller's array instead of copying it. */
public class ByteSeq implements Externalizable, Copyable {
    private static final long serialVersionUID = 1L;
    private byte[] data;
    private int length;
    private boolean loaned;

    public ByteSeq() { this(0); }

    public ByteSeq(int initialMaximum) { data = new byte[initialMaximum]; }

    public ByteSeq(byte[] bytes) {
        data = bytes.clone();
        length = bytes.length;
    }

    /** Uses the caller's array (its first length bytes) as the contents, without copying. */
    public void loan(byte[] buffer, int length) {
        if (loaned) {
            throw new IllegalStateException("sequence already on loan");
        }
        data = buffer;
        this.length = length;
        loaned = true;
    }

    /** Gives the lent array back; the sequence is then empty. */
    public void unloan() {
        if (!loaned) {
            throw new IllegalStateException("sequence not on loan");
        }
        data = new byte[0];
        length = 0;
        loaned = false;
    }

    public int size() { return length; }

    /** Empties the sequence, keeping its array. */
    public void clear() {
        if (loaned) {
            throw new IllegalStateException("sequence on loan");
        }
        length = 0;
    }

    /** @return the contents in the given array if it is big enough, else in a new one */
    public byte[] toArrayByte(byte[] array) {
        if (array == null || array.length < length) {
            array = new byte[length];
        }
        System.arraycopy(data, 0, array, 0, length);
        return array;
    }

    public Object copy_from(Object src) {
        ByteSeq s = (ByteSeq) src;
        if (loaned) {
            throw new IllegalStateException("sequence on loan");
        }
        data = s.toArrayByte(null);
        length = s.length;
        return this;
    }

    public static void readByteArray(byte[] value, ObjectInput in, int length) throws IOException {
        in.readFully(value, 0, length);
    }

    public void readExternal(ObjectInput in) throws IOException {
        length = in.readInt();
        data = new byte[length];
        in.readFully(data, 0, length);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(length);
        out.write(data, 0, length);
    }

    public boolean equals(Object o) {
        if (!(o instanceof ByteSeq)) {
            return false;
        }
        ByteSeq s = (ByteSeq) o;
        return length == s.length && Arrays.equals(toArrayByte(null), s.toArrayByte(null));
    }

    public int hashCode() { return Arrays.hashCode(toArrayByte(null)); }

    public String toString() { return "ByteSeq[" + length + "]"; }
}
