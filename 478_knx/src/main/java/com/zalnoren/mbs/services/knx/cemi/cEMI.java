package com.zalnoren.mbs.services.knx.cemi;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Raw_cEMI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A cEMI frame: message code, additional information and the service information that each
 * frame type reads and writes.
 */
public abstract class cEMI {

	/** The message code. */
	protected int messageCode;

	/** The additional information, or null when there is none. */
	protected AdditionalInfo additionalInfo;

	/**
	 * @param messageCode the message code
	 */
	protected cEMI(int messageCode) {
		this.messageCode = messageCode;
	}

	/**
	 * Creates an empty frame for a message code: L_Data (0x11 req, 0x29 ind, 0x2E con) and L_Raw
	 * (0x10 req, 0x2D ind, 0x2F con).
	 *
	 * @param messageCode the message code
	 * @return the new frame, or null when the code is not supported
	 */
	public static cEMI getInstanceByCode(int messageCode) {
		// Returns a new frame on each call. Unsupported codes give null, so callers must check
		// before reading.
		switch (messageCode) {
			case 0x11:
			case 0x29:
			case 0x2E:
				return new L_Data_cEMI(messageCode);
			case 0x10:
			case 0x2D:
			case 0x2F:
				return new L_Raw_cEMI(messageCode);
			default:
				return null;
		}
	}

	public int getMessageCode() {
		return this.messageCode;
	}

	public void setMessageCode(int mc) {
		this.messageCode = mc;
	}

	public void setAdditionalInfo(AdditionalInfo ai) {
		this.additionalInfo = ai;
	}

	/**
	 * Reads the frame that follows the message code.
	 *
	 * @param in the stream positioned after the message code
	 * @param emiType the EMI type of the link (the cEMI layout is used)
	 * @throws IOException when the stream ends early
	 */
	public abstract void read(InputStream in, int emiType) throws IOException;

	/**
	 * Writes the whole frame, message code first.
	 *
	 * @param out the stream
	 * @param emiType the EMI type of the link (the cEMI layout is used)
	 * @throws IOException when writing fails
	 */
	public abstract void write(OutputStream out, int emiType) throws IOException;

	/**
	 * @param emiType the EMI type of the link
	 * @return the number of bytes {@link #write(OutputStream, int)} writes
	 */
	public abstract int getSize(int emiType);

	/** Reads the additional information block (length byte and bytes). */
	protected void readAdditionalInfo(InputStream in) throws IOException {
		// A length of 0 is stored as null, so writing the frame again gives the same single 0
		// byte.
		int len = readByte(in);
		this.additionalInfo = len == 0 ? null : new AdditionalInfo(readBytes(in, len));
	}

	/** Writes the additional information block (length byte and bytes). */
	protected void writeAdditionalInfo(OutputStream out) throws IOException {
		if (this.additionalInfo == null) {
			out.write(0);
		} else {
			// The length byte comes first, then the bytes themselves.
			out.write(this.additionalInfo.getLength());
			out.write(this.additionalInfo.getData());
		}
	}

	/** @return the size of the additional information block */
	protected int getAdditionalInfoSize() {
		// The length byte plus the bytes; for example, 4 bytes of information give 5.
		return 1 + (this.additionalInfo == null ? 0 : this.additionalInfo.getLength());
	}

	/** Reads one unsigned byte, failing at the end of the stream. */
	protected static int readByte(InputStream in) throws IOException {
		// InputStream.read returns -1 at end of stream.
		int b = in.read();
		if (b < 0) {
			throw new IOException("Unexpected end of the cEMI frame");
		}
		return b;
	}

	/** Reads len bytes, failing at the end of the stream. */
	protected static byte[] readBytes(InputStream in, int len) throws IOException {
		byte[] b = new byte[len];
		int off = 0;
		// A read may return fewer bytes than asked, so it repeats until len bytes have arrived.
		while (off < len) {
			int n = in.read(b, off, len - off);
			if (n < 0) {
				throw new IOException("Unexpected end of the cEMI frame");
			}
			off += n;
		}
		return b;
	}
}
