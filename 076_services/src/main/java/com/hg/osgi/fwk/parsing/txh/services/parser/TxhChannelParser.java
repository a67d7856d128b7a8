/*
 * Reads the channel section of a little-endian binary file, starting at a fixed byte offset: four
 * 16-bit counts, then maxNbChannels channel slots of 52 bytes each, then maxNbChannelsLocalization
 * localization records of 12 bytes each, and attaches the result to the installation. Each slot's
 * product index is looked up in the product array of the parsing service's installation, so that
 * product data must already be parsed. The product's media type, and for bidirectional RF the
 * channel direction, select how each 16-byte parameter block is decoded. Reading is strictly
 * sequential, so each reader must consume exactly its record's bytes or every later record shifts.
 */
package com.hg.osgi.fwk.parsing.txh.services.parser;

import com.google.common.io.LittleEndianDataInputStream;
import com.hg.osgi.fwk.parsing.txh.entity.ParameterValues;
import com.hg.osgi.fwk.parsing.txh.entity.RfInputParameterValues;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannel;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelFlag;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelLoc;
import com.hg.osgi.fwk.parsing.txh.entity.TxhEntity;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhLinkChannel;
import com.hg.osgi.fwk.parsing.txh.entity.TxhProduct;
import com.hg.osgi.fwk.parsing.txh.services.Parser;
import com.hg.osgi.fwk.parsing.txh.services.TxhParsingService;
import com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException;
import com.hg.osgi.fwk.parsing.txh.services.parser.utils.ChannelDirectionEnum;
import com.hg.osgi.fwk.parsing.txh.services.parser.utils.MediaTypeEnum;
import com.hg.osgi.fwk.parsing.txh.services.parser.utils.ParserUtils;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TxhChannelParser implements Parser {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private TxhParsingService parsingService;

    /**
     * Byte position where the channel section starts; parse skips this many bytes from the start
     * of a freshly opened stream.
     */
    private int offset;
    private String filePath;
    /**
     * Number of channel slots read; the loops are bounded by these two fields, not by the counts
     * read from the section header.
     */
    private int maxNbChannels;
    private int maxNbChannelsLocalization;

    /**
     * Object handles per localization record, each a 16-bit value, so they fill 4 of the record's
     * 12 bytes.
     */
    private static final int MAX_DP_LOC = 2;

    /**
     * Bytes of a channel slot after its 2-byte product index: 2 etiquette + 2 channel code + 1
     * info + 1 datapoint count + 20 object handles + 16 parameters + 4 flag bytes + 4 unused = 50,
     * used to jump over slots whose product is unknown.
     */
    private static final int CHANNEL_ENTRY_SIZE_AFTER_PRODUCT = 50;

    /**
     * Length of the parameter block; both layouts read exactly 16 bytes (7+3+1+5 and 1+8+4+3), and
     * an unknown media type skips this many.
     */
    private static final int PARAM_VALUES_SIZE = 16;

    public TxhChannelParser(int offset,
                            String filePath,
                            int maxNbChannels,
                            int maxNbChannelsLocalization,
                            TxhParsingService parsingService
    ) {
        this.offset = offset;
        this.filePath = filePath;
        this.maxNbChannels = maxNbChannels;
        this.maxNbChannelsLocalization = maxNbChannelsLocalization;
        this.parsingService = parsingService;

    }

    @Override
    public void parse(TxhInstallation txhInstallation) throws ParsingException {
        TxhChannelInfo txhChannelInfo = new TxhChannelInfo();

        List<TxhChannel> txhChannels = new ArrayList<TxhChannel>();
        List<TxhChannelLoc> txhChannelLocs = new ArrayList<TxhChannelLoc>();


        // A new stream is opened on each call and closed by try-with-resources, so every parse
        // restarts from the beginning of the file.
        try (LittleEndianDataInputStream inputStream = new LittleEndianDataInputStream(Files.newInputStream(Paths.get(this.filePath)))) {

            inputStream.skipBytes(offset);

            // The four header counts are stored as read, as signed little-endian shorts.
            short nbChannelUniIn = inputStream.readShort();
            txhChannelInfo.setNbChannelUniIn(nbChannelUniIn);

            short nbChannelIn = inputStream.readShort();
            txhChannelInfo.setNbChannelIn(nbChannelIn);

            short nbChannelOut = inputStream.readShort();
            txhChannelInfo.setNbChannelOut(nbChannelOut);

            short nbChannelLoc = inputStream.readShort();
            txhChannelInfo.setNbChannelLoc(nbChannelLoc);

            // Channels must be read before localizations because the localization table follows
            // the last channel slot in the stream.
            addTxhChannels(txhChannels, inputStream);
            // Only slots whose product resolved are in this list, so the array can be shorter than
            // maxNbChannels.
            txhChannelInfo.setChannels(txhChannels.toArray(new TxhChannel[txhChannels.size()]));

            addTxhChannelLocs(txhChannelLocs, inputStream);
            txhChannelInfo.setChannelLoc(txhChannelLocs.toArray(new TxhChannelLoc[txhChannelLocs.size()]));

            txhInstallation.setChannelInfo(txhChannelInfo);

        } catch (IOException e) {
            // Any read failure, including reaching end of file before all slots are read, surfaces
            // as a ParsingException and the installation's channel info is left unset.
            throw new ParsingException("error during parsing the channels", e);
        }

    }

    /**
     * Reads maxNbChannelsLocalization fixed 12-byte records: product id, group address activation,
     * MAX_DP_LOC object handles, a free flag byte and three unused bytes; every record is kept
     * whatever its content.
     */
    private void addTxhChannelLocs(List<TxhChannelLoc> txhChannelLocs,
                                   LittleEndianDataInputStream dataInputStream) throws IOException {
        for (int i = 0; i < maxNbChannelsLocalization; i++) {
            TxhChannelLoc txhChannelLoc = new TxhChannelLoc();
            short productId = dataInputStream.readShort();
            txhChannelLoc.setProductId(productId);

            short groupAddressActivation = dataInputStream.readShort();
            txhChannelLoc.setGrpAddrAct(groupAddressActivation);

            short[] objectHandles = new short[MAX_DP_LOC];
            for (int j = 0; j < MAX_DP_LOC; j++) {
                objectHandles[j] = dataInputStream.readShort();
            }
            txhChannelLoc.setObjHandle(objectHandles);

            // Only bit 0 of this byte is used, as the free flag.
            boolean free = ParserUtils.getBooleanFromByte(0, dataInputStream.readByte());
            txhChannelLoc.setFree(free);

            //ignore not used field
            dataInputStream.skipBytes(3);

            txhChannelLocs.add(txhChannelLoc);
        }
    }

    /**
     * Reads exactly maxNbChannels slots in file order; each kept slot consumes 2 + 50 bytes
     * through the readers below, the same amount the skip branch jumps, which keeps both paths
     * aligned.
     */
    private void addTxhChannels(List<TxhChannel> txhChannels,
                                LittleEndianDataInputStream dataInputStream
    ) throws IOException, ParsingException {
        int i = 0;
        // Products are fetched once before the loop and then looked up by the raw index for every
        // slot.
        TxhProduct[] products = getTxhProducts();
        while (i < maxNbChannels) {

            short productIndex = dataInputStream.readShort();
            TxhLinkChannel txhChannel = new TxhLinkChannel();
            // The index is a signed short, so a stored value above 32767 reads as negative and
            // also resolves to null.
            TxhProduct product = getProductByIndex(products, productIndex);
            //entries with an unknown product are not counted as channels
            if (product == null) {
                // Jumping the remaining 50 bytes puts the stream on the next slot; the skipped
                // slot still counts toward maxNbChannels.
                dataInputStream.skipBytes(CHANNEL_ENTRY_SIZE_AFTER_PRODUCT);
                i++;
                continue;
            }

            if (txhChannel != null) {

                txhChannel.setProductId(productIndex);

                short etiquette = dataInputStream.readShort();
                txhChannel.setEtiquette(etiquette);

                short channelCode = dataInputStream.readShort();
                txhChannel.setChannelCode(channelCode);

                // Direction must be set before readParamValues, which checks isIn and isOut for
                // bidirectional RF products.
                byte channelInfo = setChannelDirection(dataInputStream, txhChannel);
                // 2^6 - 1 = 63, a six-bit mask; passed with position 2, it takes the channel
                // number from the same info byte whose direction field setChannelDirection decoded
                // with mask 3 at position 0.
                int bitMask = ((int) Math.pow(2, 6) - 1);
                byte channelNumber = ParserUtils.getByte(2, bitMask, new byte[]{channelInfo});
                txhChannel.setChannelNumber(channelNumber);

                byte nbDatapoint = dataInputStream.readByte();
                txhChannel.setNbDatapoint(nbDatapoint);

                // Twenty raw object-handle bytes are stored without decoding.
                byte[] objectHandles = new byte[20];
                dataInputStream.read(objectHandles);
                txhChannel.setObjectHandle(objectHandles);

                // The product's media type decides which 16-byte parameter layout is read.
                readParamValues(dataInputStream, txhChannel, getProductMediaType(product));

                // Flags take 2 bytes plus 2 unused; with the 4 bytes skipped below this closes the
                // 50-byte slot.
                addTxhChannelFlag(dataInputStream, txhChannel);

                //skip 4 bytes not used
                dataInputStream.skipBytes(4);

                txhChannels.add(txhChannel);
            }
            i++;

        }
    }

    /**
     * Decodes two flag bytes: bits 0 to 4 of the first give the free and modified flags, bits 0 to
     * 3 of the second the to-read flags, higher bits are ignored; then two unused bytes are
     * skipped, 4 bytes in all.
     */
    private void addTxhChannelFlag(LittleEndianDataInputStream dataInputStream,
                                   TxhLinkChannel txhChannel
    ) throws IOException {

        TxhChannelFlag channelFlag = new TxhChannelFlag();

        byte channelFlagInfo1 = dataInputStream.readByte();

        boolean free = ParserUtils.getBooleanFromByte(0, channelFlagInfo1);
        channelFlag.setFree(free);

        boolean stdParamModified = ParserUtils.getBooleanFromByte(1, channelFlagInfo1);
        channelFlag.setStdParamModified(stdParamModified);

        boolean etiquetteModified = ParserUtils.getBooleanFromByte(2, channelFlagInfo1);
        channelFlag.setEtiquetteModified(etiquetteModified);

        boolean functionModified = ParserUtils.getBooleanFromByte(3, channelFlagInfo1);
        channelFlag.setFunctionModified(functionModified);

        boolean privParamModified = ParserUtils.getBooleanFromByte(4, channelFlagInfo1);
        channelFlag.setPrivParamModified(privParamModified);

        byte channelFlagInfo2 = dataInputStream.readByte();

        boolean stdParamToRead = ParserUtils.getBooleanFromByte(0, channelFlagInfo2);
        channelFlag.setStdParamToRead(stdParamToRead);

        boolean etiquetteToRead = ParserUtils.getBooleanFromByte(1, channelFlagInfo2);
        channelFlag.setEtiquetteToRead(etiquetteToRead);

        boolean functionToRead = ParserUtils.getBooleanFromByte(2, channelFlagInfo2);
        channelFlag.setFunctionToRead(functionToRead);

        boolean privParamToRead = ParserUtils.getBooleanFromByte(3, channelFlagInfo2);
        channelFlag.setPrivParamToRead(privParamToRead);

        //skip 2 bytes not used
        dataInputStream.skipBytes(2);

        txhChannel.setFlag(channelFlag);
    }

    /**
     * Chooses the parameter layout from the media type: TP reads the standard/private layout and
     * RF_UNIDIR the RF input layout, while RF_BIDIR reads the RF input layout only for input-only
     * channels, so a channel decoded as IN gets function data and OUT or INOUT gets the TP layout.
     */
    private void readParamValues(LittleEndianDataInputStream dataInputStream,
                                 TxhLinkChannel txhChannel,
                                 int mediaType
    ) throws IOException {
        MediaTypeEnum mediatype = MediaTypeEnum.getEnum(mediaType);
        // With no matching media type the 16 bytes are skipped so the stream stays aligned, and
        // the channel gets null parameters.
        if (mediatype == null) {
            logger.error("illegal media type value. Impossible to get the mediaType of the product.");
            dataInputStream.skipBytes(PARAM_VALUES_SIZE);
            txhChannel.setParamValues(null);
            return;
        }
        TxhEntity paramValues = null;
        switch (mediatype) {
            case TP:
                paramValues = readTpOrRfOutputParamValues(dataInputStream);
                break;

            case RF_BIDIR:
                if (txhChannel.isIn() && !txhChannel.isOut()) {
                    paramValues = readRfInputParamValues(dataInputStream);
                } else {
                    paramValues = readTpOrRfOutputParamValues(dataInputStream);
                }
                break;
            case RF_UNIDIR:
                paramValues = readRfInputParamValues(dataInputStream);
                break;

            default:
                break;

        }
        txhChannel.setParamValues(paramValues);
    }

    /**
     * RF input layout: a function byte, 8 available-function bytes, 4 unused and 3
     * standard-parameter bytes, 16 in total.
     */
    private TxhEntity readRfInputParamValues(LittleEndianDataInputStream dataInputStream
    ) throws IOException {
        RfInputParameterValues txhChannelRF = new RfInputParameterValues();

        byte function = dataInputStream.readByte();
        txhChannelRF.setFunction(function);

        byte[] functionAvailables = new byte[8];
        dataInputStream.read(functionAvailables);
        txhChannelRF.setFunctionAvailable(functionAvailables);

        //ignored not used byte
        dataInputStream.skipBytes(4);

        byte[] stdParamAddBlock = new byte[3];
        dataInputStream.read(stdParamAddBlock);
        txhChannelRF.setStdParamAddBlock(stdParamAddBlock);

        return txhChannelRF;
    }

    /**
     * TP and RF output layout: 7 standard bytes, 3 private bytes, a context byte and 5 unused
     * bytes, 16 in total.
     */
    private TxhEntity readTpOrRfOutputParamValues(LittleEndianDataInputStream dataInputStream
    ) throws IOException {
        ParameterValues txhChannelTP = new ParameterValues();
        byte[] stdParams = new byte[7];
        dataInputStream.read(stdParams);

        txhChannelTP.setStdParam(stdParams);

        byte[] privParams = new byte[3];
        dataInputStream.read(privParams);
        txhChannelTP.setPrivParam(privParams);

        byte context = dataInputStream.readByte();
        txhChannelTP.setContext(context);

        //ignored not used byte
        dataInputStream.skipBytes(5);
        return txhChannelTP;
    }

    /**
     * Reads the channel info byte and sets in/out from its direction field (mask 3 at position 0);
     * the raw byte is returned so the caller can take the channel number from it without another
     * read. A value matching no direction is logged and leaves in/out untouched, but the byte is
     * still returned so parsing continues.
     */
    private byte setChannelDirection(LittleEndianDataInputStream dataInputStream,
                                     TxhLinkChannel txhChannel
    ) throws IOException {

        byte channelInfo = dataInputStream.readByte();
        byte inout = ParserUtils.getByte(0, 3, new byte[]{channelInfo});

        ChannelDirectionEnum channelDirection = EnumUtils.getEnum(ChannelDirectionEnum.class, inout);
        if (channelDirection == null) {
            logger.error("illegal channel direction value " + inout);
            return channelInfo;
        }

        switch (channelDirection) {
            case IN:
                txhChannel.setIn(true);
                txhChannel.setOut(false);
                break;

            case OUT:
                txhChannel.setOut(true);
                txhChannel.setIn(false);
                break;

            case INOUT:
                txhChannel.setIn(true);
                txhChannel.setOut(true);
                break;

            default:
                break;
        }
        return channelInfo;
    }


    /**
     * Products come from the installation held by parsingService, not from the one passed to
     * parse, so that installation must already carry product info.
     */
    private TxhProduct[] getTxhProducts() {
        return parsingService.getTxhInstallation().getProductInfo().getProducts();
    }

    /**
     * Indexes the array directly; any index out of range, negative ones included, is caught,
     * logged and turned into null so the caller skips the slot.
     */
    private TxhProduct getProductByIndex(TxhProduct[] products, int index) {
        TxhProduct txhProduct = null;
        try {
            txhProduct = products[index];
        } catch (ArrayIndexOutOfBoundsException e) {
            logger.error("product not found with index " + index, e);
        }
        return txhProduct;
    }

    /**
     * Reads the media type code from the product's flag; readParamValues maps it to MediaTypeEnum.
     */
    private int getProductMediaType(TxhProduct product) {
        return product.getFlag().getTypeMedia();
    }

    public int getOffset() {
        return offset;
    }

}
