/*
 * Exposes login state for a device as an item. isLoggedIn, login and logout each read the device
 * id from the inherited deviceSpi and pass it to the inherited overloads of the same name, so the
 * session is keyed by that id. The property and operation name arrays, together with
 * getDeviceClass, describe the item to callers.
 */
package com.zalnoren.mbs.impl.services.netatmo.adapter.items;

import com.zalnoren.mbs.impl.services.netatmo.adapter.AdapterImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoSpiImpl;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDcoType;
import com.zalnoren.mbs.impl.services.netatmo.adapter.NetatmoDeviceSpiImpl;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.netatmo.adapter.items.def.NetatmoConnectFI;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetatmoConnectItemImpl extends NetatmoDcoSpiImpl implements NetatmoConnectFI {


	/**
	 * These names match the login and logout methods. getOperationNames and getPropertyNames
	 * return these same static arrays on every call, so callers must not modify them.
	 */
	private static final String[] OP_NAMES = new String[] { "login", "logout" };
	private static final String[] PROP_NAMES = new String[] { "loggedIn" };


	public NetatmoConnectItemImpl(AdapterImpl adapter, NetatmoDeviceSpiImpl devSpi) {
		super(adapter, devSpi);
	}

	public void setName(String name) {
	}

	public Set<String> getTags() {
		return null;
	}

	public void setTags(Set<String> tags) {
	}

	public List<String> getObjectClass() {
		return null;
	}

	public Map<String, ?> getAttributes() {
		return null;
	}

	public ItemMetadata getItemMetadata() {
		return null;
	}

	@Override
	public boolean isLoggedIn() {
		return isLoggedIn(deviceSpi.getNetatmoDeviceId());
	}

	@Override
	public void login(String email, String passw) throws IOException {
		login(deviceSpi.getNetatmoDeviceId(), email, passw );

	}

	@Override
	public void logout() {
		logout( deviceSpi.getNetatmoDeviceId() );
	}

	@Override
	public String getDeviceClass() {
		// Reports the interface name rather than this class's name.
		return NetatmoConnectFI.class.getName();
	}

	@Override
	public String[] getPropertyNames() {
		return PROP_NAMES;
	}

	@Override
	public String[] getOperationNames() {
		return OP_NAMES;
	}

	@Override
	public long getDefaultPollingInterval(String propertyName) {
		// Returns 0 for every property name, whatever is passed.
		return 0;
	}

	@Override
	public Map<String, Object> getPropertyMetaData(String propertyName) {
		return null;
	}

	@Override
	public Map<String, String> getOperationMetaData(String operationName) {
		return null;
	}

	@Override
	public String getType() {
		return NetatmoDcoType.NETATMO_CONNECT.string();
	}

}
