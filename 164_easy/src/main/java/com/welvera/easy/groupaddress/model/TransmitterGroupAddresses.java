/*
 * Pairs a plain group address with an extended one, either of which may be null. The one-argument
 * constructor files a single address into one of the two slots by its runtime class. Equality
 * compares both slots null-safely, and hashCode combines the same two fields.
 */
package com.welvera.easy.groupaddress.model;

public class TransmitterGroupAddresses {

	private GroupAddress tpAddress;
	private ExtendedGroupAddress rfAddress;

	public TransmitterGroupAddresses(GroupAddress tpAddress, ExtendedGroupAddress rfAddress) {
		this.tpAddress = tpAddress;
		this.rfAddress = rfAddress;
	}

	public TransmitterGroupAddresses(GroupAddress address) {
		// An ExtendedGroupAddress goes to the rf slot and anything else to the tp slot; the other
		// slot stays null.
		if (address instanceof ExtendedGroupAddress) {
			this.rfAddress = (ExtendedGroupAddress) address;
		} else {
			this.tpAddress = address;
		}
	}

	public GroupAddress getTpAddress() {
		return tpAddress;
	}

	public ExtendedGroupAddress getRfAddress() {
		return rfAddress;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rfAddress == null) ? 0 : rfAddress.hashCode());
		result = prime * result + ((tpAddress == null) ? 0 : tpAddress.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class match is required, so a subclass instance is never equal to one of this
		// class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		TransmitterGroupAddresses other = (TransmitterGroupAddresses) obj;
		return sameAddresses(this.rfAddress, other.rfAddress) && sameAddresses(this.tpAddress, other.tpAddress);
	}

	/**
	 * Two nulls count as the same, one null against a set address does not, and otherwise
	 * GroupAddress equality decides.
	 */
	private boolean sameAddresses(GroupAddress one, GroupAddress other) {
		if (one == null) {
			if (other != null) {
				return false;
			}
		} else if (!one.equals(other)) {
			return false;
		}
		return true;
	}

}
