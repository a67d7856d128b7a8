/*
 * Stand-in for a KNX interface on a KNX bus (a device, which the program reaches as its KNX data link): it confirms
 * each L_Data request it is sent, as the interface does once the frame went out on the bus, and lets a caller put
 * frames on the bus, which reach the program as the interface's indications.
 */
package standin.knx;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Dictionary;

/**
 * A cEMI data link on a bus of its own; connected from its start when {@code auto_connect} is set.
 */
public class KnxBus extends AbstractDataLink {

	/** cEMI, as the FT1.2 link reports it */
	private static final int EMI_TYPE = 1025;

	private volatile boolean connected;

	public KnxBus(Dictionary props) {
		super(props);
	}

	public void connect() {
		this.connected = true;
		notifyConnectionState(true);
	}

	public void disconnect() {
		this.connected = false;
		notifyConnectionState(false);
	}

	public void reset() {
	}

	public boolean isConnected() {
		return this.connected;
	}

	public int getEMIType() {
		return EMI_TYPE;
	}

	/** Confirms an L_Data request (17) with an L_Data confirmation (46) of the same frame. */
	protected void dataWrite(cEMI f) throws IOException {
		if (f.getMessageCode() == 17) {
			byte[] con = bytes(f);
			// Every request is confirmed as sent; a real interface can also confirm a send that
			// failed.
			con[0] = 46;
			dataReceived(con, 0, con.length);
		}
	}

	/** Puts a frame on the bus (a cEMI frame, normally an L_Data indication of another device). */
	public void put(cEMI f) throws IOException {
		byte[] data = bytes(f);
		dataReceived(data, 0, data.length);
	}

	private static byte[] bytes(cEMI f) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		f.write(out, EMI_TYPE);
		return out.toByteArray();
	}
}
