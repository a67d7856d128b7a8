package com.zalnoren.mbs.impl.services.zigbee.telegesis;

/**
 * Keeps the channel number and energy information from an energy scan.
 */
class ChannelChoiceInfo {
	private final int channel;
	private final int energyLevel;
	
	public ChannelChoiceInfo(final int channel, final int energy_level) {
		this.channel = channel;
		this.energyLevel = energy_level;
	}
	
	public int getChannel() {
		return channel;
	}
	
	public int getEnergyLevel() {
		return energyLevel;
	}
}
