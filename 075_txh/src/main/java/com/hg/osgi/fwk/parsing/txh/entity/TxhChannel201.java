package com.hg.osgi.fwk.parsing.txh.entity;

/**
 * Channel for a link
 */
public class TxhChannel201 extends TxhLinkChannel implements TxhEntity {

}
