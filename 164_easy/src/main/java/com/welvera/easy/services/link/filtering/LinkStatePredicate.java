/*
 * Accepts a link whose state equals the given one; a null filter state matches nothing, and
 * because equals runs on the filter side a null link state gives false.
 */
package com.welvera.easy.services.link.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.link.model.LinkState;

public class LinkStatePredicate implements Predicate<Link>{
    
    private LinkState linkState;
    
    public LinkStatePredicate(LinkState linkState) {
        this.linkState=linkState;
    }
    
    
    @Override
    public boolean apply(Link link) {
        
        if(linkState==null) {return false;}
        
        return linkState.equals(link.getState());
    }

}
