/*
 * Adds nothing to ProductManagerExposed and inherits all of its methods unchanged.
 */
package com.welvera.txa100.easy.product;

public interface ProductManager extends ProductManagerExposed {

}
