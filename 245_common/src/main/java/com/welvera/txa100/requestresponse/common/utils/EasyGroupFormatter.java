package com.welvera.txa100.requestresponse.common.utils;

import com.google.common.base.Joiner;
import com.welvera.txa100.requestresponse.common.constants.EasyGroupConstants;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Provides methods based on the Group String
 */
public final class EasyGroupFormatter {

    private EasyGroupFormatter() {
        // Private constructor for Class that should not be instantiated
    }
    
    public static String getGroupNameString(String[] groupName) {
        return Joiner.on("/").skipNulls().join(groupName);
    }

    /**
     * Returns an empty array for null input or when the pattern finds no match.
     */
    public static String[] getIdsFromGroupName(String groupName) {
        String[] split = new String[0];
        if (groupName == null) {
            return split;
        }
        Matcher matcher = EasyGroupConstants.GROUP_FORMAT_REGEXP.matcher(groupName);
        if (matcher.find()) {
            List<String> notEmptyGroups = removeNullValues(matcher);
            // Captured groups alternate key, id, key, id, so odd indexes are the ids.
            for (int i = 1; i < notEmptyGroups.size(); i += 2) {
                split = Arrays.copyOf(split, split.length + 1);
                split[split.length - 1] = notEmptyGroups.get(i);
            }
        }
        return split;
    }
    
    /**
     * Method return ids with a simple key string search regex. 
     * 
     * @param groupName a String of Request group !
     * @param key the key/name to search in the group String
     * @return the Id or null if not found 
     */
    public static String getIdOf(String groupName, String key) {
        if (groupName != null && key != null) {
            Matcher matcher = EasyGroupConstants.GROUP_FORMAT_REGEXP.matcher(groupName);
            if (matcher.find()) {
                List<String> notEmptyGroups = removeNullValues(matcher);
                Iterator<String> iterator = notEmptyGroups.iterator();
                while (iterator.hasNext()) {
                    String string = iterator.next();
                    // Assumes an even count of non-null groups; an odd count makes this next()
                    // throw NoSuchElementException.
                    String value = iterator.next();
                    if (key.equals(string)) {
                        return value;
                    }
                }
            }
            // Reached when the key is absent or the pattern does not match.
            return null;
        }
        return null;
    }

    /**
     * Optional capture groups that did not take part in the match are null; dropping them keeps
     * key and value pairs adjacent.
     */
    private static List<String> removeNullValues(Matcher matcher) {
        List<String> notEmptyGroups = new ArrayList<String>();
        for (int i = 1; i <= matcher.groupCount(); i++) {
            if (matcher.group(i) != null) {
                notEmptyGroups.add(matcher.group(i));
            }
        }
        return notEmptyGroups;
    }

    public static String getGroupNameFromIdsString(String... ids) {
        // A null array throws NullPointerException here, and ids[0] is used even if it is null,
        // giving "media/null".
        if (ids.length == 0) {
            return null;
        }
        StringBuilder strbuf = new StringBuilder();
        strbuf.append("media/" + ids[0]);
        // The channel is appended even when the product is null, e.g. {"1", null, "3"} gives
        // "media/1/channel/3".
        if (ids.length > 1 && ids[1] != null) {
            strbuf.append("/product/" + ids[1]);
        }
        if (ids.length > 2 && ids[2] != null) {
            strbuf.append("/channel/" + ids[2]);
        }
        return strbuf.toString();
    }

    public static String[] getGroupNameFromIdsArray(String[] ids) {
        if (ids.length == 0) {
            return new String[0];
        }
        String[] list = new String[1];
        list[0] = "media/" + ids[0];
        if (ids.length > 1 && ids[1] != null) {
            list = Arrays.copyOf(list, list.length + 1);
            list[list.length - 1] = "product/" + ids[1];
        }
        if (ids.length > 2 && ids[2] != null) {
            list = Arrays.copyOf(list, list.length + 1);
            list[list.length - 1] = "channel/" + ids[2];
        }
        return list;
    }
    
    /**
     * Unlike getIdsFromGroupName, a null groupName is not checked and fails inside matcher().
     */
    public static String[] getGroupNameArray(String groupName) {
        Matcher matcher = EasyGroupConstants.GROUP_FORMAT_REGEXP.matcher(groupName);
        String[] split = new String[0];
        if (matcher.find()) {
            List<String> notEmptyGroups = removeNullValues(matcher);
            for (int i = 0; i < notEmptyGroups.size(); i += 2) {
                split = Arrays.copyOf(split, split.length + 1);
                // Joins each key with its id, e.g. "media", "1" becomes "media/1"; an odd group
                // count throws IndexOutOfBoundsException.
                split[split.length - 1] = notEmptyGroups.get(i) + "/" + notEmptyGroups.get(i + 1);
            }
        }
        return split;
    }
    
    /**
     * Tests if a Group string contains a product ID
     * Test with a simple method contains
     */
    public static boolean containsProduct(String group, Long idProduct) {
        // Matches whole path segments, so product 1 does not match "product/12"; a null idProduct
        // throws NullPointerException.
        String searchProduct = "/product/" + idProduct.toString() + "/";
        //check if group is not null
        return (group != null && ("/" + group + "/").contains(searchProduct));
    }
    
    /**
     * Tests if a Group string contains a product ID or a linked product ID
     * Test with a simple method contains
     */
    public static boolean containsProductAndLinked(String group, Long idProduct) {
        // "productLinked/5" does not contain "product/5", so it needs its own search string.
        String searchProductLinked = "/productLinked/" + idProduct.toString() + "/";
        //check if group is not null
        return containsProduct(group, idProduct) || (group != null && ("/" + group + "/").contains(searchProductLinked));
    }

    public static String getMediaType(Request request) {
        if (request != null && request.getGroup() != null) {
            String[] group = request.getGroup().split("/");
            // Stops one short of the end so group[i+1] stays in bounds; a trailing "media" yields
            // null.
            for (int i = 0; i + 1 < group.length; i++) {
                if ("media".equals(group[i])) {
                    return group[i+1];
                }
            }
        }
        return null;
    }
}
