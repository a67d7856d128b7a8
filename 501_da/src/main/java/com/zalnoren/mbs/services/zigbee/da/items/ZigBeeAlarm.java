package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Represents an alarm event.
 * 
 */
@Version("1.0.0")
public class ZigBeeAlarm {

    private final int alarmCode;

    private final int clusterId;

    /**
     * Constructs <code>ZigBeeAlarm</code>.
     * 
     * @param alarmCode the code of the alarm.
     * @param clusterId the identifier of the cluster.
     */
    @Constructor({"alarmCode", "clusterId"})
    public ZigBeeAlarm(int alarmCode, int clusterId) {
        // No range checks are made, so any int is accepted for either code.
        this.alarmCode = alarmCode;
        this.clusterId = clusterId;
    }

    /**
     * @return the alarm code.
     */
    @Description("The alarm code.")
    public int getAlarmCode() {
        return alarmCode;
    }

    /**
     * @return the cluster identifier of the alarm.
     */
    @Description("The cluster identifier.")
    public int getClusterId() {
        return clusterId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ZigBeeAlarm) {
            ZigBeeAlarm otherAlarm = (ZigBeeAlarm) other;
            // Two alarms are equal when both the alarm code and the cluster id match, the same
            // pair resetAlarm takes.
            return this.alarmCode == otherAlarm.alarmCode && this.clusterId == otherAlarm.clusterId;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The order of mixing matters; swapping the two fields gives a different hash for the same
        // pair of values.
        int result = 17;
        result = 31 * result + alarmCode; // NOSONAR
        result = 31 * result + clusterId; // NOSONAR
        return result;
    }
}
