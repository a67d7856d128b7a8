package com.welvera.txa100.easy.link;

import com.welvera.easy.channel.model.Channel;

import java.util.List;

/**
 * Sends the parameter initialization frames of channels on the bus.
 */
public interface InitParameterFramesService
{
	/**
	 * Will ask the frame factory for the frames to send related to channel parameters and send them on the bus
	 */
	public void sendFrames(Channel channel);

	/**
	 * Does the same as the single channel overload for each channel in the list.
	 */
	public void sendFrames(List<Channel> channelToInitialize);
}
