/*
 * Exposes a bridge-manager driver device as a BridgeManagement item. It caches the manager's state
 * and a set of bridge IP/MAC pairs, and forwards search, pair and unpair requests to the driver.
 * The constructor reads both cached values once. After that they change only through
 * propertyChanged, which handles driver "state" values: a changed state is published, and on
 * return to NORMAL the bridge set is re-read and published if it differs. Public accessors and
 * operations are synchronized on the instance, so cache updates and reads don't interleave, and
 * driver exceptions are rethrown as IOException.
 */
package com.zalnoren.mbs.impl.services.philipshue.adapter.items;

import com.zalnoren.mbs.impl.services.philipshue.adapter.AdapterInternalFacade;
import com.zalnoren.mbs.impl.services.philipshue.adapter.DeviceSpiImpl;
import com.zalnoren.mbs.impl.services.philipshue.adapter.HueDCOSpi;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridge;
import com.zalnoren.mbs.services.philipshue.PhilipsHueBridgeManager;
import com.zalnoren.mbs.services.philipshue.PhilipsHueException;
import com.zalnoren.mbs.services.philipshue.da.items.BridgeInfo;
import com.zalnoren.mbs.services.philipshue.da.items.BridgeManagement;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BridgeManagementImpl extends HueDCOSpi implements BridgeManagement
{
	/**
	 * Device class name returned by getDeviceClass, taken from the implemented interface.
	 */
	public static String DC = BridgeManagement.class.getName();

	/**
	 * These strings must match the names passed to deviceClassObjectPropertyChanged in
	 * propertyChanged.
	 */
	private static final String[] PROP_NAMES = { "state",
												 "bridgesInfo" };

	private static final String[] OPERATION_NAMES = { "searchBridges",
												      "pairBridge",
												      "unpairBridge" };

	/**
	 * Driver object that every state read and operation delegates to; assigned only when the
	 * driver device has this type.
	 */
	private PhilipsHueBridgeManager philipsHueBridgeManager;
	private BridgeManagement.State state;
	/**
	 * Snapshot of the driver's bridges, or null when the driver returned null; it is replaced as a
	 * whole, not mutated in place.
	 */
	private Set<BridgeInfo> bridgesInfo;

	public BridgeManagementImpl(AdapterInternalFacade adapterInternalFacade, DeviceSpiImpl device)
	{
		super(adapterInternalFacade, device);
		Object driverDevice = getDeviceSpiImpl().getDriverDevice();
		if (driverDevice instanceof PhilipsHueBridgeManager) {
			this.philipsHueBridgeManager = (PhilipsHueBridgeManager)getDeviceSpiImpl().getDriverDevice();
		}

		// Initial snapshots, so the getters have values before any driver event arrives.
		this.state = doGetState();
		this.bridgesInfo = doGetgetBridgesInfo();
	}

	@Override
	public Set<String> getTags()
	{
		return null;
	}

	@Override
	public void setTags(Set<String> tags)
	{
	}

	@Override
	public List<String> getObjectClass()
	{
		return null;
	}

	@Override
	public Map<String, ?> getAttributes()
	{
		return null;
	}

	@Override
	public ItemMetadata getItemMetadata()
	{
		return null;
	}

	@Override
	public String getDeviceClass()
	{
		return DC;
	}

	@Override
	public String[] getPropertyNames()
	{
		return PROP_NAMES;
	}

	@Override
	public  String[] getOperationNames()
	{
		return OPERATION_NAMES;
	}

	@Override
	public synchronized void propertyChanged(String name, Object value)
	{
		// Events with any other name or value type are ignored.
		if ("state".equals(name) && value instanceof PhilipsHueBridgeManager.State) {
			PhilipsHueBridgeManager.State stateIn = (PhilipsHueBridgeManager.State)value;
			BridgeManagement.State newState = convertState(stateIn);
			// Comparing the converted states means a repeated report of the same state publishes
			// nothing.
			if (this.state != newState) {
				this.state = newState;
				deviceClassObjectPropertyChanged("state", this.state);

				// update bridges info once back in normal state
				if (this.state == BridgeManagement.State.NORMAL) {
					// The set is rebuilt from the driver and compared with Set.equals, which
					// relies on BridgeInfo equality; only a set that differs is published.
					Set<BridgeInfo> newBridgesInfo = doGetgetBridgesInfo();
					if (newBridgesInfo != null) {
						if (!newBridgesInfo.equals(bridgesInfo)) {
							this.bridgesInfo = newBridgesInfo;
							deviceClassObjectPropertyChanged("bridgesInfo", this.bridgesInfo);
						}
					}
					else if (bridgesInfo != null){
						this.bridgesInfo = null;
						deviceClassObjectPropertyChanged("bridgesInfo", this.bridgesInfo);
					}
				}
			}
		}
	}

	@Override
	public String getUIDSuffix()
	{
		return "BridgeManagement";
	}

	@Override
	public synchronized BridgeManagement.State getState()
	{
		return this.state;
	}

	private BridgeManagement.State doGetState()
	{
		return convertState(philipsHueBridgeManager.getState());
	}

	/**
	 * Maps the driver enum onto the item enum: PAIRING_BRIDGE becomes PAIRING and UNPAIRING_BRIDGE
	 * becomes UNPAIRING; any constant not listed keeps the NORMAL default.
	 */
	private BridgeManagement.State convertState(PhilipsHueBridgeManager.State state)
	{
		BridgeManagement.State newState = BridgeManagement.State.NORMAL;
		switch (state) {
			case NORMAL:
				newState = BridgeManagement.State.NORMAL;
				break;
			case SEARCHING_BRIDGES:
				newState = BridgeManagement.State.SEARCHING_BRIDGES;
				break;
			case PAIRING_BRIDGE:
				newState = BridgeManagement.State.PAIRING;
				break;
			case UNPAIRING_BRIDGE:
				newState = BridgeManagement.State.UNPAIRING;
				break;
		}
		return newState;
	}

	@Override
	public synchronized void searchBridges() throws IOException
	{
		try {
			philipsHueBridgeManager.search();
		}
		catch (PhilipsHueException e) {
			// The driver exception is wrapped with its message and kept as the cause.
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void pairBridge(String bridgeMACAddress) throws IOException
	{
		try {
			// The lookup comes first, so an unknown MAC yields a descriptive IOException before
			// pair is called.
			PhilipsHueBridge bridge = philipsHueBridgeManager.getBridge(bridgeMACAddress);
			if (bridge == null) {
				throw new IOException("There is no bridge with MAC address: " + bridgeMACAddress);
			}

			philipsHueBridgeManager.pair(bridgeMACAddress);

		}
		catch (PhilipsHueException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized void unpairBridge(String bridgeMACAddress) throws IOException
	{
		try {
			// The same lookup guard as pairBridge, applied before unpair.
			PhilipsHueBridge bridge = philipsHueBridgeManager.getBridge(bridgeMACAddress);
			if (bridge == null) {
				throw new IOException("There is no bridge with MAC address: " + bridgeMACAddress);
			}

			philipsHueBridgeManager.unpair(bridgeMACAddress);
		}
		catch (PhilipsHueException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public synchronized Set<BridgeInfo> getBridgesInfo()
	{
		return bridgesInfo;
	}

	/**
	 * Builds a new HashSet with one BridgeInfo(ip, mac) per driver bridge, so entries that are
	 * equal as BridgeInfo collapse into one. A null from the driver returns null, and an empty
	 * driver set returns an empty set.
	 */
	private Set<BridgeInfo> doGetgetBridgesInfo()
	{
		Set<PhilipsHueBridge> driverBridges = philipsHueBridgeManager.getBridges();
		if (driverBridges != null) {
			Set<BridgeInfo> result = new HashSet<BridgeInfo>();
			for (PhilipsHueBridge philipsHueBridge : driverBridges) {
				result.add(new BridgeInfo(philipsHueBridge.getIpAddress(), philipsHueBridge.getMacAddress()));
			}
			return result;
		}
		return null;
	}
}
