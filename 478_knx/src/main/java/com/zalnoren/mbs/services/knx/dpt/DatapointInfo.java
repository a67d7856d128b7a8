package com.zalnoren.mbs.services.knx.dpt;

import com.zalnoren.mbs.services.knx.KnxUtil;

import java.util.StringTokenizer;

/**
 * Holds information about a datapoint, containing its type, address(es) and
 * flags.
 * 
 */
public class DatapointInfo {
	
	/** Enables communication. */
	public static final int FLAG_COMMUNICATION = 4;
	
	/** Enables reading. */
	public static final int FLAG_READ = 8;
	
	/** Enables writing. */
	public static final int FLAG_WRITE = 16;
	
	/** Indicates a transmit datapoint. */
	public static final int FLAG_TRANSMIT = 64;
	
	/** Enables updating. */
	public static final int FLAG_UPDATE = 128;
	
	private DatapointType type;
	
	/**
	 * Never null once constructed; with no addresses it is the shared empty NO_ADDRESS array.
	 */
	private int[] addresses;
	
	private int flags;
	
	/** No address. */
	public static final int[] NO_ADDRESS = new int[0];
	
	/**
	 * Creates a datapoint info from the specified type, address and flags.
	 * 
	 * @param type
	 *                the type
	 * @param address
	 *                the address
	 * @param flags
	 *                the flags
	 * @throws IllegalArgumentException
	 *                 if the type is null
	 * @see #getType()
	 * @see #getAddress()
	 * @see #getFlags()
	 */
	public DatapointInfo(DatapointType type, int address, int flags) {
		// Zero or negative addresses count as no address rather than being stored.
		this(type, (address <= 0) ? NO_ADDRESS : new int[] { address }, flags);
	}
	
	/**
	 * Clone constructor
	 * 
	 * @param src
	 *                the datapoint info to copy
	 */
	public DatapointInfo(DatapointInfo src) {
		this.type = src.type;
		// The address array is shared with the source, not copied.
		this.addresses = src.addresses;
		this.flags = src.flags;
	}
	
	/**
	 * Creates a datapoint info from the specified type, addresses and flags.
	 * 
	 * @param type
	 *                the type
	 * @param addresses
	 *                the addresses
	 * @param flags
	 *                the flags
	 * @throws IllegalArgumentException
	 *                 if the type is null
	 * @see #getType()
	 * @see #getAddresses()
	 * @see #getFlags()
	 */
	public DatapointInfo(DatapointType type, int[] addresses, int flags) {
		if (type == null) {
			throw new IllegalArgumentException("Null datapoint type");
		}
		if (addresses == null) {
			// A null array is replaced by NO_ADDRESS, so address loops never check for null.
			addresses = NO_ADDRESS;
		}
		this.type = type;
		// The caller's array is kept by reference, and getAddresses hands out that same array.
		this.addresses = addresses;
		this.flags = flags;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append("<DatapointInfo := ");
		sb.append(type.getId()).append(" @ ");
		appendAddresses(sb, this.addresses);
		sb.append(", flags = ");
		appendFlags(sb, this.flags);
		sb.append('>');
		return sb.toString();
	}
	
	/**
	 * Returns the specified datapoint type.
	 * 
	 * @return the datapoint type
	 * @see #DatapointInfo(DatapointType, int, int)
	 */
	public DatapointType getType() {
		return type;
	}
	
	/**
	 * Returns the specified flags.
	 * 
	 * @return the flags
	 * @see #DatapointInfo(DatapointType, int, int)
	 */
	public int getFlags() {
		return flags;
	}
	
	/**
	 * Returns the group address(es) of this datapoint.
	 * 
	 * @return the group address(es)
	 * @see #DatapointInfo(DatapointType, int[], int)
	 */
	public int[] getAddresses() {
		return addresses;
	}
	
