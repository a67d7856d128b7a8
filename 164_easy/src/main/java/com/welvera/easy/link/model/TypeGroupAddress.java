/*
 * Four kinds of group address, with no data or behaviour attached.
 */
package com.welvera.easy.link.model;

public enum TypeGroupAddress {
  	LINK,SUPERVISION, AUTO_LINK, GROUP_SUPERVISION
}
