package com.zalnoren.util.dmt;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.MetaNode;

/**
 * Meta node built from one DDF Node element. It also keeps the name, full path, title, initial
 * value and DDF URL read from the document.
 */
public class DDFMetaNode extends SimpleMetaNode {
	
	/**
	 * Parsed from the Value element. It is null when that element is absent or empty.
	 */
	private DmtData initialValue;
	
	private String nodeName;

	private String nodePath;
	
	private String nodeTitle;
	
	private String ddfDocumentURL;

	/**
	 * Scope starts as DYNAMIC; a Scope element in DFProperties can change it to PERMANENT.
	 */
	public DDFMetaNode(String description, boolean allowInfinite) {
		super(description, allowInfinite);
		setScope(MetaNode.DYNAMIC);
	}
	
	/**
	 * 
	 * @return the ddf document URL
	 */
	public String getDDFDocumentURL() {
		return ddfDocumentURL;
	}
	
	/**
	 * 
	 * @param url the ddf document URL to set
	 */
	public void setDDFDocumentURL(String url) {
		ddfDocumentURL = url;
	}
	
	/**
	 * 
	 * @return the initial value DmtData
	 */
	public DmtData getInitialValue() {
		return initialValue;
	}

	/**
	 * 
	 * @param value the vale to set
	 */
	public void setInitialValue(DmtData value) {
		this.initialValue = value;
	}

	/**
	 * 
	 * @return the nodeName
	 */
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * 
	 * @param nodeName the nodeName to set
	 */
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * 
	 * @return the nodePath
	 */
	public String getNodePath() {
		return nodePath;
	}

	/**
	 * 
	 * @param nodePath the nodePath to set
	 */
	public void setNodePath(String nodePath) {
		this.nodePath = nodePath;
	}

	/**
	 * 
	 * @return the nodeTitle
	 */
	public String getNodeTitle() {
		return nodeTitle;
	}

	/**
	 * 
	 * @param nodeTitle the nodeTitle to set
	 */
	public void setNodeTitle(String nodeTitle) {
		this.nodeTitle = nodeTitle;
	}
}
