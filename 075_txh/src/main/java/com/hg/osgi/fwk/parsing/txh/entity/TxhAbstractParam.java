package com.hg.osgi.fwk.parsing.txh.entity;

/**
 * Common parent of the TXH parameter kinds (KNX parameters and private parameters).
 */
public abstract class TxhAbstractParam {
}
