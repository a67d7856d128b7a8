/*
 * Computes an MD5 digest incrementally. Every input byte goes through update(byte) into a 64-byte
 * buffer, and each time the buffer fills, transform mixes its sixteen little-endian words into the
 * four-word state. The first byte after construction or reset lazily calls init, which loads the
 * starting state and clears count. digest runs finish, which sends the padding and the 64-bit bit
 * count back through update so the last block is processed the same way, then writes the state out
 * as 16 bytes and resets the object for reuse.
 */
package com.zalnoren.mbs.impl.services.crypt.digest;

import com.zalnoren.mbs.services.crypt.Digest;

/**
 * This class implements the MD5 message digest algorithm.
 */
public class MD5 implements Digest, Cloneable{

	/**
	 * Holds the 16-byte result written by finish; digest hands out a copy, so callers never share
	 * this array.
	 */
	private byte [] digestBits;
	private int [] state;                      // state (ABCD)
	/**
	 * Counts bits, not bytes, so the buffer position is count >>> 3 and each byte adds 8.
	 */
	private long count;                        // number of bits, modulo 2^64 (lsb first)
	private byte [] buffer;                    // input buffer
	/**
	 * Scratch array reused by every transform call, so one instance must not be hashed from two
	 * threads at once.
	 */
	private int [] transformBuffer; //16 words out of the 64 bytes in buffer
	/**
	 * False until the first update after construction or reset, which triggers init.
	 */
	private boolean isInitialized=false;

	// per-round shift amounts
	private static final int S11 = 7;
	private static final int S12 = 12;
	private static final int S13 = 17;
	private static final int S14 = 22;
	private static final int S21 = 5;
	private static final int S22 = 9;
	private static final int S23 = 14;
	private static final int S24 = 20;
	private static final int S31 = 4;
	private static final int S32 = 11;
	private static final int S33 = 16;
	private static final int S34 = 23;
	private static final int S41 = 6;
	private static final int S42 = 10;
	private static final int S43 = 15;
	private static final int S44 = 21;

	public MD5(){
		state = new int [4];                    // state (ABCD)
		count = 0;                             // number of bits, modulo 2^64 (lsb first)
		// transformBuffer is always null at this point because no field initialiser sets it, so
		// the array is always allocated here.
		if (transformBuffer == null) {
			transformBuffer = new int [16];
		}
		buffer = new byte [64];                 // input buffer

		digestBits = new byte [16];
	}

	/**
	 * The buffer and state are not cleared here; the next update calls init, and the buffer index
	 * restarts at 0 because count is 0.
	 */
	public void reset(){
		isInitialized=false;
		count=0;
	}

	public void update(byte b){
		if(!isInitialized){
			init();
			isInitialized=true;
		}
		// Gives the byte position inside the current 64-byte block, for example count 520 bits is
		// 65 bytes, so index 1.
		int index = (int)((count>>>3) & 0x3f);
		count +=8;
		buffer[index] = b;
		// Index 63 means this byte filled the block, so it is processed immediately and the next
		// byte starts a new block at index 0.
		if(index>=63){
			transform(buffer, 0);
		}
	}

	public void update(byte[] b, int off, int len){
		for(int i=0;i<len;i++){
			update(b[i+off]);
		}
	}

	public void update(byte[] data){
		update(data, 0,data.length);
	}

	/**
	 * String.getBytes uses the platform default charset, so the same text can produce different
	 * digests on different platforms.
	 */
	public void update(String text){
		update(text.getBytes());
	}

	public byte[] digest(){
		// finish must run before reset, because it reads count to build the length suffix.
		finish();
		reset();
		byte[] result = new byte[digestBits.length];
		System.arraycopy(digestBits,0,result,0,result.length);
		return result;
	}

	public byte[] digest(byte[] data){
		update(data);
		return digest();
	}

	public String getAlgorithm(){
		return "MD5";
	}

	/**
	 * Returns the length of the digest in bytes.
	 * @return The length of the digest in bytes.
	 */
	public int getLength(){
		return 16;
	}

