package com.hg.osgi.fwk.parsing.txh.services.parser;

import com.google.common.io.LittleEndianDataInputStream;
import com.hg.osgi.fwk.parsing.txh.entity.TxhChannelElt;
import com.hg.osgi.fwk.parsing.txh.entity.TxhDptElt;
import com.hg.osgi.fwk.parsing.txh.entity.TxhExtAddress;
import com.hg.osgi.fwk.parsing.txh.entity.TxhGaElt;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhKnxDpFlag;
import com.hg.osgi.fwk.parsing.txh.entity.TxhLinkflag;
import com.hg.osgi.fwk.parsing.txh.entity.TxhParamElt;
import com.hg.osgi.fwk.parsing.txh.entity.TxhRecord;
import com.hg.osgi.fwk.parsing.txh.entity.TxhType;
import com.hg.osgi.fwk.parsing.txh.services.Parser;
import com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException;
import com.hg.osgi.fwk.parsing.txh.services.parser.utils.ParserUtils;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Read the channel element of the TXH File V4
 */
public class TxhChannelElementParser implements Parser {

	private final int offset;
	private String filePath;


    /**
     * Create channel element parser
     *
     * @param offset the offset
     * @param filePath the filePath
     */
    public TxhChannelElementParser(final int offset, final String filePath) {
        this.offset = offset;
        this.filePath = filePath;
    }


    @Override
    public void parse(final TxhInstallation txhInstallation) throws ParsingException {

        // The record holds only the channel elements; setRecord replaces any record set before.
        final TxhRecord txhRecord = new TxhRecord();
        final List<TxhChannelElt> txhChannelElements = new ArrayList<>();

        int typeElement;

        final Path file = Paths.get(filePath);

        try (final LittleEndianDataInputStream inputStream = new LittleEndianDataInputStream(Files.newInputStream(file))) {
            // The skipBytes return value is ignored, so an offset past the end of file only shows
            // up as an EOFException on the next read.
            inputStream.skipBytes(offset);

            // read cr
            inputStream.readShort();

            // read type of element
            typeElement = inputStream.readInt();

            // read nb occurence of same element
            inputStream.readInt();

            // init txh element parameters
            addTxhChannelElement(txhChannelElements, inputStream, typeElement);

            txhRecord.setChannelElts(txhChannelElements.toArray(new TxhChannelElt[txhChannelElements.size()]));
            txhInstallation.setRecord(txhRecord);
        }
        catch (final IOException e) {
            throw new ParsingException("error during the parsing of channel element", e);
        }

    }

    /**
     * Add txh channel element
     *
     * @param txhChannelElements the txhChannelElements
     * @param dataInputStream the dataInputStream
     * @param typeElement the typeElement
     * @throws IOException IOException
     */
    private void addTxhChannelElement(List<TxhChannelElt> txhChannelElements, LittleEndianDataInputStream dataInputStream, final int
            typeElement) throws IOException {
        // A header type other than ELEMENT yields an empty channel element list.
        TxhType txhType = EnumUtils.getEnum(TxhType.class, typeElement);


        // The loop continues while the nested parse returns ELEMENT; END or any other type ends
        // it.
        while (TxhType.ELEMENT.equals(txhType)) {

            final TxhChannelElt txhChannelElement = new TxhChannelElt();

            // id
            short channelId = dataInputStream.readShort();
            txhChannelElement.setId(channelId);

            txhChannelElement.setFirstDpOffset(dataInputStream.readByte());
            txhChannelElement.setStatus(dataInputStream.readByte());
            txhChannelElement.setIdToLink(dataInputStream.readShort());
            txhChannelElement.setInOut(dataInputStream.readByte());
            txhChannelElement.setEsdFct(dataInputStream.readByte());
            txhChannelElement.setAjsType(dataInputStream.readByte());
            txhChannelElement.setLastLocAction(dataInputStream.readByte());
            txhChannelElement.setLabelId(dataInputStream.readShort());
            txhChannelElement.setUserLabelId(dataInputStream.readShort());

            // These 22 bytes lie between the user label id and the channel code and are not read.
            dataInputStream.skipBytes(22);

            txhChannelElement.setChannelCode(dataInputStream.readShort());

			final List<TxhParamElt> txhParamElts = new ArrayList<>();
			final List<TxhDptElt> txhDptElements = new ArrayList<>();

            // Reads parameters and datapoints until the next ELEMENT or END marker and returns
            // that marker, which drives the outer loop.
            txhType = addTxhParamAndDpt(dataInputStream, txhParamElts, txhDptElements);

            txhChannelElement.setTxhParamElts(txhParamElts.toArray(new TxhParamElt[txhParamElts.size()]));
            txhChannelElement.setTxhDptElts(txhDptElements.toArray(new TxhDptElt[txhDptElements.size()]));

            txhChannelElements.add(txhChannelElement);
        }
    }

