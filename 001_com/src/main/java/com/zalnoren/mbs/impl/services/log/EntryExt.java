/*
 * Entry subtype whose bundle can be replaced after construction through setBundle; everything else
 * comes from Entry.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.spi.Entry;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public final class EntryExt extends Entry implements LogExtensionEntry {

    public EntryExt(String loggerName, Bundle bundle,
            ServiceReference<?> reference, int level, String message,
            Throwable exception, boolean isLevelEnabled) {
        super(loggerName, bundle, reference, level, message, exception, isLevelEnabled);

    }

    @Override
    public void setBundle(Bundle bundle) {
        // Writes the bundle field inherited from Entry directly.
        this.bundle = bundle;
    }

}
