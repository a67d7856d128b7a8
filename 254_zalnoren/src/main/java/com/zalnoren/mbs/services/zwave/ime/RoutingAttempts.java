package com.zalnoren.mbs.services.zwave.ime;

/**
 * This class represents routing attempts of IME.
 *
 */
public final class RoutingAttempts {
    public final int attempts;

    public RoutingAttempts(final byte[] array, final int index) {
        // Read unsigned, so counts up to 255 stay positive.
        this.attempts = array[index + 1] & 0xFF;
    }

    @Override
    public String toString() {
        return "RoutingAttempts{" + // NON-NLS
                "scheme=" + attempts + // NON-NLS
                '}';
    }
}
