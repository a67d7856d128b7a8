/*
 * Adds nothing to TxhAbstractParam; only the distinct type tells this kind of parameter apart.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public class TxhKnxParam extends TxhAbstractParam {
}
