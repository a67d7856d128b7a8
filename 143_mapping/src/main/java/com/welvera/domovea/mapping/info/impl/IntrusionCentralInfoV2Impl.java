/*
 * Builds a JSON array of eight alarm zones from flat, indexed properties after the base
 * conversion. The zone names 0 to 7 are registered as localized property names. fixeAlarmZones
 * reads a name and an enable flag for each index and stores the Gson-serialized array under
 * alarmZones.
 */
package com.welvera.domovea.mapping.info.impl;

import com.google.gson.Gson;
import com.welvera.domovea.devices.objects.AlarmZone;
import com.welvera.domovea.mapping.info.DeviceInfoV1;

import java.util.List;

public class IntrusionCentralInfoV2Impl extends DeviceInfoV2Impl {

    public IntrusionCentralInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
        super(deviceInfoV1);
    }

    @Override
    protected List<String> getLocalizedPropertyNames() {
        List<String> names = super.getLocalizedPropertyNames();

        for (int i = 0; i < 8; i++) {
            names.add("TAG_ALARM_ZONE_NAME_" + i);
        }

        return names;
    }

    @Override
    protected void fixeProperties() {
        super.fixeProperties();

        fixeAlarmZones();
    }

    private void fixeAlarmZones() {
        String propertieName;
        String propertieValue;

        // The array has eight entries even when no zone properties exist, so the JSON always lists
        // eight zones.
        AlarmZone[] alarmZones = new AlarmZone[8];

        AlarmZone alarmZone;
        for (int i = 0; i < alarmZones.length; i++) {

            alarmZone = new AlarmZone(null, false, null);

            propertieName = "TAG_ALARM_ZONE_NAME_" + i;
            propertieValue = getProperty(propertieName);
            if (propertieValue != null) {
                // An empty name becomes a key numbered from one, so index 3 gives ZONE4. A null
                // name leaves the zone name null.
                if (propertieValue.isEmpty()) {
                    propertieValue = getDefaultZoneName(i);
                }
                alarmZone.setName(propertieValue);
            }

            propertieName = "TAG_ALARM_ZONE_ENABLE_" + i;
            propertieValue = getProperty(propertieName);
            if (propertieValue != null) {
                // Only "true", in any case, enables the zone; any other text leaves it inactive.
                alarmZone.setIsActive(Boolean.parseBoolean(propertieValue));
            }

            alarmZones[i] = alarmZone;

        }

        setProperty("alarmZones", new Gson().toJson(alarmZones));
    }

    private static String getDefaultZoneName(int i) {
        return "SERVER.DEVICES.INTRUSIONCENTRAL.ZONE" + (i + 1);
    }
}
