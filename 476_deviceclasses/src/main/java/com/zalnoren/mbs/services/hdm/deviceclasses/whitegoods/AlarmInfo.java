/*
 * Holds an alarm's code and severity and compares them with another AlarmInfo or with a Map that
 * carries numeric "code" and "severity" entries, so both kinds of alarm record can be matched
 * against each other.
 */
package com.zalnoren.mbs.services.hdm.deviceclasses.whitegoods;

import java.util.Map;

@Deprecated
public class AlarmInfo implements Comparable {

    private int code     = 0;
    private int severity = 0;

    public AlarmInfo(int code, int severity) {
        this.code = code;
        this.severity = severity;
    }

    public int getCode() {
        return code;
    }

    public int getSeverity() {
        return severity;
    }

    public int compareTo(Object obj) {
        // Any argument that is neither an AlarmInfo nor a Map, null included, gives -1 and so
        // never counts as equal.
        int res = -1;   // unequal

        if(obj instanceof AlarmInfo) {
            AlarmInfo alarm = (AlarmInfo)obj;
            res = compareAlarmProperties(alarm.getCode(), alarm.getSeverity());
        } else if(obj instanceof Map) {
            res = compareToMap((Map)obj);
        }

        return res;
    }

    /**
     * A missing entry, or one that is not a Number, makes the cast or intValue throw, and the
     * swallowed exception leaves -1, which compareAlarmProperties reads as "not given".
     */
    private int compareToMap(Map aMap) {
        Number tmpNumber;
        int aCode     = -1;
        int aSeverity = -1;

        try {
            tmpNumber = (Number)aMap.get("code");
            aCode = tmpNumber.intValue();
        } catch(Throwable thr) {
            // no action needed
        }

        try {
            tmpNumber = (Number)aMap.get("severity");
            aSeverity = tmpNumber.intValue();
        } catch(Throwable thr) {
            // no action needed
        }

        return compareAlarmProperties(aCode, aSeverity);
    }

    /**
     * A value of -1 acts as a wildcard: code -1 skips the code check, and severity -1 returns 0
     * once the codes match. For example, this alarm with code 5 and severity 2 gives 0 against
     * {code=5}, -2 against {code=7, severity=2} and 1 against {code=5, severity=1}.
     */
    private int compareAlarmProperties(int aCode, int aSeverity) {
        int result;

        if(aCode != -1) {
            result = code - aCode;
            if(result != 0) {
                return result;
            }
        }

        if (aSeverity == -1) {
            // no severity given - treated as equal
            return 0;
        }

        return severity - aSeverity;
    }

    /**
     * Uses the same wildcard rule as compareTo, so a Map without a severity entry equals any alarm
     * whose code matches.
     */
    public boolean equals(Object obj) {
        boolean res = false;

        if(obj instanceof AlarmInfo) {
            AlarmInfo alarm = (AlarmInfo)obj;
            res = compareAlarmProperties(alarm.getCode(), alarm.getSeverity()) == 0;
        } else if(obj instanceof Map) {
            res = compareToMap((Map)obj) == 0;
        }

        return res;
    }
}
