/*
 * Content filter for cached resources: for each placeholder key the parent ContentFilter finds, it
 * records where the key sits in the stream in the CachedResource, then writes the value that
 * TemplatePlaceHolderReplace gives for this request in place of the key.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.ContentFilter;
import com.zalnoren.mbs.services.http.TemplatePlaceHolderReplace;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public class ResourceFilter extends ContentFilter {

    TemplatePlaceHolderReplace tphr;
    HttpServletRequest request;
    CachedResource cres;

    public ResourceFilter(OutputStream out, HttpServletRequest request,
                          TemplatePlaceHolderReplace tphr, CachedResource cres) {
        super(out);
        this.tphr = tphr;
        this.request = request;
        this.cres = cres;
    }

    public void translate() throws IOException {
        String key = getLineBuffer();
        // The key length counts both ends, so begin 10 and end 14 record 5 characters.
        cres.addKey(key, streamKeyBegin, streamKeyEnd - streamKeyBegin + 1);
        wr(tphr.replaceVariable(request, key));
    }
}
