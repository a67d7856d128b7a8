// Stand-in for the DDS middleware API, not served: the header of a member in mutable CDR data.
package com.lornevex.dds.cdr;

/** Id and length of a member read from its header. */
public class CdrMemberInfo {
    private int memberId;
    public long length;

    public void storeMemberId(int memberId) { this.memberId = memberId; }

    public int getMemberId() { return memberId; }
}
