/*
 * Empty marker interface shared by the entity classes and TxhFileType.
 */
package com.hg.osgi.fwk.parsing.txh.entity;

public interface TxhEntity {
}
