package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.driver.PacketListener;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PacketListener} for responses of various AT commands.
 * 
 *
 */
public class TelegesisResponseListener implements PacketListener {
	public static final int ERROR_INFO = -1;
	public static final int PRODUCT_INFO = 0;
	public static final int NETWORK_INFO = 1;
	public static final int JPAN = 2;
	public static final int ESCAN = 3;
	
	public static final int ES_REPORT = 4;
	public static final int RESET = 5;
	public static final int FACTORY_DEFAULTS = 6;
	public static final int IEEE_ADDRESS = 7;
	public static final int S_REGISTER_16BIT = 8;
	
	private static final String ERROR_MESSAGE = "ERROR:";
	private static final String PRODUCT_INFO_MESSAGE = "Telegesis";
	private static final String VERSION_MESSAGE = "R";
	private static final String RX_MESSAGE= "RX:";
	private static final String NETWORK_INFO_MESSAGE = "+N=";
	private static final String JOINED_PAN = "JPAN:";
	private static final String ENERGY_SCAN = "+ESCAN:";
	private static final String ES_REPORT_WARNING = "NM:ES REPORT WARNING";
	private static final String OK = "OK";
	
	/**
	 * This value will be set if an error message is received. 
	 */
	public int errorCode = ERROR_INFO;
	
	/**
	 * This value will be set after receiving a product info message.
	 */
	public String firmwareVersion = null;

	/**
	 * This value will be set after receiving an IEEE address message.
	 */
	public String macAddress = null;
	
	/**
	 * This value will be set after receiving energy scan info messages.
	 */
	public List escanInfo = null;
	
	/**
	 * This value will be set after receiving a network info message.
	 */
	public byte[] networkInfo = null;

	/**
	 * This value will be set after receiving a joined PAN message.
	 */
	public byte[] joinedPAN = null;

	/**
	 * This value will be set after receiving OK if no message is expected.
	 */
	public boolean isOK = false;

	/**
	 * This value will be set after receiving a 16-bit S register value.
	 */
	public Integer sRegisterValue = null;
	
	private final Object lock;

	private final int type;
	
	/**
	 * Remaining ESCAN entries. This is only set by the three-argument constructor.
	 */
	private int len = -1;
	
	/**
	 * Set once the "Telegesis" banner line is seen. Version and IEEE lines are accepted only after
	 * it.
	 */
	private boolean telegesisRecieved = false;
	
	/**
	 * 
	 * @param lock
	 *            A lock for the monitor to be notified on receiving a response
	 *            packet.
	 * @param type
	 *            the type of the response packet to be received
	 */
	public TelegesisResponseListener(Object lock, int type) {
		this.lock = lock;
		this.type = type;
	}

	/**
	 * 
	 * @param lock
	 *            A lock for the monitor to be notified on receiving a response
	 *            packet.
	 * @param type
	 *            the type of the response packet to be received
	 * @param len
	 * 			number of response packets expected
	 */
	public TelegesisResponseListener(Object lock, int type, int len) {
		this.lock = lock;
		this.type = type;
		this.len = len;
	}	
	
	/**
	 * Byte prefix test using the platform default charset.
	 */
	private boolean startsWith(byte[] packet, String text){
		byte[] textBytes = text.getBytes();
		if(packet.length < textBytes.length)
			return false;
		byte[] packetStartBytes = new byte[textBytes.length];
		System.arraycopy(packet, 0, packetStartBytes, 0, textBytes.length);
		return ByteUtils.match(packetStartBytes, textBytes);
	}
	
	private boolean equals(byte[] packet, String text){
		byte[] textBytes = text.getBytes();
		if(packet.length != textBytes.length)
			return false;
		return ByteUtils.match(packet, textBytes);
	}
	
