package com.welvera.easy.link.model;

import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.DataPointChannelWrapper;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.TransmitterGroupAddresses;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the datapoints that are connected through one transmitter's group addresses. Each
 * datapoint is wrapped with its channel and sorted by datapoint.isInput() into the input set or
 * the output set. hasLinkInformations reports whether both sides are present. The getters return
 * the live sets.
 */
public class InternalGroupLink {
	private TransmitterGroupAddresses transmitterAddresses;
	private Set<DataPointChannelWrapper> inputsDatapoints = new HashSet<>();
	private Set<DataPointChannelWrapper> outputsDatapoints = new HashSet<>();

	public InternalGroupLink(TransmitterGroupAddresses groupAddresses) {
		this.transmitterAddresses = groupAddresses;
	}

	public void addDatapoint(DataPoint datapoint, MappableChannel channel) {
		// The HashSet drops a wrapper equal to one already stored.
		DataPointChannelWrapper dp = new DataPointChannelWrapper(datapoint, channel);
		if (datapoint.isInput()) {
			inputsDatapoints.add(dp);
		} else {
			outputsDatapoints.add(dp);
		}
	}

	public boolean hasLinkInformations() {
		// True only when both sets are non-empty. Two inputs and no outputs give false.
		return !(inputsDatapoints.isEmpty() || outputsDatapoints.isEmpty());
	}

	public Set<DataPointChannelWrapper> getInputsDatapoints() {
		return inputsDatapoints;
	}

	public Set<DataPointChannelWrapper> getOutputsDatapoints() {
		return outputsDatapoints;
	}

	public TransmitterGroupAddresses getTransmitterAddresses() {
		return transmitterAddresses;
	}
}
