package com.zalnoren.mbs.services.http.jsp;

/**
 * Pool of JSP tag handler instances, kept per tag handler class so pages can reuse them.
 */
public interface JspTagPool {

    /**
     * @param c the tag handler class
     * @return a pooled or new instance of that class
     */
    Object get(Class c);

    /**
     * Gives an instance got from {@link #get(Class)} back to the pool.
     */
    void release(Object tag);

    /**
     * Drops all pooled instances.
     */
    void clear();
}
