/*
 * Declares channel configuration access with id caching: reading all channels, and writing either
 * a whole node of properties under a path or a single property by id, both of which may throw
 * ConfigurationException.
 */
package com.welvera.txa100.easy.configuration;

import com.welvera.easy.channel.model.Channel;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;

import java.util.List;
import java.util.Map;

public interface ChannelConfiguration extends ConfigurationWithCaching<Channel> {

    List<Channel> getAll();

    void updateNode(String configurable, String[] nodePath, String nodeName, Map<String, Object> properties) throws ConfigurationException;

    void updateProperty(String configurable, Long id, String propertyName, Object value) throws ConfigurationException;
}
