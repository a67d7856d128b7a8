/*
 * Converts byte arrays to and from raw deflate streams, which have no zlib header or checksum, as
 * used for the SAML token. compress produces the deflated bytes and decompress reverses them. Both
 * methods grow a working buffer as output accumulates and return an array trimmed to the exact
 * length.
 */
package com.ge.dspmicro.sts.impl.saml;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final public class ZLibUtil {
    private ZLibUtil() {
    }

    /**
     * This is utilized to uncompress a raw deflate compressed saml token.
     */
    public static byte[] decompress(byte[] input) throws DataFormatException {
        // The true flag selects raw deflate, matching the nowrap setting used in compress.
        Inflater decompressor = new Inflater(true);
        decompressor.setInput(input);
        int inflatedLength = 0;

        // Both buffers start at twice the input length; for example, a 100-byte input gives
        // 200-byte buffers.
        byte[] decompBuffer = new byte[input.length * 2];
        byte[] sumBuffer = new byte[input.length * 2];
        do {
            // Allocate more space once we hit the buffer
            if (inflatedLength >= sumBuffer.length) {
                // Growth adds the current inflated length, so a 200-byte collection buffer that
                // holds 200 bytes becomes 400.
                byte[] longerBuffer = new byte[sumBuffer.length + inflatedLength];
                System.arraycopy(sumBuffer, 0, longerBuffer, 0, sumBuffer.length);
                sumBuffer = longerBuffer;
            }

            // Decompress the part
            int deflateAmount = decompressor.inflate(decompBuffer);
            // Zero output while more input or a dictionary is needed means the stream ended before
            // its final block. Truncated data is rejected here instead of looping forever.
            if (deflateAmount == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
                decompressor.end();
                throw new DataFormatException("Incomplete compressed data");
            }
            inflatedLength += deflateAmount;

            // Copy to our collection buffer
            System.arraycopy(decompBuffer, 0, sumBuffer, inflatedLength - deflateAmount, deflateAmount);

        } while (decompressor.finished() == false);
        decompressor.end();

        // Copy the appropriate part of the buffer
        byte[] finalBuffer = new byte[inflatedLength];
        System.arraycopy(sumBuffer, 0, finalBuffer, 0, inflatedLength);
        return finalBuffer;
    }

    /**
     * This is utilized to compress a token with raw deflate
     */
    public static byte[] compress(byte[] input) {
        // Level 8 with nowrap true emits raw deflate without the zlib wrapper.
        Deflater compressor = new Deflater(8, true);
        compressor.setInput(input);
        compressor.finish();

        // Compress the data
        byte[] compressedDataBuffer = new byte[input.length];
        int compressedLength = 0;
        while (!compressor.finished()) {
            if (compressedLength == compressedDataBuffer.length) {
                byte[] longerBuffer = new byte[compressedDataBuffer.length * 2 + 1];
                System.arraycopy(compressedDataBuffer, 0, longerBuffer, 0, compressedLength);
                compressedDataBuffer = longerBuffer;
            }
            compressedLength += compressor.deflate(compressedDataBuffer, compressedLength,
                    compressedDataBuffer.length - compressedLength);
        }
        compressor.end();

        // Copy only the filled buffer
        byte[] compressedData = new byte[compressedLength];
        System.arraycopy(compressedDataBuffer, 0, compressedData, 0, compressedLength);
        return compressedData;
    }
}
