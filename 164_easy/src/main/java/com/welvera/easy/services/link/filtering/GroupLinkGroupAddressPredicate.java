/*
 * Accepts a group link when any of its links has an input or output group address whose string
 * form equals the given text.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;

import java.util.Collection;

public class GroupLinkGroupAddressPredicate implements Predicate<GroupLink> {

    private String groupAddress;
    
    
    

    public GroupLinkGroupAddressPredicate(String groupAddress) {
        this.groupAddress = groupAddress;
    }




    @Override
    public boolean apply(GroupLink groupLink) {
        
        Collection<Link> links = groupLink.getLinks();
        
        for(Link link:links) {
            // Matching uses toString, so the text must follow that exact format; the input address
            // must be non-null, and the output address too unless the input already matched.
            if (link.getInputGroupAddress().toString().equals(this.groupAddress) || link.getOutputGroupAddress().toString().equals(this.groupAddress)) {
                return true;
            }
        }
        
        
        return false;
    }

}
