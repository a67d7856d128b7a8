/*
 * Declares channel lookups by id and yes/no checks that classify channels, datapoints and group
 * addresses, plus helpers relating links, transmitter channels and datapoints. As an interface it
 * holds no instance state, so every method works only from the ids or model objects passed to it.
 */
package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;

import java.util.Collection;
import java.util.List;

public interface ChannelUtils {

  boolean isDomovea(Channel channel);

  boolean isSameMedia(Channel channel1, Channel channel2);

  boolean isRfSec(Channel channel);

  int getDatapointOffset(Long channelId, Long datapointId);

  boolean isAutoLink(DataPoint dataPoint);

  boolean isRf(Channel channel);

  Channel getChannel(Long channelId);

  List<Channel> filterChannels(Collection<Long> channels);

  DataPoint getDatapoint(Link link, Channel transmitterChannel);

  boolean isTransmitter(Long channelId);

  boolean isTpRfLink(GroupAddress groupAddress, Channel channel);

  boolean isAddressUsedByOneUniqueTransmitter(GroupAddress groupAddress);

  Long getController(MappableChannel inputChannel, MappableChannel outputChannel, Long userFunctionId);

}