	/**
	 * Creates a new object of the same class and with the same contents as this object.
	 */
	public Object clone() {
		// Since the class implements Cloneable, super.clone does not throw here, and the copy also
		// keeps isInitialized.
		MD5 result = null;
		try {
			result = (MD5) super.clone();
			// The arrays are copied so the clone and the original can keep hashing independently
			// after the split.
			result.state = state.clone();
			result.transformBuffer = transformBuffer.clone();
			result.buffer = buffer.clone();
			result.digestBits = digestBits.clone();
			result.count = count;
		}
		catch (CloneNotSupportedException e) {}
		return result;
	}

	/* MD5 defines four auxiliary functions that each takes a 32-bit word and
	 * produces a 32-bit word. the first function is F(x,y,z) = (x & y) | (~x & z).
	 * If the bits in x are independent and unbiased, then each bit in f(x,y,z)
	 * will be independent and unbiased.
	 */
	private int roundF(int x, int y, int z){
		return (x & y) | (~x & z);
	}

	/**
	 * The second function is G(x,y,z) = (x & z) | (y & ~z).
	 */
	private int roundG(int x, int y, int z){
		return (x & z) | (y & ~z);
	}

	/**
	 * The third function is H(x,y,z) = x ^ y ^ z
	 * @param x - 32-bit integer x
	 * @param y - 32-bit integer y
	 * @param z - 32-bit integer z
	 */
	private int roundH(int x, int y, int z){
		return (x ^ y ^ z);
	}

	/**
	 * The fourth function is I(x,y,z) = y ^ (x | ~z)
	 * @param x - 32-bit integer x
	 * @param y - 32-bit integer y
	 * @param z - 32-bit integer z
	 */
	private int roundI(int x, int y, int z){
		return y ^ (x | ~z);
	}

	/**
	 * Rotate int x left n bits.
	 * @param x - 32-bit integer x
	 * @param n - Rotate x left n bits
	 */
	private int rotateLeft(int x, int n){
		// The shift amounts used are 4 to 23, so both shifts stay within 1 to 31 bits.
		return((x << n) |
				(x >>> (32-n)));
	}

	/* Transformations for rounds 1, 2, 3, and 4. */
	/**
	 * 	Let [abcd k s i] denote the operation
	 * a = b + ((a + roundF(b, c, d) + x[k] + t[i-1]) <<< s)
	 */
	private int stepRound1(int a, int b, int c, int d, int x, int s, int ac) {
		// All additions wrap modulo 2^32 through Java int overflow, which the step formula relies
		// on.
		return rotateLeft(a + roundF(b, c, d) + x + ac, s) + b;
	}

	private int stepRound2(int a, int b, int c, int d, int x, int s, int ac) {
		return rotateLeft(a + roundG(b, c, d) + x + ac, s) + b;
	}

	private int stepRound3(int a, int b, int c, int d, int x, int s, int ac) {
		return rotateLeft(a + roundH(b, c, d) + x + ac, s) + b;
	}

	private int stepRound4(int a, int b, int c, int d, int x, int s, int ac) {
		return rotateLeft(a + roundI(b, c, d) + x + ac, s) + b;
	}

