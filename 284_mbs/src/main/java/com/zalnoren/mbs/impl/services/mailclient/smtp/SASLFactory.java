/*
 * Lists available SASL mechanisms and looks one up by identifier.
 */
package com.zalnoren.mbs.impl.services.mailclient.smtp;

import com.zalnoren.mbs.services.mailclient.smtp.SASL;

public interface SASLFactory {
    public SASL[] getAvailableSASLs();
    public SASL getSASL(String saslId);
}
