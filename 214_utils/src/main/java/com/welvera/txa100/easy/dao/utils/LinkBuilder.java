/*
 * Builds links from a list of input channels and a list of output channels in one call, which may
 * fail with GroupLinkException.
 */
package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.Link;

import java.util.List;

public interface LinkBuilder {
  List<Link> create(List<Channel> inputChannels, List<Channel> outputChannels) throws GroupLinkException;
}
