package com.zalnoren.mbs.services.zwave.ime;

/**
 * This class represents route changed of IME.
 *
 */
public final class RouteChanged {
    public final boolean isRouteChanged;

    public RouteChanged(final byte[] array, final int index) {
        // Any nonzero byte counts as true, not only 1.
        this.isRouteChanged = (array[index + 1] != 0);
    }

    @Override
    public String toString() {
        return "RouteChanged{" + // NON-NLS
                "routeChangedValue=" + isRouteChanged + // NON-NLS
                '}';
    }

}
