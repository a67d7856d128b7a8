package com.zalnoren.mbs.services.hdm.zones;

/**
 * The home zone events: their topics start with "com/zalnoren/mbs/services/hdm/zones/" (home_zone_added,
 * home_zone_removed, child_zone_added, child_zone_removed, home_zone_device_added, home_zone_device_removed ...).
 */
public interface HomeZoneEventConstants {
}
