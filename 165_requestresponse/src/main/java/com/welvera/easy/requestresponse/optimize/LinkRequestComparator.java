/*
 * Orders requests by rules applied one after another, each returning early: null requests go after
 * non-null ones, then null types go after non-null types, then listed types go before unlisted
 * ones, then removes go before adds. Pairs in the same group compare as 0, for example two adds,
 * two removes or two unlisted types. A stable sort such as Collections.sort therefore keeps their
 * earlier relative order.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LinkRequestComparator implements Comparator<Request> {
    /**
     * Both lists are copies made in the constructor, so later changes to the caller's lists have
     * no effect here.
     */
    private List<String> addRequestTypes;
    private List<String> removeRequestTypes;

    /**
     * Orders remove requests before add requests, supported requests before
     * unsupported ones, and null requests or request types last.
     * 
     * @param addRequestTypes request types that add a GroupAddress
     * @param removeRequestTypes request types that remove a GroupAddress
     */
    public LinkRequestComparator(List<String> addRequestTypes, List<String> removeRequestTypes) {
        this.addRequestTypes = new ArrayList<String>(addRequestTypes);
        this.removeRequestTypes = new ArrayList<String>(removeRequestTypes);
    }

    @Override
    public int compare(Request o1, Request o2) {
        int compare = 0;

        // Two null requests compare as 0.
        if (o1 == null || o2 == null) {
            compare = compareNullity(o1, o2);
            return compare;
        }

        return compareType(o1, o2);
    }

    private int compareType(Request o1, Request o2) {
        int compare = 0;

        if (o1.getType() == null || o2.getType() == null) {
            compare = compareNullity(o1.getType(), o2.getType());
            return compare;
        }

        // A type counts as supported when it appears in either the add list or the remove list.
        boolean o1Supported = isRequestSupported(o1);
        boolean o2Supported = isRequestSupported(o2);

        if (o1Supported && o2Supported) {
            compare = compareSupportedTypes(o1, o2);
        } else {
            compare = compareUnsupportedTypes(o1Supported, o2Supported);
        }

        return compare;
    }

    private int compareSupportedTypes(Request o1, Request o2) {
        int compare = 0;

        // Example: o1 "addGroupAddress" and o2 "removeGroupAddress" gives 1, so o1 sorts after o2.
        // Two add types match neither branch and stay at 0.
        if (addRequestTypes.contains(o1.getType()) && removeRequestTypes.contains(o2.getType())) {
            compare = 1;
        } else if (removeRequestTypes.contains(o1.getType()) && addRequestTypes.contains(o2.getType())) {
            compare = -1;
        }

        return compare;
    }

    private int compareUnsupportedTypes(boolean o1Supported, boolean o2Supported) {
        int compare = 0;
        // Only reached when at most one side is supported. Two unsupported types return 0.
        if (!o1Supported && o2Supported) {
            compare = 1;
        } else if (o1Supported && !o2Supported) {
            compare = -1;
        }
        return compare;
    }

    private boolean isRequestSupported(Request request) {
        return addRequestTypes.contains(request.getType()) || removeRequestTypes.contains(request.getType());
    }

    /**
     * A positive result puts the null side after the non-null side, so nulls end up last.
     */
    private int compareNullity(Object o1, Object o2) {
        int compare = 0;
        if (o1 == null && o2 != null) {
            compare = 1;
        } else if (o1 != null && o2 == null) {
            compare = -1;
        }
        return compare;
    }
}
