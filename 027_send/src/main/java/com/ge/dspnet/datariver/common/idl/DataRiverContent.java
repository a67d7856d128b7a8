package com.ge.dspnet.datariver.common.idl;

import com.lornevex.dds.infrastructure.ByteSeq;

/**
 * One chunk of a data river transfer as sent on the DataRiverContent topic; a length of -1 marks the end.
 */
public class DataRiverContent {
    /**
     * Texts start empty, not null, and content starts as an empty sequence, so unset fields are
     * sent empty.
     */
    public String riverService = "";
    public String sourceId = "";
    public String destinationId = "";
    public String transferUuid = "";
    public String sessionUuid = "";
    public String contentType = "";
    public String contentDisposition = "";
    public String contentDescription = "";
    public ByteSeq content = new ByteSeq();
    public int contentLength;

    @Override
    public String toString() {
        return "DataRiverContent[transferUuid=" + transferUuid + ", length=" + contentLength + "]";
    }
}
