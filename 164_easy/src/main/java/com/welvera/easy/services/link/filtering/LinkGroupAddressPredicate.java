/*
 * Accepts a link whose input or output group address equals the given one; a null filter address
 * matches no link.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.model.Link;

public class LinkGroupAddressPredicate implements Predicate<Link>{
    
    private GroupAddress groupAddress;
    
    public LinkGroupAddressPredicate(GroupAddress groupAddress) {
        this.groupAddress = groupAddress;
    }

    @Override
    public boolean apply(Link link) {
        
        if(groupAddress == null) {return false;}
        
        // equals runs on the filter's address, so links with null addresses are simply not
        // matched.
        return groupAddress.equals(link.getInputGroupAddress()) || groupAddress.equals(link.getOutputGroupAddress());
    }

}
