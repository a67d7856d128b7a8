/*
 * Holds a parsed match descriptor response: status and network address passed to BaseResponseImpl,
 * plus a matching-endpoint list that starts null and is filled by setMatchingEndpoints. toString
 * renders the three as multi-line text, with the status mapped through ZDOStatusEnumeration.
 */
package com.zalnoren.mbs.services.zigbee.zdo.obj;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.MatchDescriptionResponse;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOStatusEnumeration;

/**
 * Implementation of the <code>MatchDescriptionResponse</code> interface.
 * 
 */
public class MatchDescriptionResponseImpl extends BaseResponseImpl
        implements MatchDescriptionResponse {

    /**
     * Null until set; the parser leaves it null when no endpoint fits in the payload.
     */
    private int[] matchingEndpoints;

    public MatchDescriptionResponseImpl(int status, byte[] nwkAddress) {
        super(status, nwkAddress);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.services.zigbee.zdo.MatchDescriptionResponse#getMatchingEndpoints()
     */
    public int[] getMatchingEndpoints() {
        return matchingEndpoints;
    }

    /**
     * Sets matching endpoints.
     * 
     * @param matchingEndpoints
     */
    public void setMatchingEndpoints(int[] matchingEndpoints) {
        // Stores the caller's array itself, so later changes to that array show through
        // getMatchingEndpoints.
        this.matchingEndpoints = matchingEndpoints;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(100).append("Matching response");
        sb.append("\n");
        sb.append("\tStatus: ");
        sb.append(ZDOStatusEnumeration.getString(getStatus()));
        sb.append("\n");
        sb.append("\tNetworkAddress: ");
        sb.append(ByteUtils.bytesToHexString(getNetworkAddress()));
        sb.append("\n");
        sb.append("\tMatching endpoints: ");
        // Null and empty lists both print None. Otherwise endpoints are joined by commas with none
        // trailing, so {1, 8} prints as 1, 8.
        if (matchingEndpoints != null && matchingEndpoints.length > 0) {
            for (int i = 0; i < matchingEndpoints.length; ++i) {
                sb.append(matchingEndpoints[i]);
                if (i < matchingEndpoints.length - 1) {
                    sb.append(", ");
                }
            }
        }
        else {
            sb.append("None");
        }
        sb.append("\n");
        return sb.toString();
    }
}
