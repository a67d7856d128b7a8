/*
 * Reads the product section of a binary file into a TxhProductInfo and stores it, together with
 * three 32-byte individual-address tables, on a TxhInstallation. parse reopens the file on each
 * call, skips to the offset, and reads four signed count fields. It then calls addProducts for
 * exactly maxNbProducts fixed-size records, whatever those counts say, and finally reads the
 * address tables that follow. addTxhProductFlag300 decodes four flag bytes and
 * addTxhDD2ChannelInfo reads four channel entries, and each helper must consume its exact byte
 * count for later fields to line up.
 */
package com.hg.osgi.fwk.parsing.txh.services.parser;

import com.google.common.io.LittleEndianDataInputStream;
import com.hg.osgi.fwk.parsing.txh.entity.TxhDd2ChannelInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhProduct;
import com.hg.osgi.fwk.parsing.txh.entity.TxhProductFlag300;
import com.hg.osgi.fwk.parsing.txh.entity.TxhProductInfo;
import com.hg.osgi.fwk.parsing.txh.services.Parser;
import com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException;
import com.hg.osgi.fwk.parsing.txh.services.parser.utils.ParserUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for the product info.
 *
 */
public class TxhProductParser implements Parser {

    /**
     * number of channels.
     */
    private static final int NB_CHANNELINFO = 4;

    /**
     * Byte position in the file where the product section starts.
     */
    private final int offset;

    /**
     * Number of product records read on every parse, independent of the counts stored in the file;
     * at 66 bytes per record, 10 products move the stream 660 bytes before the address tables.
     */
    private final int maxNbProducts;

    private String filePath;

    /**
     * Only the path is checked; offset and maxNbProducts are stored as given, and a zero or
     * negative maxNbProducts yields an empty product array.
     */
    public TxhProductParser(final int offset, final String filePath, final int maxNbProducts) {
        this.offset = offset;
        if (filePath == null) {
            throw new IllegalArgumentException("filePath is null");
        }
        this.filePath = filePath;
        this.maxNbProducts = maxNbProducts;
    }

    @Override
    public void parse(final TxhInstallation txhInstallation) throws ParsingException {

        final TxhProductInfo txhProductInfo = new TxhProductInfo();

        final List<TxhProduct> txhProducts = new ArrayList<>();

        Path file = Paths.get(this.filePath);
        // Reads take the low byte first, and the stream is closed on both success and failure.
        try (LittleEndianDataInputStream inputStream = new LittleEndianDataInputStream(Files.newInputStream(file))) {
            inputStream.skipBytes(this.offset);
            // start product info
            txhProductInfo.setNbProductRf(inputStream.readShort());
            txhProductInfo.setNbProductTp(inputStream.readShort());

            txhProductInfo.setNbDefaultRfProdRelearn(inputStream.readShort());
            txhProductInfo.setNbDefaultTpProdRelearn(inputStream.readShort());

            // The loop runs maxNbProducts times; the four counts just read do not limit it.
            this.addProducts(txhProducts, inputStream);

            byte[] addIndividualLoc = new byte[32];
            inputStream.read(addIndividualLoc);
            // The address tables are set on the installation inside the try, so an IOException on
            // a later table leaves earlier tables set while no product info is stored.
            txhInstallation.setIndividualAddressLoc(addIndividualLoc);

            byte[] addIndividualRf = new byte[32];
            inputStream.read(addIndividualRf);
            txhInstallation.setIndividualAddressRf(addIndividualRf);

            byte[] addIndividualTp = new byte[32];
            inputStream.read(addIndividualTp);
            txhInstallation.setIndividualAddressTp(addIndividualTp);

        } catch (final IOException e) {
            throw new ParsingException("error occurs during the parsing of the productInfo", e);
        }
        // Runs only after the try completes; on failure the ParsingException skips it and the
        // installation gets no product info.
        txhProductInfo.setProducts(txhProducts.toArray(new TxhProduct[txhProducts.size()]));
        txhInstallation.setProductInfo(txhProductInfo);

    }

    /**
     * Each record is 66 bytes: address 2, manufacturer 2, device type 2, serial 6, flags 4,
     * skipped 2, channel entries 16, private parameters 16, visual effect 3, version 1, mask
     * version 2, label id 2, skipped 8.
     */
    private void addProducts(final List<TxhProduct> txhProducts, final LittleEndianDataInputStream dataInputStream) throws IOException {
        for (int j = 0; j < this.maxNbProducts; j++) {
            final TxhProduct txhProduct = new TxhProduct();
            // set indiv addr
            short individualAddress = dataInputStream.readShort();
            // readShort is signed, so an address stored as 0xFF 0xFF becomes -1 rather than 65535.
            txhProduct.setIndivAddr(individualAddress);

            // set manufacturer
            txhProduct.setManufacturer(dataInputStream.readShort());

            // set device type
            txhProduct.setDeviceType(dataInputStream.readShort());

            // set serialNumber
            byte[] serialNumber = new byte[6];
            dataInputStream.read(serialNumber);
            txhProduct.setSerialNumber(serialNumber);

            // product flag300
            this.addTxhProductFlag300(dataInputStream, txhProduct);

            dataInputStream.skipBytes(2);

            final List<TxhDd2ChannelInfo> txhDD2ChannelInfos = new ArrayList<>();
            this.addTxhDD2ChannelInfo(dataInputStream, txhDD2ChannelInfos);
            // The list always holds NB_CHANNELINFO entries, so each product gets four channel
            // infos.
            final TxhDd2ChannelInfo[] txhDd2ChannelInfo = new TxhDd2ChannelInfo[txhDD2ChannelInfos.size()];
            txhProduct.setDd2ChannelInfo(txhDD2ChannelInfos.toArray(txhDd2ChannelInfo));

            // set privParam
            byte[] privParam = new byte[16];
            dataInputStream.read(privParam);
            txhProduct.setPrivParam(privParam);

            // set visuEffect
            byte[] visualEffect = new byte[3];
            dataInputStream.read(visualEffect);
            txhProduct.setVisualEffect(visualEffect);

            // set version
            txhProduct.setVersion(dataInputStream.readByte());

            txhProduct.setMaskVersion(dataInputStream.readShort());

            txhProduct.setUserLabelId(dataInputStream.readShort());

            // skip 8 bytes
            dataInputStream.skipBytes(8);

            txhProducts.add(txhProduct);
        }
    }

