/*
 * Names four duration settings for FEC and SEC profile discovery and looping, each tied to a
 * lowercase key string.
 */
package com.welvera.easy.services.productdiscovery;

public enum ProfileDiscoveryConfiguration {
	FEC_PROFILE_DISCOVERY_DURATION("fecprofilediscoveryduration"), FEC_PROFILE_LOOP_DURATION(
			"fecprofileloopduration"), SEC_PROFILE_DISCOVERY_DURATION(
			"secprofilediscoveryduration"), SEC_PROFILE_LOOP_DURATION(
			"secprofileloopduration");

	private String pid;

	private ProfileDiscoveryConfiguration(String pid) {
		this.pid = pid;
	}

	public String getPid() {
		return pid;
	}

	/**
	 * Replaces the key on the shared enum constant, so every reader of that constant sees the new
	 * value.
	 */
	public void setPid(String pid) {
		this.pid = pid;
	}


}
