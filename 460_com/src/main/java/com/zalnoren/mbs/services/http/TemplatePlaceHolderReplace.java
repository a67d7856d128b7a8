package com.zalnoren.mbs.services.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Service that gives the values of the ${key} and {{key}} place holders in the resources that the
 * HTTP service serves. It is registered with the service property "file.types" (String[]), the
 * file extensions whose resources it fills in.
 */
public interface TemplatePlaceHolderReplace {

    /**
     * @param request the request for the resource
     * @param key the place holder's key
     * @return the text that replaces the place holder
     */
    String replaceVariable(HttpServletRequest request, String key);
}
