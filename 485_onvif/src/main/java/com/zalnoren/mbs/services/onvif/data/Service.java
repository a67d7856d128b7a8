package com.zalnoren.mbs.services.onvif.data;

/**
 * Data type that represents a web service.
 * 
 * <b>The class is immutable and thread-safe</b>
 */
public class Service {
	
	protected String namespace;
	
	protected String xAddr;
	
	protected Capabilities capabilities;
	
	protected String version;
	
	/**
	 * Leaves capabilities null, so callers of getCapabilities must handle null for services built
	 * this way.
	 */
	public Service(String namespace, String xAddr, String version) {
		this.namespace = namespace;
		this.xAddr = xAddr;
		this.version = version;
	}
	
	public Service(String namespace, String xAddr, Capabilities capabilities, String version) {
		this.namespace = namespace;
		this.xAddr = xAddr;
		this.capabilities = capabilities;
		this.version = version;
	}
	
	/**
	 * Gets web service Namespace.
	 * 
	 * @return web service Namespace.
	 */
	public String getNamespace() {
		
		return namespace;
	}
	
	/**
	 * Gets web service URI.
	 * 
	 * @return web service URI.
	 */
	public String getxAddr() {
		
		return xAddr;
	}
	
	/**
	 * Gets web service capabilities.
	 * 
	 * @return web service capabilities.
	 */
	public Capabilities getCapabilities() {
		
		return capabilities;
	}
	
	public String getVersion() {
		
		return version;
	}

	/**
	 * Prints capabilities through its own toString, or "null" when the short constructor was used.
	 */
	@Override
	public String toString() {
		return "Service [namespace=" + namespace + ", xAddr=" + xAddr + ", capabilities=" + capabilities
				+ ", version=" + version + "]";
	}
}
