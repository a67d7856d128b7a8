package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

/**
 * Cached property for SPI <tt>HomeDevice</tt>
 * 
 */
public class CacheProperty {

	private static final byte TYPE_EMPTY = 0;
	private static final byte TYPE_INITIALIZED = 1;
	private static final byte TYPE_SPI_STATUS_ONLINE = 2;
	private static final byte TYPE_UPDATED_BY_ADAPTER = 4;
	private static final byte TYPE_PERSISTENT = 8;
	private static final byte TYPE_DEFAULT = 16;
	private static final byte TYPE_HAS_INITIAL_VALUE = 32;

	/**
	 * The name of the cached property
	 */
	private String name;
	/**
	 * The value of the cached property
	 */
	private Object value;
	/**
	 * The throwable of the cached property
	 */
	private Throwable throwable;
	/**
	 * Bitmap information about the state of the cached property.
	 * 
	 * Operations are executed on the bitmap.
	 * 
	 * The possible states are bounded by the constants:
	 * <ul>
	 * <li>{@link #TYPE_INITIALIZED} - if the value is initialized (if it is set)</li>
	 * <li>{@link #TYPE_SPI_STATUS_ONLINE} - if the SPI status of the HomeDevice is ONLINE when the value returned by
	 * <tt>getProperty</tt> operation</li>
	 * <li>{@link #TYPE_UPDATED_BY_ADAPTER} - if the value is dynamicity updated by the adapter</li>
	 * <li>{@link #TYPE_PERSISTENT} - if the value is persistent</li>
	 * <li>{@link #TYPE_DEFAULT} - it is set by the version the cached value is defined</li>
	 * <li>{@link #TYPE_HAS_INITIAL_VALUE} - if there is an initial value (populated during device discovery or
	 * creation)</li>
	 * </ul>
	 */
	private byte type;
	/**
	 * The polling interval of the cached property
	 */
	private long pollingInterval;
	/**
	 * If the valued is pending
	 */
	private boolean isPending;

	/**
	 * Creates a cached property
	 * 
	 * @see #value
	 * @see #throwable
	 * @see #name
	 * @see #type
	 * @see #pollingInterval
	 * @see #isPending
	 */
	public CacheProperty(String name, Object value, boolean isInitialized, long pollingInterval, boolean persistent,
			boolean hasInitialValue) {
		this.name = name;
		this.value = value;
		throwable = null;
		this.pollingInterval = pollingInterval;

		// Flags are single bits combined in one byte, so each is set or cleared on its own without
		// touching the others.
		type = TYPE_EMPTY;
		isPending = false;

		if (persistent) {
			// Assigns rather than ORs; type is still TYPE_EMPTY at this point, so no bit is lost.
			type = TYPE_PERSISTENT;
			// The initial-value flag is only recorded for persistent properties in the
			// constructor.
			setMaskType(hasInitialValue, TYPE_HAS_INITIAL_VALUE);
		}

		// The isInitialized argument sets TYPE_DEFAULT, not TYPE_INITIALIZED; only setInitialized
		// changes TYPE_INITIALIZED.
		setMaskType(isInitialized, TYPE_DEFAULT);
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * Sets a cached property data
	 */
	public void setData(Object value, boolean isInitialized, boolean pending, Throwable throwable,
			boolean isUpdatingByAdapter, boolean isSpiStatusOnline) {
		this.value = value;
		this.throwable = throwable;
		this.isPending = pending;
		if (!isInitialized) {
			// An uninitialized update marks an initial value, and that flag is never cleared here
			// even when a later update is initialized.
			type |= TYPE_HAS_INITIAL_VALUE;
		}

		setMaskType(isInitialized, TYPE_DEFAULT);
		setMaskType(isUpdatingByAdapter, TYPE_UPDATED_BY_ADAPTER);
		setMaskType(isSpiStatusOnline, TYPE_SPI_STATUS_ONLINE);
	}

	public boolean isPending() {
		return isPending;
	}

	public void setPending(boolean pending) {
		isPending = pending;
	}

	public boolean isInitialized() {
		return (type & TYPE_INITIALIZED) == TYPE_INITIALIZED;
	}

	public void setInitialized(boolean initialized) {
		setMaskType(initialized, TYPE_INITIALIZED);
	}

	public boolean isSpiStatusOnline() {
		return (type & TYPE_SPI_STATUS_ONLINE) == TYPE_SPI_STATUS_ONLINE;
	}
	
	public void setSpiStatusNotOnline() {
		// Only clears the bit; setData is the only place that can set it again.
		type &= ~TYPE_SPI_STATUS_ONLINE;
	}

	public boolean isUpdatedByAdapter() {
		return (type & TYPE_UPDATED_BY_ADAPTER) == TYPE_UPDATED_BY_ADAPTER;
	}

	public boolean isPersistent() {
		return (type & TYPE_PERSISTENT) == TYPE_PERSISTENT;
	}

	public boolean hasInitialValue() {
		return (type & TYPE_HAS_INITIAL_VALUE) == TYPE_HAS_INITIAL_VALUE;
	}	
	
	public boolean isDefault() {
		return (type & TYPE_DEFAULT) == TYPE_DEFAULT;
	}

	public void clearUpdatedFlag() {
		type &= ~TYPE_UPDATED_BY_ADAPTER;
	}

	
	public long getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	
	@Override
	public boolean equals(Object obj) {
		// Equal to a String with the same name as well, so lookups by name work in collections;
		// hashCode is not overridden to match.
		if (obj == this) {
			return true;
		}
		if (obj instanceof String) {
			return name.equals((String) obj);
		}
		if (obj instanceof CacheProperty) {
			return ((CacheProperty) obj).name.equals(name);
		}
		return false;
	}

	
	private void setMaskType(boolean enable, byte mask) {
		if (enable) {
			type |= mask;
		} else {
			// The mask is widened to int by ~ and then narrowed back by the compound assignment,
			// so only the low byte of type is kept.
			type &= ~mask;
		}
	}
	
}