    /**
     * Each of the four entries is 2 data bytes followed by 2 skipped bytes, 16 bytes in all; only
     * the data bytes reach TxhDd2ChannelInfo.
     */
    private void addTxhDD2ChannelInfo(final LittleEndianDataInputStream dataInputStream, final List<TxhDd2ChannelInfo> txhDD2ChannelInfos) throws IOException {
        for (int i = 0; i < NB_CHANNELINFO; i++) {
            byte[] dd2ChannelInfoBytes = new byte[2];
            dataInputStream.read(dd2ChannelInfoBytes);
            final TxhDd2ChannelInfo txhDD2ChannelInfo = new TxhDd2ChannelInfo(dd2ChannelInfoBytes);

            // skip
            dataInputStream.skipBytes(2);

            txhDD2ChannelInfos.add(txhDD2ChannelInfo);
        }
    }

    /**
     * Reads the four flag bytes of a product into a {@link TxhProductFlag300}.
     */
    private void addTxhProductFlag300(final LittleEndianDataInputStream dataInputStream, final TxhProduct txhProduct) throws IOException {
        // Consumes exactly four bytes: positions 0 to 7 of the first byte give eight flags,
        // positions 0 to 2 of the second give three more, the third mixes masked fields and single
        // bits, and the fourth contributes only position 0.
        final TxhProductFlag300 txhProductFlag300 = new TxhProductFlag300();

        // first flag
        byte txhProductFlag1 = dataInputStream.readByte();

        boolean free = ParserUtils.getBooleanFromByte(0, txhProductFlag1);
        txhProductFlag300.setFree(free);

        boolean newProduct = ParserUtils.getBooleanFromByte(1, txhProductFlag1);
        txhProductFlag300.setNewProduct(newProduct);

        boolean restartNeeded = ParserUtils.getBooleanFromByte(2, txhProductFlag1);
        txhProductFlag300.setRestartNeeded(restartNeeded);

        boolean commErrorToBeTreated = ParserUtils.getBooleanFromByte(3, txhProductFlag1);
        txhProductFlag300.setCommErrorToBeTreated(commErrorToBeTreated);

        boolean commError = ParserUtils.getBooleanFromByte(4, txhProductFlag1);
        txhProductFlag300.setCommError(commError);

        boolean privParamModified = ParserUtils.getBooleanFromByte(5, txhProductFlag1);
        txhProductFlag300.setPrivParamModified(privParamModified);

        boolean visualEffectModified = ParserUtils.getBooleanFromByte(6, txhProductFlag1);
        txhProductFlag300.setVisualEffectModified(visualEffectModified);

        boolean daToDownload = ParserUtils.getBooleanFromByte(7, txhProductFlag1);
        txhProductFlag300.setDaToDownload(daToDownload);

        // second flag
        byte txhProductFlag2 = dataInputStream.readByte();

        boolean rfLocalProduct = ParserUtils.getBooleanFromByte(0, txhProductFlag2);
        txhProductFlag300.setRfLocalProduct(rfLocalProduct);

        boolean productFull = ParserUtils.getBooleanFromByte(1, txhProductFlag2);
        txhProductFlag300.setProductFull(productFull);

        boolean productFullToBeTreated = ParserUtils.getBooleanFromByte(2, txhProductFlag2);
        txhProductFlag300.setProductFullToBeTreated(productFullToBeTreated);

        // third flag
        byte txhProductFlag3 = dataInputStream.readByte();

        // 2^2 - 1 evaluates to 3, binary 11, which is used with ParserUtils.getByte at positions
        // 0, 2 and 5, while positions 4 and 7 of the same byte are read as single bits.
        int bitMask = (int) Math.pow(2.0, 2.0) - 1;

        // ParserUtils.getByte takes a byte array, so the single flag byte is wrapped in one.
        byte[] flagBytes = new byte[] { txhProductFlag3 };

        final byte mediaType = ParserUtils.getByte(0, bitMask, flagBytes);
        txhProductFlag300.setTypeMedia(mediaType);

        final byte productType = ParserUtils.getByte(2, bitMask, flagBytes);
        txhProductFlag300.setProductType(productType);

        final boolean virtuel = ParserUtils.getBooleanFromByte(4, txhProductFlag3);
        txhProductFlag300.setVirtuel(virtuel);

        final byte nbVisualEffect = ParserUtils.getByte(5, bitMask, flagBytes);
        txhProductFlag300.setNbVisualEffect(nbVisualEffect);

        final boolean repeater = ParserUtils.getBooleanFromByte(7, txhProductFlag3);
        txhProductFlag300.setRepeteur(repeater);

        // fourth flag
        byte txhProductFlag4 = dataInputStream.readByte();

        final boolean privParamToRead = ParserUtils.getBooleanFromByte(0, txhProductFlag4);
        txhProductFlag300.setPrivParamToRead(privParamToRead);
        // end of flag300 groups
        txhProduct.setFlag(txhProductFlag300);
    }

    public int getOffset() {
        return this.offset;
    }

}
