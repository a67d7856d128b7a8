/*
 * The sorting order is left entirely to the couple key's own compareTo.
 */
package com.welvera.easy.services.link.filtering;

import com.welvera.easy.link.model.Link;

import java.util.Comparator;

/**
 * Compares links using their couple key.
 */
public class LinkCoupleKeyComparator implements Comparator<Link> {

    @Override
    public int compare(Link o1, Link o2) {
        // A null link or null key throws.
        return o1.getCoupleKey().compareTo(o2.getCoupleKey());
    }

}
