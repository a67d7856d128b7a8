package com.lornevex.dds.cdr;

import com.lornevex.dds.infrastructure.BooleanSeq;
import com.lornevex.dds.infrastructure.ByteSeq;
import com.lornevex.dds.infrastructure.CharSeq;
import com.lornevex.dds.infrastructure.DoubleSeq;
import com.lornevex.dds.infrastructure.FloatSeq;
import com.lornevex.dds.infrastructure.IntSeq;
import com.lornevex.dds.infrastructure.LongDoubleSeq;
import com.lornevex.dds.infrastructure.LongSeq;
import com.lornevex.dds.infrastructure.RETCODE_ERROR;
import com.lornevex.dds.infrastructure.ShortSeq;
import com.lornevex.dds.infrastructure.StringSeq;
import com.lornevex.dds.infrastructure.WcharSeq;
import com.lornevex.dds.infrastructure.WstringSeq;
import com.lornevex.dds.topic.TypeSupportImpl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.MessageDigest;

/**
 * RTI Data Distribution Service CDR input stream class.
 */
public class CdrInputStream extends InputStream implements CdrObjectInput  {

    // instance variables

    /** internal buffer */
    private  final CdrBuffer _buffer;

    /** true if the data is in little-endian byte order */
    private boolean _swapByteOrder;

    /** the following changes the stream's behavior */
    private short _encapsulationKind;
    private short _encapsulationOptions;

    /** decoder used to read strings */
    private CharsetDecoder _decoder;

    /** dirty bit of the data being deserialized */
    private boolean _dirty = false;

    private int _minBufferSize;

    private boolean _dynamicStream;

    private boolean _trimToSize;

    private CdrMemberInfo _memberInfo_tmp;

    static Class cdrInputStreamClass;

    /**
     * Constructor with internal buffer size.
     *
     * @param capacity internal buffer size
     */
    public CdrInputStream(final int capacity) {
        _decoder = null;
        _swapByteOrder = false;
        _encapsulationKind = 0;
        _encapsulationOptions = 0;
        _dirty = false;
        _buffer = new CdrBuffer(capacity);
        _minBufferSize = capacity;
        _trimToSize = false;
        _dynamicStream = false;
        _memberInfo_tmp = new CdrMemberInfo();
    }

    /**
     * Constructor with information on sizes or serialized type coming from
     * the provided type support
     *
     * @param ts used to determine internal buffer size
     */
    public CdrInputStream(final TypeSupportImpl ts) {
        this(ts.get_serialized_sample_max_sizeI(
                null, true,
                CdrEncapsulation.CDR_ENCAPSULATION_ID_CDR_NATIVE,
                0));
    }

    /** Constructor with data array and endianness. */
    public CdrInputStream(final byte[] data, final boolean swapByteOrder) {
        this(data, data.length, swapByteOrder);
    }

    /** Constructor with data array, data length, and endianness. */
    public CdrInputStream(final byte[] data, final int length, final boolean swapByteOrder) {
        _decoder = null;
        _swapByteOrder = swapByteOrder;
        // Kind 1 is used for little-endian data and 0 for big-endian data, matching the odd-kind
        // rule in the encapsulation readers.
        _encapsulationKind = _swapByteOrder ?  (short) 1 : (short) 0;
        _encapsulationOptions = 0;
        _dirty = false;
        _buffer = new CdrBuffer(data, length);
        _minBufferSize = length;
        _trimToSize = false;
        _dynamicStream = false;
        _memberInfo_tmp = new CdrMemberInfo();
    }

    public CdrInputStream( int minBufferSize, boolean dynamicStream, boolean shrink) {
        // The delegated constructor already sets _minBufferSize and _memberInfo_tmp; they are set
        // again here along with the two resize flags.
        this(minBufferSize);
        _minBufferSize = minBufferSize;
        _trimToSize = shrink;
        _dynamicStream = dynamicStream;
        _memberInfo_tmp = new CdrMemberInfo();
    }

    public CdrBuffer getBuffer() {
        return _buffer;
    }

    public void setBuffer(byte[] data, int length) {
        _buffer.setBuffer(data, length);
    }

