/*
 * Switches Mamc channels of a source channel using a switch parameter, two BigDecimal values and
 * the current supervision flag, and returns a boolean.
 */
package com.welvera.txa100.easy.link;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.Parameter;

import java.math.BigDecimal;

public interface MamcSwitchService
{

	boolean switchMamcChannels(Channel source, Parameter switchParameter, BigDecimal saa1, BigDecimal saa2, boolean currentlySupervised) throws ChannelException;

}
