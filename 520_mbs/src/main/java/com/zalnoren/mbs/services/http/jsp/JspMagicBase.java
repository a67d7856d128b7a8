package com.zalnoren.mbs.services.http.jsp;

/**
 * Marks a compiled JSP page that writes bytes through {@link JspMagicWriter}. The page context
 * keeps the body content of such a page as text in the response's character encoding, so bytes
 * the page writes into a tag body can be decoded.
 */
public interface JspMagicBase {
}