    /**
     * Exchange a deserialization bytes between native code and Java.
     *
     * This function dumps data to the Java buffer, and sets the endianness
     * of the stream.
     *
     * Throws IllegalArgumentException if bufferPointer is zero.
     *
     * @param bufferPointer pointer to buffer to dump to internal buffer
     * @param length length of buffer
     * @param isLittle <code>true</code> if the serialized data is in little-endian format
     * @param dirty the new dirty bit of the stream
     */
    public void openFromNative(
            final long bufferPointer,
            final int  length,
            final boolean isLittle,
            final boolean dirty) {
        // A zero pointer is rejected before any resize or copy takes place.
        if (bufferPointer == 0L) {
            throw new IllegalArgumentException("NULL native pointer");
        }

        // Only dynamic streams resize. With trimming, the buffer is set to max(length,
        // _minBufferSize), e.g. length 100 and minimum 256 gives 256. Without trimming, the buffer
        // only ever grows.
        if (_dynamicStream) {
            if (_trimToSize) {
                int desiredSize = (length < _minBufferSize) ?
                        _minBufferSize : length;
                if (_buffer.getSize() != desiredSize) {
                    _buffer.resize(desiredSize);
                }
            } else {
                if (length > _buffer.getSize()) {
                    _buffer.resize(length);
                }
            }
        }
        // The byte order and dirty bit are set only after the copy, so a failed copy leaves them
        // as they were.
        _buffer.flushToJava(bufferPointer, length);

        _swapByteOrder = isLittle;
        _encapsulationKind = _swapByteOrder ?
                (short) 1 :
                (short) 0;
        _encapsulationOptions = 0;
        _dirty = dirty;
    }

    /**
     * Exchange a deserialization bytes between Java and native code.
     *
     * This function close the buffer, and returns the number of bytes that
     * were read from the buffer.
     *
     * @return the number of bytes consumed from the stream.
     */
    public int closeFromNative() {
        // The position is taken before the reset, so the returned value is the number of bytes
        // consumed.
        int pos = _buffer.currentPosition();
        _buffer.resetToZero();
        return pos;
    }

    public void skipEncapsulation() {
        skipInt();
    }

    public String readString() {
        // The CDR length counts the terminating NUL byte. So 0 yields null, 1 yields "", and n > 1
        // decodes n - 1 bytes, e.g. 6 gives a 5-character string.
        int len = readInt();
        if (len == 0) {
            return null;
        }

        // The full length is checked against the remaining data before wrapping, so the wrap below
        // cannot go past the readable bytes.
        _buffer.checkSize(len);

        if (len == 1) {
            // empty string
            skipByte();
            return "";
        }

        final CharsetDecoder decoder = getDecoder();
        try {
            // The wrap takes its offset from the current position, so it must be built before the
            // skip moves that position. The skip covers the NUL as well, len bytes in all.
            final ByteBuffer byteBuf =
                    ByteBuffer.wrap(_buffer.getBuffer(),
                            _buffer.currentPosition(),
                            (len - 1));
            long skipped = _buffer.skip(len);
            assert skipped == len;

            return decoder.decode(byteBuf).toString();
        } catch (Exception e) {
            // Decoding errors and short skips surface as AssertionError, not as a checked
            // exception.
            throw new AssertionError(e);
        }
    }
    
    /**
     * @param limit throw an exception if string length is greater; 0 means unbounded
     */
    public String readString(final int limit) {
        int len = readInt();
        if (len == 0) {
            return null;
        }

        _buffer.checkSize(len);
        
        // Limit counts characters without the NUL, so the wire length may be limit + 1. A limit of
        // 0 means unbounded.
        if ((limit != 0)
                && (len > (limit + 1))) {
            throw new IllegalArgumentException(
                    "string length (" + (len - 1) + ") " +
                    "exceeds maximum (" + (limit) + ")");
        }

        if (len == 1) {
            // empty string
            skipByte();
            return "";
        }

        final CharsetDecoder decoder = getDecoder();
        try {
            final ByteBuffer byteBuf =
                    ByteBuffer.wrap(_buffer.getBuffer(),
                            _buffer.currentPosition(),
                            (len - 1));
            long skipped = _buffer.skip(len);
            assert skipped == len;

            return decoder.decode(byteBuf).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public void skipString() {
        int len = readInt();
        // The string's length includes its NUL, so skipping len bytes moves past the whole string.
        skipBytes(len);
    }

    public void readStringArray(String[] s, int length) {
        try {
            StringSeq.readStringArray(s, this, length);
        } catch (final IOException e) {
            throw new IllegalStateException(
                  "unexpected IO exception: " + e.getMessage());
        }
    }

    public void skipStringArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipString();
        }
    }

