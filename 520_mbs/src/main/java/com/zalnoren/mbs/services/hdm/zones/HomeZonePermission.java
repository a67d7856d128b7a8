/*
 * One class serves both as a grant, holding a filter and an action mask, and as a request, holding
 * the properties of one zone or of an array of zones. For an array request the checks write their
 * verdicts into the request itself, in accessibleZones and notAccessibleZones. The first check
 * fills them, each later check can only clear entries, and the caller reads the result through
 * getAccessibleZones. HZPermissionCollection keeps copies of the grants in a list linked through
 * next and passes a zone if any grant matches it.
 */
package com.zalnoren.mbs.services.hdm.zones;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Permission on home zones, naming them by an OSGi filter over the zones' properties, for the actions "get" (read
 * a zone) or "*" (everything). It also serves as the request: it then carries one zone's properties, or several
 * zones' properties, and records which of those zones a check let through.
 */
public class HomeZonePermission extends Permission {

    private static final long serialVersionUID = 1L;

    /** All actions. */
    public static final String ALL = "*";
    /** Read a zone. */
    public static final String GET = "get";

    /**
     * GET is 1 and FULL is 3, so "*" covers "get": a request mask of 1 against a grant of 3
     * passes, because 3 & 1 == 1.
     */
    private static final int NO_MASK = 0;
    private static final int MASK_GET = 1;
    private static final int MASK_FULL = 3;

    private transient Filter filter;
    private String actions;
    private int mask;
    private transient HomeZonePermission next;
    private transient Dictionary zoneProperties;
    private transient Dictionary[] zonesProperties;
    private transient boolean[] accessibleZones;
    private transient int notAccessibleZones;

    /**
     * @param filter an OSGi filter over the zones' properties; null, "" or "*" for all zones
     * @param actions "get" or "*", separated by commas
     * @throws IllegalArgumentException for a bad filter or action
     */
    public HomeZonePermission(String filter, String actions) {
        // The name keeps the filter text, with null turned into ""; both "" and "*" leave filter
        // null, which covers every zone.
        super(filter == null ? "" : filter);
        if (filter != null && filter.length() != 0 && !ALL.equals(filter)) {
            try {
                this.filter = FrameworkUtil.createFilter(filter);
            } catch (InvalidSyntaxException e) {
                IllegalArgumentException iae = new IllegalArgumentException("Invalid filter " + filter);
                iae.initCause(e);
                throw iae;
            }
        }
        if (actions != null) {
            this.actions = actions;
            // Splits on commas and spaces, so "get, *" gives two tokens; order does not matter,
            // since "*" sets the full mask and "get" only ORs in its bit.
            StringTokenizer tokens = new StringTokenizer(actions, ", ");
            while (tokens.hasMoreTokens()) {
                setMask(tokens.nextToken().trim().toLowerCase());
            }
        }
        // Null actions, or actions made only of separators such as ",", leave the mask at 0 and
        // are refused.
        if (mask == NO_MASK) {
            throw new IllegalArgumentException("Invalid actions " + actions);
        }
    }

    /**
     * A request permission: its zones are set with setZoneProperties.
     */
    public HomeZonePermission() {
        super("");
    }

    /**
     * Copy made by the collection; it shares the property objects and leaves next and the result
     * fields unset, so linking it never touches the caller's object.
     */
    private HomeZonePermission(HomeZonePermission other) {
        super(other.getName());
        filter = other.filter;
        actions = other.actions;
        mask = other.mask;
        zoneProperties = other.zoneProperties;
        zonesProperties = other.zonesProperties;
    }

    private void setMask(String action) {
        if (ALL.equals(action)) {
            mask = MASK_FULL;
        } else if (GET.equals(action)) {
            mask |= MASK_GET;
        } else {
            throw new IllegalArgumentException("Bad action: " + action);
        }
    }

    /**
     * Sets the properties of one zone to check for the action (null properties and action clear the request).
     */
    public void setZoneProperties(Dictionary properties, String action) {
        zoneProperties = properties;
        zonesProperties = null;
        actions = action;
        mask = NO_MASK;
        if (action != null) {
            setMask(action);
        }
    }

    /**
     * Sets the properties of several zones to check for reading; the result is then given by
     * {@link #getAccessibleZones()}.
     */
    public void setZoneProperties(Dictionary[] properties) {
        zoneProperties = null;
        zonesProperties = properties;
        // A null accessibleZones marks the next implies call as the first check, which fills the
        // verdicts afresh.
        accessibleZones = null;
        notAccessibleZones = 0;
        // An array request is always a read: mask 1 with actions "get", or 0 and null when the
        // array is null.
        actions = properties == null ? null : GET;
        mask = properties == null ? NO_MASK : MASK_GET;
    }

