/*
 * The field names and their order match the members that DataRiverInfoTypeSupport declares, so a
 * field added, renamed or moved here must change there too.
 */
package com.ge.dspnet.datariver.common.idl;

/**
 * A data river handshake message (request, response, ping) as sent on the DataRiverInfo topic.
 */
public class DataRiverInfo {
    public String riverService = "";
    public String sourceId = "";
    public String destinationId = "";
    public String transferUuid = "";
    public String sessionUuid = "";
    public String contentType = "";
    public String contentDisposition = "";
    public String contentDescription = "";
    /**
     * Every field starts non-null: the strings are empty and the two enums start at OK and
     * TRANSFER_REQUEST, so a fresh message has a value for each member.
     */
    public StatusCode statusCode = StatusCode.OK;
    public String statusMessage = "";
    public MessageType messageType = MessageType.TRANSFER_REQUEST;

    @Override
    public String toString() {
        return "DataRiverInfo[" + messageType + ", transferUuid=" + transferUuid + ", sessionUuid=" + sessionUuid
                + ", source=" + sourceId + ", destination=" + destinationId + ", status=" + statusCode + " "
                + statusMessage + ", disposition=" + contentDisposition + "]";
    }
}
