/*
 * Reads a file given by path, returning either a TxhInstallationInfo or a full TxhInstallation,
 * and both may throw ParsingException.
 */
package com.hg.osgi.fwk.parsing.txh.services;

import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallationInfo;
import com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException;

import java.util.Map;

public interface TxhParsingService {

    public TxhInstallationInfo getInstallationInfo(String txhPath) throws ParsingException;

    public TxhInstallation parse(String txhPath) throws ParsingException;

    /**
     * The service also holds a current installation through this getter and setter.
     */
    public TxhInstallation getTxhInstallation();

    public void setTxhInstallation(TxhInstallation txhInstallation);
    
    /**
     * Parsers are looked up by TxhFileV4Header section.
     */
    public Map<TxhFileV4Header, Parser> getParsers();

}
