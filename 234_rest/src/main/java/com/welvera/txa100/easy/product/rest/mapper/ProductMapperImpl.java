/*
 * Subclass adding nothing, so it maps exactly as ProductMapper does.
 */
package com.welvera.txa100.easy.product.rest.mapper;

public class ProductMapperImpl extends ProductMapper {

}
