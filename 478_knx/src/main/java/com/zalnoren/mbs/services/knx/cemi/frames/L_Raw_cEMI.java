package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A cEMI L_Raw frame (message codes 0x10 req, 0x2D ind, 0x2F con): additional information
 * followed by raw frame bytes that are passed on unparsed.
 */
public class L_Raw_cEMI extends cEMI {

	/**
	 * Never null; setRawFrame turns null into an empty array.
	 */
	private byte[] rawFrame = new byte[0];

	/**
	 * @param messageCode the message code
	 */
	public L_Raw_cEMI(int messageCode) {
		super(messageCode);
	}

	/** @param raw the raw frame bytes */
	public void setRawFrame(byte[] raw) {
		this.rawFrame = raw == null ? new byte[0] : raw.clone();
	}

	@Override
	public void read(InputStream in, int emiType) throws IOException {
		readAdditionalInfo(in);
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		byte[] buf = new byte[64];
		int n;
		// Everything left in the stream becomes the raw frame, so the stream must end where the
		// frame ends.
		while ((n = in.read(buf)) > 0) {
			rest.write(buf, 0, n);
		}
		this.rawFrame = rest.toByteArray();
	}

	@Override
	public void write(OutputStream out, int emiType) throws IOException {
		out.write(this.messageCode);
		writeAdditionalInfo(out);
		out.write(this.rawFrame);
	}

	@Override
	public int getSize(int emiType) {
		// Message code, then the additional information block, then the raw bytes.
		return 1 + getAdditionalInfoSize() + this.rawFrame.length;
	}

	@Override
	public String toString() {
		return "L_Raw_cEMI[mc=0x" + Integer.toHexString(this.messageCode) + ", raw=" + KnxUtil.toHex(this.rawFrame) + "]";
	}
}
