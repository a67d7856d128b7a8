/*
 * Stand-in for the OPC UA Java stack (OPC Foundation), not served: only what the OPC UA machine adapter and the
 * client SDK stand-in use.
 */
package org.opcfoundation.ua.builtintypes;

/** The id of a node in a server's address space: a namespace index and a string identifier. */
public final class NodeId {

	private final int namespaceIndex;
	private final String value;

	/**
	 * String ids only, unlike the stack's numeric, GUID and opaque ones.
	 */
	public NodeId(int namespaceIndex, String value) {
		this.namespaceIndex = namespaceIndex;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NodeId)) {
			return false;
		}
		NodeId other = (NodeId) o;
		return other.namespaceIndex == namespaceIndex && (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		return 31 * namespaceIndex + (value == null ? 0 : value.hashCode());
	}

	@Override
	public String toString() {
		return "ns=" + namespaceIndex + ";s=" + value;
	}
}
