/*
 * Implements a connection that keeps no status of its own and only forwards calls to its adapter
 * and provider. Enabled and connected state are read from the adapter. Addresses, DNS servers,
 * gateway and MAC are read and written through the provider, naming the adapter. Enable and
 * disable go to the adapter's connectionEnabled hook. Property lists come from the provider, keyed
 * by the adapter's access type.
 */
package com.zalnoren.mbs.services.network.utils;

import com.zalnoren.mbs.services.network.NetworkConnection;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides basic functionality for a connection.
 * 
 */
public class BaseNetworkConnection implements NetworkConnection {

	/**
	 * Passed to every per-adapter provider call; the host name calls do not take it.
	 */
	private final BaseNetworkAdapter	adapter;
	private final BaseNetworkProvider	provider;

	/**
	 * Creates a connection for the given adapter with the specified provider
	 * 
	 * @param adapter the adapter for which the connection is being created
	 * @param provider the handler of the network operations
	 */
	public BaseNetworkConnection(BaseNetworkAdapter adapter, BaseNetworkProvider provider) {
		this.adapter = adapter;
		this.provider = provider;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkConnection#getConnectionType()
	 */
	public int getConnectionType() {
		return NetworkConnection.TYPE_IP_CONNECTION;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkConnection#getCurrentStatus()
	 */
	public Dictionary getCurrentStatus() {
		// Built fresh on each call, so every value is read from the adapter and provider at that
		// moment. Hashtable rejects null values, so each provider getter used here must return
		// non-null.
		Hashtable props = new Hashtable(10);
		// Uses the shared Boolean constants, so callers receive a Boolean object, not a primitive.
		props.put(NetworkConnection.PROPERTY_ENABLED, isEnabled() ? Boolean.TRUE : Boolean.FALSE);
		props.put(NetworkConnection.PROPERTY_CONNECTED, isConnected() ? Boolean.TRUE : Boolean.FALSE);
		props.put(NetworkConnection.PROPERTY_DNS_SERVERS, this.provider.getDNS(this.adapter));
		props.put(NetworkConnection.PROPERTY_HOST_NAME, this.provider.getHostName());
		props.put(NetworkConnection.PROPERTY_IP, this.provider.getIP(this.adapter));
		props.put(NetworkConnection.PROPERTY_SUBNET_MASK, this.provider.getNetMask(this.adapter));
		props.put(NetworkConnection.PROPERTY_GATEWAY, this.provider.getGateway(this.adapter));
		props.put(NetworkConnection.PROPERTY_MAC_ADDRESS, this.provider.getMAC(this.adapter));

		return props;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkConnection#isConnected()
	 */
	public boolean isConnected() {
		return this.adapter.isLinked();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkConnection#isEnabled()
	 */
	public boolean isEnabled() {
		return this.adapter.isEnabled();
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkConnection#disable()
	 */
	public void disable() {
		this.adapter.connectionEnabled(this, false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkConnection#enable()
	 */
	public void enable() {
		this.adapter.connectionEnabled(this, true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkConnection#setProperties(java.util.Dictionary)
	 */
	public void setProperties(Dictionary props) throws Exception {
		Object value;
		Object key;
		// Keys are applied one by one in the dictionary's enumeration order. If a provider setter
		// throws, keys already applied stay applied and the rest are skipped.
		for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
			key = keys.nextElement();
			value = props.get(key);
			// Each value is cast to String, so a value of another type throws ClassCastException.
			// Keys not matched below, such as Enabled, are ignored without error.
			if (key.equals(NetworkConnection.PROPERTY_DNS_SERVERS)) {
				this.provider.setDNS(this.adapter, (String) value);
			} else if (key.equals(NetworkConnection.PROPERTY_HOST_NAME)) {
				this.provider.setHostName((String) value);
			} else if (key.equals(NetworkConnection.PROPERTY_IP)) {
				this.provider.setIP(this.adapter, (String) value);
			} else if (key.equals(NetworkConnection.PROPERTY_SUBNET_MASK)) {
				this.provider.setNetMask(this.adapter, (String) value);
			} else if (key.equals(NetworkConnection.PROPERTY_GATEWAY)) {
				this.provider.setGateway(this.adapter, (String) value);
			} else if (key.equals(NetworkConnection.PROPERTY_MAC_ADDRESS)) {
				this.provider.setMAC(this.adapter, (String) value);
			}
		}
	}

	@Override
	public String toString() {
		// Calling getCurrentStatus here queries the provider each time the connection is printed.
		return super.toString() + " enabled:" + isEnabled() + ", connected:" + isConnected() + ", properties: " + getCurrentStatus(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

        public String[] getAllSupportedProperties() {
            // Uses the adapter's access type, so connections on adapters with the same access type
            // get the same list.
            return this.provider.getAllSupportedProperties(this.adapter.getAccessType());
        }

        public String[] getAllWritableProperties() {
            return this.provider.getAllWritableProperties(this.adapter.getAccessType());
        }
}
