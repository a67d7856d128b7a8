package com.zalnoren.mbs.services.onvif;

/**
 * Holds shared configuration keys; the trust manager PID below is its only member.
 */
public interface Constants {
	
	/**
	 * PID for the {@link TrustManager} of the ONVIF devices.
	 */
	public static final String ONVIF_TRUST_MANAGER_PID = "com.zalnoren.mbs.services.onvif.trustManager.pid";
}