    /**
     * Add txh param and dpt elements
     *
     * @param dataInputStream the dataInputStream
     * @param txhParamElts the txhElements
     * @param txhDptElements the txhDptElements
     * @return a <code>TxhType</code>
     * @throws IOException the IOException
     */
    private TxhType addTxhParamAndDpt(LittleEndianDataInputStream dataInputStream, List<TxhParamElt> txhParamElts,
    		List<TxhDptElt> txhDptElements) throws IOException {

        TxhType txhType = null;
        // Boxed Integer so the helper methods can pass the type code back through their return
        // value.
        Integer typeDpParam = 0;

        do {
            // After a datapoint, the next type code and index have already been read by the group
            // address loop, so they must not be read again here. txhType is the previous
            // iteration's type at this point.
            if (txhType == null || !(TxhType.VIRTUAL_DPT.equals(txhType) || TxhType
                    .DTP.equals(txhType))) {
                // read type param or dp
                typeDpParam = dataInputStream.readInt();

                // read indice of param or dp
                dataInputStream.readInt();
            }
            // An unknown code maps to whatever getEnum returns; the loop condition below then
            // decides whether reading continues.
            txhType = EnumUtils.getEnum(TxhType.class, typeDpParam);


            // For parameters the code comes back unchanged; for datapoints it is the code read
            // after the group addresses.
            typeDpParam = createTxhParamEltOrDptElt(dataInputStream, txhParamElts, txhDptElements, txhType, typeDpParam);

        } while (!(TxhType.ELEMENT.equals(txhType) || TxhType.END.equals(txhType)));
        return txhType;
    }

    /**
     * Create txh param or dpt if exists
     * @param dataInputStream the inputstream
     * @param txhParamElts the param elts
     * @param txhDptElements the dpt elements
     * @param txhType the type
     * @param typeDpParam the type code of param or dpt
     * @return a <code>Integer</code> value of txhtype
     * @throws IOException the IOException
     */
    private Integer createTxhParamEltOrDptElt(LittleEndianDataInputStream dataInputStream, List<TxhParamElt>
            txhParamElts, List<TxhDptElt> txhDptElements, TxhType txhType, Integer typeDpParam) throws IOException {
        // switch on a null txhType throws NullPointerException, so an unmapped code ends parsing
        // with that exception.
        switch (txhType) {
            case KNX_PARAM:
            case PRIV_PARAM:
                TxhParamElt txhParamElement = createTxhParamElt(dataInputStream, txhType);
                txhParamElts.add(txhParamElement);
                break;
            case DTP:
            case VIRTUAL_DPT:
                TxhDptElt txhDptElement = createTxhDptElt(dataInputStream);
                // The type code and index after the datapoint header decide whether group
                // addresses follow.
                typeDpParam = dataInputStream.readInt();
                // indice of dpt
                dataInputStream.readInt();

                final List<TxhGaElt> txhGroupAddressElements = new ArrayList<>();

                typeDpParam = addGroupAddress(dataInputStream, typeDpParam, txhGroupAddressElements);

                txhDptElement.setTxhGaElts(txhGroupAddressElements.toArray(new TxhGaElt[txhGroupAddressElements.size()]));
                txhDptElements.add(txhDptElement);
                break;
            default:
                break;
        }
        return typeDpParam;
    }

