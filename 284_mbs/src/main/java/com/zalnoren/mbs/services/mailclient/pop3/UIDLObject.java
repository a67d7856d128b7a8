package com.zalnoren.mbs.services.mailclient.pop3;

/**
 * Used for logical order of UIDs, that means - two pair of 1 and 2 keys for the
 * same messages, but if one message is deleted, the others get another numbers.
 * 
 */
public class UIDLObject {
    
    /**
     * msgNum holds only for the listing it came from, while uidl stays with the message.
     */
    private int msgNum;
    private String uidl;

    /**
     * Used for logical order of UIDs, key - the message number, value - uidl.
     */
    public UIDLObject(int msgNum, String uidl) {
        // Nothing is checked, so a null uidl or any msgNum is kept as given.
        this.msgNum = msgNum;
        this.uidl = uidl;
    }
    
    /**
     * @return the number of the message.
     */
    public int getMsgNum() {
        return msgNum;
    }
    
    /**
     * @return the uidl of the message
     */
    public String getUidl() {
        return uidl;
    }
}