    public void readStringSequence(final StringSeq value, final int limit){
        readSequence(value, limit);
    }

    public void skipStringSequence(){
        final int length = readInt();
        for (int i = 0; i < length; ++i) {
            skipString();
        }
    }

    public String readWstring() {
        // Unlike readString, a count of 0 is not mapped to null; checkWstringLength accepts it,
        // and the loop then reads nothing.
        int nbr_elements = readInt();
        checkWstringLength(nbr_elements);
        if (nbr_elements == 1) {
            // empty wstring. Skip the read char.
            skipInt();
            return "";
        }

        // Each wide character takes 4 bytes on the wire and is narrowed to a 16-bit char; the high
        // bits are dropped.
        char wc[] = new char[nbr_elements];
        for (int i = 0; i < nbr_elements; ++i) {
            wc[i] = (char) readInt();
        }

        // Don't copy '\000' character
        return new String(wc , 0 , Math.max(nbr_elements - 1, 0));
    }
    
    public String readWstring(final int limit) {
        int nbr_elements = readInt();
        // The limit is checked before the available-data check, so an oversized count is reported
        // against the limit first.
        if ((limit != 0)
                && (nbr_elements > (limit + 1))) {
            throw new IllegalArgumentException(
                    "wstring length (" + (nbr_elements - 1) + ") " +
                    "exceeds maximum (" + (limit) + ")");
        }
        checkWstringLength(nbr_elements);
        if (nbr_elements == 1) {
            // empty wstring. Skip the read char.
            skipInt();
            return "";
        }

        char wc[] = new char[nbr_elements];
        for (int i = 0; i < nbr_elements; ++i) {
            wc[i] = (char) readInt();
        }

        // Don't copy '\000' character
        return new String(wc , 0 , Math.max(nbr_elements - 1, 0));
    }

    public void skipWstring() {
        int nbr_elements = readInt();
        for (int i = 0; i < nbr_elements; ++i) {
            skipInt();
        }
    }

    public void readWstringArray(String[] s, int length) {
        try {
            WstringSeq.readWstringArray(s, this, length);
        } catch (final IOException e) {
            throw new IllegalStateException(
                  "unexpected IO exception: " + e.getMessage());
        }
    }