    /**
     * Create txh dpt element
     *
     * @param dataInputStream the inputstream
     * @return a <code>TxhDptElt</code> object
     * @throws IOException the IOException
     */
    private TxhDptElt createTxhDptElt(LittleEndianDataInputStream dataInputStream) throws IOException {
        TxhDptElt txhDptElement = new TxhDptElt();
        txhDptElement.setId(dataInputStream.readShort());
        // The datapoint number is the same value as the id.
        txhDptElement.setDatapointNumber(txhDptElement.getId());
        txhDptElement.setCcMain(dataInputStream.readByte());
        txhDptElement.setCcAdd(dataInputStream.readByte());

        // flag
        addTxhKnxFlag(dataInputStream, txhDptElement);

        // link
        addLinkFlagInfo(dataInputStream, txhDptElement);


        // skip label
        dataInputStream.skipBytes(8);
        return txhDptElement;
    }

    /**
     * Create txh param element
     * @param dataInputStream the inputstream
     * @return a <code>TxhParamElt</code> object
     * @throws IOException the IOException
     */
    private TxhParamElt createTxhParamElt(LittleEndianDataInputStream dataInputStream, TxhType txhType) throws IOException {
        TxhParamElt txhParamElement = new TxhParamElt();
        txhParamElement.setNumParam(dataInputStream.readShort());
        txhParamElement.setValue(dataInputStream.readShort());

        // skip 4 bytes of label
        dataInputStream.skipBytes(4);
        txhParamElement.setType(txhType);
        return txhParamElement;
    }

    /**
     * Add link flag info
     * @param dataInputStream the inputstream
     * @param txhDptElement the element of the dpt
     * @throws IOException the IOException
     */
    private void addLinkFlagInfo(LittleEndianDataInputStream dataInputStream, TxhDptElt txhDptElement) throws IOException {
        final byte linkFlagInfo = dataInputStream.readByte();
        TxhLinkflag txhLinkflag = new TxhLinkflag();
        // Bit index 0 is passed first; how the index maps to a bit is decided by ParserUtils.
        boolean lastLinked = ParserUtils.getBooleanFromByte(0, linkFlagInfo);
        txhLinkflag.setLastLinked(lastLinked);
        boolean toBeOptimised = ParserUtils.getBooleanFromByte(1, linkFlagInfo);
        txhLinkflag.setToBeOptimised(toBeOptimised);
        boolean dpVirtual = ParserUtils.getBooleanFromByte(2, linkFlagInfo);
        txhLinkflag.setDpVirtual(dpVirtual);
        boolean permDpVirtual = ParserUtils.getBooleanFromByte(3, linkFlagInfo);
        txhLinkflag.setPermDpVirtual(permDpVirtual);
        boolean groupAddressToRead = ParserUtils.getBooleanFromByte(4, linkFlagInfo);
        txhLinkflag.setGrpAddrToRead(groupAddressToRead);
        txhDptElement.setLink(txhLinkflag);

        // skip reserved bytes
        dataInputStream.skipBytes(7);
    }