	/**
	 * Divide the current 512-bit block, i.e. 64 bytes, into sixteen 32-bit words.
	 *
	 */
	private void transform(byte[] x, int inx){
		int a, b, c, d;
		// Each round step reads its word from dx in a different order, so all sixteen words must
		// be decoded before round 1 starts.
		int[] dx = transformBuffer;
		a = state[0];
		b = state[1];
		c = state[2];
		d = state[3];
		for(int i = 0; i < 16; i++) {
			// Words are read little-endian: the bytes 0x01, 0x02, 0x03, 0x04 become the word
			// 0x04030201.
			dx[i] = ((int)x[i*4 + inx] & 0xff);
			for(int j = 1; j < 4; j++) {
				dx[i] += (((int)x[i*4 + j + inx]&0xff) << j*8);
			}
		}

		/* Round 1 */
		a = stepRound1(a, b, c, d, dx[ 0],S11,0xd76aa478); /* 1 */
		d = stepRound1(d, a, b, c, dx[ 1],S12,0xe8c7b756); /* 2 */
		c = stepRound1(c, d, a, b, dx[ 2],S13,0x242070db); /* 3 */
		b = stepRound1(b, c, d, a, dx[ 3],S14,0xc1bdceee); /* 4 */
		a = stepRound1(a, b, c, d, dx[ 4],S11,0xf57c0faf); /* 5 */
		d = stepRound1(d, a, b, c, dx[ 5],S12,0x4787c62a); /* 6 */
		c = stepRound1(c, d, a, b, dx[ 6],S13,0xa8304613); /* 7 */
		b = stepRound1(b, c, d, a, dx[ 7],S14,0xfd469501); /* 8 */
		a = stepRound1(a, b, c, d, dx[ 8],S11,0x698098d8); /* 9 */
		d = stepRound1(d, a, b, c, dx[ 9],S12,0x8b44f7af); /* 10 */
		c = stepRound1(c, d, a, b, dx[10],S13,0xffff5bb1); /* 11 */
		b = stepRound1(b, c, d, a, dx[11],S14,0x895cd7be); /* 12 */
		a = stepRound1(a, b, c, d, dx[12],S11,0x6b901122); /* 13 */
		d = stepRound1(d, a, b, c, dx[13],S12,0xfd987193); /* 14 */
		c = stepRound1(c, d, a, b, dx[14],S13,0xa679438e); /* 15 */
		b = stepRound1(b, c, d, a, dx[15],S14,0x49b40821); /* 16 */

		/* Round 2 */
		a = stepRound2(a, b, c, d, dx[ 1],S21,0xf61e2562); /* 17 */
		d = stepRound2(d, a, b, c, dx[ 6],S22,0xc040b340); /* 18 */
		c = stepRound2(c, d, a, b, dx[11],S23,0x265e5a51); /* 19 */
		b = stepRound2(b, c, d, a, dx[ 0],S24,0xe9b6c7aa); /* 20 */
		a = stepRound2(a, b, c, d, dx[ 5],S21,0xd62f105d); /* 21 */
		d = stepRound2(d, a, b, c, dx[10],S22,0x02441453); /* 22 */
		c = stepRound2(c, d, a, b, dx[15],S23,0xd8a1e681); /* 23 */
		b = stepRound2(b, c, d, a, dx[ 4],S24,0xe7d3fbc8); /* 24 */
		a = stepRound2(a, b, c, d, dx[ 9],S21,0x21e1cde6); /* 25 */
		d = stepRound2(d, a, b, c, dx[14],S22,0xc33707d6); /* 26 */
		c = stepRound2(c, d, a, b, dx[ 3],S23,0xf4d50d87); /* 27 */
		b = stepRound2(b, c, d, a, dx[ 8],S24,0x455a14ed); /* 28 */
		a = stepRound2(a, b, c, d, dx[13],S21,0xa9e3e905); /* 29 */
		d = stepRound2(d, a, b, c, dx[ 2],S22,0xfcefa3f8); /* 30 */
		c = stepRound2(c, d, a, b, dx[ 7],S23,0x676f02d9); /* 31 */
		b = stepRound2(b, c, d, a, dx[12],S24,0x8d2a4c8a); /* 32 */

		/* Round 3 */
		a = stepRound3(a, b, c, d, dx[ 5],S31,0xfffa3942); /* 33 */
		d = stepRound3(d, a, b, c, dx[ 8],S32,0x8771f681); /* 34 */
		c = stepRound3(c, d, a, b, dx[11],S33,0x6d9d6122); /* 35 */
		b = stepRound3(b, c, d, a, dx[14],S34,0xfde5380c); /* 36 */
		a = stepRound3(a, b, c, d, dx[ 1],S31,0xa4beea44); /* 37 */
		d = stepRound3(d, a, b, c, dx[ 4],S32,0x4bdecfa9); /* 38 */
		c = stepRound3(c, d, a, b, dx[ 7],S33,0xf6bb4b60); /* 39 */
		b = stepRound3(b, c, d, a, dx[10],S34,0xbebfbc70); /* 40 */
		a = stepRound3(a, b, c, d, dx[13],S31,0x289b7ec6); /* 41 */
		d = stepRound3(d, a, b, c, dx[ 0],S32,0xeaa127fa); /* 42 */
		c = stepRound3(c, d, a, b, dx[ 3],S33,0xd4ef3085); /* 43 */
		b = stepRound3(b, c, d, a, dx[ 6],S34,0x04881d05); /* 44 */
		a = stepRound3(a, b, c, d, dx[ 9],S31,0xd9d4d039); /* 45 */
		d = stepRound3(d, a, b, c, dx[12],S32,0xe6db99e5); /* 46 */
		c = stepRound3(c, d, a, b, dx[15],S33,0x1fa27cf8); /* 47 */
		b = stepRound3(b, c, d, a, dx[ 2],S34,0xc4ac5665); /* 48 */

		/* Round 4 */
		a = stepRound4(a, b, c, d, dx[ 0],S41,0xf4292244); /* 49 */
		d = stepRound4(d, a, b, c, dx[ 7],S42,0x432aff97); /* 50 */
		c = stepRound4(c, d, a, b, dx[14],S43,0xab9423a7); /* 51 */
		b = stepRound4(b, c, d, a, dx[ 5],S44,0xfc93a039); /* 52 */
		a = stepRound4(a, b, c, d, dx[12],S41,0x655b59c3); /* 53 */
		d = stepRound4(d, a, b, c, dx[ 3],S42,0x8f0ccc92); /* 54 */
		c = stepRound4(c, d, a, b, dx[10],S43,0xffeff47d); /* 55 */
		b = stepRound4(b, c, d, a, dx[ 1],S44,0x85845dd1); /* 56 */
		a = stepRound4(a, b, c, d, dx[ 8],S41,0x6fa87e4f); /* 57 */
		d = stepRound4(d, a, b, c, dx[15],S42,0xfe2ce6e0); /* 58 */
		c = stepRound4(c, d, a, b, dx[ 6],S43,0xa3014314); /* 59 */
		b = stepRound4(b, c, d, a, dx[13],S44,0x4e0811a1); /* 60 */
		a = stepRound4(a, b, c, d, dx[ 4],S41,0xf7537e82); /* 61 */
		d = stepRound4(d, a, b, c, dx[11],S42,0xbd3af235); /* 62 */
		c = stepRound4(c, d, a, b, dx[ 2],S43,0x2ad7d2bb); /* 63 */
		b = stepRound4(b, c, d, a, dx[ 9],S44,0xeb86d391); /* 64 */

		// The block's result is added onto the previous state, with wraparound, rather than
		// replacing it, which chains each block to the earlier ones.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	private void init(){
		// Also clears count after a reset, which keeps the buffer index and the length suffix
		// correct for the new message.
		count = 0;

		/* initial values of the state words A, B, C, D */
		state[0] = 1732584193;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 271733878;
		for(int i=0;i<digestBits.length;i++){
			digestBits[i]=0;
		}
	}

