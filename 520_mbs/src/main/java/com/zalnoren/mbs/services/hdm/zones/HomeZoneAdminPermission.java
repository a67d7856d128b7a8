package com.zalnoren.mbs.services.hdm.zones;

import java.security.BasicPermission;

/**
 * Permission to manage home zones (add and remove them). Its filter and actions are not used: every instance
 * implies every other one.
 */
public class HomeZoneAdminPermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    /**
     * @param filter not used
     * @param actions not used
     */
    public HomeZoneAdminPermission(String filter, String actions) {
        // For BasicPermission the name "*" is a wildcard, and every instance gets it, so any two
        // are equal and each implies the other.
        super("*");
    }
}
