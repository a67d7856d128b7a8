/*
 * Reads every group link, with the id-caching hooks inherited from ConfigurationWithCaching.
 */
package com.welvera.txa100.easy.configuration;

import com.welvera.easy.link.model.GroupLink;

import java.util.List;

public interface LinkConfiguration extends ConfigurationWithCaching<GroupLink> {

    List<GroupLink> getAll();
}