    /**
     * Add txh knx flag
     * @param dataInputStream the inputstream
     * @param txhDptElement the dpt element
     * @throws IOException the IOException
     */
    private void addTxhKnxFlag(LittleEndianDataInputStream dataInputStream, TxhDptElt txhDptElement) throws IOException {
        TxhKnxDpFlag txhKnxDpFlag = new TxhKnxDpFlag();

        // read byte
        byte txhDpFlag = dataInputStream.readByte();

        // in
        boolean input = ParserUtils.getBooleanFromByte(0, txhDpFlag);
        txhKnxDpFlag.setInput(input);

        // out
        boolean output = ParserUtils.getBooleanFromByte(1, txhDpFlag);
        txhKnxDpFlag.setOutput(output);

        // adapt
        boolean adapt = ParserUtils.getBooleanFromByte(2, txhDpFlag);
        txhKnxDpFlag.setAdapt(adapt);

        // visu
        boolean visu = ParserUtils.getBooleanFromByte(3, txhDpFlag);
        txhKnxDpFlag.setVisu(visu);

        // x
        boolean x = ParserUtils.getBooleanFromByte(4, txhDpFlag);
        txhKnxDpFlag.setX(x);

        // loc
        boolean localization = ParserUtils.getBooleanFromByte(5, txhDpFlag);
        txhKnxDpFlag.setLoc(localization);
        txhDptElement.setFlag(txhKnxDpFlag);
        // skip 3 reserved bytes
        dataInputStream.skipBytes(3);
    }

    /**
     * Add group address information in the txh element
     *
     * @param dataInputStream the inputstream
     * @param typeGroupAddress the type of group address
     * @param txhGroupAddressElements the list of <code>TxhGaElt</code>
     * @return an <code>int</code> type code read after the group addresses
     * @throws IOException the IOException
     */
    private int addGroupAddress(LittleEndianDataInputStream dataInputStream, Integer
            typeGroupAddress, List<TxhGaElt> txhGroupAddressElements) throws IOException {

        // Each group address record is followed by a type code and index; the loop ends at the
        // first code that is not GROUPADDRESS, and that code is returned to the caller.
        while (TxhType.GROUPADDRESS.equals(EnumUtils.getEnum(TxhType.class, typeGroupAddress))) {
            final TxhGaElt txhGroupAddressElement = new TxhGaElt();
            final TxhExtAddress txhExtAddress = new TxhExtAddress();
            final byte[] serialNumber = new byte[6];
            // The read count is ignored, so a short read leaves the serial number partly zero and
            // shifts every later field.
            dataInputStream.read(serialNumber);


            txhExtAddress.setSn(serialNumber);

            // group address
            txhExtAddress.setGa(dataInputStream.readUnsignedShort());
            txhGroupAddressElement.setAddress(txhExtAddress);

            // group address flag
            final byte txhGroupAddressInfo = dataInputStream.readByte();
            boolean toAdd = ParserUtils.getBooleanFromByte(0, txhGroupAddressInfo);
            txhGroupAddressElement.setToAdd(toAdd);
            boolean toDelete = ParserUtils.getBooleanFromByte(1, txhGroupAddressInfo);
            txhGroupAddressElement.setToDel(toDelete);
            boolean isNew = ParserUtils.getBooleanFromByte(2, txhGroupAddressInfo);
            txhGroupAddressElement.setNewElt(isNew);
            boolean expert = ParserUtils.getBooleanFromByte(3, txhGroupAddressInfo);
            txhGroupAddressElement.setExpert(expert);
            boolean fixed = ParserUtils.getBooleanFromByte(4, txhGroupAddressInfo);
            txhGroupAddressElement.setFixed(fixed);
            // bit 5 is not read
            boolean common = ParserUtils.getBooleanFromByte(6, txhGroupAddressInfo);
            txhGroupAddressElement.setCommon(common);
            boolean used = ParserUtils.getBooleanFromByte(7, txhGroupAddressInfo);
            txhGroupAddressElement.setUsed(used);

            // skip reserved point
            dataInputStream.skipBytes(7);

            txhGroupAddressElements.add(txhGroupAddressElement);

            typeGroupAddress = dataInputStream.readInt();

            // indice of group address
            dataInputStream.readInt();
        }
        return typeGroupAddress;
    }

    public int getOffset() {
        return offset;
    }
}
