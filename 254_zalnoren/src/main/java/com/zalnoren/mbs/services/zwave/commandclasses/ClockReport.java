/*
 * Value holder for a clock report, decoded from the first two parameter bytes of a message.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;

public class ClockReport {
    public int weekday;
    public int hour;
    public int minute;

    public ClockReport() {
    }

    public ClockReport(int weekday, int hour, int minute) {
        this.weekday = weekday;
        this.hour = hour;
        this.minute = minute;
    }

    public static ClockReport parseClockReport(ZWaveMessage msg) {
        byte[] params = msg.getParameters();
        // The first byte packs the weekday in bits 5-7 and the hour in bits 0-4: 0x4E gives
        // weekday 2 and hour 14.
        int weekday = (params[0] & 0xE0) >> 5;
        int hour = params[0] & 0x1F;
        int minute = params[1] & 0xFF;

        return new ClockReport(weekday, hour, minute);
    }
}
