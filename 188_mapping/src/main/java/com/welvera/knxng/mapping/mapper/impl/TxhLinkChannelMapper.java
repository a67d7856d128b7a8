package com.welvera.knxng.mapping.mapper.impl;

import com.welvera.easy.channel.model.ChannelCatalogReference;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.MappableChannelImpl;
import com.welvera.easy.product.model.MappableProduct;
import com.welvera.easy.product.model.ProductCatalogReference;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.knxng.mapping.exception.MappingException;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannel;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhLinkChannel;
import com.hg.osgi.fwk.utils.binary.BinaryUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Map link channel
 */
public class TxhLinkChannelMapper extends AbstractTxhChannelMapper {

  /**
   * Builds a mapper over the given product array; getChannelInCatalog, getBaseOffset and
   * getChannelName index that array by the channel's product id.
   */
  public TxhLinkChannelMapper(CatalogService _catalogService, MappableProduct[] _mappableProducts, List<MappableProduct> _listMappableProducts) throws MappingException {
    super(_catalogService, _mappableProducts, _listMappableProducts);
  }

  @Override
  public MappableChannel[] map(TxhChannelInfo _txhChannelInfo) throws MappingException {
    // A null channel info is an error rather than an empty result, so the caller always gets an
    // exception instead of an empty array.
    if (_txhChannelInfo == null) {
      throw new MappingException("installation has no channel to map");
    }
    return mapChannels(_txhChannelInfo.getChannels());
  }

  @Override
  protected ChannelCatalog getChannelInCatalog(TxhChannel _txhChannel, MappableChannel _refMapChan) throws MappingException {
    TxhLinkChannel l_chan = (TxhLinkChannel) _txhChannel;

    ChannelCatalogReference l_cref = new ChannelCatalogReference(getCodeManufacturer(l_chan.getChannelCode()), l_chan.getChannelCode(),
        getChannelVersion(l_chan));

    // On retrouve la référence produit
    MappableProduct l_prod = mappableProducts[_txhChannel.getProductId()];
    // The DD2 and its catalog reference are checked before use because the product lookup below
    // needs the DD2 raw channel info.
    if ((l_prod == null) || (l_prod.getDD2() == null) || (l_prod.getDD2().getProductCatalogReference() == null)) {
      throw new MappingException("product of localization channel has no catalog reference");
    }
    String l_prodref = l_prod.getProductCatalogReference();
    ProductCatalog l_cprod = catalogService.getProduct(l_prodref, l_prod.getDD2().getRawChannelInfo());

    // assez complexe, il faut appliquer le mask a la channel_ref du produit avant de comparer
    for (ChannelOfProduct l_channelOfProd : l_cprod.getChannels().getChannel()) {
      // Both sides are masked with the same call and the same count of 6, so the comparison
      // ignores the same bits on the catalog reference and on the built reference.
      byte[] l_maskedcref = BinaryUtils.zeroContinuousBitsInByteArray(l_channelOfProd.getChannelref(), 6);
      byte[] l_maskedrref = BinaryUtils.zeroContinuousBitsInByteArray(l_cref.getBytes(), 6);
      if (Arrays.equals(l_maskedcref, l_maskedrref)) {
        // On a match the product's own reference replaces the built one, so the catalog lookup
        // below uses the product's full bytes; without a match the built reference is kept.
        l_cref = new ChannelCatalogReference(l_channelOfProd.getChannelref());
        break;
      }
    }

    // The reference is stored on the channel before the lookup, so it is set even when the lookup
    // fails and the exception is thrown.
    _refMapChan.setChannelCatalogReference(l_cref);
    ChannelCatalog l_chanCatalog = catalogService.getChannelCatalog(l_cref.getBytes());
    if (l_chanCatalog == null) {
      String l_err_message = "channel with reference '" + l_cref.toString() + "' is not found in catalog. Channel is not mapped";
      throw new MappingException(l_err_message);
    }
    return l_chanCatalog;
  }

  private int getChannelVersion(TxhLinkChannel _txhChannel) {
    // Only the version exception case gets 0x140; every other link channel gets 0x0800.
    return (isVersionException(_txhChannel)) ? 0x140 : 0x0800;
  }

  // l'exception dans la norme : code 0x480 sur certains types de produits du fabricant 9
  private boolean isVersionException(TxhLinkChannel _txhChannel) {
    // Only channel code 0x480 is checked, and only then is the product's DD2 read.
    if (_txhChannel.getChannelCode() == 0x480) {
      ProductCatalogReference l_pcr = mappableProducts[_txhChannel.getProductId()].getDD2().getProductCatalogReference();
      // Both device type ranges have an inclusive lower bound and an exclusive upper bound, so
      // 8315 and 12332 are outside them.
      boolean l_isage = ((l_pcr.getDeviceType() >= 8192) && (l_pcr.getDeviceType() < 8315)) || ((l_pcr.getDeviceType() >= 12288) && (l_pcr.getDeviceType() < 12332));
      return ((l_pcr.getManufacturer() == 9) && l_isage);
    }
    return false;
  }

  // les codes <0x1F00 n'ont pas de code fabricant
  private int getCodeManufacturer(short _channelCode) {
    // Codes from 0x1F00 upward get manufacturer 9. A short is signed, so a code with the top bit
    // set is negative and gets 0.
    return (_channelCode < 0x1F00) ? 0 : 9;
  }

