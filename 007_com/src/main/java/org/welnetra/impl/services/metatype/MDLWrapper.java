/*
 * Adapts an org.welnetra MetaDataListener so it can be registered with the com.zalnoren manager,
 * which then calls this wrapper's metaDataChanged with the event details.
 */
package org.welnetra.impl.services.metatype;

import com.zalnoren.mbs.services.metatype.MetaDataListener;

/**
 * Passes events from the com.zalnoren manager to an org.welnetra listener.
 */
class MDLWrapper implements MetaDataListener {
    private org.welnetra.services.metatype.MetaDataListener listener;

    MDLWrapper(org.welnetra.services.metatype.MetaDataListener listener) {
        this.listener = listener;
    }

    public void metaDataChanged(int event,
                        long bundleId, String type,
                        String pid, String version, int sourceType) {
        // All six arguments reach the wrapped listener in the same order and unchanged.
        listener.metaDataChanged(event, bundleId,
                type, pid, version, sourceType);
    }
}
