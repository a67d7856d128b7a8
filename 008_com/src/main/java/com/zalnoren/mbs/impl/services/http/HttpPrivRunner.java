/*
 * Routes a numeric operation code and up to four untyped arguments to the matching HTTP service
 * call, so that these calls can be run through a PrivilegedDispatcher. Each case casts its
 * arguments to the types it expects, so a wrong argument type fails with ClassCastException.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.security.PrivilegedDispatcher;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class HttpPrivRunner implements PrivilegedDispatcher {
    static final int OUT = 0;
    static final int RUN = 1;
    static final int DELETE = 3;
    static final int MK_DIRS = 5;
    static final int SERVICE = 6;
    static final int CREATE_SESSION = 7;

    public Object dispatchPrivileged(int type, Object first, Object second, Object third, Object fourth) throws Exception {
        switch (type) {
        case OUT :
            return ((HttpServiceImpl) first).getHttpOutput0((byte[]) second);
        case SERVICE:
            ServletProperties sp = (ServletProperties) first;
            sp.service((HttpServletRequest) second, (HttpServletResponse) third);
            return null;
        case RUN:
            ThreadProcess tp = (ThreadProcess) first;
            tp.run();
            return null;
        case DELETE:
            (((HttpServiceImpl) first)).deleteDir((File) second);
            return null;
        case CREATE_SESSION:
            return ((HttpServiceImpl) first).createSession0((String) second);
        case MK_DIRS:
            File f = (File) first;
            // Gives TRUE also when the directory already existed, because mkdirs returns false in
            // that case.
            return f.mkdirs() || f.isDirectory() ? Boolean.TRUE : Boolean.FALSE;
        }
        // Codes that match no case come back as null, as do the cases that have no result.
        return null;
    }

}
