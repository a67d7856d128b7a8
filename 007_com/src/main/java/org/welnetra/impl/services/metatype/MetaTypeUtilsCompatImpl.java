package org.welnetra.impl.services.metatype;

import java.util.Dictionary;

import org.welnetra.services.metatype.MetaTypeUtils;

/**
 * Forwards each call to the com.zalnoren utilities, with the same arguments and results.
 */
public class MetaTypeUtilsCompatImpl implements MetaTypeUtils {
    private com.zalnoren.mbs.services.metatype.MetaTypeUtils mtu;

    public MetaTypeUtilsCompatImpl(com.zalnoren.mbs.services.metatype.MetaTypeUtils mtu) {
        this.mtu = mtu;
    }

    public String[] getTypeAndString(Object object) throws IllegalArgumentException {
        return mtu.getTypeAndString(object);
    }

    /**
     * Raw Dictionary types follow the org.welnetra interface; any IllegalArgumentException comes from
     * the wrapped utilities.
     */
    public Dictionary validateProperties(String pid, Dictionary properties, int validationType) throws IllegalArgumentException {
        return mtu.validateProperties(pid, properties, validationType);
    }

    public Dictionary convertProperties(String pid, Dictionary properties) throws IllegalArgumentException {
        return mtu.convertProperties(pid, properties);
    }
}
