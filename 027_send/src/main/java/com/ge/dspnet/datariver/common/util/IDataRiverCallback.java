package com.ge.dspnet.datariver.common.util;

import com.ge.dspnet.datariver.common.idl.DataRiverContent;
import com.ge.dspnet.datariver.common.idl.DataRiverInfo;

/**
 * What a data river service does with the messages it receives.
 */
public interface IDataRiverCallback {
    /**
     * Handshake requests, handshake responses and pings all carry a DataRiverInfo; only content
     * carries a DataRiverContent.
     */
    void processHandshakeRequest(DataRiverInfo dataRiverInfo);

    void processHandshakeResponse(DataRiverInfo dataRiverInfo);

    void processPing(DataRiverInfo dataRiverInfo);

    void processContent(DataRiverContent dataRiverContent);
}