	/**
	 * Returns null unless the packet is exactly 4 hex characters, e.g. "01F4" gives 500.
	 */
	private Integer getHexInteger(byte[] packet) {
		if (packet.length == 4) {
			try {
				return new Integer(Integer.parseInt(new String(packet), 16));
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}
	
	public boolean receivedPacket(byte[] packet) {
		switch (type) {
		case ERROR_INFO:
			// Accepts exactly "ERROR:" plus two hex digits, e.g. "ERROR:0C" gives 12. Unparsable
			// digits are not consumed.
			if (packet.length == ERROR_MESSAGE.length() + 2
						&& startsWith(packet, ERROR_MESSAGE)) {
					int iErrorCode = ERROR_INFO;
					try{
						iErrorCode = Integer.parseInt(new String(packet, ERROR_MESSAGE.length(), 2), 16);
					}catch(RuntimeException e){
						return false;
					}
					synchronized (lock) {
						errorCode = iErrorCode;
						lock.notifyAll();
					}
					return true;
				}
			break;
		case PRODUCT_INFO:
			if (startsWith(packet, PRODUCT_INFO_MESSAGE)){
				telegesisRecieved = true;
				return true;
			}
			// "RX:" also starts with "R", so it is excluded to avoid taking a data notification as
			// the version.
			if (telegesisRecieved && startsWith(packet, VERSION_MESSAGE) && !startsWith(packet, RX_MESSAGE)) {
				String response = new String(packet);
				synchronized (lock) {
					firmwareVersion = response.substring(VERSION_MESSAGE.length());
					lock.notifyAll();
				}
				return true;
			}
			break;
		case NETWORK_INFO:
			if (startsWith(packet, NETWORK_INFO_MESSAGE)){
				synchronized (lock) {
					networkInfo = packet;
					lock.notifyAll();
				}
				return true;
			}
			break;
		case JPAN:
			if (startsWith(packet, JOINED_PAN)) {
				synchronized (lock) {
					joinedPAN = packet;
					lock.notifyAll();
				}
				return true;
			}
			break;
		case ESCAN:
			// Entries are 5 bytes with ':' at index 2. They are only collected after the "+ESCAN:"
			// header has created the list. Waiters are notified when len reaches 0.
			if(escanInfo != null && packet.length == 5 && packet[2] == ':'){
				escanInfo.add(packet);
				len--;
				if(len == 0){
					synchronized (lock) {
						lock.notifyAll();
					}
				}
				return true;
			}else if(startsWith(packet, ENERGY_SCAN)){
				// The list capacity comes from len. The one-argument constructor leaves len at -1,
				// and a negative capacity throws.
				escanInfo = new ArrayList(len);
				return true;
			}
			break;
		case ES_REPORT:
			if(startsWith(packet, ES_REPORT_WARNING)){
				((ATCommandsManager)lock).notifyHighPacketLoss();
				return true;
			}
			break;
		case RESET:
			// A JPAN line also counts as completion. Returns false even though the packet was
			// handled.
			if (equals(packet, OK) || startsWith(packet, JOINED_PAN)) {
				synchronized (lock) {
					isOK = true;
					lock.notifyAll();
				}
				return false;
			}
			break;			
		case FACTORY_DEFAULTS:
			if (equals(packet, OK)) {
				synchronized (lock) {
					isOK = true;
					lock.notifyAll();
				}
				return false;
			}
			break;			
		case IEEE_ADDRESS:
			if (startsWith(packet, PRODUCT_INFO_MESSAGE)){
				telegesisRecieved = true;
				return true;
			}
			// A bare 16-character line after the banner is taken as the IEEE address. OK, version
			// and RX lines are excluded.
			if (telegesisRecieved && packet.length == 16 && !startsWith(packet, OK) && !startsWith(packet, VERSION_MESSAGE) && !startsWith(packet, RX_MESSAGE)) {
				String response = new String(packet);
				synchronized (lock) {
					macAddress = response;
					lock.notifyAll();
				}
				return true;
			}
			break;
		case S_REGISTER_16BIT:
			// Only a packet of exactly 4 hex characters sets the value and notifies.
			Integer registerValue = getHexInteger(packet);
			if (registerValue != null) {
				synchronized (lock) {
					sRegisterValue = registerValue;
					lock.notifyAll();
				}
			}
			break;
		}
		return false;
	}
}
