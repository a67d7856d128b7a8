/*
 * Pairs a data point with a MappableChannel so both travel together; no setter replaces either
 * after construction.
 */
package com.welvera.easy.channel.model;

public class DataPointChannelWrapper {

	private MappableChannel channel;
	
	private DataPoint datapoint;
	
	public DataPointChannelWrapper(DataPoint datapoint, MappableChannel channel) {
		super();
		this.channel = channel;
		this.datapoint = datapoint;
	}


	public DataPoint getDatapoint() {
		return datapoint;
	}


	public MappableChannel getChannel() {
		return channel;
	}
	

}
