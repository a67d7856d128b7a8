/*
 * Immutable value object pairing an energy manager meta type with a channel index. equals and
 * hashCode both use the two fields, so endpoints behave consistently as map keys or when looked up
 * in lists.
 */
package com.welvera.easy.services.catalog.utils;

/**
 * External representation of a channel eligible to be linked between energy managers
 */
public class EnergyManagerEndPoint {
	
	private final EnergyManagerProductMetaType energyManagerType;
	private final int channelIndex;
	
	public EnergyManagerEndPoint(EnergyManagerProductMetaType energyManagerType, int channelIndex) {
		this.energyManagerType = energyManagerType;
		this.channelIndex = channelIndex;
	}

	public EnergyManagerProductMetaType getEnergyManagerType() {
		return energyManagerType;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	@Override
	public int hashCode() {
		// Standard multiplier-31 hash over the index and then the type; a null type contributes 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + channelIndex;
		result = prime * result + ((energyManagerType == null) ? 0 : energyManagerType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EnergyManagerEndPoint other = (EnergyManagerEndPoint) obj;
		if (channelIndex != other.channelIndex)
			return false;
		// Types are compared by identity, which is enough because each enum constant exists only
		// once.
		if (energyManagerType != other.energyManagerType)
			return false;
		return true;
	}
	
}
