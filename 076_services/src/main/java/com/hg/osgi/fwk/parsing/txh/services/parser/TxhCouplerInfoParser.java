/*
 * Reads the coupler section of a little-endian binary file at a fixed byte offset: a 24-byte
 * coupler record, then translation tables whose layout depends on the installation's format
 * version. When the major version is above 3, nbTranlationsV4 entries of 8 bytes are read;
 * otherwise 64 handling records, 64 V3 translations and one filter block follow in that order. The
 * version comes from txhInstallation's installation info, so that info must be set before parse is
 * called.
 */
package com.hg.osgi.fwk.parsing.txh.services.parser;

import com.google.common.io.LittleEndianDataInputStream;
import com.hg.osgi.fwk.parsing.txh.entity.TxhCoupler;
import com.hg.osgi.fwk.parsing.txh.entity.TxhCouplerInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhDownloadFlag;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhTranslation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhTranslationAttribute;
import com.hg.osgi.fwk.parsing.txh.entity.TxhTranslationFilter;
import com.hg.osgi.fwk.parsing.txh.entity.TxhTranslationHandling;
import com.hg.osgi.fwk.parsing.txh.entity.TxhTranslationV4;
import com.hg.osgi.fwk.parsing.txh.services.Parser;
import com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException;
import com.hg.osgi.fwk.parsing.txh.services.parser.utils.ParserUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class TxhCouplerInfoParser implements Parser {

    private final int offset;
    private String filePath;
    /**
     * Count of V4 translation entries, used only when the V4 layout is chosen.
     */
    private final int nbTranlationsV4;

    /**
     * A null path fails here with IllegalArgumentException rather than later inside parse.
     */
    public TxhCouplerInfoParser(int offset, String filePath, int nbTranlationsV4) {
        this.offset = offset;
        if (filePath == null) {
            throw new IllegalArgumentException("filePath is null");
        }
        this.filePath = filePath;
        this.nbTranlationsV4 = nbTranlationsV4;
    }

    @Override
    public void parse(TxhInstallation txhInstallation) throws ParsingException {

        Path file = Paths.get(filePath);
        TxhCouplerInfo txhCouplerInfo = new TxhCouplerInfo();
        // Each call opens a fresh stream, closed by try-with-resources, and skips offset bytes
        // from the start of the file.
        try (LittleEndianDataInputStream dataInputStream = new LittleEndianDataInputStream(Files.newInputStream(file))) {

            dataInputStream.skipBytes(offset);

            TxhCoupler txhCoupler = addTxhCoupler(dataInputStream);
            txhCouplerInfo.setCoupler(txhCoupler);

            // Shifting by 8 keeps the high byte as the major version: 0x0401 (1025) gives 4 and
            // takes the V4 branch, 0x0302 gives 3 and takes the V3 branch.
            if ((txhInstallation.getInstallationInfo().getVersion() >> 8 ) > 3) {
                List<TxhTranslationV4> txhTranslationV4s = addTranslationV4(dataInputStream);
                txhCouplerInfo.setTranslationTableV4(txhTranslationV4s.toArray(new TxhTranslationV4[txhTranslationV4s.size()]));
            } else {
                // The V3 tables are contiguous, so handlings, translations and filters must be
                // read in this order.
                txhCouplerInfo.setTranslationHandlings(addTranslationHandlings(dataInputStream));

                txhCouplerInfo.setTranslations(addTranslationV3(dataInputStream));

                txhCouplerInfo.setTranslationFilters(addTranslationFilters(dataInputStream));
            }

            txhInstallation.setCouplerInfo(txhCouplerInfo);

        } catch (IOException e) {
            // Any read failure, including end of file, becomes a ParsingException and the coupler
            // info is not attached.
            throw new ParsingException("error in parsing the couple", e);
        }
    }

    /**
     * Reads 64 fixed 12-byte records: attempt byte, 3 unused, download flag byte, 3 unused,
     * unsigned 16-bit link count, 2 unused.
     */
    private TxhTranslationHandling[] addTranslationHandlings(LittleEndianDataInputStream inputStream
    ) throws IOException {
        TxhTranslationHandling[] translationHandlings = new TxhTranslationHandling[64];
        for (int i = 0; i < 64; i++) {
            TxhTranslationHandling translationHandling = new TxhTranslationHandling();
            translationHandling.setAttempt(inputStream.readByte());

            //skip three bytes which are not used
            inputStream.skipBytes(3);

            translationHandling.setFlag(getTxhDownloadFlag(inputStream));

            //skip three bytes which are not used
            inputStream.skipBytes(3);

            translationHandling.setNbLink(inputStream.readUnsignedShort());

            //skip two bytes which are not used
            inputStream.skipBytes(2);

            translationHandlings[i] = translationHandling;
        }

        return translationHandlings;
    }

    /**
     * Decodes one flag byte, consuming exactly one byte: bit 0 is to-upload, bit 1 upload error,
     * bit 2 ETS mode; other bits are ignored.
     */
    private TxhDownloadFlag getTxhDownloadFlag(LittleEndianDataInputStream inputStream) throws IOException {
        TxhDownloadFlag flag = new TxhDownloadFlag();
        byte flagValue = inputStream.readByte();
        flag.setToUpload(ParserUtils.getBooleanFromByte(0, flagValue));
        flag.setUploadError(ParserUtils.getBooleanFromByte(1, flagValue));
        flag.setEtsMode(ParserUtils.getBooleanFromByte(2, flagValue));
        return flag;
    }

    /**
     * Reads 64 fixed 12-byte records: individual address, bank, 6-byte serial number and 2 unused
     * bytes.
     */
    private TxhTranslation[] addTranslationV3(LittleEndianDataInputStream inputStream
    ) throws IOException {
        TxhTranslation[] translations = new TxhTranslation[64];
        for (int i = 0; i < 64; i++) {
            TxhTranslation translation = new TxhTranslation();
            translation.setIndivAddr(inputStream.readShort());
            translation.setBank(inputStream.readShort());
            byte[] serialNumber = new byte[6];
            inputStream.read(serialNumber);
            translation.setSerialNumber(serialNumber);

            //skip two bytes which are not used
            inputStream.skipBytes(2);

            translations[i] = translation;
        }
        return translations;
    }

    /**
     * Reads one 210-byte block: 10 one-byte download flags, then 50 link counts and 50 addresses,
     * each a signed 16-bit value.
     */
    private TxhTranslationFilter addTranslationFilters(LittleEndianDataInputStream inputStream
    ) throws IOException {
        TxhTranslationFilter translationFilter = new TxhTranslationFilter();
        TxhDownloadFlag[] downloadFlags = new TxhDownloadFlag[10];
        for (int flagNumber = 0; flagNumber < 10; flagNumber++) {
            downloadFlags[flagNumber] = getTxhDownloadFlag(inputStream);
        }

        translationFilter.setFlag(downloadFlags);

        short[] nbLink = new short[50];
        for (int nbLinkNb = 0; nbLinkNb < 50; nbLinkNb++) {
            nbLink[nbLinkNb] = inputStream.readShort();
        }
        translationFilter.setNbLink(nbLink);

        short[] addr = new short[50];
        for (int addrNb = 0; addrNb < 50; addrNb++) {
            addr[addrNb] = inputStream.readShort();
        }
        translationFilter.setAddr(addr);

        return translationFilter;
    }

    /**
     * Reads nbTranlationsV4 entries of 8 bytes: product id, RF address and TP address as unsigned
     * shorts, then 2 attribute bytes; a count of zero or less gives an empty list.
     */
    private List<TxhTranslationV4> addTranslationV4(LittleEndianDataInputStream inputStream
    ) throws IOException {

        List<TxhTranslationV4> txhTranslationV4s = new ArrayList<TxhTranslationV4>();
        for (int i = 0; i < nbTranlationsV4; i++) {
            TxhTranslationV4 txhTranslationV4 = new TxhTranslationV4();
            txhTranslationV4.setProductId(inputStream.readUnsignedShort());
            txhTranslationV4.setRFAddress(inputStream.readUnsignedShort());
            txhTranslationV4.setTPAddress(inputStream.readUnsignedShort());

            byte[] txhTranslateAttributeValue = new byte[2];
            inputStream.read(txhTranslateAttributeValue);

            // The three attribute flags come from bits 0 to 2 of the second attribute byte only.
            boolean toUploaded = ParserUtils.getBooleanFromByte(0, txhTranslateAttributeValue[1]);
            boolean uploadError = ParserUtils.getBooleanFromByte(1, txhTranslateAttributeValue[1]);
            boolean type = ParserUtils.getBooleanFromByte(2, txhTranslateAttributeValue[1]);

            TxhTranslationAttribute txhTranslationAttribute = new TxhTranslationAttribute();
            txhTranslationAttribute.setToUpload(toUploaded);
            txhTranslationAttribute.setUploadError(uploadError);
            txhTranslationAttribute.setType(type);

            // 2^10 - 1 = 1023, a ten-bit mask; the link count is extracted with it at position 3
            // across both attribute bytes.
            int bitMask = ((int) Math.pow(2, 10) - 1);
            short nbLink = ParserUtils.getShort(3,bitMask, txhTranslateAttributeValue);
            txhTranslationAttribute.setNbLink(nbLink);
            txhTranslationV4.setAttribute(txhTranslationAttribute);
            txhTranslationV4s.add(txhTranslationV4);
        }
        return txhTranslationV4s;
    }

    /**
     * Reads the 24-byte coupler record: unsigned individual address, 6-byte serial, available and
     * repeater booleans, 4 unused, coupler number, 1 unused, unsigned manufacturer and device
     * type, version byte and 3 fill bytes.
     */
    private TxhCoupler addTxhCoupler(LittleEndianDataInputStream inputStream) throws IOException {
        TxhCoupler txhCoupler = new TxhCoupler();
        txhCoupler.setIndivAddr(inputStream.readUnsignedShort());
        byte[] serialNumber = new byte[6];
        inputStream.read(serialNumber);
        txhCoupler.setSerialNumber(serialNumber);
        // readBoolean treats any nonzero byte as true.
        txhCoupler.setAvailable(inputStream.readBoolean());
        txhCoupler.setRepeteur(inputStream.readBoolean());

        //skip four bytes which are not used
        inputStream.skipBytes(4);

        txhCoupler.setCouplerNumber(inputStream.readByte());

        //skip one byte which is not used
        inputStream.skipBytes(1);

        txhCoupler.setManufacturer(inputStream.readUnsignedShort());
        txhCoupler.setDeviceType(inputStream.readUnsignedShort());
        txhCoupler.setVersion(inputStream.readByte());

        //skip fill bytes to ignore not used bytes fields
        inputStream.skip(3);
        return txhCoupler;
    }

    public int getOffset() {
        return offset;
    }

}