	/**
	 * Returns the group address of this datapoint (if any).
	 * 
	 * @return the first group address or 0 if the datapoint doesn't have an
	 *         address
	 * @see #getAddresses()
	 */
	public int getAddress() {
		for (int i = 0; i < this.addresses.length; i++) {
			// Non-positive entries, which the array constructor lets through, are skipped as not
			// being addresses.
			if (this.addresses[i] > 0) {
				return this.addresses[i];
			}
		}
		return 0;
	}
	
	/**
	 * Checks whether the datapoint has group address(es).
	 * 
	 * @return true if the datapoint has at least one group address
	 */
	public boolean hasAddress() {
		for (int i = 0; i < this.addresses.length; i++) {
			if (this.addresses[i] > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether the datapoint has a specified group address.
	 * 
	 * @param address
	 *                the address to check for
	 * @return true if the datapoint has the specified address
	 */
	public boolean hasAddress(int address) {
		for (int i = 0; i < this.addresses.length; i++) {
			// Unlike the other lookups, this matches exactly, so 0 or a negative value can match
			// an entry that was stored as is.
			if (this.addresses[i] == address) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether at least one flag has been set.
	 */
	public boolean isEnabled() {
		// Enabled needs the communication flag plus at least one of read, write, transmit or
		// update; flags 4|8 qualify, and 8 alone does not.
		return isCommunicationEnabled()
				&& ((this.flags & (FLAG_READ | FLAG_WRITE | FLAG_TRANSMIT | FLAG_UPDATE)) != 0);
	}
	
	/**
	 * Checks whether the communication flag (<code>FLAG_COMMUNICATION</code>)
	 * has been set.
	 */
	public boolean isCommunicationEnabled() {
		return (this.flags & FLAG_COMMUNICATION) != 0;
	}
	
	/**
	 * Checks whether the read flag (<code>FLAG_READ</code>) has been set.
	 */
	public boolean isReadEnabled() {
		return isCommunicationEnabled()
				&& ((this.flags & FLAG_READ) != 0);
	}
	
	/**
	 * Checks whether the write flag (<code>FLAG_WRITE</code>) has been set.
	 */
	public boolean isWriteEnabled() {
		return isCommunicationEnabled()
				&& ((this.flags & FLAG_WRITE) != 0);
	}
	
	/**
	 * Checks whether the transmit flag (<code>FLAG_TRANSMIT</code>) has been set.
	 */
	public boolean isTransmitEnabled() {
		// Unlike the other checks, transmit does not require the communication flag.
		return (this.flags & FLAG_TRANSMIT) != 0;
	}
	
	/**
	 * Checks whether the update flag (<code>FLAG_UPDATE</code>) has been set.
	 */
	public boolean isUpdateEnabled() {
		return isCommunicationEnabled()
				&& ((this.flags & FLAG_UPDATE) != 0);
	}
	
	/**
	 * Returns the address(es) of this datapoint in its string representation.
	 * 
	 * @return the address(es) string
	 */
	public String getAddressesAsString() {
		StringBuilder sb = new StringBuilder();
		appendAddresses(sb, this.addresses);
		return sb.toString();
	}
	
	private static void appendAddresses(StringBuilder sb, int[] addresses) {
		if (addresses == null || addresses.length == 0) {
			sb.append("N/A");
		} else {
			// Each address is rendered as three '/'-separated parts, with entries joined by ", ".
			sb.append(KnxUtil.toString(addresses[0], 3, '/'));
			for (int i = 1; i < addresses.length; i++) {
				sb.append(", ");
				sb.append(KnxUtil.toString(addresses[i], 3, '/'));
			}
		}
	}
	
	/**
	 * Parses a list of string group addresses into an int[].
	 * 
	 * @param addresses
	 *                an array with the string addresses
	 * @return an int[] containing the addresses
	 */
	public static int[] parseAddresses(String[] addresses) {
		if (addresses == null || addresses.length == 0) {
			return NO_ADDRESS;
		} else {
			int[] result = new int[addresses.length];
			for (int i = 0; i < addresses.length; i++) {
				// Addresses containing '/' are split on it; all others are split on '.'.
				char delimiter = addresses[i].indexOf('/') != -1 ? '/' : '.';
				result[i] = KnxUtil.toAddress(addresses[i], 0, delimiter, true);
			}
			return result;
		}
	}
	
	/**
	 * Parses a comma separated list of string group addresses into an int[].
	 * 
	 * @param addresses
	 *                a string with comma separated addresses
	 * @return an int[] containing the addresses
	 */
	public static int[] parseAddress(String addresses) {
		if (addresses == null || addresses.length() == 0) {
			return NO_ADDRESS;
		} else {
			StringTokenizer st = new StringTokenizer(addresses, ",");
			int length = st.countTokens();
			// Catches input with no tokens at all, such as ",,", which would otherwise give an
			// empty result array.
			if (length == 0) {
				return NO_ADDRESS;
			}
			int[] result = new int[length];
			for (int i = 0; st.hasMoreTokens(); i++) {
				String token = st.nextToken();
				char delimiter = token.indexOf('/') != -1 ? '/' : '.';
				// Tokens are not trimmed, so spaces around commas reach toAddress as they are.
				result[i] = KnxUtil.toAddress(token, 0, delimiter, true);
			}
			return result;
		}
	}
	
	/**
	 * Returns the flags of this datapoint in their string representation.
	 * 
	 * @return the flags as a string
	 */
	public String getFlagsAsString() {
		StringBuilder sb = new StringBuilder();
		appendFlags(sb, this.flags);
		return sb.toString();
	}
	
	private static void appendFlags(StringBuilder sb, int flags) {
		// Always five characters in C R W T U order, with '-' for a clear flag; 4|16 prints
		// "C-W--".
		sb.append((flags & FLAG_COMMUNICATION) != 0 ? 'C' : '-');
		sb.append((flags & FLAG_READ) != 0 ? 'R' : '-');
		sb.append((flags & FLAG_WRITE) != 0 ? 'W' : '-');
		sb.append((flags & FLAG_TRANSMIT) != 0 ? 'T' : '-');
		sb.append((flags & FLAG_UPDATE) != 0 ? 'U' : '-');
	}
	
	/**
	 * Parses the flags of the datapoint from an object.
	 * 
	 * <ul>
	 * <li>If the object is a <code>Number</code>, its intValue will be
	 * returned;</li>
	 * <li>Otherwise, the string representation of the object will be parsed for
	 * flag characters: <ul>
	 * <li>'C': FLAG_COMMUNICATION</li>
	 * <li>'R': FLAG_READ</li>
	 * <li>'W': FLAG_WRITE</li>
	 * <li>'T': FLAG_TRANSMIT</li>
	 * <li>'U': FLAG_UPDATE</li></ul></li>
	 * </ul>
	 * 
	 * @param value
	 *                the object to be parsed
	 * @return an int value containing the flags
	 */
	public static int parseFlags(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			// Numbers are taken as the flag mask itself, unvalidated.
			return ((Number) value).intValue();
		}
		int result = 0;
		// Letters are case-insensitive, unknown characters are ignored, and repeats have no
		// further effect.
		char[] characters = String.valueOf(value).toCharArray();
		for (int i = 0; i < characters.length; i++) {
			if (characters[i] == 'C' || characters[i] == 'c') {
				result |= FLAG_COMMUNICATION;
			} else if (characters[i] == 'R' || characters[i] == 'r') {
				result |= FLAG_READ;
			} else if (characters[i] == 'W' || characters[i] == 'w') {
				result |= FLAG_WRITE;
			} else if (characters[i] == 'T' || characters[i] == 't') {
				result |= FLAG_TRANSMIT;
			} else if (characters[i] == 'U' || characters[i] == 'u') {
				result |= FLAG_UPDATE;
			}
		}
		return result;
	}
}
