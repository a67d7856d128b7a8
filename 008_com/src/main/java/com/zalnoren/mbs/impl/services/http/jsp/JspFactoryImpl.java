/*
 * Supplies JSP page contexts from a shared static pool. Constructing the factory reads the line
 * separator, then creates the tag pool and a pool of PageContextImpl objects. getPageContext takes
 * a pooled context and initializes it for the request, and releasePageContext resets it and
 * returns it to the pool. The static release clears and drops both pools, so a factory must be
 * constructed again before contexts can be served.
 */
package com.zalnoren.mbs.impl.services.http.jsp;

import com.zalnoren.mbs.impl.services.http.HttpActivator;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.pool.ObjectPool;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class JspFactoryImpl extends JspFactory {

	public static TagPoolImpl tagPool = null;

	public static ObjectPool pcPool = null;

	protected static char[] lineSeparator;

	private static JspEngineInfoImpl jspEngineInfo;

	private static JspFactory defltFactory;
	
	public JspFactoryImpl(){
		initLineSeparator();
		tagPool = new TagPoolImpl();
		// The class object is looked up once and cached in pageContextImplClass for later
		// constructions.
		pcPool = new ObjectPool(pageContextImplClass == null ? (pageContextImplClass = classLiteral("com.zalnoren.mbs.impl.services.http.jsp.PageContextImpl")) : pageContextImplClass, 4, 2, 0);
	}

	public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL, boolean needsSession, int buffer, boolean autoflush) {
		try{
			PageContext pageCtx = (PageContext) pcPool.getObject();
			pageCtx.initialize(servlet, request, response, errorPageURL, needsSession, buffer, autoflush);
			return pageCtx;
		}
		catch(Exception ioe){
			// Any failure yields null rather than an exception, including a null pool after
			// release.
			return null;
		}
	}

	public void releasePageContext(PageContext pc) {
		pc.release();
		pcPool.releaseObject(pc);
	}

	public JspEngineInfo getEngineInfo() {
		if (jspEngineInfo == null) {
			jspEngineInfo = new JspEngineInfoImpl();
		}
		return jspEngineInfo;
	}

	public static void setDefaultFactory(JspFactory deflt) {
		// Keeps the first factory set; later calls are ignored while one is registered.
		if (defltFactory == null) {
			defltFactory = deflt;
		}
	}

	public static JspFactory getDefaultFactory() {
		return defltFactory;
	}

	public static void release() {
		defltFactory = null;
		jspEngineInfo = null;
		tagPool.clear();
		pcPool.clear();
		tagPool = null;
		pcPool = null;
	}

	private static void initLineSeparator() {
		String temp = PropertyUtils.getProperty(HttpActivator.bc, "line.separator", null);
		if (temp != null) {
			lineSeparator = temp.toCharArray();
		} else {
			// Falls back to a single newline when the property is absent.
			lineSeparator = new char[] {'\n'};
		}
	}

	//CLASS LITERALS:
	static Class pageContextImplClass;
	
	static Class classLiteral(String className){
		try {
			return java.lang.Class.forName(className);
		} catch(java.lang.ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
