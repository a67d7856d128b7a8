/*
 * Holds a bridge's IP and MAC address strings as a mutable pair, and defines equality and hashing
 * over both fields so that instances can be elements of the Set<BridgeInfo> that BridgeManagement
 * returns. Two instances are equal only when both addresses match, nulls included.
 */
package com.zalnoren.mbs.services.philipshue.da.items;

import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("1.0.0")
public class BridgeInfo {

    private String addressIP;
    private String addressMAC;

    /**
     * Constructor of the Java representation of Bridge Info.<br>
     * 
     * @param addressIP
     *            the IP address of the bridge
     * @param addressMAC
     *            the MAC address of the bridge
     */
    public BridgeInfo(String addressIP, String addressMAC) {
        this.addressIP = addressIP;
        this.addressMAC = addressMAC;
    }

    public String getAddressIP() {
        return addressIP;
    }

    /**
     * Both setters change fields that feed hashCode, so an instance already stored in a hash-based
     * set should not be changed, or lookups will no longer find it.
     */
    public void setAddressIP(String addressIP) {
        this.addressIP = addressIP;
    }

    public String getAddressMAC() {
        return addressMAC;
    }

    public void setAddressMAC(String addressMAC) {
        this.addressMAC = addressMAC;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field hashes as 0; with both fields null the result is 31 * (31 * 1 + 0) + 0 =
        // 961.
        result = prime * result + ((addressIP == null) ? 0 : addressIP.hashCode());
        result = prime * result + ((addressMAC == null) ? 0 : addressMAC.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BridgeInfo other = (BridgeInfo) obj;
        // A null address equals only a null address; a non-null one is compared with
        // String.equals, which is case-sensitive.
        if (addressIP == null) {
            if (other.addressIP != null) {
                return false;
            }
        }
        else if (!addressIP.equals(other.addressIP)) {
            return false;
        }
        if (addressMAC == null) {
            if (other.addressMAC != null) {
                return false;
            }
        }
        else if (!addressMAC.equals(other.addressMAC)) {
            return false;
        }
        return true;
    }
}