    /**
     * @return for each zone set with {@link #setZoneProperties(Dictionary[])}, whether the check let it through
     */
    public boolean[] getAccessibleZones() {
        return accessibleZones;
    }

    private boolean matches(int requestMask, Dictionary properties) {
        // Every requested bit must be granted and the filter must match the zone's properties
        // case-sensitively; a "get" grant (1) passes a request of 1 but fails one of 3, since 1 &
        // 3 is 1.
        return (mask & requestMask) == requestMask && (filter == null || filter.matchCase(properties));
    }

    public boolean implies(Permission p) {
        if (!(p instanceof HomeZonePermission)) {
            return false;
        }
        HomeZonePermission request = (HomeZonePermission) p;
        if (request.zonesProperties == null) {
            return request.zoneProperties != null && matches(request.mask, request.zoneProperties);
        }
        int n = request.zonesProperties.length;
        // First check: records one verdict per zone and counts the refusals. With three zones of
        // which one matches, the count is 2 and the result is true; an empty array gives false,
        // since 0 equals n.
        if (request.accessibleZones == null) {
            request.accessibleZones = new boolean[n];
            for (int i = 0; i < n; i++) {
                request.accessibleZones[i] = matches(request.mask, request.zonesProperties[i]);
                request.notAccessibleZones += request.accessibleZones[i] ? 0 : 1;
            }
            return request.notAccessibleZones != n;
        }
        // a later check only narrows the result
        for (int i = 0; i < n; i++) {
            // Only zones still passing are rechecked; the method returns false as soon as every
            // zone is refused, leaving the remaining zones unvisited.
            if (request.accessibleZones[i] && !matches(request.mask, request.zonesProperties[i])) {
                request.accessibleZones[i] = false;
                if (++request.notAccessibleZones == n) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof HomeZonePermission)) {
            return false;
        }
        HomeZonePermission other = (HomeZonePermission) obj;
        // A request that carries zone properties equals only itself; grants compare by mask and
        // filter, not by their action text.
        return other.mask == mask && other.zoneProperties == null && zoneProperties == null
                && other.zonesProperties == null && zonesProperties == null
                && (filter == null ? other.filter == null : filter.equals(other.filter));
    }

    public int hashCode() {
        return mask;
    }

    public String getActions() {
        return actions;
    }

    public PermissionCollection newPermissionCollection() {
        return new HZPermissionCollection();
    }

    /**
     * The granted zone permissions, newest first: a zone passes if any of them lets it through.
     */
    private static class HZPermissionCollection extends PermissionCollection {
        private static final long serialVersionUID = 1L;
        private HomeZonePermission first;

        public void add(Permission permission) {
            if (!(permission instanceof HomeZonePermission)) {
                throw new IllegalArgumentException("Invalid Permission:" + permission);
            }
            if (isReadOnly()) {
                throw new SecurityException("Attempt to add a Permission to a readonly PermissionCollection");
            }
            // Stores a copy, so later changes to the caller's object do not change what was
            // granted.
            HomeZonePermission hzPermission = new HomeZonePermission((HomeZonePermission) permission);
            hzPermission.next = first;
            first = hzPermission;
        }

        public Enumeration<Permission> elements() {
            return new Enumeration<Permission>() {
                private HomeZonePermission current = first;

                public boolean hasMoreElements() {
                    return current != null;
                }

                public Permission nextElement() {
                    if (current == null) {
                        throw new NoSuchElementException();
                    }
                    HomeZonePermission result = current;
                    current = current.next;
                    return result;
                }
            };
        }

        public boolean implies(Permission p) {
            if (!(p instanceof HomeZonePermission)) {
                return false;
            }
            HomeZonePermission request = (HomeZonePermission) p;
            if (request.zonesProperties == null) {
                for (HomeZonePermission granted = first; granted != null; granted = granted.next) {
                    if (granted.implies(request)) {
                        return true;
                    }
                }
                return false;
            }
            int n = request.zonesProperties.length;
            // Unlike HomeZonePermission.implies, each zone here is decided against all grants
            // together and passes if any one of them matches.
            boolean firstCheck = request.accessibleZones == null;
            if (firstCheck) {
                request.accessibleZones = new boolean[n];
            }
            for (int i = 0; i < n; i++) {
                // Later checks retry only the zones still passing. For example, if the first check
                // passes two of three zones (count 1) and a second check refuses one of them, the
                // count becomes 2 and the result stays true.
                if (firstCheck || request.accessibleZones[i]) {
                    boolean granted = false;
                    for (HomeZonePermission g = first; g != null && !granted; g = g.next) {
                        granted = g.matches(request.mask, request.zonesProperties[i]);
                    }
                    request.accessibleZones[i] = granted;
                    if (!granted) {
                        request.notAccessibleZones++;
                    }
                }
            }
            return request.notAccessibleZones != n;
        }
    }
}
