/*
 * Plain persistence configuration for relearning entities, without the id-caching hooks that the
 * other configurations add.
 */
package com.welvera.txa100.easy.configuration;

import com.welvera.easy.installation.model.MappableRelearning;
import com.hg.osgi.fwk.persistence.service.Configuration;

public interface RelearningConfiguration extends Configuration<MappableRelearning> {

}
