/*
 * Contract for a parser that fills a TxhInstallation, reports an offset and fails with
 * ParsingException.
 */
package com.hg.osgi.fwk.parsing.txh.services;

import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException;

public interface Parser {
	
    public void parse(TxhInstallation txh) throws ParsingException;

    public int getOffset();
    
}
