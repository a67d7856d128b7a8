/*
 * Reads one fixed-layout, little-endian installation record from a binary file and attaches it to
 * a TxhInstallation. parse reopens the file on every call, skips the configured offset, then reads
 * fields strictly in file order, so every read and skip must stay in sequence. addTxhCoupler
 * consumes the embedded coupler block partway through, and parseDate turns six integer fields into
 * a DateTime. Any IOException, including running out of data early, becomes a ParsingException and
 * leaves the installation untouched.
 */
package com.hg.osgi.fwk.parsing.txh.services.parser;

import com.google.common.io.LittleEndianDataInputStream;
import com.hg.osgi.fwk.parsing.txh.entity.TxhCoupler;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallationInfo;
import com.hg.osgi.fwk.parsing.txh.services.Parser;
import com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException;
import com.hg.osgi.fwk.parsing.txh.services.parser.utils.ParserUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.joda.time.DateTime;
import org.joda.time.IllegalFieldValueException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * parser for the installationFile of a given project.
 *
 */
public class TxhInstallationInfoParser implements Parser {

    /**
     * Used only by parseDate, to record date fields that Joda-Time rejects.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Number of bytes skipped before the record begins; the constructor accepts any value, so it
     * must point at the version field.
     */
    private final int offset;

    private String installationFilePath;

    /**
     * A null path is rejected here so parse never passes null to Paths.get; whether the file
     * exists is only found out when parse opens it.
     */
    public TxhInstallationInfoParser(final int offset, final String installationFilePath) {
        this.offset = offset;
        if (installationFilePath == null) {
            throw new IllegalArgumentException("installationFilePath is null");
        }
        this.installationFilePath = installationFilePath;
    }

    @Override
    public void parse(final TxhInstallation txhInstallation) throws ParsingException {
        
        final TxhInstallationInfo txhInstallationInfo = new TxhInstallationInfo();
        final Path file = Paths.get(this.installationFilePath);
        // try-with-resources closes the stream on both success and failure; every multi-byte read
        // takes the low byte first, e.g. bytes 0x02 0x01 read as the short 0x0102.
        try (LittleEndianDataInputStream inputStream = new LittleEndianDataInputStream(Files.newInputStream(file))) {
            inputStream.skipBytes(this.offset);
            // read version
            final short version = inputStream.readShort();
            txhInstallationInfo.setVersion(version);

            // pins fields
            byte[] pinCode = new byte[2];
            inputStream.read(pinCode);
            // The two raw pin bytes go through ParserUtils.reverseByteArray before storing,
            // instead of being read as a little-endian short.
            final byte[] reveresedPincode = ParserUtils.reverseByteArray(pinCode);
            txhInstallationInfo.setPinCode(reveresedPincode);

            byte[] domainAddresses = new byte[6];
            inputStream.read(domainAddresses);
            
            txhInstallationInfo.setDomainAddress(domainAddresses);

            byte[] serialNumberEsd = new byte[6];
            inputStream.read(serialNumberEsd);

            txhInstallationInfo.setEsdSerialNumber(serialNumberEsd);

            // read creat date fields
            int sec = inputStream.readInt();
            int min = inputStream.readInt();
            int hour = inputStream.readInt();
            int mday = inputStream.readInt();
            int mon = inputStream.readInt();
            // The stored year is an offset that is added to 2000 to form the full year.
            int year = 2000 + inputStream.readInt();

            // The month is passed to Joda-Time unchanged, so it must be 1 to 12; a stored 0 fails
            // validation and parseDate substitutes the current time.
            final DateTime creatDate = this.parseDate(sec, min, hour, mday, mon, year);
            txhInstallationInfo.setCreatDate(creatDate);
            
            // unused field
            inputStream.skipBytes(12);

            // read modif date fields
            sec = inputStream.readInt();
            min = inputStream.readInt();
            hour = inputStream.readInt();
            mday = inputStream.readInt();
            mon = inputStream.readInt();
            year = 2000 + inputStream.readInt();

            final DateTime modifDate = this.parseDate(sec, min, hour, mday, mon, year);
            txhInstallationInfo.setModifDate(modifDate);

            // skip next 12 bytes
            inputStream.skipBytes(12);

            // esd projectName
            byte[] projectNameEsd = new byte[32];
            inputStream.read(projectNameEsd);
            // All 32 bytes are decoded, so any padding after the name stays in the string as
            // characters.
            txhInstallationInfo.setProjectNameEsd(new String(projectNameEsd, "UTF-8"));

            // pc projectName
            byte[] projectNamePc = new byte[64];
            inputStream.read(projectNamePc);
            txhInstallationInfo.setProjectNamePc(new String(projectNamePc, "UTF-8"));

            // set index
            txhInstallationInfo.setIndex(inputStream.readInt());

            // set couplerTxh
            this.addTxhCoupler(txhInstallationInfo, inputStream);


            // Read after the coupler block, so its position depends on addTxhCoupler consuming
            // exactly 24 bytes; being unsigned, the value lies in 0 to 65535.
            final int pinCodeCopy = inputStream.readUnsignedShort();
            txhInstallationInfo.setPinCodeCopy(pinCodeCopy);
            
            final byte[] domainAddressCopy = new byte[6];
            inputStream.read(domainAddressCopy);
            txhInstallationInfo.setDomainAddressCopy(domainAddressCopy);
        } catch (final IOException e) {
            throw new ParsingException("error during the parsing the fileInfo of the file", e);
        }
        // Reached only when every read succeeded, so a failed parse leaves the installation's
        // previous info in place.
        txhInstallation.setInstallationInfo(txhInstallationInfo);
    }

