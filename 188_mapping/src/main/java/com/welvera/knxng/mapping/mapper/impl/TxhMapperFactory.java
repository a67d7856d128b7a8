package com.welvera.knxng.mapping.mapper.impl;

import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.product.model.MappableProduct;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.knxng.mapping.hagerfunction.entities.WelveraFunction;
import com.welvera.txa100.easy.knx.product.ParameterService;
import com.welvera.txa100.easy.link.SupervisionLinkService;

import java.util.List;

/** Mapper factory. */
public class TxhMapperFactory {

  /**
   * The parameter and supervision link services are only passed to the functional block mapper.
   */
  private ParameterService parameterService;

  private CatalogService catalogService;

  private SupervisionLinkService supervisionLinkService;

  /**
   * Constructor.
   * 
   * @param _param
   *          Parameter service
   * @param _cata
   *          Catalog service
   * @param _svlk
   *          Supervision link service
   */
  public TxhMapperFactory(ParameterService _param, CatalogService _cata, SupervisionLinkService _svlk) {
    // Services are stored as given, and every mapper created by this factory shares them.
    parameterService = _param;
    catalogService = _cata;
    supervisionLinkService = _svlk;
  }

  /**
   * Create product mapper.
   * 
   * @return Product mapper
   */
  public TxhProductMapper createTxhProductMapper() {
    // Each create call returns a new mapper instance, and nothing is cached.
    return new TxhProductMapper(catalogService);
  }

  /**
   * Create link channel mapper.
   * 
   * @param _prods
   *          Mappable products
   * @param _prodsl
   *          Products known in the catalog
   * @return Link channel mapper
   * @throws MappingException
   */
  public TxhLinkChannelMapper createTxhLinkChannelMapper(MappableProduct[] _prods, List<MappableProduct> _prodsl) throws MappingException {
    // Throws MappingException if the base mapper constructor rejects the products.
    return new TxhLinkChannelMapper(catalogService, _prods, _prodsl);
  }

  /**
   * Create function block mapper.
   * 
   * @param _prods
   *          Mappable products
   * @param _channels
   *          Mappable channels without function
   * @param _hf
   *          Welvera functions
   * @return Function mapper
   * @throws MappingException
   */
  public TxhFunctionnalBlockMapper createTxhFunctionnalBlockMapper(MappableProduct[] _prods, MappableChannel[] _channels, List<WelveraFunction> _hf) throws MappingException {
    return new TxhFunctionnalBlockMapper(catalogService, parameterService, supervisionLinkService, _prods, _channels, _hf);
  }

  /**
   * Create localization channel mapper.
   * 
   * @param _prods
   *          Mappable products
   * @param _prodsl
   *          Products known in the catalog
   * @return Localization channel mapper
   * @throws MappingException
   */
  public TxhLocChannelMapper createTxhLocChannelMapper(MappableProduct[] _prods, List<MappableProduct> _prodsl) throws MappingException {
    return new TxhLocChannelMapper(catalogService, _prods, _prodsl);
  }

  /**
   * Create coupler mapper.
   * 
   * @return Coupler mapper
   */
  public TxhCouplerMapper createTxhCouplerMapper() {
    // The coupler mapper is built without any of the stored services.
    return new TxhCouplerMapper();
  }
}
