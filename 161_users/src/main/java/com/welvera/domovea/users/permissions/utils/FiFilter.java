/*
 * Holds five values (uid, access, objectClass, lifecycle, member) taken from an FI filter string,
 * so filters can be compared by those values instead of by text. The parsing constructor asks
 * FiFilterProcessor for each value; it returns the text between "=" and the first ")" of the first
 * matching "(name=...)" term, or null when absent. equals and hashCode cover all five fields and
 * treat null as a value. Filters whose five values match compare equal even if their terms are
 * ordered, nested or combined differently. FiPermissionManager relies on this to find an existing
 * function whose permission matches a requested scope.
 */
package com.welvera.domovea.users.permissions.utils;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * POJO representing a filter associated for FIM permission.
 * 
 */
public class FiFilter {

    /** uid value */
    private String uid;

    /** access value */
    private String access;

    /** object class value */
    private String objectClass;

    /** lifecycle value */
    private String lifecycle;

    /** member value */
    private String member;

    /**
     * Constructor
     */
    @CoverageIgnore(reason = "trivial")
    public FiFilter() {
        super();
    }

    /**
     * Constructor. Parse the filter and fill members.
     * 
     * @param filter The FI filter.
     */
    public FiFilter(String filter) {
        // Example: "(&(|(lifecycle=GET)(access=READ))(uid=lamp))" gives access READ, lifecycle
        // GET, uid lamp, with member and objectClass null. The filter must not be null, since each
        // value is found with a regex Matcher over it.
        this.access = FiFilterProcessor.getAccessValue(filter);
        this.lifecycle = FiFilterProcessor.getLifecycleValue(filter);
        this.member = FiFilterProcessor.getMemberValue(filter);
        this.objectClass = FiFilterProcessor.getObjectClassValue(filter);
        // Only the first uid term counts; a filter with two uid terms keeps the first.
        this.uid = FiFilterProcessor.getUIDValue(filter);
    }

    /**
     * @return the uid
     */
    @CoverageIgnore(reason = "trivial")
    public String getUid() {
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    @CoverageIgnore(reason = "trivial")
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * @return the access
     */
    @CoverageIgnore(reason = "trivial")
    public String getAccess() {
        return access;
    }

    /**
     * @param access the access to set
     */
    @CoverageIgnore(reason = "trivial")
    public void setAccess(String access) {
        this.access = access;
    }

    /**
     * @return the objectClass
     */
    @CoverageIgnore(reason = "trivial")
    public String getObjectClass() {
        return objectClass;
    }

    /**
     * @param objectClass the objectClass to set
     */
    @CoverageIgnore(reason = "trivial")
    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    /**
     * @return the lifecycle
     */
    @CoverageIgnore(reason = "trivial")
    public String getLifecycle() {
        return lifecycle;
    }

    /**
     * @param lifecycle the lifecycle to set
     */
    @CoverageIgnore(reason = "trivial")
    public void setLifecycle(String lifecycle) {
        this.lifecycle = lifecycle;
    }

    /**
     * @return the member
     */
    @CoverageIgnore(reason = "trivial")
    public String getMember() {
        return member;
    }

    /**
     * @param member the member to set
     */
    @CoverageIgnore(reason = "trivial")
    public void setMember(String member) {
        this.member = member;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Each null field adds 0 before the multiply by 31, keeping the hash consistent with the
        // null-aware equals below.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((access == null) ? 0 : access.hashCode());
        result = prime * result + ((lifecycle == null) ? 0 : lifecycle.hashCode());
        result = prime * result + ((member == null) ? 0 : member.hashCode());
        result = prime * result + ((objectClass == null) ? 0 : objectClass.hashCode());
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means a subclass instance never equals a
        // FiFilter.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FiFilter other = (FiFilter) obj;
        // Each field passes when both are null or both are equal; the first mismatch returns
        // false.
        if (access == null) {
            if (other.access != null) {
                return false;
            }
        } else if (!access.equals(other.access)) {
            return false;
        }
        if (lifecycle == null) {
            if (other.lifecycle != null) {
                return false;
            }
        } else if (!lifecycle.equals(other.lifecycle)) {
            return false;
        }
        if (member == null) {
            if (other.member != null) {
                return false;
            }
        } else if (!member.equals(other.member)) {
            return false;
        }
        if (objectClass == null) {
            if (other.objectClass != null) {
                return false;
            }
        } else if (!objectClass.equals(other.objectClass)) {
            return false;
        }
        if (uid == null) {
            if (other.uid != null) {
                return false;
            }
        } else if (!uid.equals(other.uid)) {
            return false;
        }
        // Reached only when all five fields matched.
        return true;
    }

}
