/*
 * Adds nothing to TxhAbstractParam; only the type distinguishes it from TxhKnxParam.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhPrivParam extends TxhAbstractParam implements TxhEntity {
}
