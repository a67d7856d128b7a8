/*
 * Adapts a KNX data link to the network-controller device-class interface. Link operations
 * (connect, disconnect, reset, data requests, group-cache reads) are forwarded to the wrapped
 * DataLink, and any exception it throws is rewrapped as HomeDeviceException. Mode-related calls
 * either report a fixed mode 1 or refuse. dataRequest parses raw bytes into a cEMI frame before
 * sending it, and queryGroupCache serializes a cached frame back into bytes. Metadata lookups go
 * to the admin SPI, which is fetched from the protocol adapter on each call.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceClassInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.dcs.KnxNetworkController;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the KNX Network Controller device class.
 */
public class KnxNetworkControllerImpl extends DeviceClassInfo implements KnxNetworkController {

	private static final Logger LOGGER = LoggerFactory.getLogger(KnxNetworkControllerImpl.class);

	/**
	 * Property and operation names handed to the superclass constructor; OPER_NAMES lists the five
	 * link operations implemented below.
	 */
	private static final String[] PROP_NAMES = {"mode", "modeRemainingTime", "emiType", "groupCache"};
	private static final String[] OPER_NAMES = {"connect", "disconnect", "resetKnx", "dataRequest", "queryGroupCache"};

	private final DataLink dataLink;
	private final KnxProtocolAdapter knxAdapter;

	/**
	 * Constructs new <code>KnxNetworkControllerImpl</code> for the given link
	 * and KNX protocol adapter.
	 * 
	 * @param dataLink device class type is determined based on the type of the
	 * specified data link 
	 * @param knxAdapter KNX protocol adapter
	 */
	public KnxNetworkControllerImpl(final DataLink dataLink, final KnxProtocolAdapter knxAdapter) {
		// The device class type comes from the link's type string through mapDataLinkType, so a
		// link type not listed there gives a null type; dataLink must already be non-null here
		// because getType is called on it.
		super(KnxNetworkController.class, mapDataLinkType(dataLink.getType()), PROP_NAMES, OPER_NAMES, null, null);
		this.dataLink = dataLink;
		this.knxAdapter = knxAdapter;
	}