  /**
   * The base mapping runs first, and index, name and base offset are then set on top of what it
   * wrote.
   */
  @Override
  protected void mapTxhEntity(TxhChannel _txhChannel, MappableChannel _channel) throws MappingException {
    super.mapTxhEntity(_txhChannel, _channel);
    TxhLinkChannel l_txhLinkChel = (TxhLinkChannel) _txhChannel;
    // l'index de la channel utilise le numéro du txh avec une base de 1
    _channel.setIndex(l_txhLinkChel.getChannelNumber() + 1);
    _channel.setName(getChannelName(_txhChannel));
    _channel.setBaseOffset(getBaseOffset(l_txhLinkChel));
  }

  /**
   * The offset is the sum of the datapoint counts of the product channels whose list position is
   * below this channel's number. For example, channel number 2 with catalog channels of 3 and 4
   * datapoints gives 7.
   */
  private int getBaseOffset(TxhLinkChannel _txhLinkChel) {
    int l_baseOffset = 0;
    // On recupere le catalog_produit
    MappableProduct l_product = mappableProducts[_txhLinkChel.getProductId()];
    ProductCatalog l_cproduct = catalogService.getProduct(l_product.getProductCatalogReference(), l_product.getDD2().getRawChannelInfo());
    // On parcourt les channels du produit qui précèdent celle-ci
    for (int id = 0; id < l_cproduct.getChannels().getChannel().size() && id < _txhLinkChel.getChannelNumber(); id++) {
      ChannelOfProduct ccproduct = l_cproduct.getChannels().getChannel().get(id);
      // On recupere le catalog_Channel
      ChannelCatalog l_cchannel = catalogService.getChannelCatalog(ccproduct.getChannelref());
      if (l_cchannel != null) {
        // On additionne les nombres de dps de channel
        l_baseOffset += l_cchannel.getNbDatapoint();
      } else {
        // A reference missing from the catalog is logged and skipped, so it adds nothing to the
        // offset and the offset is too low rather than failing the mapping.
        logger.error("Error in base offset calculation. Channel of reference {} not found in catalog", ccproduct.getChannelref());
      }
    }
    return l_baseOffset;
  }

  private String getChannelName(TxhChannel _txhChannel) {
    // On recupere le txh_channel_link
    TxhLinkChannel l_txhChannelLink = (TxhLinkChannel) _txhChannel;

    // On recupere mappable_product
    MappableProduct l_product = mappableProducts[l_txhChannelLink.getProductId()];

    // On recupere le catalogproduit
    ProductCatalog l_cproduct = catalogService.getProduct(l_product.getProductCatalogReference(), l_product.getDD2().getRawChannelInfo());

    // Par défaut, l'index HES est converti de 0 à X dans le txh
    // Le index_hes est un id allant de 1 à X
    int l_indexHES = l_txhChannelLink.getChannelNumber() + 1;

    // On parcours les channelOnproduct pour trouvé le displayindex
    // On le récupère si il existe
    for (ChannelOfProduct ccproduct : l_cproduct.getChannels().getChannel()) {
      // The catalog index is 1-based while the txh channel number is 0-based, which is why 1 is
      // added before comparing.
      if (ccproduct.getIndex() == l_txhChannelLink.getChannelNumber() + 1) {
        if (ccproduct.getDisplayIndex() != null) {
          l_indexHES = ccproduct.getDisplayIndex();
        }
        // The loop stops at the first matching index; with no display index the 1-based number is
        // kept.
        break;
      }
    }

    // Nom : CR - index du produit - displayIndex (Etiquette)
    // EX RC 16A 2P - 1 - 1
    // EX RC 16A 2P - 1 - 1 (111111)
    String l_nameChan = l_cproduct.getCommercialReference() + " - " + l_product.getIndex() + " - " + l_indexHES + ((l_txhChannelLink.getEtiquette() != 0) ? (" (" + l_txhChannelLink.getEtiquette() + ")") : "");

    // The label is only appended when it is non-zero.
    return l_nameChan;
  }

  /**
   * Builds a channel from the catalog alone with a temporary txh channel, so the index, name and
   * offset rules match those of channels read from the txh file.
   */
  public MappableChannel map(short _prodIdx, ProductCatalog _catalogProduct, ChannelOfProduct _ccProduct) throws MappingException {
    MappableChannel l_chan = new MappableChannelImpl();
    l_chan.setChannelCatalogReference(new ChannelCatalogReference(_ccProduct.getChannelref()));
    ChannelCatalog l_ccchan = catalogService.getChannelCatalog(_ccProduct.getChannelref());
    mapCatalogEntity(l_ccchan, _catalogProduct, l_chan);

    TxhLinkChannel l_txhChan = new TxhLinkChannel();
    l_txhChan.setProductId(_prodIdx);
    // The catalog index is 1-based; subtracting 1 gives the 0-based channel number that
    // mapTxhEntity expects. The value is then cast to a byte.
    l_txhChan.setChannelNumber((byte) (_ccProduct.getIndex() - 1));

    mapTxhEntity(l_txhChan, l_chan);
    return l_chan;
  }

}
