package org.welnetra.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.MetaDataPlugin;

/**
 * Registered under the com.zalnoren plugin name for an org.welnetra plugin; it only forwards
 * processed().
 */
class MDPluginWrapper implements MetaDataPlugin {
    private org.welnetra.services.metatype.MetaDataPlugin plugin;

    MDPluginWrapper(org.welnetra.services.metatype.MetaDataPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean processed(String type) {
        return plugin.processed(type);
    }
}
