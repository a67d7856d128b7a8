/*
 * Six section names, used as keys of the parser map in TxhParsingService.
 */
package com.hg.osgi.fwk.parsing.txh.services;

public enum TxhFileV4Header {

    FILE_TYPE,
    INSTALL,
    PRODUCT,
    CHANNEL,
    COUPLER,
    CONNEXION;

}