    /**
     * Builds a DateTime in the JVM default time zone; if any field is out of range, such as hour
     * 24 or day 31 in a 30-day month, it logs the error and returns the current time rather than
     * failing the parse.
     */
    private DateTime parseDate(final int sec, final int min, final int hour, final int mday, final int mon, final int year) {
        DateTime creatDate = null;
        try {
            creatDate = new DateTime(year, mon, mday, hour, min, sec);
        } catch (final IllegalFieldValueException e) {
            this.logger.error("error while parsing date", e);
            creatDate = DateTime.now();
        }
        return creatDate;
    }

    /**
     * Parse a {@link TxhCoupler}.
     *
     * @param txhInstallationInfo the txhInstallationInfo.
     * @param dataInputStream the dataInputStream.
     * @throws IOException IOException
     */
    private void addTxhCoupler(final TxhInstallationInfo txhInstallationInfo, final LittleEndianDataInputStream dataInputStream) throws IOException {
        // The coupler block spans 24 bytes in order: address 2, serial 6, two boolean bytes, 4
        // skipped, coupler number 1, 1 skipped, manufacturer 2, device type 2, version 1, 3
        // skipped.
        final TxhCoupler txhCoupler = new TxhCoupler();
        txhCoupler.setIndivAddr(dataInputStream.readUnsignedShort());

        byte[] serialNumber = new byte[6];
        dataInputStream.read(serialNumber);
        txhCoupler.setSerialNumber(serialNumber);

        // readBoolean treats any nonzero byte as true.
        txhCoupler.setAvailable(dataInputStream.readBoolean());

        txhCoupler.setRepeteur(dataInputStream.readBoolean());

        // skip
        dataInputStream.skipBytes(4);

        // read coupler number
        txhCoupler.setCouplerNumber(dataInputStream.readByte());

        dataInputStream.skipBytes(1);

        txhCoupler.setManufacturer(dataInputStream.readUnsignedShort());

        txhCoupler.setDeviceType(dataInputStream.readUnsignedShort());

        txhCoupler.setVersion(dataInputStream.readByte());

        // skip
        dataInputStream.skipBytes(3);

        txhInstallationInfo.setCoupler(txhCoupler);
    }

    public int getOffset() {
        return this.offset;
    }

}
