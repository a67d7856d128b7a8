package com.zalnoren.mbs.impl.services.http;

/**
 * Helps to determine whether a content-type could be compressed or not.
 */
class GZIPMap {
	
    private static String[] include;
    
    private static String[] exclude;
    
    private static boolean[] isIncludePart;
    
    private static boolean[] isExcludePart;
    
    /**
     * Sets the included and excluded types.
     * The <code>include</code> or <code>exclude</code> types can finish by <code>*</code> to indicate that all
     * content-types starting with them are included or excluded. In case only part of the type is specified
     * <code>*</code> must be used. For example "*" in <code>include</code> means that all mime-types will be
     * included.
     * <p>
     * null or empty <code>include</code> means no compression at all.
     * <p>
     * Empty <code>exclude</code> means that all included content-types will be compressed.
     * @param include Contains content-types for which compression will be used.
     * @param exclude Contains content-types for which compression will not be used. It has bigger priority.
     */
    public static void setTypes(String[] include, String[] exclude) {
        if(include == null) {
           GZIPMap.include = null;
           GZIPMap.isIncludePart = null;
        } else {
            GZIPMap.include = new String[include.length];
            GZIPMap.isIncludePart = new boolean[include.length];
            toLowerCase(include, GZIPMap.include, GZIPMap.isIncludePart);
        }
        
        if(exclude == null) {
           GZIPMap.exclude = null;
           GZIPMap.isExcludePart = null;
        } else {
            GZIPMap.exclude = new String[exclude.length];
            GZIPMap.isExcludePart = new boolean[exclude.length];
            toLowerCase(exclude, GZIPMap.exclude, GZIPMap.isExcludePart);
        }
    }
    
    private static void toLowerCase(String[] from, String[] to, boolean[] isPart) {
        for(int i = 0; i < from.length; i++) {
            // A trailing '*' marks a prefix; an empty string throws here.
            isPart[i] = from[i].charAt(from[i].length() - 1) == '*';
            to[i] = (isPart[i] ? from[i].substring(0, from[i].length() - 1) : from[i]).toLowerCase();
        }
    }
    
    /**
     * Checks whether the <code>type</code> can be compressed.
     * @param type String 
     * @return boolean Indicates whether gzip compression can be used for the <code>type</code>.
     */
    public static boolean isIncluded(String type) {
        if(type == null) {
            return false;
        }
        
        if(include != null && include.length > 0) {
            // Parameters after ';' such as a charset are ignored, e.g. "text/html; charset=UTF-8"
            // is matched as "text/html".
            int index = type.indexOf(';');
            type = index == -1 ? type : type.substring(0, index);
            return hasType(type, include, isIncludePart)
                    && (exclude == null || !hasType(type, exclude, isExcludePart));
        }
        
        return false;
    }
    
    private static boolean hasType(String type, String[] types, boolean[] isPart) {
        for(int i = 0; i < types.length; i++) {
            if(isPart[i]) {
                // The comparison is case-sensitive, though the stored types are lower-cased.
                if(type.startsWith(types[i])) {
                    return true;
                }
            } else {
                if(type.equals(types[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
