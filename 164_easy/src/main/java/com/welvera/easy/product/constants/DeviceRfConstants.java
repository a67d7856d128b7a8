/*
 * Integer object indexes for RF devices. Several values repeat: WELVERA_OBJECT_INDEX,
 * WELVERA_CONFIG_OBJECT_INDEX and ROUTER_OBJECT_INDEX are all 1.
 */
package com.welvera.easy.product.constants;

public final class DeviceRfConstants {

    public static final int DEVICE_OBJECT_INDEX = 0;
    public static final int WELVERA_OBJECT_INDEX = 1;
    public static final int WELVERA_MANAGEMENT_OBJECT_INDEX = 2;
    public static final int WELVERA_CONFIG_OBJECT_INDEX = 1;
    public static final int ROUTER_OBJECT_INDEX = 1;
    public static final int COUPLER_OBJECT_INDEX = 3;

    private DeviceRfConstants() {

    }

}
