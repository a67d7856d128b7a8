package com.hg.osgi.fwk.parsing.txh.services.impl;

import com.google.common.io.LittleEndianDataInputStream;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallation;
import com.hg.osgi.fwk.parsing.txh.entity.TxhInstallationInfo;
import com.hg.osgi.fwk.parsing.txh.services.Parser;
import com.hg.osgi.fwk.parsing.txh.services.TxhFileV4Header;
import com.hg.osgi.fwk.parsing.txh.services.TxhParsingService;
import com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException;
import com.hg.osgi.fwk.parsing.txh.services.parser.TxhChannelElementParser;
import com.hg.osgi.fwk.parsing.txh.services.parser.TxhChannelParser;
import com.hg.osgi.fwk.parsing.txh.services.parser.TxhCouplerInfoParser;
import com.hg.osgi.fwk.parsing.txh.services.parser.TxhFileTypeParser;
import com.hg.osgi.fwk.parsing.txh.services.parser.TxhInstallationInfoParser;
import com.hg.osgi.fwk.parsing.txh.services.parser.TxhProductParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of TxhParsingService
 * <code>TxhParsingServiceImpl</code>.
 */
@Service
@Component
public class TxhParsingServiceImpl implements TxhParsingService {
    Logger logger = LoggerFactory.getLogger(getClass());
     
	/**
	 * Insertion order is the parse order, so the file type is read first and the connection
	 * section last.
	 */
	private final Map<TxhFileV4Header, Parser> parsers = new LinkedHashMap<>();

	/**
	 * Shared mutable state: each parse call replaces it; parse calls on this one component run one
	 * at a time, so they do not overwrite each other's result while running.
	 */
	private TxhInstallation txhInstallation;

    /**
     * Initiate parsers which read header of TXH V4 file.
     * @param filePath the filePath
     * @return <code>Map</code> of parsers
     * @throws com.hg.osgi.fwk.parsing.txh.services.exception.ParsingException if filePath is null
     */
    private Map<TxhFileV4Header, Parser> initiateParsers(String filePath) throws ParsingException {
    	
    	parsers.clear();
    	int fileTypeOffset, installOffset, productOffset, channelOffset, couplerOffset, connectOffset;

        // check whether filePath is null
        if (filePath == null) {
            throw new ParsingException("the filePath is null");
        }

        final Path file = Paths.get(filePath);
        
        try (LittleEndianDataInputStream dataInputStream = new LittleEndianDataInputStream(Files.newInputStream(file))) {

        	// If txh file is V4, init offset 
        	if (txhFileIsV4(dataInputStream)) {
        						
                // jump 4 bytes for the header file name
                dataInputStream.skipBytes(4);
                
                int section = dataInputStream.readInt();
                // The unsigned shift drops the low byte and keeps the upper 24 bits as the offset,
                // e.g. 0x00040010 becomes 0x0400 = 1024.
                fileTypeOffset = section >>> Byte.SIZE;
    
                section = dataInputStream.readInt();
                installOffset = section >>> Byte.SIZE;
    
                // Sections must lie in strictly increasing offset order; an equal or smaller
                // offset rejects the whole file.
                checkOffsets(fileTypeOffset, installOffset);
    
                section = dataInputStream.readInt();
                productOffset = section >>> Byte.SIZE;
    
                checkOffsets(installOffset, productOffset);
    
                section = dataInputStream.readInt();
                channelOffset = section >>> Byte.SIZE;
    
                checkOffsets(productOffset, channelOffset);
    
                section = dataInputStream.readInt();
                couplerOffset = section >>> Byte.SIZE;
    
                checkOffsets(channelOffset, couplerOffset);
    
                section = dataInputStream.readInt();
                connectOffset = section >>> Byte.SIZE;
    
                checkOffsets(couplerOffset, connectOffset);
                
            } else { // if txh file is older than V4, use fixed offsets

            	// Files without the V4 extension marker get a fixed layout whose sections sit at
            	// constant offsets.
            	fileTypeOffset = 0;
            	installOffset = 32;
            	productOffset = 1024;
            	channelOffset = 45056;
            	couplerOffset = 118784;
            	connectOffset = 131072;
            	
            }

            // Each parser receives the path and opens its own stream, so the stream here is used
            // only to read the offset table.
            parsers.put(TxhFileV4Header.FILE_TYPE, new TxhFileTypeParser(fileTypeOffset, filePath));
            parsers.put(TxhFileV4Header.INSTALL, new TxhInstallationInfoParser(installOffset, filePath));
            parsers.put(TxhFileV4Header.PRODUCT, new TxhProductParser(productOffset, filePath, 500));
            // This parser receives this service as well, unlike the others.
            parsers.put(TxhFileV4Header.CHANNEL, new TxhChannelParser(channelOffset, filePath, 1000, 250,this));
            parsers.put(TxhFileV4Header.COUPLER, new TxhCouplerInfoParser(couplerOffset, filePath, 2048));
            parsers.put(TxhFileV4Header.CONNEXION, new TxhChannelElementParser(connectOffset, filePath));

        }
        catch (IOException e) {
            // An unreadable file or a truncated offset table (EOFException is an IOException) ends
            // here.
            throw new ParsingException("error when parsing the file", e);
        }

        return parsers;
    }

