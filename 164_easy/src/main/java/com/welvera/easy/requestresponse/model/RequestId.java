package com.welvera.easy.requestresponse.model;

/**
 * Marker interface for request identifiers.
 * 
 */
public interface RequestId {
}
