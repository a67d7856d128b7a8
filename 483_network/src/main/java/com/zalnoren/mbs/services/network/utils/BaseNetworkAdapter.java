package com.zalnoren.mbs.services.network.utils;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base implementation of a WAN/LAN adapter.
 * <p>
 * The low level adapter functionality, such as enabling or disabling the adapter, is delegated to the provider. The default
 * connection of the adapter can be set with {@link #setDefaultConnection(BaseNetworkConnection)}.
 * 
 */
public class BaseNetworkAdapter implements NetworkAdapter {

	/**
	 * Used logger, may be <code>null</code>.
	 */
	private final Log			log;
	/**
	 * All hardware-level queries and changes go through this provider. It is never null-checked,
	 * so it must be non-null.
	 */
	private final BaseNetworkProvider	provider;
	private final String		id;
	private final int			accessType;
	private final boolean		isLoopback;
	private final boolean		isVirtual;
	/**
	 * Cached enabled state, starting as true. It is used only when the provider query fails or is
	 * bypassed through updateEnabled.
	 */
	private boolean			isEnabled;
	/**
	 * Holds the adapter's connections. getConnections hands out copies, so callers cannot change
	 * this list.
	 */
	protected Vector			connections;
	protected BaseNetworkConnection	defaultConnection;

	/**
	 * Creates a new network adapter with the specified settings
	 * 
	 * @param log the log to be used
	 * @param provider provider that is used for particular operations on this adapter
	 * @param id ID of the adapter, must be unique
	 * @param accessType the access type of the adapter, must be one of <code>NetworkAdapter#ACCESS_TYPE_LAN_XYZ</code> or
	 *        <code>NetworkAdapter#ACCESS_TYPE_WAN_XYZ</code>
	 * @param isLoopback true if this adapter is loopback interface
	 * @param isVirtual true if this adapter is virtual interface
	 */
	public BaseNetworkAdapter(Log log, BaseNetworkProvider provider, String id, int accessType, boolean isLoopback, boolean isVirtual) {
		this.log = log;
		this.provider = provider;
		this.id = id;
		this.accessType = accessType;
		this.isLoopback = isLoopback;
		this.isVirtual = isVirtual;
		this.isEnabled = true;
		this.connections = new Vector();
	}

	/**
	 * Creates a new network adapter with the specified settings and no log
	 * 
	 * @param provider provider that is used for particular operations on this adapter
	 * @param id ID of the adapter, must be unique
	 * @param accessType the access type of the adapter, must be one of <code>NetworkAdapter#ACCESS_TYPE_LAN_XYZ</code> or
	 *        <code>NetworkAdapter#ACCESS_TYPE_WAN_XYZ</code>
	 * @param isLoopback true if this adapter is loopback interface
	 * @param isVirtual true if this adapter is virtual interface
	 */
	public BaseNetworkAdapter(BaseNetworkProvider provider, String id, int accessType, boolean isLoopback, boolean isVirtual) {
		this(null, provider, id, accessType, isLoopback, isVirtual);
	}

	/**
	 * Updates the default connection of the adapter
	 * 
	 * @param defaultConnection the new default connection
	 */
	public void setDefaultConnection(BaseNetworkConnection defaultConnection) {
		this.defaultConnection = defaultConnection;

		// Checking first keeps the list free of duplicates when the same default connection is set
		// more than once. The old default connection stays in the list when a new one is set.
		if (!this.connections.contains(defaultConnection)) {
			// connection is not contained in list => add it
			this.connections.addElement(defaultConnection);
		}
	}

	/**
	 * Updates the enabled flag of the adapter
	 * 
	 * @param enabled the new status of being enabled
	 */
	public void updateEnabled(boolean enabled) {
		// Changes only the cached flag and does not call the provider. Use it to mirror a state
		// change that the provider reported.
		this.isEnabled = enabled;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#getName()
	 */
	public String getName() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#disable()
	 */
	public void disable() {
		// The cached flag changes only after the provider call succeeds. A failure is logged, or
		// silently dropped when there is no log, and the flag keeps its previous value.
		try {
			this.provider.enableAdapter(this, false);
			this.isEnabled = false;
		} catch (Exception e) {
			if (null != log) {
				log.error("Cannot disable network adapter: '" + id + '\'', e); //$NON-NLS-1$
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#enable()
	 */
	public void enable() {
		// The flag is set only after the provider call succeeds. Exceptions are swallowed, so
		// callers cannot tell that enabling failed.
		try {
			this.provider.enableAdapter(this, true);
			this.isEnabled = true;
		} catch (Exception e) {
			if (null != log) {
				log.error("Cannot enable network adapter: '" + id + '\'', e); //$NON-NLS-1$
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#getAccessType()
	 */
	public int getAccessType() {
		return this.accessType;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#getAdapterProperties()
	 */
	public Dictionary getAdapterProperties() {
		// The MAC address is read fresh from the provider on every call. The returned table has
		// only the keys "id" and the MAC address property.
		String mac = this.provider.getMAC(this);
		Hashtable props = new Hashtable(10);
		props.put("id", id); //$NON-NLS-1$
		props.put(NetworkConnection.PROPERTY_MAC_ADDRESS, mac);

		return props;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#getConnections()
	 */
	public Vector getConnections() {
		// Returns a copy so that callers can iterate or change the result without affecting the
		// adapter's own list.
		Vector clonedConnections = new Vector(this.connections.size());
		clonedConnections.addAll(this.connections);
		return clonedConnections;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#getNetworkType()
	 */
	public int getNetworkType() {
		// Always reports LAN, whatever the access type, including WAN access types.
		return NETWORK_TYPE_LAN;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#isEnabled()
	 */
	public boolean isEnabled() {
		try {
			// The provider's answer takes priority. The cached flag is returned only if the query
			// throws.
			return this.provider.isEnabledAdapter(this);
		} catch (Exception e) {
			if (null != log) {
				log.error("Cannot check if network adapter is enabled, adapter is '" + id + '\'', e); //$NON-NLS-1$
			}
		}

		return this.isEnabled;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#isLinked()
	 */
	public boolean isLinked() {
		return this.provider.isLinked(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#isLoopback()
	 */
	public boolean isLoopback() {
		return this.isLoopback;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.mbs.services.network.NetworkAdapter#isVirtual()
	 */
	public boolean isVirtual() {
		return this.isVirtual;
	}

	public String getId() {
		return id;
	}

	/**
	 * Hook that connections call from enable() and disable(). It does nothing here, so subclasses
	 * must override it to act on connection state.
	 */
	protected void connectionEnabled(BaseNetworkConnection con, boolean enable) {
		// intentionally empty
	}

	@Override
	public String toString() {
		// Calls isEnabled(), isLinked() and getAdapterProperties(), so building this string
		// queries the provider and may log errors.
		return "id=" + id + ", accessType=" + accessType + ", loopback=" + isLoopback + ", virtual=" + isVirtual + ", enabled=" + //$NON-NLS-1$ //$NON-NLS-2$
				isEnabled() + ", linked=" + isLinked() + ", props=" + getAdapterProperties(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected BaseNetworkProvider getProvider() {
		return this.provider;
	}

        /**
         * Resolved per access type by the provider, so all adapters with the same access type
         * report the same list.
         */
        public String[] getAllSupportedProperties() {
            return this.provider.getAllSupportedProperties(this.accessType);
        }

        public String[] getAllWritableProperties() {
            return this.provider.getAllWritableProperties(this.accessType);

        }
}
