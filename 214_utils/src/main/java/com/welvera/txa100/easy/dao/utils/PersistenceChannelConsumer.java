/*
 * Declares a channel consumer that initProduct sets up for one product, that offer feeds single
 * channels, and that run drives.
 */
package com.welvera.txa100.easy.dao.utils;

import com.welvera.easy.channel.model.Channel;

import java.util.List;

public interface PersistenceChannelConsumer {

    void run();

    void initProduct(Long productId, List<Channel> channels);

    void offer(Channel channel);
}
