/*
 * Decodes the logging start and end times from offsets 0 and 4 of the characteristic bytes into
 * two ints when constructed, without keeping the array. toString reports both values as UTC
 * seconds.
 */
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type;

/**
 * Summary of the time of the logging process.
 * 
 */
public final class TimeSummary {

    int startTime;
    int endTime;

    public TimeSummary(byte[] data) {
        ResolutionUtils.initTimeSummary(data, this);
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        final String separator = " \n\t";

        StringBuilder sb = new StringBuilder(100);
        sb.append('[').append("Time Summary Characteristic").append(']');
        sb.append(separator).append("Start UTC time: ").append(getStartTime()).append("sec");
        sb.append(separator).append("End UTC time : ").append(getEndTime()).append("sec");
        return sb.toString();
    }
}