	/* Add padding and terminating bit-count. */

	//In addition, we count the number of bits of the message and attach that to the message.
	//This becomes a 64-bit binary represention of b (the length of the original message), lsb first.

	//	At this point, the resulting message (after padding with bits and with its length in b)
	//has a length that is an exact multiple of 512 bits.
	//  Equivalently, this message has a length that is an exact multiple of sixteen 32-bit words.
	private void finish(){
		// The length is captured before padding, because the update calls below advance count.
		byte[] bits = new byte[8];
		int index, padLen;

		// Save number of bits.
		for (int k = 0; k < 8; k++) {
			// The bit count is stored low byte first, matching the little-endian word order that
			// transform uses.
			bits[k] = (byte) ((count >>> (k * 8)) & 0xFF);
		}

		//Pad out to 56 mod 64.
		index = (int) ((count >> 3) & 0x3f);
		// Makes index plus padLen plus 8 a multiple of 64. For an empty message: index 0, padLen
		// 56, and 56 + 8 = 64 gives one block. For a 60-byte message: padLen 60, and 60 + 60 + 8 =
		// 128 gives two blocks.
		padLen = (index < 56) ? (56 - index) : (120 - index);
		byte [] padding = new byte[padLen];
		// The padding is one 0x80 byte followed by zeros; the array's other bytes are already 0.
		padding[0] = (byte)0x80;
		update(padding);
		// These 8 bytes land exactly on positions 56 to 63, so the last update call triggers the
		// final transform.
		update(bits);

		//set the output
		for(int i=0;i<4;i++){
			for(int j=0;j<4;j++){
    // Each state word is written low byte first, so the digest is the four words in little-endian
    // order.
    digestBits[i * 4 + j] = (byte)((state[i] >>> (j * 8)) & 0xff);
			}
		}

	}
}