	/** {@inheritDoc} */
	@Override
	public long getModeRemainingTime() throws HomeDeviceException {
		// No mode timer is kept, so -1 is returned unconditionally.
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	public long getModeDuration(int mode) throws HomeDeviceException {
		// Only mode 1, the value getMode returns, is accepted, and its duration is 0; any other
		// value, e.g. 2, throws IllegalArgumentException rather than HomeDeviceException.
		if (mode != 1) {
			throw new IllegalArgumentException("Only MODE_NORMAL supported");
		}
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void setModeDuration(int mode, long duration) throws HomeDeviceException {
		// Mode durations, mode changes and the device reset are refused outright; the link itself
		// is reset separately through resetKnx.
		throw new HomeDeviceException("Not supported", 1, null);
	}

	/** {@inheritDoc} */
	@Override
	public byte getMode() throws HomeDeviceException {
		return 1;
	}

	/** {@inheritDoc} */
	@Override
	public void setMode(byte mode) throws HomeDeviceException {
		throw new HomeDeviceException("Not supported", 1, null);
	}

	/** {@inheritDoc} */
	@Override
	public void reset() throws HomeDeviceException {
		throw new HomeDeviceException("Not supported", 1, null);
	}

	/** {@inheritDoc} */
	@Override
	public void connect() throws HomeDeviceException {
		try {
			// Every exception from the link, checked or runtime, is rewrapped with its message and
			// cause, so callers only ever see HomeDeviceException.
			dataLink.connect();
		} catch (Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void disconnect() throws HomeDeviceException {
		try {
			dataLink.disconnect();
		} catch (Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void resetKnx() throws HomeDeviceException {
		try {
			dataLink.reset();
		} catch (Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean dataRequest(byte[] frame) throws HomeDeviceException {
		// The bytes are parsed into a fresh L_Data frame before the link is touched, so malformed
		// input fails here and never reaches dataLink; a null frame fails earlier, on
		// frame.length.
		final cEMI cemi = new L_Data_cEMI(17);
		// Process the specified data
		final InputStream is = KnxUtil.getReusableByteStream(frame, 0, frame.length);
		try {
			// On a parse failure the IOException becomes the cause of an IllegalArgumentException
			// whose message carries the hex dump of the whole frame.
			cemi.read(is, 1025);
		} catch (final IOException e) {
			IllegalArgumentException exception = new IllegalArgumentException("Data cannot be parsed as cEMI frame: " + KnxUtil.toHex(frame));
			exception.initCause(e);
			throw exception;
		} finally {
			try {
				// A failure to close is only logged at debug level, so it cannot replace the parse
				// result or the parse exception.
				is.close();
			} catch (final IOException e) {
				LOGGER.debug("[KNX][Adapter][KnxNetworkController] Unexpected exception.", e);
			}
		}
		try {
			// The link's own boolean result is returned unchanged.
			return dataLink.dataRequest(cemi);
		} catch (Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getEmiType() {
		return dataLink.getEMIType();
	}

	/** {@inheritDoc} */
	@Override
	public boolean getGroupCache() {
		return dataLink.isGroupCacheEnabled();
	}
	
	/** {@inheritDoc}
	 * @throws HomeDeviceException */
	@Override
	public byte[] queryGroupCache(int groupAddress) throws HomeDeviceException {
		// A null from the link means nothing is cached for that group address, and it is passed on
		// as null rather than as an empty array.
		final L_Data_cEMI cemi = dataLink.queryGroupCache(groupAddress);
		if (cemi != null) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// The frame is written to an in-memory buffer; a write IOException is wrapped with
				// a different code than link failures use.
				cemi.write(baos, 1025);
				return baos.toByteArray();
			} catch (final IOException e) {
				throw new HomeDeviceException(e.getMessage(), 2, e);
			}					
		}
		return null;
	}

	/**
	 * Returns the data link represented by this device/data class.
	 * 
	 * @return Data link represented by this device/data class.
	 */
	public DataLink getDataLink() {
		return dataLink;
	}

	/**
	 * Creates device class type value basing on the given link type.
	 * 
	 * @param linkType data link type as returned by {@link DataLink#getType()}
	 * @return device class type value for the specified type of data link
	 */
	public static final String mapDataLinkType(final String linkType) {
		// Each known link type identifier maps to a display name, e.g. "mbs.knx.datalink.usb.fpid"
		// gives "USB"; these names reappear in KnxProtocolAdapterInfo.getDeviceClassTypes. Calling
		// equals on the literal means a null linkType safely falls through to return null.
		if ("mbs.knx.datalink.ip.fpid".equals(linkType)) {
			return "IP";
		} else if ("mbs.knx.datalink.usb.fpid".equals(linkType)) {
			return "USB";
		} else if ("mbs.knx.datalink.pei16.lnx.fpid".equals(linkType)) {
			return "PEI16/Linux";
		} else if ("mbs.knx.datalink.pei16.comm.fpid".equals(linkType)) {
			return "PEI16/Comm";
		} else if ("mbs.knx.datalink.sim.fpid".equals(linkType)) {
			return "Simulation";
		} else if ("mbs.knx.datalink.netnnode.fpid".equals(linkType)) {
			return "Net'n'Node";
		} else if ("mbs.knx.datalink.weinzierl.fpid".equals(linkType)) {
			return "Weinzierl IP Router";
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public final Map<String, Object> getPropertyMetaData(final String propertyName) {
		// The SPI is looked up on every call, so metadata appears as soon as the adapter has one;
		// while it is absent, null is returned.
		HomeDeviceAdminSpi adminSpi = knxAdapter.getHomeDeviceAdminSpi();
		return adminSpi != null ? adminSpi.getDefaultPropertyMetaData(getDeviceClass(), null, propertyName) : null;
	}

	/** {@inheritDoc} */
	@Override
	public final Map<String, String> getOperationMetaData(final String operationName) {
		HomeDeviceAdminSpi adminSpi = knxAdapter.getHomeDeviceAdminSpi();
		return adminSpi != null? adminSpi.getDefaultOperationMetaData(getDeviceClass(), null, operationName) : null;
	}
}
