// Stand-in for the DDS middleware API, not served: the byte buffer under a CDR stream, with position, alignment and a bit buffer.
package com.lornevex.dds.cdr;

/**
 * Bytes of CDR data with a read position; alignment is counted from an origin that members may
 * move. The bit fields hold a 32-bit word that bit reads consume from the low end.
 */
public class CdrBuffer {
    private byte[] buffer;
    private int length;
    private int position;
    private int origin;
    private int markPosition;
    public int _bitBuffer;
    public int _bitBufferLength;

    public CdrBuffer(int capacity) {
        buffer = new byte[capacity];
        length = capacity;
    }

    public CdrBuffer(byte[] data, int length) {
        setBuffer(data, length);
    }

    public void setBuffer(byte[] data, int length) {
        buffer = data;
        this.length = length;
        resetToZero();
    }

    public byte[] getBuffer() { return buffer; }

    public int getSize() { return buffer.length; }

    public void resize(int size) {
        byte[] b = new byte[size];
        System.arraycopy(buffer, 0, b, 0, Math.min(size, buffer.length));
        buffer = b;
        length = Math.min(length, size);
        position = Math.min(position, size);
    }

    /** Native memory does not exist in the in-process stand-in. */
    public void flushToJava(long pointer, int length) {
        throw new UnsupportedOperationException("no native buffers in-process");
    }

    public int currentPosition() { return position; }

    public void setCurrentPosition(int position) { this.position = position; }

    public void resetToZero() {
        position = 0;
        origin = 0;
        resetBitsBuffer();
    }

    public int available() { return length - position; }

    public void mark() { markPosition = position; }

    /** @throws IllegalArgumentException when fewer than size bytes are left */
    public void checkSize(int size) {
        if (size < 0 || size > available()) {
            throw new IllegalArgumentException("not enough data: need " + size + ", have " + available());
        }
    }

    public byte get() { return buffer[position++]; }

    public int get(byte[] b, int offset, int count) {
        int n = Math.min(count, available());
        System.arraycopy(buffer, position, b, offset, n);
        position += n;
        return n;
    }

    public long skip(long n) {
        long k = Math.max(0, Math.min(n, available()));
        position += (int) k;
        return k;
    }

    /** Moves the position to the next multiple of alignment, counted from the origin. */
    public void align(int alignment) {
        int rel = position - origin;
        int pad = (alignment - rel % alignment) % alignment;
        position += Math.min(pad, available());
    }

    public int resetAlignment() {
        int saved = origin;
        origin = position;
        return saved;
    }

    public int resetAlignmentWithOffset(int offset) {
        int saved = origin;
        origin = position - offset;
        return saved;
    }

    public void restoreAlignment(int savedAlignment) { origin = savedAlignment; }

    /** Takes the next numberOfBits bits of the bit buffer. */
    public int getBits(int numberOfBits) {
        int mask = (numberOfBits >= 32) ? -1 : ((1 << numberOfBits) - 1);
        int v = (_bitBuffer >>> _bitBufferLength) & mask;
        _bitBufferLength += numberOfBits;
        return v;
    }

    public void skipBits(int numberOfBits) { _bitBufferLength += numberOfBits; }

    public void resetBitsBuffer() {
        _bitBuffer = 0;
        _bitBufferLength = 0;
    }
}
