/*
 * Reads one unsigned 16-bit little-endian value at a fixed offset, maps it to a TxhFileType
 * through EnumUtils and stores it in a new TxhFileInfo on the installation.
 */
package com.hg.osgi.fwk.parsing.txh.services.parser;

import com.google.common.io.LittleEndianDataInputStream;
import com.hg.osgi.fwk.parsing.txh.entity.TxhFileInfo;
import com.hg.osgi.fwk.parsing.txh.entity.TxhFileType;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.services.Parser;
import com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TxhFileTypeParser implements Parser{

    private final int offset;
    private String filePath;

    /**
     * A null path fails here with IllegalArgumentException rather than later inside parse.
     */
    public TxhFileTypeParser(int offset, String filePath){
        this.offset = offset;
        if(filePath == null){
            throw new IllegalArgumentException("filePath is null");
        }
        this.filePath = filePath;
    }

    @Override
    public void parse(TxhInstallation txhInstallation) throws ParsingException {
        TxhFileInfo txhFileInfo = new TxhFileInfo();
        Path file = Paths.get(filePath);
        try(LittleEndianDataInputStream dataInputStream  = new LittleEndianDataInputStream(Files.newInputStream(file))) {

            dataInputStream.skipBytes(offset);
            // The value is read unsigned, so codes 0 to 65535 are matched as non-negative ints.
            TxhFileType fileType = EnumUtils.getEnum(TxhFileType.class, dataInputStream.readUnsignedShort());
            txhFileInfo.setFileType(fileType);

        } catch (IOException e) {
            throw new ParsingException("error during the parsing the fileInfo of the file", e);
        }
        // Reached only when the read succeeded; an IOException throws before this line, leaving
        // the installation's file info unchanged.
        txhInstallation.setFileInfo(txhFileInfo);
    }

    public int getOffset(){
        return this.offset;
    }
}
