package com.zalnoren.mbs.services.zigbee.zdo;

/**
 * The Match_Desc_rsp ZDO response: the endpoints that match the request.
 */
public interface MatchDescriptionResponse extends BaseResponse {

	/**
	 * The endpoints on the responding device that matched the requested profile and clusters.
	 */
	int[] getMatchingEndpoints();
}
