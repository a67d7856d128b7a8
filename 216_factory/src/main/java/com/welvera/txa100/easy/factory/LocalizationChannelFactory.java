/*
 * Declares no members of its own and only narrows ChannelFactory into a distinct type.
 */
package com.welvera.txa100.easy.factory;

import com.welvera.easy.dao.channel.ChannelFactory;

public interface LocalizationChannelFactory extends ChannelFactory {

}
