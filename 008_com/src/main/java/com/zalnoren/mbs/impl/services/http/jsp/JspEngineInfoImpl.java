/*
 * Reports the JSP specification version as a fixed 1.1.
 */
package com.zalnoren.mbs.impl.services.http.jsp;

import javax.servlet.jsp.JspEngineInfo;

class JspEngineInfoImpl extends JspEngineInfo {
	public String getSpecificationVersion() {
		return "1.1";
	}
}