    /**
     * Rejects any offset that does not advance past the previous one.
     */
    private void checkOffsets(int previous, int current) throws ParsingException {
        if (current <= previous) {
            throw new ParsingException("error when parsing the file");
        }
    }

    /**
     * Check whether file is V4
     * @param inputStream inputStream file
     * @return <code>boolean</code> true if file is V4, false otherwise
     * @throws IOException IOException
     */
    private boolean txhFileIsV4(InputStream inputStream) throws IOException {

        // first, check file extension
        boolean isV4 = true;
        byte[] fileExtensionArrayByte = new byte[4];
        // The return count is ignored; a file shorter than 4 bytes leaves zero bytes in the array
        // and is treated as not V4.
        inputStream.read(fileExtensionArrayByte);
        // Decoded with the platform default charset.
        String fileExtension = new String(fileExtensionArrayByte);
        if (!fileExtension.equals(".TXH")) {
            isV4 &= false;
        }
        return isV4;
    }

    /**
     * {@inheritDoc}
     */
	public synchronized TxhInstallation parse(String filePath) throws ParsingException {

		// A fresh installation per call, so no data carries over from an earlier parse.
		txhInstallation = new TxhInstallation();
		
		// initiateParsers parsers to read file
        initiateParsers(filePath);

        // parse header of txh file
		for (Map.Entry<TxhFileV4Header, Parser> entry : parsers.entrySet()) {
			// Any parser throwing stops the loop, leaving txhInstallation partly filled and still
			// visible through getTxhInstallation.
			entry.getValue().parse(txhInstallation);
		}
		
		return txhInstallation;
	}

    /**
     * {@inheritDoc}
     */
	public synchronized TxhInstallationInfo getInstallationInfo(String filePath) throws ParsingException {

		txhInstallation = new TxhInstallation();
		
		// init parsers to read file
        initiateParsers(filePath);

		// Only the installation section is parsed, although every parser is still built and the
		// offset table still read.
		final Parser parser = parsers.get(TxhFileV4Header.INSTALL);

		parser.parse(txhInstallation);
		
		return txhInstallation.getInstallationInfo();
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public TxhInstallation getTxhInstallation() {
        return txhInstallation;
    }

    /**
     * Set the txh installation
     * @param txhInstallation installation of the txh file
     */
    public void setTxhInstallation(TxhInstallation txhInstallation) {
        this.txhInstallation = txhInstallation;
    }

    /**
     * Get the list of parsers
     * @return <code>Map</code> of parsers
     */
    public Map<TxhFileV4Header, Parser> getParsers() {
        // Returns the live map, which the next parse or getInstallationInfo call clears and
        // refills.
        return parsers;
    }
}
