/*
 * Maps file extensions to content types in a Hashtable keyed by the lower-cased extension, and
 * answers FileNameMap lookups by cutting the extension from a file name. addContentType keeps an
 * existing mapping, while changeContentType overwrites it.
 */
package com.zalnoren.mbs.impl.services.http;

import java.net.FileNameMap;
import java.util.Enumeration;
import java.util.Hashtable;

class MimeMap extends Hashtable implements FileNameMap{
    public MimeMap(int initialCapacity){
        super(initialCapacity);
    }

    public void addContentType(String ext, String contentType) {
        // The lookup lower-cases too, so adding "HTML" leaves an existing "html" entry unchanged.
        if(getContentType(ext) != null) return;
        put(ext.toLowerCase(), contentType);
    }

    public void changeContentType(String ext, String contentType) {
        put(ext.toLowerCase(), contentType);
    }

    public Enumeration getExtensions() { return keys(); }

    public String getContentType(String ext){
        return (String)get(ext.toLowerCase());
    }

    public void removeContentType(String ext){ remove(ext.toLowerCase()); }

    /** @return The extension of a file name, e.g. a file = foobar.html => result = html*/
    public static String getFileExt(String name){
        // drop the fragment part before looking for the extension
        int quest = name.lastIndexOf('#');
        // The text after the last '#' is dropped first, so "a.b/page.html#x.y" becomes
        // "a.b/page.html" and yields "html"; "readme" yields null.
        if(quest != -1) name = name.substring(0, quest);
        int dot = name.lastIndexOf('.');
        if(dot==-1) return null;
        return name.substring(dot+1);
    }


    public String getContentTypeFor(String fileName){
        String ext = getFileExt(fileName);
        if(ext==null) return null;
        return getContentType(ext);
    }
}