    public void skipWstringArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipWstring();
        }
    }

    public void readWstringSequence(final StringSeq value, final int limit){
        readSequence(value, limit);
    }

    public void skipWstringSequence(){
        final int length = readInt();
        for (int i = 0; i < length; ++i) {
            skipWstring();
        }
    }

    /*
     * UnsupportedOperationException
     */

    public Object readObject() throws ClassNotFoundException, IOException {
        throw new UnsupportedOperationException();
    }

    /*
     * InputStream interface
     */

    /**
     * Implement InputStream.read().
     */
    public int read() throws IOException {
        return readUnsignedByte();
    }

    /**
     * Reads data into the provided buffer
     * 
     * @return the number of bytes read
     */
    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    /**
     * Reads the provided number of bytes into the provided buffer
     * @return bytes read, can be less that provided count
     */
    public int read(byte[] b, int offset, int count) {
        return _buffer.get(b, offset, count);
    }

    /**
     * Implement InputStream.close().
     */
    public void close() {
        /* Note: We don't actually close the byte stream from here, but we do
         * "close" (i.e., logically, although not physically, close) this
         * stream.
         */
        _buffer.resetToZero();
    }

    /**
     * @return the number of bytes that can be read without blocking.
     */
    public int available() {
        return _buffer.available();
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {
        // CdrInputStream knows its own buffer size and hence can be
        // rewinded. So it supports mark and rewind.
        return true;
    }

    /**
     * Marks the buffer's current position
     * @param readLimit This implementation ignores the readLimit.
     */
    public void mark(int readLimit) {
        _buffer.mark();
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    public void reset() {
        // CdrInputStream knows its own buffer size and hence can be
        // rewinded. So it supports mark and rewind.
        _buffer.resetToZero();
    }

    /**
     * Resets the stream so it can be used again. It also took the new dirty bit
     * as parameter and update the dirty bit of the stream.
     * 
     * @param dirty the new dirty bit of the to-be-deserialized data.
     */
    public void resetAndSetDirtyBit(boolean dirty) {
        reset();
        _dirty = dirty;
    }

    /**
     * Skips the given number of bytes.
     */
    public int skipBytes(int n) {
        return (int)_buffer.skip(n);
    }

    /**
     * Skips the given number of bytes.
     */
    public long skipBytes(long n) {
        return _buffer.skip(n);
    }

    public long skip(long n) throws IOException {
        // Counts that fit in an int go through the buffer's skip. Larger counts use the base
        // InputStream skip, which reads one byte at a time through read().
        if (n <= Integer.MAX_VALUE) {
            return skipBytes((int) n);
        } else {
            return super.skip(n);
        }
    }

    public boolean readBoolean() {
        return (readByte() != 0);
    }

    public void skipBoolean() {
        skipBytes(CdrPrimitiveType.BOOLEAN.size);
    }

    public byte readByte() {
        _buffer.checkSize(CdrPrimitiveType.BYTE.size);

        return _buffer.get();
    }

    public void skipByte() {
        skipBytes(CdrPrimitiveType.BYTE.size);
    }

    public char readChar() {
        return (char) readByte();
    }

    public void skipChar() {
        skipBytes(CdrPrimitiveType.BYTE.size);
    }

    public int readUnsignedByte() {
        int result = readByte();
        // Maps the signed byte to 0..255, e.g. -1 becomes 255.
        if (result < 0) {
            result += 256;
        }
        return result;
    }

    public void skipUnsignedByte() {
        skipBytes(CdrPrimitiveType.BYTE.size);
    }

    /*
     * CdrObjectInput methods
     */

    public void readFully(byte[] b) {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int offset, int length) {
        read(b, offset, length);
    }

    public short readShort() {
        _buffer.align(CdrPrimitiveType.SHORT.alignment);
        _buffer.checkSize(CdrPrimitiveType.SHORT.size);

        final int b1 = _buffer.get() & 0xff;
        final int b2 = _buffer.get() & 0xff;

        /* Java uses big endian by default */
        return (short) (_swapByteOrder ? (b1 | (b2 << 8)) : ((b1 << 8) | b2));
    }

    public void skipShort() {
        _buffer.align(CdrPrimitiveType.SHORT.alignment);
        skipBytes(CdrPrimitiveType.SHORT.size);
    }

    /**
     * Unlike readShort, this does no alignment and ignores the stream byte order. The
     * encapsulation header is read through it.
     */
    public short readShortFromBigEndian() {
        _buffer.checkSize(CdrPrimitiveType.SHORT.size);

        final int b1 = _buffer.get() & 0xff;
        final int b2 = _buffer.get() & 0xff;

        /* always big endian */
        return (short) ((b1 << 8) | b2);
    }

    public int readUnsignedShort() {
        int result = readShort();
        if (result < 0) {
            // Maps the signed short to 0..65535, e.g. -2 becomes 65534.
            result += 65536;
        }
        return result;
    }

    public void skipUnsignedShort() {
        skipShort();
    }

    public char readWchar() {
        return (char)readInt();
    }

    public void skipWchar() {
        skipInt();
    }

    public int readInt() {
        _buffer.align(CdrPrimitiveType.INT.alignment);
        _buffer.checkSize(CdrPrimitiveType.INT.size);

        final int b1 = _buffer.get() & 0xff;
        final int b2 = _buffer.get() & 0xff;
        final int b3 = _buffer.get() & 0xff;
        final int b4 = _buffer.get() & 0xff;

        /* Java uses big endian by default */
        return (_swapByteOrder
                ? (b1 | (b2 << 8) | (b3 << 16) | (b4 << 24))
                : ((b1 << 24) | (b2 << 16) | (b3 << 8) | b4));
    }

    public void skipInt() {
        _buffer.align(CdrPrimitiveType.INT.alignment);
        skipBytes(CdrPrimitiveType.INT.size);
    }

    public long readUnsignedInt() {
        long result = readInt();
        if (result < 0L) {
            // Maps the signed int to 0..2^32-1, e.g. -1 becomes 4294967295.
            result += 0x100000000L;
        }
        return result;
    }

    public void skipUnsignedInt() {
        skipInt();
    }

    public long readLong() {
        _buffer.align(CdrPrimitiveType.LONG.alignment);
        _buffer.checkSize(CdrPrimitiveType.LONG.size);

        // The first byte is cast to long before masking; the others widen to long when they are
        // assigned. Every shift up to 56 is then done in 64 bits.
        final long b1 = (long)_buffer.get() & 0xff;
        final long b2 = _buffer.get() & 0xff;
        final long b3 = _buffer.get() & 0xff;
        final long b4 = _buffer.get() & 0xff;
        final long b5 = _buffer.get() & 0xff;
        final long b6 = _buffer.get() & 0xff;
        final long b7 = _buffer.get() & 0xff;
        final long b8 = _buffer.get() & 0xff;


        /* Java uses big endian by default */
        return (_swapByteOrder
                ? (b1 |
                        (b2 << 8) |
                        (b3 << 16) |
                        (b4 << 24) |
                        (b5 << 32) |
                        (b6 << 40) |
                        (b7 << 48) |
                        (b8 << 56))
                : ((b1 << 56) |
                        (b2 << 48) |
                        (b3 << 40) |
                        (b4 << 32) |
                        (b5 << 24) |
                        (b6 << 16) |
                        (b7 << 8) |
                        b8));
    }

    public void skipLong() {
        _buffer.align(CdrPrimitiveType.LONG.alignment);
        skipBytes(CdrPrimitiveType.LONG.size);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public void skipFloat() {
        _buffer.align(CdrPrimitiveType.FLOAT.alignment);
        skipBytes(CdrPrimitiveType.FLOAT.size);
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public int skipDouble() {
        _buffer.align(CdrPrimitiveType.DOUBLE.alignment);

        return skipBytes(CdrPrimitiveType.DOUBLE.size);
    }

    /** @return the long double's value. */
    public double readLongDouble() {
        long highWord;
        long lowWord;

        // In little-endian data the low 64-bit word comes first.
        if (_swapByteOrder) {
            lowWord = readLong();
            highWord = readLong();
        } else {
            highWord = readLong();
            lowWord = readLong();
        }

        /* Converts the 128-bit value to a double: keeps the sign, rebiases
         * the 15-bit exponent to 11 bits and truncates the fraction to 52 bits.
         */
        return Double.longBitsToDouble(((highWord >>> 63) << 63)
                | (((((highWord << 1) >>> 49) - 15360L) << 53) >>> 1)
                | (((highWord << 16) >>> 12) | (lowWord >>> 60)));

    }

    public void skipLongDouble() {
        _buffer.align(CdrPrimitiveType.LONG_DOUBLE.alignment);
        skipBytes(CdrPrimitiveType.LONG_DOUBLE.size);
    }

    /*
     * UnsupportedOperationException
     */

    /**
     * Not supported.
     * @throws UnsupportedOperationException
     */
    public String readLine() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * @throws UnsupportedOperationException
     */
    public String readUTF(){
        throw new UnsupportedOperationException();
    }

    /*
     * Array and Sequence methods
     */

    /** Utility method to align and read a dynamic array of booleans. */
    public void readBooleanArray(boolean[] value, int length) {
        try {
          BooleanSeq.readBooleanArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of booleans. */
    public void skipBooleanArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipBoolean();
        }
    }

    /** Utility method to align and read a dynamic array of bytes. */
    public void readByteArray(byte[] value, int length) {
        try {
          ByteSeq.readByteArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of bytes. */
    public void skipByteArray(int length) {
        skipBytes(length);
    }

    /** Utility method to align and read a dynamic array of chars. */
    public void readCharArray(char[] value, int length) {
        try {
          CharSeq.readCharArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of chars. */
    public void skipCharArray(int length) {
         // Chars are one byte each here, the same as skipChar.
         skipBytes(length);
    }

    /** Utility method to align and read a dynamic array of shorts. */
    public void readShortArray(short[] value, int length) {
        try {
          ShortSeq.readShortArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of shorts. */
    public void skipShortArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipShort();
        }
    }

    /** Utility method to align and read a dynamic array of wchars. */
    public void readWcharArray(char[] value, int length) {
        try {
          WcharSeq.readWcharArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of wchars. */
    public void skipWcharArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipWchar();
        }
    }

    /** Utility method to align and read a dynamic array of ints. */
    public void readIntArray(int[] value, int length) {
        try {
          IntSeq.readIntArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of ints. */
    public void skipIntArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipInt();
        }
    }

    /** Utility method to align and read a dynamic array of longs. */
    public void readLongArray(long[] value, int length) {
        try {
          LongSeq.readLongArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of longs. */
    public void skipLongArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipLong();
        }
    }

    /** Utility method to align and read a dynamic array of floats. */
    public void readFloatArray(float[] value, int length) {
        try {
          FloatSeq.readFloatArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of floats. */
    public void skipFloatArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipFloat();
        }
    }

    /** Utility method to align and read a dynamic array of doubles. */
    public void readDoubleArray(double[] value, int length) {
        try {
          DoubleSeq.readDoubleArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of doubles. */
    public void skipDoubleArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipDouble();
        }
    }

    /** Utility method to align and read a dynamic array of long doubles. */
    public void readLongDoubleArray(double[] value, int length) {
        try {
          LongDoubleSeq.readLongDoubleArray(value, this, length);
        } catch (final IOException e) {
          throw new IllegalStateException(
              "unexpected IO exception: " + e.getMessage());
        }
    }

    /** Utility method to align and skip over a dynamic array of long doubles. */
    public void skipLongDoubleArray(int length) {
        for (int i = 0; i < length; ++i) {
            skipLongDouble();
        }
    }

    /** Utility method to align and read a dynamic sequence of booleans. */
    public void readBooleanSequence(final BooleanSeq value,
            final int limit) {
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of booleans. */
    public void skipBooleanSequence() {
        int length = readInt();
        skipBooleanArray(length);
    }

    /** Utility method to align and read a dynamic sequence of bytes. */
    public void readByteSequence(final ByteSeq value, final int limit){
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of bytes. */
    public void skipByteSequence(){
        int length = readInt();
        skipByteArray(length);
    }

    /** Utility method to align and read a dynamic sequence of chars. */
    public void readCharSequence(final CharSeq value, final int limit){
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of chars. */
    public void skipCharSequence(){
        int length = readInt();
        skipCharArray(length);
    }

    /** Utility method to align and read a dynamic sequence of shorts. */
    public void readShortSequence(final ShortSeq value, final int limit){
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of shorts. */
    public void skipShortSequence(){
        int length = readInt();
        skipShortArray(length);
    }

    /** Utility method to align and read a dynamic sequence of wchars. */
    public void readWcharSequence(final CharSeq value, final int limit){
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of wchars. */
    public void skipWcharSequence(){
        int length = readInt();
        skipWcharArray(length);
    }

    /** Utility method to align and read a dynamic sequence of ints. */
    public void readIntSequence(final IntSeq value, final int limit){
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of ints. */
    public void skipIntSequence(){
        int length = readInt();
        skipIntArray(length);
    }

    /** Utility method to align and read a dynamic sequence of longs. */
    public void readLongSequence(final LongSeq value, final int limit){
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of longs. */
    public void skipLongSequence(){
        int length = readInt();
        skipLongArray(length);
    }

    /** Utility method to align and read a dynamic sequences of floats. */
    public void readFloatSequence(final FloatSeq value, final int limit){
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of floats. */
    public void skipFloatSequence(){
        int length = readInt();
        skipFloatArray(length);
    }

    /** Utility method to align and read a dynamic sequence of doubles. */
    public void readDoubleSequence(final DoubleSeq value, final int limit){
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of doubles. */
    public void skipDoubleSequence(){
        int length = readInt();
        skipDoubleArray(length);
    }

    /** Utility method to align and read a dynamic sequences of long doubles. */
    public void readLongDoubleSequence(final DoubleSeq value,
            final int limit) {
        readSequence(value, limit);
    }

    /** Utility method to align and skip over a dynamic sequence of long
     *  doubles.
     */
    public void skipLongDoubleSequence() {
        int length = readInt();
        skipLongDoubleArray(length);

    }

    public void deserializeCdrEncapsulationAndSetDefault() {

        /* Reading an encapsulation is always read as if it comes from CDR_BIG_ENDIAN */
        _encapsulationKind = readShortFromBigEndian();
        _encapsulationOptions = readShortFromBigEndian();

        // Only kinds 0 to 3 are accepted. The kind and options fields are assigned before this
        // check, so they still hold the rejected values when the exception is thrown.
        boolean supportedOptions = (_encapsulationKind == 0) ||
                (_encapsulationKind == 1) ||
                (_encapsulationKind == 2) ||
                (_encapsulationKind == 3);

        if (!supportedOptions) {
            throw new RETCODE_ERROR(
                    "Unsupported encapsulation " + _encapsulationKind);
        }

        // odd encapsulation kinds are little-endian
        _swapByteOrder =
                (_encapsulationKind == 1)
                || (_encapsulationKind == 3);

    }

    public void deserializeAndSetCdrEncapsulation() {

        /* Reading an encapsulation is always read as if it comes from CDR_BIG_ENDIAN */
        _encapsulationKind = readShortFromBigEndian();
        _encapsulationOptions = readShortFromBigEndian();

        boolean supportedOptions = (_encapsulationKind == 0) ||
                (_encapsulationKind == 1) ||
                (_encapsulationKind == 2) ||
                (_encapsulationKind == 3);

        if (!supportedOptions) {
            throw new RETCODE_ERROR(
                    "Unsupported encapsulation " + _encapsulationKind);
        }

        // odd encapsulation kinds are little-endian
        _swapByteOrder =
                (_encapsulationKind == 1)
                || (_encapsulationKind == 3);

    }

    /**
     * Unlike the two methods above, this one only returns the header; it changes neither the
     * stored kind nor the byte order.
     */
    public CdrEncapsulation deserializeCdrEncapsulation() {
        short encapsulationKind = readShortFromBigEndian();
        short encapsulationOptions = readShortFromBigEndian();
        return new CdrEncapsulation(encapsulationKind,encapsulationOptions);
    }

    public short getEncapsulationKind() {
        return _encapsulationKind;
    }

    public short getEncapsulationOptions() {
        return _encapsulationOptions;
    }
 
    /**
     * An unsupported kind is still stored but leaves the byte order as it was.
     */
    public void setEncapsulationKind(final short encapsulationKind) {
        final boolean supportedOptions = (encapsulationKind == 0) ||
                (encapsulationKind == 1) ||
                (encapsulationKind == 2) ||
                (encapsulationKind == 3);
        _encapsulationKind = encapsulationKind;
        if (supportedOptions) {
            _swapByteOrder =
                    (_encapsulationKind == 1) ||
                    (_encapsulationKind == 3);
        }
    }

    public void setEncapsulationOptions(final short encapsulationOptions) {
        _encapsulationOptions = encapsulationOptions;
    }

    /*
     * CDR_API
     */

    public  int readBits(int numberOfBits) {
         /* load a new 32-bit word when the bit buffer is empty or
          * cannot hold the requested number of bits
          */
         if ((_buffer._bitBufferLength == 0) 
                || (numberOfBits + _buffer._bitBufferLength > 32) ) {
            _buffer._bitBufferLength = 0;
            _buffer._bitBuffer = readInt();

         }

        return _buffer.getBits(numberOfBits);
    }

    public void skipBits(int numberOfBits) {
         /* restart the bit buffer when it is empty or
          * cannot hold the requested number of bits
          */
         if ((_buffer._bitBufferLength == 0) 
                || (numberOfBits + _buffer._bitBufferLength > 32) ) {
            _buffer._bitBufferLength = 0;
         }

        _buffer.skipBits(numberOfBits);
    }

    public  void resetBitsBuffer() {
        _buffer.resetBitsBuffer();
    }

    public int resetAlignment() {
        return _buffer.resetAlignment();
    }

    public int resetAlignmentWithOffset(int offset) {
        return _buffer.resetAlignmentWithOffset(offset);
    }

    public void restoreAlignment(int saved_alignment) {
        _buffer.restoreAlignment(saved_alignment);
    }

    /*
     * Non-CDR_API
     */

    /**
     * Exposes the dirty bit of the to-be-deserialized data so that users
     * can determine if that data is going to be sound or not.
     * @return <code>true</code> if it is dirty.
     */
    public boolean isDirty() {
        return _dirty;
    }

    public void setDirtyBit(boolean newValue) {
        _dirty = newValue;
    }

    /**
     * Computes the MD5 hash of the data read so far; an exception is
     * thrown if there is any error.
     * 
     * @param md5Hash receives the 16-byte digest
     * @throws IllegalStateException if there is any algorithm
     * or bad byte[].
     */
    public void computeMD5(byte[] md5Hash) {
        try {
            MessageDigest HashMd5 = MessageDigest.getInstance("MD5");
            HashMd5.reset();
            // Only the bytes from zero up to the current position are hashed, so the digest
            // changes as reading proceeds.
            HashMd5.update(_buffer.getBuffer(), 0, _buffer.currentPosition());
            // The caller's array must hold at least 16 bytes; a shorter one ends in an
            // IllegalStateException.
            System.arraycopy(HashMd5.digest(), 0, md5Hash, 0, 16);
        } catch(Exception ex) {
          throw new IllegalStateException(ex.getMessage());
        }
    }

    public CdrMemberInfo readMemberInfo() {
        /* member info header must be 4 bytes aligned */
        getBuffer().align(4);

        // The 16-bit length is read unsigned, so 0xFFFF becomes 65535 and not -1.
        _memberInfo_tmp.storeMemberId(readShort());
        final int tmpLength = readUnsignedShort();
        _memberInfo_tmp.length = tmpLength;

        // extended header: the real member id and length follow as ints
        if (_memberInfo_tmp.getMemberId() == 16129) {
            _memberInfo_tmp.storeMemberId(readInt());
            _memberInfo_tmp.length = readUnsignedInt();

            final int nExtraBytes = (tmpLength - 2 * CdrPrimitiveType.INT.size);

            if (nExtraBytes > 0) {
                skipByteArray(nExtraBytes);
            }
        }

        // The alignment is reset after the header, so the member's contents align relative to
        // where they start and not to the start of the stream.
        resetAlignment();

        return _memberInfo_tmp;
    }

    //----------------------------------------------------------------------
    // Private Methods
    //----------------------------------------------------------------------
    /* checks that a wstring element count fits in the remaining data */
    private void checkWstringLength(final int nbr_elements) {
        // Bounds the count by the remaining bytes divided by 4 before the char array is allocated,
        // so a corrupt count cannot force a huge allocation.
        if ((nbr_elements < 0)
                || (nbr_elements > (_buffer.available() / CdrPrimitiveType.INT.size))) {
            throw new IllegalArgumentException(
                    "wstring length (" + nbr_elements + ") " +
                    "exceeds remaining data");
        }
    }

    private CharsetDecoder getDecoder() {
        if (_decoder == null) {
            _decoder = Charset.forName("ISO-8859-1").newDecoder();
            assert _decoder != null;
        }
        // The decoder is created on first use and reused afterwards, so it is shared by every
        // readString call on this stream; a stream must not be used by two threads at once.
        return _decoder;
    }

    /* reads a sequence, checking its size against limit if limit is not negative */
    private void readSequence(final Externalizable seq, final int limit) {
        try {
            if (limit >= 0) {
                // bounded sequence, check sequence size vs. limit
                final int originalPosition = _buffer.currentPosition();
                final int length = readInt();
                _buffer.setCurrentPosition(originalPosition);
                if (length > limit) {
                    throw new IllegalArgumentException(
                        "received sequence size ("
                        + length + ") " +
                        "exceeds maximum (" + limit + ")");
                }
            }
            seq.readExternal(this);
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
          throw new IllegalStateException(
              "unexpected exception: " + e.getMessage());
        }
    }
     static Class classForName(String x0) {
        try {

            return Class.forName(x0);
        } catch (ClassNotFoundException x1) {
            // A missing class becomes an unchecked NoClassDefFoundError, with the original
            // exception kept as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x1);
        }

    }

}
