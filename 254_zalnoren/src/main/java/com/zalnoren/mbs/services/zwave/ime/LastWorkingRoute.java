package com.zalnoren.mbs.services.zwave.ime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class represents last working route of IME.
 *
 */
public final class LastWorkingRoute {

    /**
     * this constant specifies that the transmission speed of the frame is 9.6kbit/sec in IME.
     */
    public static final int SPEED_9_6_KBIT_SEC = 0x01;

    /**
     * this constant specifies that the transmission speed of the frame is 40kbit/sec in IME.
     */
    public static final int SPEED_40_KBIT_SEC = 0x02;

    /**
     * this constant specifies that the transmission speed of the frame is 100kbit/sec in IME.
     */
    public static final int SPEED_100_KBIT_SEC = 0x03;

    /**
     * This constant specifies that direct route should be used in IME.
     */
    public static final int DIRECT = 0x00;
    public final List<Integer> repeaters;
    public final int speed;

    /**
     * A nonzero byte at index means four repeater bytes follow and the speed sits at index + 5;
     * zero means a direct route, recorded as a single DIRECT entry, with the speed at index + 1.
     */
    public LastWorkingRoute(final byte[] array, final int index) {
        List<Integer> rep = new ArrayList<Integer>();
        final int speedIndex;
        if ((array[index] & 0xFF) != 0) {
            rep.add(array[index + 1] & 0xFF);
            rep.add(array[index + 2] & 0xFF);
            rep.add(array[index + 3] & 0xFF);
            rep.add(array[index + 4] & 0xFF);
            speedIndex = index + 5;
        } else {
            // Arrays.asList gives a fixed-size list, which is fine because it is wrapped as
            // unmodifiable right after.
            rep = Arrays.asList(Integer.valueOf(DIRECT));
            speedIndex = index + 1;
        }
        this.repeaters = Collections.unmodifiableList(rep);
        // Speed is compared against the SPEED_ constants 1, 2 and 3.
        this.speed = array[speedIndex] & 0xFF;
    }

    @Override
    public String toString() {
        return "LastWorkingRoute{" + // NON-NLS
                "repeaters=" + repeaters + // NON-NLS
                ", speed=" + speed + // NON-NLS
                '}';
    }
}
