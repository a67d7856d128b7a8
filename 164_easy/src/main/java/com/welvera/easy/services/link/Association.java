/*
 * Value object pairing a datapoint id with a group address; equals and hashCode both use the two
 * fields, so equal pairs collapse in hash sets and maps. Both fields have setters, so an instance
 * must not be changed while it sits in a hash-based collection.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.groupaddress.model.GroupAddress;

import java.util.Objects;

/**
 * Associates a datapoint id with a group address.
 */
public class Association {
    
    private long datapointId;
    
    private GroupAddress groupAddress;
    
    /**
     * The Long argument is unboxed into a primitive field, so passing null throws
     * NullPointerException.
     */
    public Association(Long datapointId, GroupAddress groupAddress) {
        this.datapointId = datapointId;
        this.groupAddress = groupAddress;
    }

    public long getDatapointId() {
        return datapointId;
    }

    public void setDatapointId(long datapointId) {
        this.datapointId = datapointId;
    }

    public GroupAddress getGroupAddress() {
        return groupAddress;
    }

    public void setGroupAddress(GroupAddress groupAddress) {
        this.groupAddress = groupAddress;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(datapointId, groupAddress);
    }
    
    @Override
    public boolean equals(Object obj) {
        
        if ( obj == null ) return false;
        if(this == obj) return true;
        
        if( !(obj instanceof Association) ) return false;
        
        boolean result = true;
        
        Association other = (Association)obj;
        
        result &= Objects.equals(datapointId, other.datapointId);
        
        result &= Objects.equals(groupAddress, other.groupAddress);
        
        return result;
    }
    
}
