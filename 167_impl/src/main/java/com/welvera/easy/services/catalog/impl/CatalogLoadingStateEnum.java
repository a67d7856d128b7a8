/*
 * Load states of a catalog, advanced in order from NOT_LOADED to LOADED.
 */
package com.welvera.easy.services.catalog.impl;

public enum CatalogLoadingStateEnum {

    NOT_LOADED,
    LOADING,
    LOADED

}
