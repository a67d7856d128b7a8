/*
 * Holds the string keys and values shared by the events protocol: command names, result markers,
 * and subscription and error property names.
 */
package com.zalnoren.mbs.services.websockets.wa.events.util;

/**
 * Contains all shared protocol constants.
 */
public interface ProtocolConstants {

    String COMMAND_SUBSCRIBE = "subscribe";
    String COMMAND_UNSUBSCRIBE = "unsubscribe";

    String SUCCESSFUL = "successful";
    String UNSUCCESSFUL = "unsuccessful";

    String SUB_ID = "subid";
    String SUB_EXP = "subexp";
    String ERR_MSG = "errmsg";
    String ERR_CODE = "errcode";
}
