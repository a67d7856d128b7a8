/*
 * Declares one operation that dispatches a request and response pair, possibly throwing I/O or
 * servlet errors.
 */
package com.zalnoren.mbs.impl.services.http;

import java.io.IOException;

import javax.servlet.ServletException;

interface Filters {
  void dispatch(HttpServletRequestImpl req, HttpServletResponseImpl resp)
    throws IOException, ServletException;
}
