/*
 * Maps the localization channels listed in TXH channel info into MappableChannel objects, using
 * both the catalog and the TXH data. getChannelInCatalog finds the product's localization channel
 * in the catalog. mapCatalogEntity then builds a single functional block with one data point per
 * catalog datapoint of the first function. mapTxhEntity gives those data points group addresses
 * and sets a base offset from the first object handle. mapTxhEntity reads the functional blocks
 * that mapCatalogEntity sets, so catalog mapping must run first on the same channel.
 */
package com.welvera.knxng.mapping.mapper.impl;

import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.channel.model.ConnectionCode;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.FunctionalBlockImpl;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.MappableProduct;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ConnectionCodeCatalog;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.localization.LocalizationDatapoint;
import com.welvera.knxng.mapping.exception.MappingException;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannel;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelLoc;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TxhLocChannelMapper extends AbstractTxhChannelMapper {

  public TxhLocChannelMapper(CatalogService _catalogService, MappableProduct[] _mappableProducts, List<MappableProduct> _listMappableProducts) throws MappingException {
    super(_catalogService, _mappableProducts, _listMappableProducts);
  }

  @Override
  public MappableChannel[] map(TxhChannelInfo _txhChannelInfo) throws MappingException {
    // A null info raises MappingException instead of giving an empty result.
    if (_txhChannelInfo == null) {
      throw new MappingException("installation has no channel to map");
    }
    return super.mapChannels(_txhChannelInfo.getChannelLoc());
  }

  @Override
  protected ChannelCatalog getChannelInCatalog(TxhChannel txhChannel, MappableChannel refMapChan) throws MappingException {

    // On retrouve la référence produit
    MappableProduct l_prod = mappableProducts[txhChannel.getProductId()];
    // The product is found by the TXH channel's product id. A missing product, DD2 or catalog
    // reference stops the mapping.
    if ((l_prod == null) || (l_prod.getDD2() == null) || (l_prod.getDD2().getProductCatalogReference() == null)) {
      throw new MappingException("product of localization channel has no catalog reference");
    }
    String l_prodref = l_prod.getProductCatalogReference();

    // On va chercher le canal local
    ChannelCatalog l_cchan = catalogService.getLocalizationChannelOfSecProduct(l_prodref, l_prod.getDD2().getRawChannelInfo());
    if (l_cchan == null) {
      String l_err_message = "localization channel of the product is not found in the catalog for product " + l_prodref;
      throw new MappingException(l_err_message);
    }

    // The reference stored on the channel is built from the catalog channel's type, not from a TXH
    // channel code.
    refMapChan.setChannelCatalogReference(new ChannelCatalogReference(l_cchan.getChannelType()));

    return l_cchan;
  }

  @Override
  protected void mapCatalogEntity(ChannelCatalog _catalogChannel, ProductCatalog _catalogProduct, MappableChannel _channel) throws MappingException {
    super.mapCatalogEntity(_catalogChannel, _catalogProduct, _channel);
    mapCatalogLocalizationEntity(_catalogChannel, _channel);
  }

  private void mapCatalogLocalizationEntity(ChannelCatalog _catalogChannel, MappableChannel _channel) throws MappingException {
    // Only the first function of the catalog channel is read. It must exist and hold at least one
    // datapoint, otherwise MappingException is thrown.
    if ((_catalogChannel.getFunctions() != null) && (!CollectionUtils.isNullOrEmpty(_catalogChannel.getFunctions().getFunction()))
        && (_catalogChannel.getFunctions().getFunction().get(0).getDatapoints() != null) && (!CollectionUtils.isNullOrEmpty(_catalogChannel.getFunctions().getFunction().get(0).getDatapoints().getDatapoint()))) {
      Collection<DataPoint> l_dps = new ArrayList<DataPoint>();
      for (DatapointOfChannel l_dpChan : _catalogChannel.getFunctions().getFunction().get(0).getDatapoints().getDatapoint()) {
        l_dps.add(mapCatalogDataPoint(l_dpChan));
      }

      // Every mapped data point goes into one functional block, which is set as the channel's only
      // block.
      FunctionalBlock l_fb = new FunctionalBlockImpl();
      l_fb.setDataPoints(l_dps);

      Collection<FunctionalBlock> l_fbs = new ArrayList<FunctionalBlock>();
      l_fbs.add(l_fb);
      _channel.setFunctionalBlocks(l_fbs);
    } else {
      throw new MappingException("no datapoint in catalog localization channel ");
    }

  }

  private DataPoint mapCatalogDataPoint(DatapointOfChannel _dpoc) throws MappingException {
    DataPoint l_dp = new DataPoint();
    // A datapoint with no connection codes, or with a null entry among them, fails the whole
    // channel mapping.
    if (CollectionUtils.isNullOrEmpty(_dpoc.getConnectionCode())) {
      throw new MappingException("no connection codes in catalog datapoint " + _dpoc.getId());
    }
    Collection<ConnectionCode> l_ccs = new ArrayList<ConnectionCode>();
    for (ConnectionCodeCatalog l_catalogConnectionCode : _dpoc.getConnectionCode()) {
      if (l_catalogConnectionCode != null) {
        l_ccs.add(new ConnectionCode(l_catalogConnectionCode.value()));
      } else {
        throw new MappingException("null connection code in catalog for datapoint of channel " + _dpoc.getName());
      }
    }
    l_dp.setConnectionCodes(l_ccs);
    l_dp.setDptNumber(_dpoc.getDPTNumber());
    l_dp.setName(_dpoc.getName());
    l_dp.setSubUnit(_dpoc.getSubUnit());
    l_dp.setCatalogId(_dpoc.getId());
    return l_dp;
  }

  @Override
  protected void mapTxhEntity(TxhChannel _txhChannel, MappableChannel _channel) throws MappingException {
    super.mapTxhEntity(_txhChannel, _channel);
    mapTxhLocalizationEntity((TxhChannelLoc) _txhChannel, _channel);
  }

  private void mapTxhLocalizationEntity(TxhChannelLoc _txhChannel, MappableChannel _channel) throws MappingException {

    // Needs mapCatalogEntity to have set at least one functional block first; only the first
    // block's data points get addresses.
    for (DataPoint l_dp : _channel.getFunctionalBlocks().iterator().next().getDataPoints()) {
      mapDataPoint(l_dp, _txhChannel);
    }
    short[] obj_hang = _txhChannel.getObjHandle();
    // The base offset comes from the first object handle. If the array is null or empty, the
    // offset is left as it was.
    if (obj_hang != null && obj_hang.length >= 1) {
      _channel.setBaseOffset((int) obj_hang[0]);
    }
  }

  private DataPoint mapDataPoint(DataPoint _dp, TxhChannelLoc _txhCLoc) throws MappingException {
    // The product id must be a valid index into mappableProducts and point to a non-null entry.
    // This is checked again for each data point.
    if (((_txhCLoc.getProductId() < mappableProducts.length) && (mappableProducts[_txhCLoc.getProductId()] != null)) == false) {
      throw new MappingException("localization channel dosent map in the products");
    }
    Collection<GroupAddress> l_addrSet = new ArrayList<GroupAddress>();
    // The datapoint type number selects a LocalizationDatapoint value. A number with no match
    // fails here, before the switch.
    LocalizationDatapoint l_locDtpType = LocalizationDatapoint.getEnum(_dp.getDptNumber());
    String errorMessage = "Localization data point type of id " + _dp.getId() + " unknow in catalog";
    if (l_locDtpType == null) {
      throw new MappingException(errorMessage);
    }
    switch (l_locDtpType) {
    // Activation gets two addresses: first the channel's own activation address read from TXH,
    // then the fixed common address 0xC0FF.
    case CHANNELS_ACTIVATION:
      // on rajoute l'adresse commune
      GroupAddress l_localizationActivationIndividualGroupAddress = new GroupAddress(_txhCLoc.getGrpAddrAct());
      l_addrSet.add(l_localizationActivationIndividualGroupAddress);
      // l'adresse commune localisation a 2# 1100 0000 1111 1111
      GroupAddress l_localizationActivationCommonAddress = new GroupAddress(0xC0FF);
      l_addrSet.add(l_localizationActivationCommonAddress);
      break;
    case LOCALIZATION_MODE:
      // Localization mode gets only the fixed address 0xC000 and nothing from TXH.
      GroupAddress sameAddress = new GroupAddress(0xC000);
      l_addrSet.add(sameAddress);
      break;
    // Any other type is only logged, so the data point ends up with an empty address list.
    default:
      logger.error("unknown datapoint type for a localization channel " + l_locDtpType.name());
      break;
    }
    // The same DataPoint is changed in place and returned; mapTxhLocalizationEntity does not use
    // the return value.
    _dp.setAddressSet(l_addrSet);
    return _dp;
  }

}
